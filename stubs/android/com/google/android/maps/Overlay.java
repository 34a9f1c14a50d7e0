/*
 * Plain stand-in for the Google Maps v1 add-on (a map renderer and Google's map service), which
 * cannot be had here. It draws no map; it only gives the app the API its callers use.
 */
package com.google.android.maps;

/**
 * Something placed on a MapView, kept in MapView.getOverlays().
 */
public abstract class Overlay
{
}
