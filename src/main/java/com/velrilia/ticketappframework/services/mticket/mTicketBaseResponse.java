/*
 * Base of every answer type. mTicketInterface fills it from JSON, or on a transport failure sets a
 * code from 900 to 904 and a message itself.
 */
package com.velrilia.ticketappframework.services.mticket;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * What every mTicket answer carries: the return code (-1 = success) and a message for the user,
 * plus the server's clock (seconds since the epoch; 0 when the server was not reached).
 */
@JsonAutoDetect(value = JsonMethod.FIELD, fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class mTicketBaseResponse
{
    /**
     * Defaults to success, so an answer whose body has no returnCode counts as successful.
     */
    int returnCode = -1;
    String errorMsg = "";
    long serverTime;

    public int getReturnCode()
    {
        return returnCode;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }
}
