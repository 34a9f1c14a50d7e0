/*
 * Holds the picked destination and shows a marker at the screen position the caller passes to
 * select. Until then the marker stays invisible and getSelectedPoint gives null.
 */
package dk.velrilia.projects.midttrafik.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

/**
 * The destination the user picked on the map, shown by a marker image. The marker stays hidden
 * until a point is picked.
 */
public class MapLocationOverlay extends Overlay
{
    private final ImageView marker;
    private GeoPoint selectedPoint;

    public MapLocationOverlay(Drawable markerDrawable, ImageView marker)
    {
        this.marker = marker;
        marker.setImageDrawable(markerDrawable);
        marker.setVisibility(View.INVISIBLE);
    }

    /**
     * The picked point, or null while none is picked.
     */
    public GeoPoint getSelectedPoint()
    {
        return selectedPoint;
    }

    /**
     * Stores point as the pick and shows the marker with its bottom centre (the pin's tip) at
     * screen position (screenX, screenY).
     */
    public void select(GeoPoint point, int screenX, int screenY)
    {
        selectedPoint = point;
        Drawable d = marker.getDrawable();
        // Before the marker's first layout its size is 0, so the drawable's intrinsic size is used
        // instead.
        int w = marker.getWidth() > 0 ? marker.getWidth() : d.getIntrinsicWidth();
        int h = marker.getHeight() > 0 ? marker.getHeight() : d.getIntrinsicHeight();
        int[] parent = new int[2];
        ((View) marker.getParent()).getLocationOnScreen(parent);
        // Subtracting the parent's screen position turns screen coordinates into positions inside
        // the parent. Example: screenX 300, parent at x 0 and width 40 give x 280; screenY 500,
        // parent at y 100 and height 60 give y 340.
        marker.setX(screenX - parent[0] - w / 2f);
        marker.setY(screenY - parent[1] - h);
        marker.setVisibility(View.VISIBLE);
    }
}
