/*
 * Holds one favorite destination as plain data. FavoritesInterface reads and writes its
 * package-private fields directly, and the accessors serve other callers. Saving fills in favId
 * and sortOrderIdx; whoever creates the favorite sets the other fields.
 */
package com.velrilia.ticketappframework.services.localappdb;

/**
 * A saved destination: a stop (destinationId set) or a point (longitude/latitude in
 * micro-degrees), with the user's name for it and its place in the list.
 */
public class Favorite
{
    /** 0 until the favorite is first saved. */
    int favId;
    String name;
    String destinationName;
    String destinationId;
    /**
     * Saved in an INTEGER column, so a point favorite keeps whole micro-degrees only.
     */
    int latitude;
    int longitude;
    /** Place in the list; -1 (unset) keeps the stored place, or puts a new favorite last. */
    int sortOrderIdx = -1;

    public int getFavId()
    {
        return favId;
    }

    public void setFavId(int favId)
    {
        this.favId = favId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDestinationName()
    {
        return destinationName;
    }

    public void setDestinationName(String destinationName)
    {
        this.destinationName = destinationName;
    }

    /** The stop id, or null for a point. */
    public String getDestinationId()
    {
        return destinationId;
    }

    public void setDestinationId(String destinationId)
    {
        this.destinationId = destinationId;
    }

    public int getLatitude()
    {
        return latitude;
    }

    public void setLatitude(int latitude)
    {
        this.latitude = latitude;
    }

    public int getLongitude()
    {
        return longitude;
    }

    public void setLongitude(int longitude)
    {
        this.longitude = longitude;
    }

    /**
     * There is no getter; FavoritesInterface reads the field directly. A value of 0 or more moves
     * the favorite to that place when it is next saved.
     */
    public void setSortOrderIdx(int sortOrderIdx)
    {
        this.sortOrderIdx = sortOrderIdx;
    }
}
