package com.velrilia.ticketappframework.services.mticket;

/** Answer to registerMsisdn (the server sends the code by SMS). */
public class mTicketRegisterResponse extends mTicketBaseResponse
{
}
