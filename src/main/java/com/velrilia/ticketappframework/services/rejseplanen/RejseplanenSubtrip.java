package com.velrilia.ticketappframework.services.rejseplanen;

/**
 * One leg of a trip: a ride on a line or a walk, with where and when it starts and ends.
 */
public class RejseplanenSubtrip
{
    private final String name;
    private final String type;
    private final String originName;
    private final String originTime;
    private final String destinationName;
    private final String destinationTime;

    RejseplanenSubtrip(String name, String type, String originName, String originTime,
                       String destinationName, String destinationTime)
    {
        this.name = name;
        this.type = type;
        this.originName = originName;
        this.originTime = originTime;
        this.destinationName = destinationName;
        this.destinationTime = destinationTime;
    }

    /** The line's name, e.g. "Bus 5C" or "Metro M3"; for a walk "Til fods". */
    public String getName()
    {
        return name;
    }

    /** The kind of leg: BUS, EXB, S, TOG, REG, M, WALK..., never null. */
    public String getType()
    {
        return type;
    }

    public String getOriginName()
    {
        return originName;
    }

    /** Departure time as "HH:mm". */
    public String getOriginTimeString()
    {
        return originTime;
    }

    public String getDestinationName()
    {
        return destinationName;
    }

    /** Arrival time as "HH:mm". */
    public String getDestinationTimeString()
    {
        return destinationTime;
    }
}
