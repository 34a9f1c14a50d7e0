/*
 * Stand-in for the three servers the app talks to: the mTicket ticket server, the Rejseplanen
 * journey planner and the portal that serves the terms of sale. It is not the real service: one
 * small program on the JDK's HTTP server, listening on 127.0.0.1:80 (stubs/hosts maps the
 * servers' host names there), keeping its state in memory and answering from its own data files.
 * Tests start it in-process with startOnce(); `main` starts it for the README's start command.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInServer
{
    private static HttpServer server;
    public static final MTicketStandIn mticket = new MTicketStandIn();
    public static final RejseplanenStandIn rejseplanen = new RejseplanenStandIn();
    public static final PortalStandIn portal = new PortalStandIn();

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void startOnce() throws IOException
    {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            // Already started by another class loader's copy of this class in the same JVM.
            server = HttpServer.create();
            return;
        }
        server.createContext("/", StandInServer::dispatch);
        server.start();
    }

    /** Tells the services apart by the Host header. */
    private static void dispatch(HttpExchange exchange) throws IOException
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":.*$", "");
        try {
            if (host.startsWith("rejseplanen")) {
                rejseplanen.handle(exchange);
            } else if (host.startsWith("portal")) {
                portal.handle(exchange);
            } else {
                mticket.handle(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    static String readBody(HttpExchange exchange) throws IOException
    {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads a data file that lies beside this class. */
    static String resource(String name) throws IOException
    {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws IOException
    {
        startOnce();
        System.out.println("Stand-in server listening on 127.0.0.1:80 (mticket.example, rejseplanen.example, portal.example)");
    }
}
