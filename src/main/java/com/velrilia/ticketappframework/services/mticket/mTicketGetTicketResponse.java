/*
 * getTicket also rewrites the ticket kept on the device when this field is non-null and a copy
 * already exists.
 */
package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.Ticket;

/** Answer to getTicket: the ticket, or null when the server has none with that serial. */
public class mTicketGetTicketResponse extends mTicketBaseResponse
{
    Ticket ticket;

    public Ticket getTicket()
    {
        return ticket;
    }
}
