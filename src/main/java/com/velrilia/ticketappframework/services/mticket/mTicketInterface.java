/*
 * Runs each public request as a task on one daemon worker thread, so requests execute one at a
 * time in the order they were made. A task builds a key/value map and passes it to exchange.
 * exchange adds the stored credentials when asked, posts the map as JSON to BASE_URL plus the call
 * name, and reads the JSON answer into a new response object. It also records the server clock
 * offset, swaps in local messages for known codes, and marks the activation for renewal on
 * credential errors. The task then hands the response to the caller's Handler as Message.obj.
 */
package com.velrilia.ticketappframework.services.mticket;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.velrilia.ticketappframework.R;
import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.model.mTicketPayment;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the mTicket ticket server: JSON over HTTP (Jackson 1.x), one endpoint per call, named
 * like the method, under BASE_URL. Every method that takes a Handler runs on the interface's own
 * worker thread, in the order of the calls, and delivers exactly one Message whose obj is the
 * response; a failure is a response with a return code other than -1 and a message. The device's
 * credentials, its activation state and the tickets kept on the device are in SharedPreferences.
 */
public class mTicketInterface
{
    /** Base URL of the ticket server, read from the settings file by the constructor. */
    public static String BASE_URL;

    /** Names payment methods for display (implemented by the list screens). */
    public interface mTicketInterfaceCallBack
    {
        /**
         * Called on the worker thread, only with a stored card's type from 3 to 9.
         */
        String getNameForPaymentMethod(int paymentMethod);
    }

    /**
     * One mapper serves everything: the worker's exchanges, and the getStoredTicket and
     * storeTicket calls made on the caller's thread.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used for both connecting and reading; reaching it ends the call with code 902.
     */
    private static final int TIMEOUT_MS = 15000;
    /** The framework's messages for the server's codes that have one. */
    private static final Map<Integer, Integer> MESSAGES = new HashMap<Integer, Integer>();

    static {
        // Only these codes get a local message; every other code keeps the errorMsg the server
        // sent.
        MESSAGES.put(1001, R.string.error_noreg_msg);
        MESSAGES.put(1002, R.string.error_wrong_length);
        MESSAGES.put(1003, R.string.error_wrong_msisdn);
        MESSAGES.put(1004, R.string.error_activate_wrongactivationcode_msg);
        MESSAGES.put(1005, R.string.error_invalid_auth_msg);
    }

    private final Context context;
    /** msisdn, deviceId, secret and state (2 not registered, 0 active, 1 must re-activate). */
    private final SharedPreferences prefs;
    /** The tickets kept on the device, as JSON by "ticket." + serial. */
    private final SharedPreferences tickets;
    /**
     * The single thread is what makes requests run one at a time and in order. As a daemon, it
     * does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mTicket");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Written by the worker after each parsed answer and read from any thread, hence volatile.
     */
    private volatile long serverTimeOffset;
    /** Product descriptions by id from the catalogs fetched so far. */
    private final Map<Integer, String> descriptions = new ConcurrentHashMap<Integer, String>();
    /**
     * Each successful getPaymentMethods replaces the whole list. A failed call delivers a copy of
     * it, which is empty before any success.
     */
    private volatile ArrayList<mTicketPayment> lastPayments = new ArrayList<mTicketPayment>();

    /** settings: raw resource with a JSON object whose "baseUrl" is the server's base URL. */
    public mTicketInterface(Context context, int settings)
    {
        this.context = context;
        prefs = context.getSharedPreferences("mticket", Context.MODE_PRIVATE);
        tickets = context.getSharedPreferences("mticket_tickets", Context.MODE_PRIVATE);
        try (InputStream in = context.getResources().openRawResource(settings)) {
            // BASE_URL is static, so the last instance constructed decides the server for every
            // instance.
            BASE_URL = MAPPER.readTree(in).get("baseUrl").getTextValue();
        } catch (IOException e) {
            throw new IllegalStateException("mTicket settings unreadable", e);
        }
    }

    /** 2 before registration, 0 once activated, 1 after the server refused the credentials. */
    public int getActivationState()
    {
        // 2 is what an unwritten state reads as, which holds until activateWithToken first
        // succeeds.
        return prefs.getInt("state", 2);
    }

    /** Seconds to add to the device's clock to get the server's. */
    public long getServerTimeOffset()
    {
        // 0 until the first parsed answer; exchange shows how it is computed.
        return serverTimeOffset;
    }

    /** Asks the server to send an activation code by SMS to msisdn (8 digits). */
    public void registerMsisdn(final String msisdn, final Handler handler)
    {
        worker.execute(() -> {
            mTicketRegisterResponse response = exchange("registerMsisdn", request("msisdn", msisdn), new mTicketRegisterResponse(), false);
            // The number is saved only on success, so activateWithToken sends the last number the
            // server accepted.
            if (response.returnCode == -1) {
                prefs.edit().putString("msisdn", msisdn).apply();
            }
            deliver(handler, response);
        });
    }

    /** Activates the registered number with the code from the SMS and keeps the credentials. */
    public void activateWithToken(final String token, final Handler handler)
    {
        worker.execute(() -> {
            // Uses the number saved by registerMsisdn. Before a successful registration that
            // number is null and is sent as a JSON null.
            mTicketActivationResponse response = exchange("activateWithToken",
                    request("msisdn", prefs.getString("msisdn", null), "token", token), new mTicketActivationResponse(), false);
            if (response.returnCode == -1) {
                // Saving state 0 with the new deviceId and secret makes later exchanges send them,
                // and ends a previous state 1.
                prefs.edit().putString("deviceId", response.deviceId).putString("secret", response.secret).putInt("state", 0).apply();
            }
            deliver(handler, response);
        });
    }

    /**
     * The catalog, run through sorter before delivery.
     *
     * @param authenticate     send the device's credentials, so that the answer also checks the
     *                         registration (the main screen; refused credentials give 1005)
     * @param withDescriptions fetch the descriptions for getProductDescriptionForProduct
     * @param unused           every caller passes false; it has no effect
     * @param withPrices       include each product's prices per payment method (without them
     *                         the sorter fills in its defaults)
     */
    public void getProductCatalog(final boolean authenticate, final boolean withDescriptions, boolean unused,
            final boolean withPrices, final mTicketProductSorter sorter, final Handler handler)
    {
        worker.execute(() -> {
            mTicketProductCatalogResponse response = exchange("getProductCatalog",
                    request("descriptions", withDescriptions, "prices", withPrices), new mTicketProductCatalogResponse(), authenticate);
            // Descriptions accumulate across fetches and are never removed, so an id keeps its
            // last known text.
            descriptions.putAll(response.descriptions);
            // The sorter's result replaces the answer's list, so the sorter may reorder, drop or
            // rebuild products.
            response.products = sorter.sortProducts(response.products);
            deliver(handler, response);
        });
    }

    /** The description (LargeHeader and Paragraph elements) from a catalog fetched with descriptions; null if none. */
    public String getProductDescriptionForProduct(int productId)
    {
        return descriptions.get(productId);
    }

    /** One order row of a product, with the keys the order screen reads. */
    public HashMap<String, String> setupProductProperty(String productId, String name, String defaultValue, String type,
            String img, String maxValue)
    {
        // Only builds the map: no network call and no state change.
        HashMap<String, String> property = new HashMap<String, String>();
        property.put("productId", productId);
        property.put("name", name);
        property.put("defaultValue", defaultValue);
        property.put("maxValue", maxValue);
        property.put("type", type);
        property.put("img", img);
        return property;
    }

    /** Same as the long form with both flags true. */
    public void getPaymentMethods(int selector, ArrayList<String> productList, Handler handler, mTicketInterfaceCallBack callBack)
    {
        getPaymentMethods(selector, productList, true, true, handler, callBack);
    }

    /**
     * The user's payment methods. Selector 2: the stored cards only (productList may be null);
     * any other selector (the callers use -1): the methods that can pay for productList, in the
     * order to offer them.
     *
     * @param assignAlias       stored cards without a name of their own get callBack's name for
     *                          their type
     * @param justStoredPayment has no effect: only stored cards can lack a name
     */
    public void getPaymentMethods(final int selector, final ArrayList<String> productList, final boolean assignAlias,
            boolean justStoredPayment, final Handler handler, final mTicketInterfaceCallBack callBack)
    {
        worker.execute(() -> {
            mTicketPaymentMethodsResponse response = exchange("getPaymentMethods",
                    request("selector", selector, "productList", productList), new mTicketPaymentMethodsResponse(), true);
            if (response.returnCode == -1) {
                for (mTicketPayment payment : response.payments) {
                    // Only stored cards (types 3 to 9) without a name are renamed, and only when
                    // assignAlias is set. callBack runs on the worker thread and may be null when
                    // assignAlias is false.
                    if (assignAlias && payment.getType() >= 3 && payment.getType() <= 9 && payment.getName().isEmpty()) {
                        payment.setName(callBack.getNameForPaymentMethod(payment.getType()));
                    }
                }
                // Keeping the renamed list means a later failure falls back to the names shown
                // now.
                lastPayments = response.payments;
            } else {
                // The delivered response keeps its failing code and message but carries the last
                // good list, so a screen can go on showing it.
                response.payments = new ArrayList<mTicketPayment>(lastPayments);
            }
            deliver(handler, response);
        });
    }

    /** The price of productList paid with paymentType: kroner, or clips for the klippekort (10). */
    public void getPrice(ArrayList<String> productList, int paymentType, Handler handler)
    {
        call("getPrice", request("productList", productList, "paymentType", paymentType), new mTicketGetPriceResponse(), handler);
    }

    public void hasPassword(Handler handler)
    {
        call("hasPassword", request(), new mTicketHasPasswordResponse(), handler);
    }

    /** Answers with an mTicketChangePasswordResponse whose wentThrough() says whether it is right. */
    public void verifyPassword(String password, Handler handler)
    {
        call("verifyPassword", request("password", password), new mTicketChangePasswordResponse(), handler);
    }

    /** oldPassword may be "" while the password is still the default. */
    public void changePassword(String newPassword, String oldPassword, Handler handler)
    {
        call("changePassword", request("newPassword", newPassword, "oldPassword", oldPassword), new mTicketChangePasswordResponse(), handler);
    }

    /** Buys without keeping the ticket on the device (the klippekort purchase). */
    public void buyTicket(Ticket ticket, Handler handler)
    {
        buyTicket(ticket, handler, false);
    }

    /**
     * Orders the ticket of the buy context; the server answers with it in status 8 (ordered), or
     * for a new card with the DIBS data in its properties.
     *
     * @param keepOnDevice keep the ordered ticket on the device (getStoredTicket), where getTicket
     *                     then keeps it up to date
     */
    public void buyTicket(final Ticket ticket, final Handler handler, final boolean keepOnDevice)
    {
        worker.execute(() -> {
            // The buy context goes as one "ticket" object of all non-transient fields, productList
            // and specialProductList included. updateProductList must therefore have run after the
            // last count change.
            mTicketBuyTicketResponse response = exchange("buyTicket", request("ticket", ticket), new mTicketBuyTicketResponse(), true);
            if (response.ticket == null) {
                // On failure the sent ticket comes back in the response, so the screen need not
                // check for null; this ticket is not kept on the device.
                response.ticket = ticket;
            } else if (keepOnDevice) {
                // Kept under the serial from the answer, where getStoredTicket and later getTicket
                // calls find it.
                keep(response.ticket);
            }
            deliver(handler, response);
        });
    }

    /** The ticket with this serial as the server has it now; updates the copy kept on the device. */
    public void getTicket(final String serial, final Handler handler)
    {
        worker.execute(() -> {
            mTicketGetTicketResponse response = exchange("getTicket", request("serial", serial), new mTicketGetTicketResponse(), true);
            // Only a ticket already kept is refreshed, so looking up a serial that was never kept
            // does not start keeping it.
            if (response.ticket != null && tickets.contains("ticket." + serial)) {
                keep(response.ticket);
            }
            deliver(handler, response);
        });
    }

    /** The user's tickets that started at or after the given time (milliseconds since the epoch). */
    public void getTicketsBackToDate(long millis, Handler handler)
    {
        // The server takes seconds: millis 90500 is sent as since 90.
        call("getTicketsBackToDate", request("since", millis / 1000), new mTicketTicketsResponse(), handler);
    }

    public void getNumActiveTickets(Handler handler)
    {
        call("getNumActiveTickets", request(), new mTicketNumActiveTicketsResponse(), handler);
    }

    public void getVouchers(Handler handler)
    {
        call("getVouchers", request(), new mTicketVoucherResponse(), handler);
    }

    /**
     * Starts storing a new card of the given payment id (1003-1009) through the DIBS window; the
     * password is passed on as the screen gives it.
     */
    public void storeCreditCard(String password, int paymentId, Handler handler)
    {
        call("storeCreditCard", request("password", password, "paymentId", paymentId), new mTicketStoreCreditCardResponse(), handler);
    }

    public void removeCreditCard(int paymentId, Handler handler)
    {
        // Sent under the key "id", unlike the "paymentId" key used by storeCreditCard.
        call("removeCreditCard", request("id", paymentId), new mTicketBaseResponse(), handler);
    }

    /** Removes every stored card and sets the password back to the default. */
    public void removeAllCreditCardsAndResetPassword(Handler handler)
    {
        call("removeAllCreditCardsAndResetPassword", request(), new mTicketBaseResponse(), handler);
    }

    /** Saves a stored card's name and ordering; nothing is delivered. */
    public void updateStoredPaymentMethod(final mTicketPayment payment)
    {
        // Queued in order with the other calls, but the response, including any error, is dropped.
        // A credential error can still set state 1.
        worker.execute(() -> exchange("updateStoredPaymentMethod", request("payment", payment), new mTicketBaseResponse(), true));
    }

    /** Fills ticket from the copy kept on the device; false if there is none. */
    public boolean getStoredTicket(Ticket ticket, String serial)
    {
        // Runs on the caller's thread, not the worker, so it answers at once without waiting for
        // queued calls.
        String json = tickets.getString("ticket." + serial, null);
        if (json == null) {
            return false;
        }
        try {
            // An updating read sets only the fields present in the JSON; fields the stored copy
            // lacks keep the values ticket already had.
            MAPPER.readerForUpdating(ticket).readValue(json);
        } catch (IOException e) {
            return false;
        }
        // offlineData is transient, so storeTicket never writes this flag back.
        ticket.setOfflineData(true);
        return true;
    }

    /** Keeps the ticket on the device under its serial. */
    public void storeTicket(Ticket ticket) throws IOException
    {
        // apply returns before the file is written, but reads through tickets see the new value at
        // once.
        tickets.edit().putString("ticket." + ticket.getSerial(), MAPPER.writeValueAsString(ticket)).apply();
    }

    private void keep(Ticket ticket)
    {
        try {
            storeTicket(ticket);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T extends mTicketBaseResponse> void call(final String call, final Map<String, Object> request, final T response,
            final Handler handler)
    {
        // Common path for calls with no extra handling: always sends credentials and delivers
        // exactly once.
        worker.execute(() -> deliver(handler, exchange(call, request, response, true)));
    }

    private static void deliver(Handler handler, Object response)
    {
        // what is 0 for every call, so a handler serving several calls tells answers apart by the
        // type of obj.
        handler.sendMessage(handler.obtainMessage(0, response));
    }

    private static Map<String, Object> request(Object... keysAndValues)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        // Arguments alternate key and value: request("a", 1, "b", null) gives {a=1, b=null}, and
        // the null is still sent as a JSON null.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return request;
    }

    /**
     * Posts the request (with the device's credentials when asked) and reads the answer into
     * response. Codes 1005, 1013 and 1027 to stored credentials set the activation state to 1.
     */
    private <T extends mTicketBaseResponse> T exchange(String call, Map<String, Object> request, T response, boolean withCredentials)
    {
        // Credentials go only when asked and a deviceId is stored. The local deviceId also gates
        // the state-1 check below, so a call sent without credentials never sets state 1.
        String deviceId = withCredentials ? prefs.getString("deviceId", null) : null;
        if (deviceId != null) {
            request.put("deviceId", deviceId);
            request.put("secret", prefs.getString("secret", null));
        }
        try {
            // The call name is appended right after BASE_URL, so the base must end with the path
            // separator the server expects.
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + call).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // With output enabled, HttpURLConnection sends a POST, which carries the JSON body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            MAPPER.writeValue(connection.getOutputStream(), request);
            // Any status other than 200, other 2xx codes included, becomes code 904 without
            // reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(response, 904, R.string.error_serverside_msg);
            }
            // Reads into the caller's response, so keys absent from the JSON keep their defaults;
            // a body without returnCode counts as success (-1).
            MAPPER.readerForUpdating(response).readValue(connection.getInputStream());
        } catch (UnknownHostException e) {
            // The narrower IOException subclasses are caught first; placed after IOException they
            // would all report 900. These early returns also skip the offset, message and state
            // updates below.
            return fail(response, 901, R.string.error_unknownhost_msg);
        } catch (SocketTimeoutException e) {
            return fail(response, 902, R.string.error_connectiontimeout_msg);
        } catch (JsonProcessingException e) {
            return fail(response, 903, R.string.error_invalidjson_msg);
        } catch (IOException e) {
            return fail(response, 900, R.string.error_no_connection_msg);
        }
        // Example: serverTime 1000 received while the device clock reads 990 seconds gives an
        // offset of 10.
        serverTimeOffset = response.serverTime - System.currentTimeMillis() / 1000;
        Integer message = MESSAGES.get(response.returnCode);
        if (message != null) {
            // Replaces whatever errorMsg the server sent; for example, code 1004 shows
            // error_activate_wrongactivationcode_msg.
            response.errorMsg = context.getString(message);
        }
        int code = response.returnCode;
        if (deviceId != null && (code == 1005 || code == 1013 || code == 1027)) {
            // State 1 stays until a successful activateWithToken writes 0 again.
            prefs.edit().putInt("state", 1).apply();
        }
        return response;
    }

    private <T extends mTicketBaseResponse> T fail(T response, int code, int message)
    {
        // Nothing was parsed, so the response's other fields keep their defaults.
        response.returnCode = code;
        response.errorMsg = context.getString(message);
        return response;
    }
}
