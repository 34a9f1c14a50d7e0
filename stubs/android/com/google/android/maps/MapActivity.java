/*
 * Plain stand-in for the Google Maps v1 add-on (a map renderer and Google's map service), which
 * cannot be had here. It draws no map; it only gives the app the API its callers use.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Base class of activities that show a MapView.
 */
public abstract class MapActivity extends Activity
{
    /**
     * Whether the activity is showing a route; the real add-on reports it to Google's service.
     */
    protected abstract boolean isRouteDisplayed();
}
