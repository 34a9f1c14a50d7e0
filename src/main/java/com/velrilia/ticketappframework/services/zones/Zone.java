package com.velrilia.ticketappframework.services.zones;

/**
 * A fare zone: its number and its border as a polygon, X longitude and Y latitude in
 * micro-degrees.
 */
public class Zone
{
    private final String zoneNumber;
    private final int[] xs;
    private final int[] ys;

    Zone(String zoneNumber, int[] xs, int[] ys)
    {
        this.zoneNumber = zoneNumber;
        this.xs = xs;
        this.ys = ys;
    }

    /** The zone's number, e.g. "3". */
    public String getZoneNumber()
    {
        return zoneNumber;
    }

    /** Whether the point lies inside the polygon (even-odd rule). */
    boolean contains(long x, long y)
    {
        boolean inside = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            if ((ys[i] > y) != (ys[j] > y)
                    && x < xs[j] + (double) (xs[i] - xs[j]) * (y - ys[j]) / (ys[i] - ys[j])) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public String toString()
    {
        return "Zone " + zoneNumber;
    }
}
