package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.mTicketVoucher;

import java.util.ArrayList;

/** Answer to getVouchers: the user's klippekort. */
public class mTicketVoucherResponse extends mTicketBaseResponse
{
    ArrayList<mTicketVoucher> vouchers = new ArrayList<mTicketVoucher>();

    public ArrayList<mTicketVoucher> getVouchers()
    {
        return vouchers;
    }
}
