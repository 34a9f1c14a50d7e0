/*
 * Data holder for one payment method from getPaymentMethods, mapped field by field by Jackson with
 * unknown keys ignored. mTicketInterface may replace an empty name with a display name, and sends
 * the whole object back through updateStoredPaymentMethod.
 */
package com.velrilia.ticketappframework.services.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * A payment method: the klippekort (type 10, name "Voucher", info = clips left), invoice (type 11,
 * name "invoice"), a stored card (types 3-9, name empty until the user names it) or a new card
 * (negative type, name "new creditcard container").
 */
@JsonAutoDetect(value = JsonMethod.FIELD, fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class mTicketPayment
{
    private int id;
    private int type;
    /**
     * Empty rather than null, so getPaymentMethods can call isEmpty when the JSON has no name key.
     */
    private String name = "";
    private String info;
    /**
     * The card's place among the stored cards; updateStoredPaymentMethod saves it together with
     * the name.
     */
    private int ordering;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }

    public int getOrdering()
    {
        return ordering;
    }

    public void setOrdering(int ordering)
    {
        this.ordering = ordering;
    }
}
