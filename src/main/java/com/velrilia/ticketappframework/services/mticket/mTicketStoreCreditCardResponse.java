package com.velrilia.ticketappframework.services.mticket;

import java.util.HashMap;

/** Answer to storeCreditCard: the DIBS window data (merchant, orderid, getUrl, callbackurl). */
public class mTicketStoreCreditCardResponse extends mTicketBaseResponse
{
    HashMap<String, String> properties = new HashMap<String, String>();

    public HashMap<String, String> getProperties()
    {
        return properties;
    }
}
