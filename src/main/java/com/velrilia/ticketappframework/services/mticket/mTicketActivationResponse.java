/*
 * activateWithToken stores both fields in the mticket preferences when the return code is -1.
 */
package com.velrilia.ticketappframework.services.mticket;

/** Answer to activateWithToken: the device credentials that the interface stores. */
public class mTicketActivationResponse extends mTicketBaseResponse
{
    String deviceId;
    String secret;
}
