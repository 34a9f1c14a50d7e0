package com.velrilia.ticketappframework.services.rejseplanen;

/**
 * A place from the journey planner: a stop (with its id) or an address or point (coordinates only,
 * id null). X is longitude and Y latitude, both in micro-degrees.
 */
public class RejseplanenLocation
{
    private String name;
    private String locationId;
    private int coordX;
    private int coordY;

    public RejseplanenLocation()
    {
    }

    RejseplanenLocation(String name, String locationId, int coordX, int coordY)
    {
        this.name = name;
        this.locationId = locationId;
        this.coordX = coordX;
        this.coordY = coordY;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The stop id, or null for an address or a point. */
    public String getLocationId()
    {
        return locationId;
    }

    public int getCoordX()
    {
        return coordX;
    }

    public void setCoordX(int coordX)
    {
        this.coordX = coordX;
    }

    public int getCoordY()
    {
        return coordY;
    }

    public void setCoordY(int coordY)
    {
        this.coordY = coordY;
    }
}
