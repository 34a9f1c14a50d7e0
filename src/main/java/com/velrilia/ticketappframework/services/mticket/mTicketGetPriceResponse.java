/*
 * Both fields stay at their defaults, 0 and false, when the exchange fails, so check the return
 * code first.
 */
package com.velrilia.ticketappframework.services.mticket;

/** Answer to getPrice: the price in kroner, or in clips when isClips(). */
public class mTicketGetPriceResponse extends mTicketBaseResponse
{
    float price;
    boolean clips;

    public float getPrice()
    {
        return price;
    }

    public boolean isClips()
    {
        return clips;
    }
}
