/*
 * Plain stand-in for the Google Maps v1 add-on (a map renderer and Google's map service), which
 * cannot be had here. It draws no map; it only gives the app the API its callers use.
 */
package com.google.android.maps;

/**
 * Converts between pixels on a MapView and points on the earth.
 */
public interface Projection
{
    /**
     * The point under pixel (x, y) of the MapView.
     */
    GeoPoint fromPixels(int x, int y);
}
