package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.mTicketProduct;

import java.util.ArrayList;
import java.util.HashMap;

/** Answer to getProductCatalog: the products (after the sorter) and, when asked for, their descriptions by id. */
public class mTicketProductCatalogResponse extends mTicketBaseResponse
{
    ArrayList<mTicketProduct> products = new ArrayList<mTicketProduct>();
    HashMap<Integer, String> descriptions = new HashMap<Integer, String>();

    public ArrayList<mTicketProduct> getProducts()
    {
        return products;
    }
}
