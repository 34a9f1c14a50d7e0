/*
 * Plain stand-in for the Google Maps v1 add-on (a map renderer and Google's map service), which
 * cannot be had here. It draws no map; it only gives the app the API its callers use.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's own position. While enabled, getMyLocation gives the newest last known position
 * of the enabled location providers.
 */
public class MyLocationOverlay extends Overlay
{
    private final LocationManager locationManager;
    private boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns whether any location provider is enabled.
     */
    public boolean enableMyLocation()
    {
        // Only sets a flag. The real overlay also starts listening for location updates, whereas
        // this one reads last known positions only when asked.
        enabled = true;
        return !locationManager.getProviders(true).isEmpty();
    }

    public void disableMyLocation()
    {
        enabled = false;
    }

    /**
     * The newest last known position, or null when disabled or when no provider has one.
     */
    public GeoPoint getMyLocation()
    {
        if (!enabled)
        {
            return null;
        }
        Location best = null;
        for (String provider : locationManager.getProviders(true))
        {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime()))
            {
                best = l;
            }
        }
        return best == null ? null : new GeoPoint((int) Math.round(best.getLatitude() * 1E6), (int) Math.round(best.getLongitude() * 1E6));
    }
}
