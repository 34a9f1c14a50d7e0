package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.Ticket;

import java.util.ArrayList;

/** Answer to getTicketsBackToDate: the tickets, newest first. */
public class mTicketTicketsResponse extends mTicketBaseResponse
{
    ArrayList<Ticket> tickets = new ArrayList<Ticket>();

    public ArrayList<Ticket> getTickets()
    {
        return tickets;
    }
}
