/*
 * Plain stand-in for the Google Maps v1 add-on (a map renderer and Google's map service), which
 * cannot be had here. It draws no map; it only gives the app the API its callers use.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A map area with a centre and a zoom level. Pixels map to points by the Web-Mercator formula
 * with 256-pixel tiles, the centre of the map being the middle of the view.
 */
public class MapView extends FrameLayout
{
    private static final int TILE_SIZE = 256;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    /**
     * Like the real MapView, the layout must give android:apiKey.
     */
    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "apiKey") == null)
        {
            throw new IllegalArgumentException("You need to specify an API Key for each MapView.");
        }
    }

    public MapController getController()
    {
        return controller;
    }

    public List<Overlay> getOverlays()
    {
        return overlays;
    }

    /**
     * The stand-in draws no zoom buttons, so there is nothing to switch.
     */
    public void setBuiltInZoomControls(boolean on)
    {
    }

    public Projection getProjection()
    {
        return new Projection()
        {
            public GeoPoint fromPixels(int x, int y)
            {
                double world = TILE_SIZE * Math.pow(2, zoom);
                double lat = Math.toRadians(center.getLatitudeE6() / 1E6);
                double cx = (center.getLongitudeE6() / 1E6 + 180) / 360 * world;
                double cy = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
                double wx = cx + x - getWidth() / 2.0;
                double wy = cy + y - getHeight() / 2.0;
                double lon = wx / world * 360 - 180;
                double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
                return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(lon * 1E6));
            }
        };
    }
}
