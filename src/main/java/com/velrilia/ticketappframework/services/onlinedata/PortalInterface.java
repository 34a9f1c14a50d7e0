package com.velrilia.ticketappframework.services.onlinedata;

import android.os.Handler;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Fetches XML documents from the portal, such as the terms of sale.
 */
public class PortalInterface
{
    /**
     * Fetches the URL on its own thread and sends one Message whose obj is the parsed Document.
     * When fetching or parsing fails, the Document holds only an empty root element "Terms".
     */
    public void getTerms(final String url, final Handler handler)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                handler.sendMessage(handler.obtainMessage(0, load(url)));
            }
        }).start();
    }

    private static Document load(String url)
    {
        DocumentBuilder builder;
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            try (InputStream in = c.getInputStream()) {
                return builder.parse(in);
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            Document empty = builder.newDocument();
            empty.appendChild(empty.createElement("Terms"));
            return empty;
        }
    }
}
