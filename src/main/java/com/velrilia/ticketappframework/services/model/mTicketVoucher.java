/*
 * Jackson-mapped record of one clip card sent by the server, with unknown keys ignored. It only
 * carries values and computes nothing.
 */
package com.velrilia.ticketappframework.services.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;

/** A klippekort (clip card): its clips, the clips left and its expiry (seconds since the epoch). */
@JsonAutoDetect(value = JsonMethod.FIELD, fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class mTicketVoucher
{
    /**
     * Seconds, not milliseconds: compare it with System.currentTimeMillis() / 1000.
     */
    private long expireDate;
    private int initialTokens;
    /**
     * Clips used are initialTokens minus this value; 10 and 4 give 6.
     */
    private int tokensRemaining;

    public long getExpireDate()
    {
        return expireDate;
    }

    public void setExpireDate(long expireDate)
    {
        this.expireDate = expireDate;
    }

    public int getInitialTokens()
    {
        return initialTokens;
    }

    public void setInitialTokens(int initialTokens)
    {
        this.initialTokens = initialTokens;
    }

    public int getTokensRemaining()
    {
        return tokensRemaining;
    }

    public void setTokensRemaining(int tokensRemaining)
    {
        this.tokensRemaining = tokensRemaining;
    }
}
