/*
 * Robolectric tests for the ticket history screen, the info page, the bottom tab bar with its
 * count badges, and the klippekort (voucher) list. Most tests first buy through the application's
 * mTicket client and optionally fetch the ticket once so it counts as issued. They then launch a
 * screen and poll with TestSupport.waitUntil until its rows or texts appear. Other tests skip the
 * server and post a hand-built response straight into the screen's answer handler, so label and
 * lamp rules can be checked row by row. Small helpers read rows, lamp drawables, texts and the
 * private label field, so assertions compare plain values.
 */
package dk.velrilia.projects.midttrafik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.model.mTicketVoucher;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketTicketsResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketVoucherResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.TestSupport;
import dk.velrilia.projects.midttrafik.adapteritems.TicketHistoryItem;
import dk.velrilia.projects.midttrafik.adapteritems.VoucherListItem;
import dk.velrilia.projects.midttrafik.utils.TicketCountDown;

/** Ticket history, info pages, the tab bar and its badges, the klippekort list and buying one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HistoryAndVouchersTest
{
    /**
     * Seconds since the epoch, taken once when the class loads, so every ticket built by ticket()
     * shares one reference time. For example, an end of NOW - 1 is already past and NOW + 3600 is
     * an hour ahead.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    /**
     * The application under test; its mTicket client and buyTicketContext are the same objects the
     * launched screens use.
     */
    private final MobilbilletterApplication app = (MobilbilletterApplication) RuntimeEnvironment.getApplication();
    /**
     * Runs before every test so each one starts with paused frames, no running countdown and a
     * registered phone.
     */
    @Before
    public void start() throws Exception
    {
        TestSupport.pauseFrames(); // tickets show here
        TicketCountDown.getInstance().stop(); // one countdown per process: an earlier test may have left it running
        TestSupport.registerPhone();
    }

    /** The buy context as ConfirmOrderListActivity fills it (payment 2 invoice, 1 klippekort). */
    private static Ticket order(int productId, int rowId, int count, int payment)
    {
        // Both the to-buy product id and the product id get the same value.
        Ticket ticket = new Ticket();
        ticket.setToBuyProductId(productId);
        ticket.setToBuyFromZone("81");
        ticket.setToBuyNumberOfZonesToBuy(1);
        ticket.setProductDuration(1000000000L);
        ticket.setProductId(productId);
        ticket.setValueOfKey(4, 1);
        ticket.setValueOfKey(rowId, count);
        // Runs after both setValueOfKey calls so the product list is built from those values.
        ticket.updateProductList();
        ticket.setPayment(payment);
        // The payment type follows the payment: 2 gives 11 and anything else gives 10, so
        // order(..., 1) for a klippekort purchase gets 10.
        ticket.setPaymentType(payment == 2 ? 11 : 10);
        return ticket;
    }

    /** Buys through the app's mTicketInterface as the ticket screen does; issue = fetch it once, which delivers it. */
    private Ticket buy(Ticket order, boolean issue) throws Exception
    {
        // TestSupport.await hands a handler to buyTicket and returns the answer, which is cast to
        // the buy response; the ticket inside carries the serial that the later fetch needs.
        Ticket bought = ((mTicketBuyTicketResponse) TestSupport.await(h -> app.mTicket.buyTicket(order, h, true))).getTicket();
        if (issue) {
            TestSupport.await(h -> app.mTicket.getTicket(bought.getSerial(), h));
        }
        return bought;
    }

    /**
     * Collects only the child views of the requested type, so any other children of the list are
     * skipped. Only rows laid out at this moment count, which is why tests poll it through
     * waitUntil.
     */
    private static <T extends View> List<T> rows(ListActivity screen, Class<T> type)
    {
        ListView list = screen.getListView();
        List<T> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (type.isInstance(list.getChildAt(i))) {
                rows.add(type.cast(list.getChildAt(i)));
            }
        }
        return rows;
    }

    /**
     * Returns the resource id the lamp's drawable was created from, so tests can compare it with
     * ids such as R.drawable.buttongreen.
     */
    private static int lamp(View row)
    {
        return shadowOf(((ImageView) row.findViewById(R.id.lamp)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads Ticket's private label field by reflection; it holds whatever label was stored on the
     * ticket once it was shown in a list.
     */
    private static String label(Ticket ticket) throws Exception
    {
        Field label = Ticket.class.getDeclaredField("label");
        label.setAccessible(true);
        return (String) label.get(ticket);
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Multiplies by 1000 because Date takes milliseconds, and formats in the JVM's default locale
     * and time zone.
     */
    private static String date(String pattern, long seconds)
    {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    /**
     * Sends a bare down/up pair at (1,1) through dispatchTouchEvent, so a touch listener on the
     * view sees a whole tap and not just a click.
     */
    private static void touch(View view)
    {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
    }

    @Test
    public void historyListsPurchasesNewestFirstAndATapOpensTheTicket() throws Exception
    {
        // The day ticket is bought second, so newest-first puts it in row 0 and the one-zone
        // ticket in row 1.
        Ticket oneZone = buy(order(2001, 11100, 1, 2), true);
        Ticket dayTicket = buy(order(2062, 2062, 1, 2), true);
        TicketHistoryListActivity history = TestSupport.launch(TicketHistoryListActivity.class, null);
        ListView list = history.getListView();
        // The history loads asynchronously, so the test waits until both rows are laid out.
        TestSupport.waitUntil(() -> rows(history, TicketHistoryItem.class).size() == 2);
        List<TicketHistoryItem> rows = rows(history, TicketHistoryItem.class);
        assertEquals(dayTicket.getSerial(), rows.get(0).getItem().getSerial());
        assertEquals("24-timers billet, voksen", label(rows.get(0).getItem()));
        assertEquals(oneZone.getSerial(), rows.get(1).getItem().getSerial());
        assertEquals("Tillægsbillet", label(rows.get(1).getItem()));
        // The one-zone ticket was issued by buy(..., true) and shows a green lamp.
        assertEquals(R.drawable.buttongreen, lamp(rows.get(1)));
        Ticket shown = rows.get(1).getItem();
        // The date column shows the end date, timeText shows the start time and typeText shows the
        // end time.
        assertEquals(date("dd.MM.yy", shown.getEnd()), text(rows.get(1), R.id.dateText));
        assertEquals(date("HH:mm", shown.getStart()), text(rows.get(1), R.id.timeText));
        assertEquals(date("HH:mm", shown.getEnd()), text(rows.get(1), R.id.typeText));

        // performItemClick wants the adapter position: the child index plus the first visible
        // position turns the on-screen index into that position.
        list.performItemClick(rows.get(1), list.indexOfChild(rows.get(1)) + list.getFirstVisiblePosition(), 0);
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(ShowTicketActivity.class.getName(), next.getComponent().getClassName());
        // Created only: the ticket's anti-cheat animation never lets the looper go idle.
        ShowTicketActivity ticket = Robolectric.buildActivity(ShowTicketActivity.class, next).create().get();
        // The ticket view's first line begins with the serial followed by "-1 ".
        assertTrue(text(ticket.findViewById(R.id.ticket_view), R.id.ticket_inmodo1).startsWith(oneZone.getSerial() + "-1 "));
    }

    @Test
    public void emptyHistoryShowsTheTextAndTheInfoButtonOpensTheHelp() throws Exception
    {
        // Nothing has been bought in this test, so the history comes back empty.
        TicketHistoryListActivity history = TestSupport.launch(TicketHistoryListActivity.class, null);
        View noItems = history.findViewById(R.id.noItemsText);
        TestSupport.waitUntil(() -> noItems.getVisibility() == View.VISIBLE);
        // While the empty text shows, the list is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, history.getListView().getVisibility());
        ViewGroup header = history.findViewById(R.id.ticket_history_header);
        // The info button is the header's last child.
        header.getChildAt(header.getChildCount() - 1).performClick();
        assertTrue(TestSupport.screenText(TestSupport.follow(history, InfoActivity.class)).startsWith("Information\nDine billetter\n"));
    }

    @Test
    public void infoPageShowsTheXmlInOrderWithItsTitleAndClosesWithoutRaw() throws Exception
    {
        // InfoActivity takes the XML resource id from "raw" and the heading from "title".
        Intent intent = new Intent().putExtra("raw", R.raw.ticket_history_info).putExtra("title", "Information");
        InfoActivity info = TestSupport.launch(InfoActivity.class, intent);
        // The title comes first, then each element of the raw XML in document order.
        assertEquals("Information\nDine billetter\nHer ser du de billetter, du har købt. Tryk på en billet for at vise den.\n"
                + "Farverne\nGrøn: billetten er gyldig.\nGul: billetten er ved at blive udstedt.\nRød: billetten er udløbet eller ugyldig.\n"
                + "Ved kontrol\nVis billetten på skærmen. Den bevægelige stribe viser, at billetten er ægte.\n", TestSupport.screenText(info));
        ViewGroup texts = info.findViewById(R.id.terms_container);
        // Children 0, 2 and 3 of the container are checked as a large text, a bold header and a
        // paragraph.
        TextView large = (TextView) texts.getChildAt(0), header = (TextView) texts.getChildAt(2), paragraph = (TextView) texts.getChildAt(3);
        assertEquals(18f, large.getTextSize(), 0.01f);
        assertEquals(Typeface.BOLD, header.getTypeface().getStyle());
        assertEquals(info.getColor(R.color.darkgrey), paragraph.getCurrentTextColor());
        // Without the "raw" extra the screen finishes at once.
        assertTrue(TestSupport.launch(InfoActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void tabsOpenTheirScreensAndTheBadgesShowTheCountsAndHideAtZero() throws Exception
    {
        // Product 2080 is the one the voucher list's buy button opens, and it yields the
        // klippekort with 10 clips. Together with one issued ticket this gives badges of "1" and
        // "10".
        buy(order(2080, 2080, 1, 2), true);
        Ticket ticket = buy(order(2001, 11100, 1, 2), true);
        // The controller is kept so that a pause/resume cycle can be replayed later.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        TextView tickets = settings.findViewById(R.id.navi_tab_button_2_circel), clips = settings.findViewById(R.id.navi_tab_button_3_circel);
        TestSupport.waitUntil(() -> tickets.getVisibility() == View.VISIBLE && clips.getVisibility() == View.VISIBLE);
        assertEquals("1", tickets.getText().toString());
        assertEquals("10", clips.getText().toString());

        Class<?>[] screens = {ConfirmOrderListActivity.class, TicketHistoryListActivity.class, StoredCardsListActivity.class};
        int[] tabs = {R.id.navi_tab_button_1, R.id.navi_tab_button_2, R.id.navi_tab_button_3};
        // getNextStartedActivity removes the intent it returns, so each pass checks only what its
        // own tab started.
        for (int i = 0; i < 3; i++) {
            touch(settings.findViewById(tabs[i]));
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        // Asks the test server to age that ticket by 7300 seconds.
        TestSupport.httpGet("http://mticket.example/standin/age?serial=" + ticket.getSerial() + "&seconds=7300");
        // In the klippekort test one such ticket takes the balance from 10 to 8, so five of them
        // on the klippekort use all 10 clips.
        buy(order(2001, 11100, 5, 1), false);
        // The badges are checked again only after a pause/resume cycle, and at zero both must be
        // GONE.
        screen.pause().resume();
        TestSupport.waitUntil(() -> tickets.getVisibility() == View.GONE && clips.getVisibility() == View.GONE);
    }

    @Test
    public void klippekortListShowsClipsExpiryAndLampAndBuyOpensTheProduct() throws Exception
    {
        // With nothing bought, the list shows its empty text; its buy button opens MainActivity
        // for product 2080.
        VoucherListActivity empty = TestSupport.launch(VoucherListActivity.class, null);
        View noItems = empty.findViewById(R.id.noItemsText);
        TestSupport.waitUntil(() -> noItems.getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.button_continue_2).performClick();
        Intent main = shadowOf(empty).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2080, main.getIntExtra("productId", 0));

        buy(order(2080, 2080, 1, 2), true);
        // Paying one ticket with the klippekort takes its balance to 8 and adds no second row.
        buy(order(2001, 11100, 1, 1), false);
        VoucherListActivity vouchers = TestSupport.launch(VoucherListActivity.class, null);
        TestSupport.waitUntil(() -> rows(vouchers, VoucherListItem.class).size() == 1);
        VoucherListItem row = rows(vouchers, VoucherListItem.class).get(0);
        long expiry = row.getItem().getExpireDate();
        // The expiry must lie within 120 seconds of one year (31536000 s = 365 × 86400) after now,
        // which leaves slack for the test's own run time.
        assertTrue(Math.abs(expiry - System.currentTimeMillis() / 1000 - 31536000) < 120);
        assertEquals(date("dd.MM.yy", expiry), text(row, R.id.dateText));
        assertEquals(date("HH:mm", expiry), text(row, R.id.timeText));
        assertEquals("8", text(row, R.id.balanceText));
        assertEquals("10", text(row, R.id.amountText));
        assertEquals(R.drawable.buttongreen, lamp(row));
    }

    @Test
    public void finishingAKlippekortPurchaseShowsTheDialogAndReloadsTheList() throws Exception
    {
        // The buy context is placed on the application before launch, and the "buyTheVoucher"
        // extra makes the list buy it when it starts.
        app.buyTicketContext = order(2080, 2080, 1, 2);
        VoucherListActivity vouchers = TestSupport.launch(VoucherListActivity.class, new Intent().putExtra("buyTheVoucher", true));
        TestSupport.waitUntil(() -> rows(vouchers, VoucherListItem.class).size() == 1);
        assertEquals("Klippekort købt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("10", text(rows(vouchers, VoucherListItem.class).get(0), R.id.balanceText));

        // Turned after the purchase: the same intent with the saved state lists the one klippekort, buying none again.
        VoucherListActivity turned = Robolectric.buildActivity(VoucherListActivity.class, vouchers.getIntent()).setup(new Bundle()).get();
        turned.onWindowFocusChanged(true);
        TestSupport.waitUntil(() -> rows(turned, VoucherListItem.class).size() > 0);
        // Exactly one row: the saved state keeps the purchase from running a second time.
        assertEquals(1, rows(turned, VoucherListItem.class).size());
    }

    /** Shows the tickets through the history screen's answer handler, as the server would send them. */
    private List<TicketHistoryItem> showHistory(Ticket... tickets) throws Exception
    {
        // Waiting for the progress bar to go lets the screen's own load finish first, so its
        // result cannot replace the tickets injected next.
        TicketHistoryListActivity history = TestSupport.launch(TicketHistoryListActivity.class, null);
        TestSupport.waitUntil(() -> history.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        mTicketTicketsResponse response = new mTicketTicketsResponse();
        response.getTickets().addAll(Arrays.asList(tickets));
        // Message code 0 carries the response as its object through onTicketsResponse, the handler
        // the screen uses for server answers.
        history.onTicketsResponse.sendMessage(history.onTicketsResponse.obtainMessage(0, response));
        // Rows come back in the order given, so row i belongs to tickets[i].
        TestSupport.waitUntil(() -> rows(history, TicketHistoryItem.class).size() == tickets.length);
        return rows(history, TicketHistoryItem.class);
    }

    /** A ticket as the server sends it: product id and kombi parameter (null = none), status, control codes, end. */
    private static Ticket ticket(String productId, String kombi, int status, boolean certificate, long end)
    {
        // A random serial keeps every built ticket distinct.
        Ticket ticket = new Ticket();
        ticket.setSerial(String.valueOf(Math.random()));
        ticket.setState(status);
        // Every ticket starts 600 seconds before NOW.
        ticket.setStart(NOW - 600);
        ticket.setEnd(end);
        // Key/value pairs, stepped through two at a time. A null value leaves its key out, so a
        // kombi of null means no multiple.ticket.parameter and certificate false means no
        // certificate property.
        String[] properties = {"product.id", productId, "multiple.ticket.parameter", kombi, "certificate", certificate ? "1-1 1234" : null};
        for (int i = 0; i < properties.length; i += 2) {
            if (properties[i + 1] != null) {
                ticket.getProperties().put(properties[i], properties[i + 1]);
            }
        }
        return ticket;
    }

    @Test
    public void historyRowsFollowTheLabelAndLampRules() throws Exception
    {
        long later = NOW + 3600;
        // Rows 0 and 1 have state 8 and both show yellow, with or without a certificate. Rows 5
        // and 6 differ only in the certificate, which turns green into red. Row 3 has no product
        // id, a kombi parameter with one child and an end already past, and is the only
        // "Kombibillet", with a red lamp. Row 4 has state 64 and is red.
        Ticket[] tickets = {ticket("2011", null, 8, true, later), ticket("2009", null, 8, false, later),
                ticket("x", "&adults=2&children=0&bicycles=0", 32, true, later),
                ticket(null, "&adults=2&children=1&bicycles=0", 32, true, NOW - 1),
                ticket(null, "&ADULTS=0&children=0&bicycles=0", 64, true, later), ticket(null, null, 32, true, later),
                ticket(null, null, 32, false, later)};
        List<TicketHistoryItem> rows = showHistory(tickets);
        String[] labels = {"Tillægsbillet", "Voksen, Alle zoner", "Billet", "Kombibillet", "Billet", "Billet", "Billet"};
        int[] lamps = {R.drawable.buttonyellow, R.drawable.buttonyellow, R.drawable.buttongreen, R.drawable.buttonred,
                R.drawable.buttonred, R.drawable.buttongreen, R.drawable.buttonred};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], label(tickets[i]));
            // The "row i" message names the failing row.
            assertEquals("row " + i, lamps[i], lamp(rows.get(i)));
        }
    }

    @Test
    public void klippekortLampIsGreenYellowInTheLastDayAndRedWhenSpentOrExpired() throws Exception
    {
        VoucherListActivity screen = TestSupport.launch(VoucherListActivity.class, null);
        // The screen's own empty load finishes before the test injects its cards.
        TestSupport.waitUntil(() -> screen.findViewById(R.id.noItemsText).getVisibility() == View.VISIBLE);
        // Each pair is {expiry, clips left} out of 10. Two days and 5 clips left gives green; 0
        // clips gives red; one hour left gives yellow; expired 60 seconds ago gives red even with
        // clips left.
        long[][] cards = {{NOW + 2 * 86400, 5}, {NOW + 2 * 86400, 0}, {NOW + 3600, 5}, {NOW + 3600, 0}, {NOW - 60, 5}};
        mTicketVoucherResponse response = new mTicketVoucherResponse();
        for (long[] card : cards) {
            mTicketVoucher voucher = new mTicketVoucher();
            voucher.setExpireDate(card[0]);
            voucher.setInitialTokens(10);
            voucher.setTokensRemaining((int) card[1]);
            response.getVouchers().add(voucher);
        }
        // The response is posted through the screen's voucher answer handler, as the server's
        // answer would arrive.
        screen.onVouchersResponse.sendMessage(screen.onVouchersResponse.obtainMessage(0, response));
        TestSupport.waitUntil(() -> rows(screen, VoucherListItem.class).size() == cards.length);
        List<VoucherListItem> rows = rows(screen, VoucherListItem.class);
        int[] lamps = {R.drawable.buttongreen, R.drawable.buttonred, R.drawable.buttonyellow, R.drawable.buttonred, R.drawable.buttonred};
        for (int i = 0; i < lamps.length; i++) {
            assertEquals("row " + i, lamps[i], lamp(rows.get(i)));
        }
    }
}
