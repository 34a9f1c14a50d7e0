/*
 * Holds compile-time settings for the app: feature switches, bundle keys, product and passenger
 * ids, payment method selectors, ticket status values and a password length limit. These are
 * static final primitives and strings, so Java inlines them into the classes that use them, and
 * every user must be rebuilt after a value changes.
 */
package dk.velrilia.projects.midttrafik;

/**
 * Collection of constants needed for this project.
 */
public class MidttrafikConstants
{
    /**
     * Each switch is a fixed boolean, so the branch it guards in its readers is chosen when the
     * code is compiled.
     */
    public static final boolean ZONEINTERFACE_RETURN_ALL_MULTIZONES = false;
	public static final boolean MTICKET_GETPAYMENT_METHODS_ASSIGN_ALIAS_WO_CREDITCARD = false;
	public static final boolean MTICKET_GETPAYMENT_METHODS_ASSIGN_ALIAS_JUST_STOREDPAYMENT = true;

    public static final String CERTIFICATE_KEY = "certificate";

    public static final String PRODUCT_ID_KEY = "product.id";

    public static final int M_TICKET_PAYMENTMETHODS_ALL = 1;
    public static final int M_TICKET_PAYMENTMETHODS_STOREDCARDS = 2;
    public static final int M_TICKET_PAYMENTMETHODS_VOUCHER = 3;
    /**
     * The ordered selector is the only negative value, which keeps it apart from the positive 1 to
     * 3 range above.
     */
    public static final int M_TICKET_PAYMENTMETHODS_ORDERED = -1;

    public static final int PRODUCT_ID_ADDITINAL_TICKET_ADULT = 2001;
    public static final int PRODUCT_ID_ADDITINAL_TICKET_CHILD = 2011;
    public static final int PRODUCT_ID_BIKE = 2060;
    public static final int PRODUCT_ID_ADDITINAL_TICKET_FIRST = 2061;
    public static final int PRODUCT_ID_24_HOURS_TICKET_ADULT = 2062;
    public static final int PRODUCT_ID_24_HOURS_TICKET_CHILD = 2063;
    public static final int PRODUCT_ID_CITY_PASS_24_ADULT = 2064;
    public static final int PRODUCT_ID_CITY_PASS_72_ADULT = 2065;
    public static final int PRODUCT_ID_CITY_PASS_24_CHILD = 2066;
    public static final int PRODUCT_ID_CITY_PASS_72_CHILD = 2067;

    public static final int PRODUCT_ID_VOUCHER = 2080;

    public static final int PID_MIDTTRAFIK_ADULT = 11100;
    public static final int PID_MIDTTRAFIK_CHILD = 11101;
    public static final int PID_MIDTTRAFIK_PENSIONER = 11102;

    /**
     * Each status is a distinct power of two from 1 to 128, so several can share one int and be
     * tested with a bit mask; for example 8 | 32 is 40, and 40 & 32 is non-zero.
     */
    public static final int TICKETSTATUS_ORDER_REQUEST_RECIEVED = 1;
    public static final int TICKETSTATUS_CONFIRMATION_NEEDED = 2;
    public static final int TICKETSTATUS_CANCELED = 4;
    public static final int TICKETSTATUS_ORDERED = 8;
    public static final int TICKETSTATUS_ERROR = 16;
    public static final int TICKETSTATUS_DELIVERED = 32;
    public static final int TICKETSTATUS_RETURNED = 64;
    public static final int TICKETSTATUS_USED = 128;

    /**
     * These repeat product id values: 2001 and 2011 equal the adult and child additional tickets,
     * and 2080 equals PRODUCT_ID_VOUCHER, so the two names compare equal.
     */
    public static final int TICKETID_ZONE1 = 2001;
    public static final int TICKETID_ZONE1_CHILD = 2011;
    public static final int TICKETID_KLIPPEKORT = 2080;

    /** if you always want to find a zero zones result. */
    public static final boolean MAIN_ALWAYS_FIND_ZERO_ZONES = false;
    public static final boolean MAIN_ALWAYS_FIND_MULTIPLE_ZONES = false;

    // Payment ids
    public static final int PAYMENT_VOUCHER = 10;
    public static final int MAX_PASSWORD_CHARLENGTH = 6;
}
