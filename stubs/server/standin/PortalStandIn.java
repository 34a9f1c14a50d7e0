/*
 * Stand-in for the portal that serves the app's terms of sale as XML. It is not the real portal:
 * it answers the one path the app asks for with its own data file (portal-terms.xml).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/** GET /_editor_content/root/app/ntxml/draft/terms.xml answers the terms document. */
public class PortalStandIn
{
    static final String TERMS_PATH = "/_editor_content/root/app/ntxml/draft/terms.xml";

    public void handle(HttpExchange exchange) throws IOException
    {
        if (TERMS_PATH.equals(exchange.getRequestURI().getPath())) {
            StandInServer.send(exchange, 200, "text/xml", StandInServer.resource("portal-terms.xml"));
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }
}
