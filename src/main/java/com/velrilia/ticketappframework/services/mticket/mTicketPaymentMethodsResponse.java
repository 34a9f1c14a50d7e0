package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import java.util.ArrayList;

/** Answer to getPaymentMethods; on failure it holds the methods of the last successful answer. */
public class mTicketPaymentMethodsResponse extends mTicketBaseResponse
{
    ArrayList<mTicketPayment> payments = new ArrayList<mTicketPayment>();

    public ArrayList<mTicketPayment> getPayments()
    {
        return payments;
    }
}
