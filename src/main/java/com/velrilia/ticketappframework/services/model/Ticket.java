/*
 * Holds one ticket through its life. Screens fill the buy fields and per-product counts,
 * updateProductList turns the counts into the lists sent to the server, and the server's answers
 * fill the issued fields. Jackson maps every non-transient field by name without using the getters
 * and drops unknown keys, so renaming a field changes both the wire format and the format stored
 * on the device. The status helpers read lastStatus and properties; isExpired compares end with
 * the device clock.
 */
package com.velrilia.ticketappframework.services.model;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A ticket: first the buy context that the screens fill in (what to buy, counts per product,
 * payment), then, as the server answers, the issued ticket (serial, status, validity, properties).
 * Times are seconds since the epoch. Converted to and from JSON field by field.
 */
@JsonAutoDetect(value = JsonMethod.FIELD, fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket
{
    /** Status bits that mean the ticket is not valid: canceled, error, returned. */
    private static final int ERROR_STATUSES = 4 | 16 | 64;

    /**
     * The key under which mTicketInterface keeps the ticket on the device, and what getTicket
     * looks up. It is null in a new Ticket.
     */
    private String serial;
    /**
     * One status bit: 8 ordered, 16 error, 32 delivered, 64 returned, 4 canceled. A new ticket (a
     * buy context) counts as ordered until the server says otherwise.
     */
    private int lastStatus = 8;
    private int error;
    /**
     * Seconds since the epoch, like end; 0 in a new Ticket until the server fills it.
     */
    private long start;
    /** -1 while no end is known. */
    private long end = -1;
    private String fromZone;
    private int numZones;
    /** In øre, or in clips when payment is 1 (the klippekort). */
    private int price;
    private int payment;
    private int paymentType;
    private int productId;
    private long productDuration;
    /**
     * Filled by the server; the visible-error check reads its "certificate" entry. It starts empty
     * rather than null, so lookups work on a new buy context.
     */
    private HashMap<String, String> properties = new HashMap<String, String>();
    /** Count per key of the buy context: product ids, and key 4 for the number of zones. */
    private TreeMap<Integer, Integer> values = new TreeMap<Integer, Integer>();
    /**
     * Sent with the ticket together with specialProductList. Both change only through
     * updateProductList, which replaces them.
     */
    private ArrayList<String> productList = new ArrayList<String>();
    private ArrayList<String> specialProductList = new ArrayList<String>();
    private int toBuyProductId;
    private String toBuyFromZone;
    private int toBuyNumberOfZonesToBuy;
    private String toBuyWithThisPassword;
    private long estimatedStart;
    private long estimatedEnd;
    private float estimatedPrice;
    private boolean saveCreditcard;
    /**
     * Empty rather than null, so readers always see a string. When not empty, it held JSON that
     * parsed at the time it was set.
     */
    private String localJsonProperties = "";
    private String label;
    /** True when the ticket was read from the device rather than received from the server. */
    private transient boolean offlineData;

    /** Clears the counts of the buy context. */
    public void reset()
    {
        // Rebuilding right after clearing empties both derived lists, so a ticket sent next
        // carries no lines from the old counts.
        values.clear();
        updateProductList();
    }

    /** Sets the count of a product id, or with key 4 the number of zones. */
    public void setValueOfKey(int key, int value)
    {
        // Does not rebuild the lists; call updateProductList after the last change and before
        // pricing or buying. A count of 0 or less stays in the map but yields no line.
        values.put(key, value);
    }

    /**
     * Rebuilds the product list, one "key:count" line per key with a count above 0 (what the
     * server prices and sells, "4:n" giving the zones), and the special product list, one
     * product id per passenger or item.
     */
    public void updateProductList()
    {
        productList = new ArrayList<String>();
        specialProductList = new ArrayList<String>();
        // values is a TreeMap, so lines come out in ascending key order. Counts {4:2, 7:0, 12:1}
        // give productList ["4:2", "12:1"] and specialProductList ["12"].
        for (Integer key : values.keySet()) {
            int count = values.get(key);
            if (count > 0) {
                productList.add(key + ":" + count);
                // The key != 4 test keeps zone counts out of the per-passenger list; a count of 3
                // for product 9 adds "9" three times.
                for (int i = 0; key != 4 && i < count; i++) {
                    specialProductList.add(String.valueOf(key));
                }
            }
        }
    }

    /**
     * Returned, error or canceled, or issued with no control codes. An ordered ticket (8) gets its
     * certificate with delivery, so a missing one is no error yet.
     */
    public boolean isLastStatusIndicatesSomethingThatShouldBeDisplayedAsVisibleError()
    {
        // Trace: status 32 with certificate "" is an error; status 8 without a certificate is not;
        // status 16 is an error whatever the certificate.
        String certificate = properties.get("certificate");
        return lastStatus == 64 || lastStatus == 16 || lastStatus == 4
                || (lastStatus != 8 && (certificate == null || "".equals(certificate)));
    }

    /** Non-zero when the status says the ticket is not valid. */
    public int getErrorState()
    {
        // Masks the status with the error bits. Status 16 gives 16, while 8 or 32 give 0; a value
        // holding several bits counts if any error bit is among them.
        return lastStatus & ERROR_STATUSES;
    }

    public boolean isExpired()
    {
        // An end of -1 never expires. Otherwise the ticket is expired once the device clock in
        // whole seconds reaches end, with no server offset applied.
        return end != -1 && end <= System.currentTimeMillis() / 1000;
    }

    public String getPriceAsStringWithCurrencyVersion2()
    {
        // Clip prices print as whole clips, for example 3 klip. Other prices are øre divided by
        // 100 in Danish format, so 2450 prints as 24,50 kr.
        return payment == 1 ? price + " klip" : String.format(new Locale("da", "DK"), "%.2f kr", price / 100.0);
    }

    /** Keeps JSON properties that stay on the device with the ticket ("" for none). */
    public void setLocalJsonProperties(String json) throws JsonParseException, JsonMappingException, IOException
    {
        // The tree parse only validates the text and its result is discarded. Malformed JSON
        // throws before the assignment and leaves the old value; json must not be null because
        // length() is called on it.
        if (json.length() > 0) {
            new ObjectMapper().readTree(json);
        }
        localJsonProperties = json;
    }

    public String getLocalJsonProperties()
    {
        return localJsonProperties;
    }

    public String getSerial()
    {
        return serial;
    }

    public void setSerial(String serial)
    {
        this.serial = serial;
    }

    public int getLastStatus()
    {
        return lastStatus;
    }

    /** Sets the status (lastStatus). */
    public void setState(int state)
    {
        lastStatus = state;
    }

    public int getError()
    {
        return error;
    }

    public void setError(int error)
    {
        this.error = error;
    }

    public long getStart()
    {
        return start;
    }

    public void setStart(long start)
    {
        this.start = start;
    }

    public long getEnd()
    {
        return end;
    }

    public void setEnd(long end)
    {
        this.end = end;
    }

    public String getFromZone()
    {
        return fromZone;
    }

    public void setFromZone(String fromZone)
    {
        this.fromZone = fromZone;
    }

    public int getNumZones()
    {
        return numZones;
    }

    public void setNumZones(int numZones)
    {
        this.numZones = numZones;
    }

    public int getPrice()
    {
        return price;
    }

    public void setPrice(int price)
    {
        this.price = price;
    }

    public int getPayment()
    {
        return payment;
    }

    public void setPayment(int payment)
    {
        this.payment = payment;
    }

    public int getPaymentType()
    {
        return paymentType;
    }

    public void setPaymentType(int paymentType)
    {
        this.paymentType = paymentType;
    }

    public int getProductId()
    {
        return productId;
    }

    public void setProductId(int productId)
    {
        this.productId = productId;
    }

    public long getProductDuration()
    {
        return productDuration;
    }

    public void setProductDuration(long productDuration)
    {
        this.productDuration = productDuration;
    }

    /**
     * Returns the live map, so changes made through it affect the status checks and the stored
     * JSON.
     */
    public HashMap<String, String> getProperties()
    {
        return properties;
    }

    /**
     * updateProductList replaces both lists rather than clearing them, so a reference taken
     * earlier keeps the old lines.
     */
    public ArrayList<String> getProductList()
    {
        return productList;
    }

    public ArrayList<String> getSpecialProductList()
    {
        return specialProductList;
    }

    public void setToBuyProductId(int toBuyProductId)
    {
        this.toBuyProductId = toBuyProductId;
    }

    public String getToBuyFromZone()
    {
        return toBuyFromZone;
    }

    public void setToBuyFromZone(String toBuyFromZone)
    {
        this.toBuyFromZone = toBuyFromZone;
    }

    public int getToBuyNumberOfZonesToBuy()
    {
        return toBuyNumberOfZonesToBuy;
    }

    public void setToBuyNumberOfZonesToBuy(int toBuyNumberOfZonesToBuy)
    {
        this.toBuyNumberOfZonesToBuy = toBuyNumberOfZonesToBuy;
    }

    public String getToBuyWithThisPassword()
    {
        return toBuyWithThisPassword;
    }

    /** null buys without a password. */
    public void setToBuyWithThisPassword(String toBuyWithThisPassword)
    {
        this.toBuyWithThisPassword = toBuyWithThisPassword;
    }

    public long getEstimatedStart()
    {
        return estimatedStart;
    }

    public void setEstimatedStart(long estimatedStart)
    {
        this.estimatedStart = estimatedStart;
    }

    public void setEstimatedEnd(long estimatedEnd)
    {
        this.estimatedEnd = estimatedEnd;
    }

    public float getEstimatedPrice()
    {
        return estimatedPrice;
    }

    public void setEstimatedPrice(float estimatedPrice)
    {
        this.estimatedPrice = estimatedPrice;
    }

    public boolean isSaveCreditcard()
    {
        return saveCreditcard;
    }

    public void setSaveCreditcard(boolean saveCreditcard)
    {
        this.saveCreditcard = saveCreditcard;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public boolean isOfflineData()
    {
        return offlineData;
    }

    /**
     * The field is transient, so Jackson never writes or reads it. Only getStoredTicket sets it
     * after loading the device copy.
     */
    public void setOfflineData(boolean offlineData)
    {
        this.offlineData = offlineData;
    }
}
