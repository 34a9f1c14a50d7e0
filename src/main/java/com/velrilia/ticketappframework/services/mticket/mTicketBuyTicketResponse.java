/*
 * buyTicket puts the caller's ticket here when the answer has none, so getTicket is non-null after
 * delivery.
 */
package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.Ticket;

/** Answer to buyTicket: the ordered ticket, or on failure the ticket that was to be bought. */
public class mTicketBuyTicketResponse extends mTicketBaseResponse
{
    Ticket ticket;

    public Ticket getTicket()
    {
        return ticket;
    }
}
