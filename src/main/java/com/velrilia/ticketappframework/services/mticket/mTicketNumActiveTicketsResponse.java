package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.Ticket;

/** Answer to getNumActiveTickets: how many delivered tickets are still valid, and one of them (or null). */
public class mTicketNumActiveTicketsResponse extends mTicketBaseResponse
{
    int numTickets;
    Ticket ticket;

    public int getNumTickets()
    {
        return numTickets;
    }

    public Ticket getTicket()
    {
        return ticket;
    }
}
