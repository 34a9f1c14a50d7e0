package com.velrilia.ticketappframework.services.zones;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.velrilia.ticketappframework.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Finds the fare zones at a position. The zones come from a raw resource, one zone a line: its
 * number, then the polygon's corners as "longitude,latitude" in micro-degrees, separated by
 * spaces; lines starting with '#' are comments.
 */
public class ZoneInterface
{
    private final Context context;
    private final int zonesResource;
    private ArrayList<Zone> zones;

    /**
     * @param zonesResource raw resource id of the zone data; 0 takes the shipped R.raw.zones
     */
    public ZoneInterface(Context context, int zonesResource)
    {
        this.context = context;
        this.zonesResource = zonesResource == 0 ? R.raw.zones : zonesResource;
    }

    /**
     * Delivers, on its own thread, an ArrayList&lt;Zone&gt; of the zones containing the position
     * (empty when none or when the position is null or the data can't be read).
     *
     * @param unused callers pass null
     */
    public void getZonesFromLocation(final Location location, Object unused, final Handler handler)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                ArrayList<Zone> found = new ArrayList<Zone>();
                if (location != null) {
                    long x = Math.round(location.getLongitude() * 1e6);
                    long y = Math.round(location.getLatitude() * 1e6);
                    for (Zone z : zones()) {
                        if (z.contains(x, y)) {
                            found.add(z);
                        }
                    }
                }
                handler.sendMessage(handler.obtainMessage(0, found));
            }
        }).start();
    }

    private synchronized ArrayList<Zone> zones()
    {
        if (zones == null) {
            ArrayList<Zone> list = new ArrayList<Zone>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(zonesResource), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                        continue;
                    }
                    int[] xs = new int[parts.length - 1];
                    int[] ys = new int[parts.length - 1];
                    for (int i = 1; i < parts.length; i++) {
                        String[] xy = parts[i].split(",");
                        xs[i - 1] = Integer.parseInt(xy[0]);
                        ys[i - 1] = Integer.parseInt(xy[1]);
                    }
                    list.add(new Zone(parts[0], xs, ys));
                }
            } catch (IOException e) {
                return list;
            }
            zones = list;
        }
        return zones;
    }
}
