/*
 * hasDefaultPass is false when the exchange fails, so check the return code before reading it.
 */
package com.velrilia.ticketappframework.services.mticket;

/** Answer to hasPassword: whether the user still has the default password. */
public class mTicketHasPasswordResponse extends mTicketBaseResponse
{
    boolean hasDefaultPass;

    public boolean isHasDefaultPass()
    {
        return hasDefaultPass;
    }
}
