/*
 * Plain stand-in for the Google Maps v1 add-on (a map renderer and Google's map service), which
 * cannot be had here. It draws no map; it only gives the app the API its callers use.
 */
package com.google.android.maps;

/**
 * Moves and zooms one MapView.
 */
public class MapController
{
    private final MapView mapView;

    MapController(MapView mapView)
    {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point)
    {
        // Only stores the centre; the real controller also moves the drawn map.
        mapView.center = point;
    }

    /**
     * Sets the zoom level, kept within 1..21 as in the real map, and returns the level set.
     */
    public int setZoom(int zoomLevel)
    {
        mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
        return mapView.zoom;
    }
}
