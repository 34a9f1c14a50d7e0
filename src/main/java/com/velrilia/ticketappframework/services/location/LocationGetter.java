/*
 * Answers a position request with one empty message (what 0) to the caller's Handler; the caller
 * then reads noAccess and getLocation. The newest cached fix of any enabled provider other than
 * the passive one wins. With no cached fix, one fresh update is requested from the first such
 * provider and delivered on the main looper. A later request does not clear location, so
 * getLocation can still return an earlier fix.
 */
package com.velrilia.ticketappframework.services.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the device's position from Android's LocationManager: the newest last-known position of
 * an enabled provider, or else one fresh update.
 */
public class LocationGetter
{
    /** True when the last request had no location permission or no enabled provider. */
    public boolean noAccess;

    private final Context context;
    private Location location;

    public LocationGetter(Context context)
    {
        this.context = context;
    }

    /** The position found by the last request that found one, or null. */
    public Location getLocation()
    {
        return location;
    }

    /**
     * Sends one message to the handler once a position is known, or at once with noAccess set
     * when there is no permission or no enabled provider.
     */
    @SuppressWarnings({"MissingPermission", "deprecation"})
    public void startUpdatingWithCallBack(final Handler handler)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Fine or coarse permission is enough. With neither, providers stays empty and the call
        // ends as noAccess without asking LocationManager for providers.
        boolean permitted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // The passive provider only relays other providers' fixes, so it alone is no access.
        List<String> providers = new ArrayList<String>();
        if (permitted) {
            providers.addAll(lm.getProviders(true));
            providers.remove(LocationManager.PASSIVE_PROVIDER);
        }
        noAccess = providers.isEmpty();
        if (noAccess) {
            handler.sendEmptyMessage(0);
            return;
        }
        Location newest = null;
        for (String p : providers) {
            Location l = lm.getLastKnownLocation(p);
            // Compares fix times in milliseconds, so a fix stamped 2000 beats one stamped 1000
            // whatever its provider. A provider with no cached fix returns null and is skipped.
            if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                newest = l;
            }
        }
        if (newest != null) {
            location = newest;
            handler.sendEmptyMessage(0);
            return;
        }
        // Reached only when no provider had a cached fix. Until the listener fires, the handler
        // receives nothing and getLocation keeps its previous value.
        lm.requestSingleUpdate(providers.get(0), new LocationListener()
        {
            public void onLocationChanged(Location l)
            {
                location = l;
                noAccess = false;
                handler.sendEmptyMessage(0);
            }

            public void onStatusChanged(String p, int status, Bundle extras)
            {
            }

            public void onProviderEnabled(String p)
            {
            }

            public void onProviderDisabled(String p)
            {
            }
        }, Looper.getMainLooper());
    }
}
