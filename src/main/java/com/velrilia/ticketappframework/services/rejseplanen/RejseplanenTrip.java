package com.velrilia.ticketappframework.services.rejseplanen;

import java.util.ArrayList;

/**
 * One journey suggestion: its legs in order and the number of zones a ticket for it must cover.
 */
public class RejseplanenTrip
{
    private final ArrayList<RejseplanenSubtrip> subtrips = new ArrayList<RejseplanenSubtrip>();
    private final int ticketZones;

    RejseplanenTrip(int ticketZones)
    {
        this.ticketZones = ticketZones;
    }

    public ArrayList<RejseplanenSubtrip> getSubtrips()
    {
        return subtrips;
    }

    public int getTicketZones()
    {
        return ticketZones;
    }
}
