/*
 * Catalog entry that Jackson reads from the getProductCatalog answer, after which the caller's
 * mTicketProductSorter reorders it. Both keys and values of the price map are strings, so a price
 * must be parsed before use. properties starts as an empty list, so a product without order rows
 * needs no null check.
 */
package com.velrilia.ticketappframework.services.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A product of the catalog. pricePerPayment maps payment ids to prices ("1", the klippekort, in
 * clips; "2", invoice, in kroner); properties are the order rows (see
 * mTicketInterface.setupProductProperty).
 */
@JsonAutoDetect(value = JsonMethod.FIELD, fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class mTicketProduct
{
    private int id;
    private String name = "";
    private int ordering;
    /**
     * Starts null, unlike properties, and stays null when the JSON carries no prices, as happens
     * when the catalog is fetched without them.
     */
    private HashMap<String, String> pricePerPayment;
    /**
     * Each row is a map shaped like setupProductProperty's output: productId, name, defaultValue,
     * maxValue, type and img, all strings.
     */
    private ArrayList<HashMap<String, String>> properties = new ArrayList<HashMap<String, String>>();

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getOrdering()
    {
        return ordering;
    }

    public void setOrdering(int ordering)
    {
        this.ordering = ordering;
    }

    public HashMap<String, String> getPricePerPayment()
    {
        return pricePerPayment;
    }

    public void setPricePerPayment(HashMap<String, String> pricePerPayment)
    {
        this.pricePerPayment = pricePerPayment;
    }

    public ArrayList<HashMap<String, String>> getProperties()
    {
        return properties;
    }

    public void setProperties(ArrayList<HashMap<String, String>> properties)
    {
        this.properties = properties;
    }
}
