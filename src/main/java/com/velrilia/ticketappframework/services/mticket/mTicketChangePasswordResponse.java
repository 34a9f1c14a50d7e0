/*
 * Also used by verifyPassword; wentThrough stays false when the exchange fails.
 */
package com.velrilia.ticketappframework.services.mticket;

/** Answer to changePassword and verifyPassword: whether the password was accepted. */
public class mTicketChangePasswordResponse extends mTicketBaseResponse
{
    boolean wentThrough;

    public boolean wentThrough()
    {
        return wentThrough;
    }
}
