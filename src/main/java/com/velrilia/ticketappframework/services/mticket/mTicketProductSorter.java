package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.mTicketProduct;

import java.util.ArrayList;

/** Filters and orders the product catalog before getProductCatalog delivers it. */
public interface mTicketProductSorter
{
    ArrayList<mTicketProduct> sortProducts(ArrayList<mTicketProduct> products);
}
