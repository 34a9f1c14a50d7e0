/*
 * Turns payment and product data into user-facing text taken from the app's string resources, so
 * shown labels follow the device language. createLocalizedPaymentMethod rewrites a payment's name
 * by matching it against a few known names. getProductNameFromId maps numeric product ids to
 * ticket-type strings, and getLocalizedPaymentName maps numeric payment-method codes to card-type
 * strings. All three are stateless static lookups that need only a Context to resolve resources.
 */
package dk.velrilia.projects.midttrafik.ui;

import android.content.Context;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.midttrafik.R;

public class Localizer {

    /**
     * Returns the payment's own name unchanged unless it matches, ignoring case, one of the
     * handled names; the name must be non-null because equalsIgnoreCase is called on it.
     */
    public static final String createLocalizedPaymentMethod(Context ctx,
            mTicketPayment payment) {
        String returnString = payment.getName();
        String paidTrips = payment.getInfo();

        if (returnString.equalsIgnoreCase("Voucher")
                || returnString.equalsIgnoreCase("voucher")) {
            // When present, the info field must hold a decimal integer, otherwise parseInt throws
            // NumberFormatException. A null or negative count falls back to the plain voucher
            // label. For example, info "1" picks the single template, while "3" or "0" picks the
            // multi template.
            if (paidTrips != null && Integer.parseInt(paidTrips) >= 0) {
                if (Integer.parseInt(paidTrips) == 1) {
                    returnString = ctx.getString(R.string.voucher_zones_left_single);
                } else {
                    returnString = ctx.getString(R.string.voucher_zones_left_multi);
                }
                // The placeholder is replaced as literal text, not through String.format, so with
                // info "3" each "%1%" in the chosen template becomes "3".
                returnString = returnString.replace("%1%", paidTrips);
            } else
                returnString = ctx.getString(R.string.voucher_voucher);
        } else if (returnString.equalsIgnoreCase("new creditcard container")) {
            returnString = ctx.getString(R.string.store_cc_new_card);
        } else if(returnString.equalsIgnoreCase("invoice") || returnString.equalsIgnoreCase("Invoice")) {
            returnString = ctx.getString(R.string.store_cc_invoice);
        }
        return returnString;
    }

    /**
     * Each listed id has its own resource named after it; any other id, including zero or negative
     * ones, yields the unknown-ticket label, so the result is never null.
     */
    public final static String getProductNameFromId(Context ctx, int productId) {
        String prodName;
        switch (productId) {
			case 2060:	prodName = ctx.getString(R.string.ticket_type_2060); break;
        	case 2061:	prodName = ctx.getString(R.string.ticket_type_2061); break;
        	case 2062:	prodName = ctx.getString(R.string.ticket_type_2062); break;
        	case 2063:	prodName = ctx.getString(R.string.ticket_type_2063); break;
        	case 2064:	prodName = ctx.getString(R.string.ticket_type_2064); break;
        	case 2065:	prodName = ctx.getString(R.string.ticket_type_2065); break;
        	case 2066:	prodName = ctx.getString(R.string.ticket_type_2066); break;
        	case 2067:	prodName = ctx.getString(R.string.ticket_type_2067); break;
        	case 2080:	prodName = ctx.getString(R.string.ticket_type_2080); break;
            case 2001:	prodName = ctx.getString(R.string.ticket_type_2001); break;
            case 2002:	prodName = ctx.getString(R.string.ticket_type_2002); break;
            case 2003:	prodName = ctx.getString(R.string.ticket_type_2003); break;
            case 2004:	prodName = ctx.getString(R.string.ticket_type_2004); break;
            case 2005:	prodName = ctx.getString(R.string.ticket_type_2005); break;
            case 2006:	prodName = ctx.getString(R.string.ticket_type_2006); break;
            case 2007:	prodName = ctx.getString(R.string.ticket_type_2007); break;
            case 2008:	prodName = ctx.getString(R.string.ticket_type_2008); break;
            case 2009:	prodName = ctx.getString(R.string.ticket_type_2009); break;
            case 2011:	prodName = ctx.getString(R.string.ticket_type_2011); break;
            case 2012:	prodName = ctx.getString(R.string.ticket_type_2012); break;
            case 2013:	prodName = ctx.getString(R.string.ticket_type_2013); break;
            case 2014:	prodName = ctx.getString(R.string.ticket_type_2014); break;
            case 2015:	prodName = ctx.getString(R.string.ticket_type_2015); break;
            case 2016:	prodName = ctx.getString(R.string.ticket_type_2016); break;
            case 2017:	prodName = ctx.getString(R.string.ticket_type_2017); break;
            case 2018:	prodName = ctx.getString(R.string.ticket_type_2018); break;
            case 2019:	prodName = ctx.getString(R.string.ticket_type_2019); break;
            case 2666:	prodName = ctx.getString(R.string.ticket_type_2666); break;
            default:	prodName = ctx.getString(R.string.ticket_type_unknown); break;
        }
        return prodName;
    }
    
    /**
     * Codes 3 to 9 each map to one card-type string; every other code, such as 0 or 10, falls to
     * the default card label.
     */
    public static String getLocalizedPaymentName(Context ctx, int paymentMethod){
        String paymentName;
        switch (paymentMethod) {
            case 3: paymentName = ctx.getString(R.string.store_cc_dk_card); break;
            case 4: paymentName = ctx.getString(R.string.store_cc_maestro_card); break;
            case 5: paymentName = ctx.getString(R.string.store_cc_visa_card); break;
            case 6: paymentName = ctx.getString(R.string.store_cc_visa_elec_card); break;
            case 7: paymentName = ctx.getString(R.string.store_cc_jcb_card); break;
            case 8: paymentName = ctx.getString(R.string.store_cc_am_ex_card); break;
            case 9: paymentName = ctx.getString(R.string.store_cc_master_card); break;
            default: paymentName = ctx.getString(R.string.store_cc_default_card); break;
        }
        return paymentName;
    }

}
