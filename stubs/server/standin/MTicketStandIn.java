/*
 * Stand-in for the mTicket ticket server, and through it for the SMS service that sends the
 * activation code and for the card gateways (DIBS, and the billing service that charges stored
 * cards). It is not the real service: users, cards, klippekort and tickets live in memory, the
 * products and prices come from mticket_products.json beside this class.
 *
 * App calls: POST /<mTicketInterface method name> with a JSON object (with deviceId and secret
 * once the phone is activated), answered by a JSON object with returnCode (-1 = success),
 * errorMsg and serverTime (seconds since the epoch).
 *
 * Gateway call: GET or POST /dibs/callback?orderid=O, the callback URL handed out with a DIBS
 * payment; the gateway calls it once the card is paid. It issues the ticket (and stores the card
 * when the purchase asked for it) or stores the card of storeCreditCard.
 *
 * Test-control calls (GET, plain-text answers; 404 when there is nothing):
 *   /standin/sms?msisdn=N           the activation code last "sent by SMS" to N (also printed)
 *   /standin/billing?pay=true|false  whether stored-card charges go through (false at start)
 *   /standin/age?serial=S&seconds=N  moves a ticket's start and end N seconds into the past
 *   /standin/reset                   forgets everything, as after a restart
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.model.mTicketPayment;
import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.model.mTicketVoucher;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class MTicketStandIn
{
    /** A product of the data file; prices in kroner and in clips (0: not payable with clips). */
    public static class Product
    {
        public int id;
        public String name;
        public double kroner;
        public int clips;
        /** Validity in seconds (a klippekort's lifetime). */
        public long duration;
        /** The clips a klippekort holds. */
        public int holds;
        /** A row of the buy screen (adult, child, pensioner) rather than a catalog product. */
        public boolean passenger;
        public String description;
    }

    /** A user, known by phone number. password null = the default password. */
    private static class Account
    {
        String password;
        final List<mTicketPayment> cards = new ArrayList<>();
        final List<mTicketVoucher> vouchers = new ArrayList<>();
        final Map<String, Ticket> tickets = new LinkedHashMap<>();
    }

    private static final String BASE = "http://mticket.example/";
    private static final String MERCHANT = "90000001";
    private static final int KLIPPEKORT = 1;
    private static final int INVOICE = 2;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Random random = new Random();
    private final Map<Integer, Product> products = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    /** Accounts by deviceId + " " + secret. */
    private final Map<String, Account> devices = new HashMap<>();
    /** What the gateway's callback completes, by order id (a ticket's serial, or "C" + n for a card). */
    private final Map<String, Runnable> dibsOrders = new HashMap<>();
    private boolean billingPays;
    private int lastNumber = 100000;

    public MTicketStandIn()
    {
        try {
            for (Product product : mapper.readValue(StandInServer.resource("mticket_products.json"), Product[].class)) {
                products.put(product.id, product);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/standin/") || path.equals("/dibs/callback")) {
            String answer = control(path, query(exchange.getRequestURI().getRawQuery()));
            StandInServer.send(exchange, answer == null ? 404 : 200, "text/plain", answer == null ? "nothing" : answer);
            return;
        }
        Map<String, Object> answer = call(path.substring(1), mapper.readTree(StandInServer.readBody(exchange)));
        StandInServer.send(exchange, answer == null ? 404 : 200, "application/json", mapper.writeValueAsString(answer));
    }

    private String control(String path, Map<String, String> query)
    {
        switch (path) {
            case "/standin/sms":
                return smsCodes.get(query.get("msisdn"));
            case "/standin/billing":
                billingPays = Boolean.parseBoolean(query.get("pay"));
                return "pay=" + billingPays;
            case "/standin/age":
                Ticket ticket = ticket(query.get("serial"));
                if (ticket == null) {
                    return null;
                }
                long seconds = Long.parseLong(query.get("seconds"));
                ticket.setStart(ticket.getStart() - seconds);
                ticket.setEnd(ticket.getEnd() == -1 ? -1 : ticket.getEnd() - seconds);
                return "end=" + ticket.getEnd();
            case "/standin/reset":
                smsCodes.clear();
                accounts.clear();
                devices.clear();
                dibsOrders.clear();
                billingPays = false;
                return "reset";
            default:
                Runnable order = dibsOrders.remove(query.get("orderid"));
                if (order == null) {
                    return null;
                }
                order.run();
                return "OK";
        }
    }

    private Map<String, Object> call(String call, JsonNode request) throws IOException
    {
        switch (call) {
            case "registerMsisdn":
                return register(request.path("msisdn").asText());
            case "activateWithToken":
                return activate(request.path("msisdn").asText(), request.path("token").asText());
            default:
        }
        Account account = devices.get(request.path("deviceId").asText() + " " + request.path("secret").asText());
        if (account == null && request.has("deviceId")) {
            return answer(1005, "Telefonen er ukendt. Registrer den igen.");
        }
        if (call.equals("getProductCatalog")) {
            return catalog(request.path("descriptions").asBoolean(), request.path("prices").asBoolean());
        }
        if (account == null) {
            return answer(1001, "Telefonen er ikke registreret");
        }
        switch (call) {
            case "getPaymentMethods":
                return paymentMethods(account, request.path("selector").asInt(), list(request.get("productList")));
            case "getPrice":
                boolean inClips = request.path("paymentType").asInt() == 10;
                int price = price(list(request.get("productList")), inClips);
                return price < 0 ? answer(1014, "Produktet kan ikke betales på den måde")
                        : ok("price", inClips ? price : price / 100f, "clips", inClips);
            case "hasPassword":
                return ok("hasDefaultPass", account.password == null);
            case "verifyPassword":
                return ok("wentThrough", request.path("password").asText().equals(account.password));
            case "changePassword":
                boolean accepted = account.password == null || account.password.equals(request.path("oldPassword").asText());
                if (accepted) {
                    account.password = request.path("newPassword").asText();
                }
                return ok("wentThrough", accepted);
            case "buyTicket":
                return buy(account, mapper.readValue(request.get("ticket"), Ticket.class));
            case "getTicket":
                Ticket ticket = account.tickets.get(request.path("serial").asText());
                if (ticket != null && ticket.getLastStatus() == 8 && !dibsOrders.containsKey(ticket.getSerial())) {
                    issue(account, ticket);
                }
                return ok("ticket", ticket);
            case "getTicketsBackToDate":
                List<Ticket> history = new ArrayList<>(account.tickets.values());
                Collections.reverse(history);
                history.removeIf(t -> t.getStart() < request.path("since").asLong());
                history.sort(Comparator.comparingLong(Ticket::getStart).reversed());
                return ok("tickets", history);
            case "getNumActiveTickets":
                List<Ticket> active = new ArrayList<>(account.tickets.values());
                active.removeIf(t -> t.getLastStatus() != 32 || t.isExpired() || t.getProductId() == 2080);
                return ok("numTickets", active.size(), "ticket", active.isEmpty() ? null : active.get(active.size() - 1));
            case "getVouchers":
                return ok("vouchers", account.vouchers);
            case "storeCreditCard":
                return storeCard(account, request.path("paymentId").asInt());
            case "removeCreditCard":
                account.cards.removeIf(card -> card.getId() == request.path("id").asInt());
                return ok();
            case "removeAllCreditCardsAndResetPassword":
                account.cards.clear();
                account.password = null;
                return ok();
            case "updateStoredPaymentMethod":
                mTicketPayment update = mapper.readValue(request.get("payment"), mTicketPayment.class);
                for (mTicketPayment card : account.cards) {
                    if (card.getId() == update.getId()) {
                        card.setName(update.getName());
                        card.setOrdering(update.getOrdering());
                    }
                }
                return ok();
            default:
                return null;
        }
    }

    private Map<String, Object> register(String msisdn)
    {
        if (!msisdn.matches("\\d*")) {
            return answer(1003, "Ugyldigt mobilnummer");
        }
        if (msisdn.length() != 8) {
            return answer(1002, "Mobilnummeret skal have 8 cifre");
        }
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(msisdn, code);
        // No message is sent: the code is only kept for /standin/sms and printed, where a real SMS
        // service would deliver it to the phone.
        System.out.println("mTicket stand-in: SMS to " + msisdn + ": activation code " + code);
        return ok();
    }

    /** A right code gives new credentials for the number's account (the old ones stop working). */
    private Map<String, Object> activate(String msisdn, String token)
    {
        if (!token.equals(smsCodes.get(msisdn))) {
            return answer(1004, "Forkert aktiveringskode");
        }
        smsCodes.remove(msisdn);
        Account account = accounts.computeIfAbsent(msisdn, number -> new Account());
        devices.values().removeIf(known -> known == account);
        String deviceId = UUID.randomUUID().toString();
        String secret = UUID.randomUUID().toString();
        devices.put(deviceId + " " + secret, account);
        return ok("deviceId", deviceId, "secret", secret);
    }

    private Map<String, Object> catalog(boolean withDescriptions, boolean withPrices)
    {
        List<mTicketProduct> catalog = new ArrayList<>();
        Map<String, String> descriptions = new HashMap<>();
        for (Product product : products.values()) {
            if (product.passenger) {
                continue;
            }
            mTicketProduct item = new mTicketProduct();
            item.setId(product.id);
            item.setName(product.name);
            if (withPrices) {
                HashMap<String, String> prices = new HashMap<>();
                prices.put(String.valueOf(INVOICE), String.format(Locale.ROOT, "%.2f", product.kroner));
                if (product.clips > 0) {
                    prices.put(String.valueOf(KLIPPEKORT), String.valueOf(product.clips));
                }
                item.setPricePerPayment(prices);
            }
            if (withDescriptions) {
                descriptions.put(String.valueOf(product.id), product.description);
            }
            catalog.add(item);
        }
        return ok("products", catalog, "descriptions", descriptions);
    }

    /** Selector 2: the stored cards; otherwise klippekort (if it can pay), cards, invoice, new card. */
    private Map<String, Object> paymentMethods(Account account, int selector, List<String> productList)
    {
        List<mTicketPayment> payments = new ArrayList<>();
        int clipsLeft = clipsLeft(account);
        if (selector != 2 && clipsLeft > 0 && price(productList, true) >= 0) {
            payments.add(payment(KLIPPEKORT, 10, "Voucher", String.valueOf(clipsLeft)));
        }
        payments.addAll(account.cards);
        payments.sort(Comparator.comparingInt(mTicketPayment::getOrdering));
        if (selector != 2) {
            payments.add(payment(INVOICE, 11, "invoice", null));
            payments.add(payment(-1, -1, "new creditcard container", null));
        }
        return ok("payments", payments);
    }

    /**
     * Orders the ticket: status 8, issued by the next getTicket once paid. Clips are taken from
     * the klippekort, invoice is this server's own ledger (always accepted), a stored card is
     * charged through billing (unpaid: status 16, error 3672, no end), a new card (1003-1009)
     * waits for the DIBS callback.
     */
    private Map<String, Object> buy(Account account, Ticket ticket)
    {
        Product product = products.get(ticket.getProductId());
        int payment = ticket.getPayment();
        int price = price(ticket.getProductList(), payment == KLIPPEKORT);
        if (product == null || price < 0) {
            return answer(1014, "Produktet kan ikke betales på den måde");
        }
        String serial = String.valueOf(++lastNumber);
        long now = now();
        ticket.setSerial(serial);
        ticket.setState(8);
        ticket.setPrice(price);
        ticket.setStart(now);
        ticket.setEnd(now + product.duration);
        ticket.setFromZone(ticket.getToBuyFromZone());
        ticket.setNumZones(count(ticket.getProductList(), 4));
        ticket.getProperties().put("product.id", String.valueOf(product.id));
        if (payment == KLIPPEKORT) {
            if (clipsLeft(account) < price) {
                return answer(1010, "Der er ikke klip nok på klippekortet");
            }
            takeClips(account, price);
        } else if (payment >= 1003 && payment <= 1009) {
            boolean saveCard = ticket.isSaveCreditcard();
            dibsOrders.put(serial, () -> {
                issue(account, ticket);
                if (saveCard) {
                    addCard(account, payment - 1000);
                }
            });
            String callback = BASE + "dibs/callback?orderid=" + serial;
            Map<String, String> dibs = ticket.getProperties();
            dibs.put("Merchant", MERCHANT);
            dibs.put("Orderid", serial);
            dibs.put("Amount", String.valueOf(price));
            dibs.put("Currency", "208");
            dibs.put("Language", "da");
            dibs.put("Encoding", "UTF-8");
            dibs.put("Paytype", String.valueOf(payment - 1000));
            dibs.put("Ordertext", product.name);
            dibs.put("Accepturl", "http://payportal.example/ump/app/dibs_accept.pml");
            dibs.put("Callbackurl", callback);
            // No request goes to the card gateway from here. The order completes only when
            // something calls /dibs/callback with its id.
            dibs.put("GetUrl", payUrl(serial, price, callback));
        } else if (payment != INVOICE) {
            if (card(account, payment) == null) {
                return answer(1012, "Ukendt betalingsmiddel");
            }
            if (account.password != null && !account.password.equals(ticket.getToBuyWithThisPassword())) {
                return answer(1011, "Kodeord forkert");
            }
            // No billing service is called; the charge succeeds or fails on the billingPays switch
            // alone.
            if (!billingPays) {
                ticket.setState(16);
                ticket.setError(3672);
                ticket.setEnd(-1);
            }
        }
        ticket.setToBuyWithThisPassword(null);
        account.tickets.put(serial, ticket);
        return ok("ticket", ticket);
    }

    /** Delivers the ticket: valid from now for the product's duration, with four control-code lines. */
    private void issue(Account account, Ticket ticket)
    {
        Product product = products.get(ticket.getProductId());
        long now = now();
        ticket.setState(32);
        ticket.setStart(now);
        ticket.setEnd(now + product.duration);
        StringBuilder certificate = new StringBuilder();
        for (int line = 1; line <= 4; line++) {
            certificate.append(String.format("%s-%d %04d %04d%s", ticket.getSerial(), line, random.nextInt(10000),
                    random.nextInt(10000), line < 4 ? "\n" : ""));
        }
        ticket.getProperties().put("certificate", certificate.toString());
        if (product.holds > 0) {
            mTicketVoucher voucher = new mTicketVoucher();
            voucher.setInitialTokens(product.holds);
            voucher.setTokensRemaining(product.holds);
            voucher.setExpireDate(now + product.duration);
            account.vouchers.add(voucher);
        }
    }

    /** The DIBS window for storing a card; the callback stores it. */
    private Map<String, Object> storeCard(Account account, int paymentId)
    {
        if (paymentId < 1003 || paymentId > 1009) {
            return answer(1012, "Ukendt betalingsmiddel");
        }
        String orderId = "C" + (++lastNumber);
        dibsOrders.put(orderId, () -> addCard(account, paymentId - 1000));
        String callback = BASE + "dibs/callback?orderid=" + orderId;
        HashMap<String, String> dibs = new HashMap<>();
        dibs.put("merchant", MERCHANT);
        dibs.put("orderid", orderId);
        dibs.put("callbackurl", callback);
        dibs.put("getUrl", payUrl(orderId, 0, callback));
        return ok("properties", dibs);
    }

    private static String payUrl(String orderId, int amount, String callback)
    {
        return "https://payment.architrade.com/paymentweb/start.action?merchant=" + MERCHANT + "&orderid=" + orderId
                + "&amount=" + amount + "&currency=208&lang=da&callbackurl=" + URLEncoder.encode(callback, StandardCharsets.UTF_8)
                + "&cancelurl=null";
    }

    private void addCard(Account account, int type)
    {
        int ordering = 1;
        for (mTicketPayment card : account.cards) {
            ordering = Math.max(ordering, card.getOrdering() + 1);
        }
        mTicketPayment card = payment(++lastNumber, type, "", null);
        card.setOrdering(ordering);
        account.cards.add(card);
    }

    private static mTicketPayment card(Account account, int id)
    {
        for (mTicketPayment card : account.cards) {
            if (card.getId() == id) {
                return card;
            }
        }
        return null;
    }

    private static mTicketPayment payment(int id, int type, String name, String info)
    {
        mTicketPayment payment = new mTicketPayment();
        payment.setId(id);
        payment.setType(type);
        payment.setName(name);
        payment.setInfo(info);
        return payment;
    }

    /**
     * Sum over the order lines ("id:count"; "4:n" is the zones, not priced) in øre, or in clips;
     * -1 if a product is unknown or cannot be paid with clips.
     */
    private int price(List<String> productList, boolean inClips)
    {
        int sum = 0;
        for (String line : productList) {
            String[] parts = line.split(":");
            int id = Integer.parseInt(parts[0]);
            Product product = products.get(id);
            if (id == 4) {
                continue;
            }
            if (product == null || inClips && product.clips == 0) {
                return -1;
            }
            sum += Integer.parseInt(parts[1]) * (inClips ? product.clips : (int) Math.round(product.kroner * 100));
        }
        return sum;
    }

    private static int count(List<String> productList, int id)
    {
        for (String line : productList) {
            if (line.startsWith(id + ":")) {
                return Integer.parseInt(line.substring(line.indexOf(':') + 1));
            }
        }
        return 0;
    }

    private static int clipsLeft(Account account)
    {
        int clips = 0;
        for (mTicketVoucher voucher : account.vouchers) {
            clips += voucher.getExpireDate() > now() ? voucher.getTokensRemaining() : 0;
        }
        return clips;
    }

    /** Takes clips from the valid klippekort, the one that expires first first. */
    private static void takeClips(Account account, int clips)
    {
        List<mTicketVoucher> vouchers = new ArrayList<>(account.vouchers);
        vouchers.sort(Comparator.comparingLong(mTicketVoucher::getExpireDate));
        for (mTicketVoucher voucher : vouchers) {
            if (voucher.getExpireDate() > now()) {
                int taken = Math.min(clips, voucher.getTokensRemaining());
                voucher.setTokensRemaining(voucher.getTokensRemaining() - taken);
                clips -= taken;
            }
        }
    }

    private Ticket ticket(String serial)
    {
        for (Account account : accounts.values()) {
            if (account.tickets.containsKey(serial)) {
                return account.tickets.get(serial);
            }
        }
        return null;
    }

    private List<String> list(JsonNode node) throws IOException
    {
        return node == null || node.isNull() ? new ArrayList<>() : mapper.readValue(node, new TypeReference<List<String>>() { });
    }

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> query(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static Map<String, Object> ok(Object... keysAndValues)
    {
        Map<String, Object> answer = answer(-1, "");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            answer.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return answer;
    }

    private static Map<String, Object> answer(int code, String message)
    {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("returnCode", code);
        answer.put("errorMsg", message);
        answer.put("serverTime", now());
        return answer;
    }
}
