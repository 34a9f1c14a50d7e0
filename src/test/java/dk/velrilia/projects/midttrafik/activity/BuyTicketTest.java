/*
 * Robolectric tests of buying tickets through the buy list, the payment selector and the ticket
 * screen, each test working with a freshly registered phone. Setup goes through the app's own
 * mTicketInterface (order, buyKlippekort, storeCard) and the server's control calls. The screens
 * are then driven by clicks, with waitUntil polling for asynchronous answers. The ticket screen is
 * always built through ticketScreen(), which pauses frames so the looper can go idle while a
 * ticket keeps redrawing. The default time zone and the single TicketCountDown are process-wide,
 * so both are reset around every test.
 */
package dk.velrilia.projects.midttrafik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketChangePasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketPaymentMethodsResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketStoreCreditCardResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.TestSupport;
import dk.velrilia.projects.midttrafik.adapteritems.PaymentSelectorItem;
import dk.velrilia.projects.midttrafik.utils.TicketCountDown;

/** The buy screen, choosing the payment, buying and the ticket screen, for a registered phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BuyTicketTest
{
    /**
     * The payment id passed to buyTicket for invoice orders; the buy screen labels this method
     * Faktura.
     */
    private static final int INVOICE = 2;
    private final MobilbilletterApplication app = (MobilbilletterApplication) RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance, before any clockAt call changes it, so restore() can put the
     * real zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    @Before
    public void register() throws Exception
    {
        TicketCountDown.getInstance().stop(); // one countdown per process: an earlier test may have left it running
        TestSupport.registerPhone();
    }

    @After
    public void restore()
    {
        TimeZone.setDefault(zone);
        TicketCountDown.getInstance().stop();
    }

    /** Orders one of productId (count under key) paid with payment, through the app's mTicketInterface. */
    private Ticket order(int productId, int key, int payment, boolean keepOnDevice) throws Exception
    {
        Ticket t = new Ticket();
        t.setProductId(productId);
        t.setToBuyFromZone("81");
        // A single product is ordered from zone 81, with a count of 1 under key.
        t.setValueOfKey(key, 1);
        t.updateProductList();
        t.setPayment(payment);
        return ((mTicketBuyTicketResponse) TestSupport.await(h -> app.mTicket.buyTicket(t, h, keepOnDevice))).getTicket();
    }

    /** A klippekort 2080 (10 clips), bought by invoice and issued. */
    private void buyKlippekort() throws Exception
    {
        String serial = order(2080, 2080, INVOICE, false).getSerial();
        // Fetching the ticket by serial after ordering it issues it, after which the klippekort is
        // offered as a payment method with its 10 clips.
        TestSupport.await(h -> app.mTicket.getTicket(serial, h));
    }

    /** Stores a Visa card as the DIBS window would (the gateway's callback); returns its payment id. */
    private int storeCard() throws Exception
    {
        mTicketStoreCreditCardResponse r = (mTicketStoreCreditCardResponse) TestSupport.await(h -> app.mTicket.storeCreditCard("", 1005, h));
        // Calling the callback URL does what the payment gateway would; the server answers OK once
        // the card is stored.
        assertEquals("OK", TestSupport.httpGet(r.getProperties().get("callbackurl")));
        // The stored card is expected first in the list of methods; its id is what later orders
        // pass as their payment.
        return ((mTicketPaymentMethodsResponse) TestSupport.await(h -> app.mTicket.getPaymentMethods(2, null, h, type -> ""))).getPayments().get(0).getId();
    }

    /** Opens the buy screen as tab 1 does and waits for its price. */
    private static ConfirmOrderListActivity buyScreen(String price) throws Exception
    {
        ConfirmOrderListActivity b = TestSupport.launch(ConfirmOrderListActivity.class, null);
        waitPrice(b, price);
        return b;
    }

    private static void waitPrice(ConfirmOrderListActivity b, String price) throws Exception
    {
        // The exact text is compared, so a value such as "20.00 kr" or "2 klip" must match the
        // view character for character.
        TestSupport.waitUntil(() -> price.equals(text(b, R.id.priceView)));
    }

    private static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id)
    {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Row 0 Voksen, 1 Barn, 2 Pensionist (after the list's header). */
    private static View row(ConfirmOrderListActivity b, int index)
    {
        // getChildAt reaches only rows the list has laid out; the class's 2000dp screen height
        // lets the header and all three rows be laid out at once.
        return b.getListView().getChildAt(index + 1);
    }

    private static void press(View row, int button, int times)
    {
        for (int i = 0; i < times; i++) {
            row.findViewById(button).performClick();
        }
    }

    /** Ticks the terms box, waits until Buy is enabled, and presses it. */
    private static void tickAndBuy(ConfirmOrderListActivity b) throws Exception
    {
        b.findViewById(R.id.checkBox).performClick();
        View buy = b.findViewById(R.id.button_continue);
        // Buy becomes enabled asynchronously after the tick, so the click waits for it.
        TestSupport.waitUntil(buy::isEnabled);
        buy.performClick();
    }

    private static boolean visible(Activity a, int id)
    {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for a dialog other than seen. */
    private static AlertDialog nextAlert(AlertDialog seen) throws Exception
    {
        // seen is compared by identity, so the same dialog is not taken as a new one and each step
        // waits for a fresh dialog.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != seen);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Creates the ticket screen for the intent (start, resume and visible() are the caller's).
     * From here on frames wait for the clock, since a shown ticket redraws itself for ever.
     */
    private static ActivityController<ShowTicketActivity> ticketScreen(Intent intent)
    {
        assertEquals(ShowTicketActivity.class.getName(), intent.getComponent().getClassName());
        // Frames must be paused before create, since from then on idle() advances the clock in
        // fixed 20 ms steps and so ends while the ticket redraws.
        TestSupport.pauseFrames();
        return Robolectric.buildActivity(ShowTicketActivity.class, intent).create();
    }

    /** The ticket screen that the buy screen started, resumed. */
    private static ShowTicketActivity ticketFrom(ConfirmOrderListActivity b) throws Exception
    {
        // peek leaves the intent queued, so getNextStartedActivity can take it and build the
        // screen from it.
        TestSupport.waitUntil(() -> shadowOf(b).peekNextStartedActivity() != null);
        return ticketScreen(shadowOf(b).getNextStartedActivity()).start().resume().visible().get();
    }

    /** The ticket screen on a ticket kept on the device, opened as the history does (created only). */
    private ActivityController<ShowTicketActivity> open(String serial)
    {
        Ticket t = new Ticket();
        t.setSerial(serial);
        // The screen reads its ticket from app.buyTicketContext, so only the serial is set and the
        // intent carries no extras.
        app.buyTicketContext = t;
        return ticketScreen(new Intent(app, ShowTicketActivity.class));
    }

    /** Makes the device's local time h:m now, through the default time zone the night check reads. */
    private static void clockAt(int h, int m)
    {
        long day = 86400000L;
        // offset is how far the wanted local time lies ahead of now, modulo a day, folded into the
        // range −12 h to +12 h. For example, at 10:00 UTC asking for 23:30 gives floorMod(84600000
        // − 36000000, 86400000) = 48600000, which is more than 43200000, so the zone is −37800000
        // ms (−10:30) and local time reads 23:30.
        long offset = Math.floorMod((h * 60 + m) * 60000L - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    @Test
    public void buyScreenShowsRowsPriceBuyButtonNightBannerAndTerms() throws Exception
    {
        // Built by hand rather than through launch, so the controller is kept for the pause and
        // resume in the night checks.
        ActivityController<ConfirmOrderListActivity> c = Robolectric.buildActivity(ConfirmOrderListActivity.class).setup().windowFocusChanged(true);
        ConfirmOrderListActivity b = c.get();
        waitPrice(b, "20.00 kr");
        String[] names = {"Voksen", "Barn", "Pensionist"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(row(b, i), R.id.productText));
            // One adult ticket is the default, which is why the screen starts at 20.00 kr.
            assertEquals(i == 0 ? "1" : "0", text(row(b, i), R.id.amountText));
        }
        assertEquals("Faktura", text(b, R.id.paymentText));
        View buy = b.findViewById(R.id.button_continue);
        assertFalse(buy.isEnabled());
        View box = b.findViewById(R.id.checkBox);
        box.performClick();
        TestSupport.waitUntil(buy::isEnabled);
        // The box toggles: ticking it enables Buy, unticking disables it again, and the third
        // click leaves it ticked.
        box.performClick();
        TestSupport.waitUntil(() -> !buy.isEnabled());
        box.performClick();

        // Eight adults is the most allowed, so the plus button is disabled at 8.
        press(row(b, 0), R.id.plus, 7);
        assertEquals("8", text(row(b, 0), R.id.amountText));
        assertFalse(row(b, 0).findViewById(R.id.plus).isEnabled());
        press(row(b, 1), R.id.plus, 1);
        // 8 adults at 20 kr plus 1 child at 10 kr gives 170.00 kr; the child price matches the
        // 50.00 kr for 2 adults and 1 child in another test.
        waitPrice(b, "170.00 kr");
        press(row(b, 0), R.id.minus, 8);
        press(row(b, 1), R.id.minus, 1);
        assertEquals("0", text(row(b, 0), R.id.amountText));
        assertFalse(row(b, 0).findViewById(R.id.minus).isEnabled());
        waitPrice(b, "0.00 kr");
        // With no tickets chosen, Buy stays disabled even though the box is ticked.
        assertFalse(buy.isEnabled());

        b.findViewById(R.id.terms).performClick();
        assertTrue(TestSupport.screenText(TestSupport.follow(b, InfoActivity.class)).contains("Handelsbetingelser"));

        // The banner's edges are tested: off at 23:29, on at 23:30, on at 5:15 and off at 5:16.
        // pause() and resume() make the screen read the clock again.
        for (int[] t : new int[][] {{23, 29}, {23, 30}, {5, 15}, {5, 16}}) {
            clockAt(t[0], t[1]);
            c.pause().resume();
            assertEquals(t[1] == 30 || t[1] == 15, visible(b, R.id.banner));
        }
    }

    @Test
    public void paymentRowPicksAMethodAndThePriceFollows() throws Exception
    {
        buyKlippekort();
        ConfirmOrderListActivity b = buyScreen("2 klip");
        assertEquals("Klippekort (10 klip tilbage)", text(b, R.id.paymentText));

        b.findViewById(R.id.paymentItem).performClick();
        Intent pick = shadowOf(b).peekNextStartedActivityForResult().intent;
        PaymentSelectorActivity p = TestSupport.follow(b, PaymentSelectorActivity.class);
        ListView list = p.getListView();
        StringBuilder rows = new StringBuilder();
        // Positions 1 to 4 follow the list header; a row that is not a PaymentSelectorItem is
        // written as "-", here the third.
        for (int i = 1; i <= 4; i++) {
            View v = list.getChildAt(i);
            rows.append(v instanceof PaymentSelectorItem ? text(v, R.id.otherticket_name) : "-").append('|');
        }
        assertEquals("Klippekort (10 klip tilbage)|Faktura|-|Nyt betalingskort|", rows.toString());

        // Position 2 is the invoice row; picking it finishes the selector with its result.
        shadowOf(list).performItemClick(2);
        assertTrue(p.isFinishing());
        // The selector's result is handed to the buy screen together with the request intent that
        // was peeked before follow took it off the queue.
        shadowOf(b).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        waitPrice(b, "20.00 kr");
        assertEquals("Faktura", text(b, R.id.paymentText));

        b.findViewById(R.id.paymentItem).performClick();
        ActivityController<PaymentSelectorActivity> turned = Robolectric.buildActivity(PaymentSelectorActivity.class, shadowOf(b).getNextStartedActivity()).setup();
        assertTrue(turned.recreate().get().isFinishing()); // turned: the list was handed over once, so it closes choosing nothing
    }

    @Test
    public void aFailedPaymentMethodRefreshShowsTheError() throws Exception
    {
        ConfirmOrderListActivity b = buyScreen("20.00 kr");
        mTicketPaymentMethodsResponse failed = TestSupport.failed(new mTicketPaymentMethodsResponse(), 900);
        // A response with return code 900 is posted straight to the buy screen's refresh handler;
        // the dialog title carries the code, and the chosen payment is kept.
        b.getPaymentMethodsCallbackWhenUpdatingPaymentMethods.obtainMessage(0, failed).sendToTarget();
        TestSupport.idle();
        assertEquals("900 Fejl", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Faktura", text(b, R.id.paymentText));
    }

    @Test
    public void buyWithInvoiceShowsIssuingThenTheTicket() throws Exception
    {
        ConfirmOrderListActivity b = buyScreen("20.00 kr");
        press(row(b, 0), R.id.plus, 1);
        press(row(b, 1), R.id.plus, 1);
        // 2 adults and 1 child cost 2 × 20 + 10 = 50.00 kr.
        waitPrice(b, "50.00 kr");
        tickAndBuy(b);

        // The screen is only created here, so the issuing overlay can be checked before start and
        // resume let the ticket load.
        ActivityController<ShowTicketActivity> c = ticketScreen(shadowOf(b).getNextStartedActivity());
        ShowTicketActivity s = c.get();
        assertTrue(visible(s, R.id.work_overlay) && visible(s, R.id.progressBar));
        assertEquals("Udsteder billet…", text(s, R.id.textView2));
        c.start().resume().visible();
        TestSupport.waitUntil(() -> visible(s, R.id.ticket_view) && !text(s, R.id.ticket_front_timeleft).isEmpty());

        assertFalse(visible(s, R.id.work_overlay));
        String screen = TestSupport.screenText(s);
        assertTrue(screen, screen.contains("2\nvoksne\n") && screen.contains("1\nbarn\n") && screen.contains("Pris: 50,00 kr"));
        assertTrue(screen, screen.matches("(?s).*Gyldig til \\d\\d\\.\\d\\d\\.\\d\\d kl\\. \\d\\d:\\d\\d:\\d\\d.*"));
        for (int id : new int[] {R.id.ticket_inmodo1, R.id.ticket_inmodo2, R.id.ticket_inmodo3, R.id.ticket_inmodo4}) {
            assertTrue(text(s, id).matches("\\d+-\\d \\d{4} \\d{4}"));
        }
        String left = text(s, R.id.ticket_front_timeleft);
        // A freshly issued ticket shows its time left as hh:mm:ss with the hours at 01 or 02.
        assertTrue(left, left.matches("0[12]:\\d\\d:\\d\\d"));
        Thread.sleep(1000); // the time left is reckoned from the wall clock, the ticks come from the looper's
        // Advancing the looper by a second delivers the next countdown tick, which must change the
        // shown value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(left.equals(text(s, R.id.ticket_front_timeleft)));
    }

    @Test
    public void buyWithKlippekortChecksTheClips() throws Exception
    {
        buyKlippekort();
        ConfirmOrderListActivity b = buyScreen("2 klip");
        // Six adults at 2 clips cost 12 clips, more than the 10 left, so Buy shows the
        // too-few-clips message and starts no screen.
        press(row(b, 0), R.id.plus, 5);
        waitPrice(b, "12 klip");
        tickAndBuy(b);
        assertEquals("Du har ikke klip nok til at betale for billetten.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(b).getNextStartedActivity());

        press(row(b, 0), R.id.minus, 5);
        waitPrice(b, "2 klip");
        // The box is still ticked from before, so Buy can be pressed directly.
        b.findViewById(R.id.button_continue).performClick();
        ShowTicketActivity s = ticketFrom(b);
        TestSupport.waitUntil(() -> visible(s, R.id.ticket_view));
        assertTrue(TestSupport.screenText(s).contains("Pris: 2 klip"));
        ConfirmOrderListActivity again = buyScreen("2 klip");
        // Two of the 10 clips were spent, leaving 8.
        assertEquals("Klippekort (8 klip tilbage)", text(again, R.id.paymentText));

        for (int i = 0; i < 4; i++) {
            order(2001, 11100, 1, false); // 2 clips each with the klippekort (1): spent elsewhere, it is no longer offered
        }
        press(row(again, 0), R.id.plus, 1);
        // With the klippekort used up, the screen falls back to invoice, and 2 adults cost 2 × 20
        // = 40.00 kr.
        waitPrice(again, "40.00 kr");
        assertEquals("Faktura", text(again, R.id.paymentText));
    }

    @Test
    public void buyWithStoredCardAsksForAChangedPasswordAndNeedsBilling() throws Exception
    {
        storeCard();
        ConfirmOrderListActivity b = buyScreen("20.00 kr");
        assertEquals("Visa", text(b, R.id.paymentText));
        tickAndBuy(b);
        TestSupport.waitUntil(() -> shadowOf(b).peekNextStartedActivity() != null);
        // The first card purchase goes through without a password dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no password asked
        ShowTicketActivity unpaid = ticketFrom(b);
        // Billing is not yet paid on the server, so the ticket arrives with no end time, which
        // shows an alert and the invalid image.
        AlertDialog seen = nextAlert(null);
        assertEquals("Billetten har ingen udløbstid", shadowOf(seen).getMessage());
        assertTrue(visible(unpaid, R.id.ticket_center_image_invalid));

        // Once a password is set and billing pays, the next card purchase must ask for that
        // password.
        assertTrue(((mTicketChangePasswordResponse) TestSupport.await(h -> app.mTicket.changePassword("1234", "", h))).wentThrough());
        TestSupport.httpGet("http://mticket.example/standin/billing?pay=true");
        try {
            ConfirmOrderListActivity again = buyScreen("20.00 kr");
            tickAndBuy(again);
            AlertDialog d = nextAlert(seen);
            assertEquals("Kodeord", shadowOf(d).getTitle());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // empty: asked again
            for (String password : new String[] {"0000", "1234"}) {
                d = nextAlert(d);
                assertEquals("Kodeord", shadowOf(d).getTitle());
                ((EditText) shadowOf(d).getView()).setText(password);
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                if (password.equals("0000")) {
                    d = nextAlert(d);
                    // A wrong password shows an error whose OK button brings the password dialog
                    // back for another try.
                    assertEquals("Kodeord forkert", shadowOf(d).getMessage());
                    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // try again
                }
            }
            ShowTicketActivity paid = ticketFrom(again);
            TestSupport.waitUntil(() -> visible(paid, R.id.ticket_view) && !text(paid, R.id.ticket_inmodo1).isEmpty());
            assertFalse(visible(paid, R.id.ticket_center_image_invalid));
            assertTrue(TestSupport.screenText(paid).contains("Pris: 20,00 kr"));
        } finally {
            // Billing is reset even when the test fails, since the server is started once and
            // keeps this setting for the tests that run after.
            TestSupport.httpGet("http://mticket.example/standin/billing?pay=false");
        }
    }

    @Test
    public void ticketOnTheDeviceShowsDeliveredExpiredAndMissingEnd() throws Exception
    {
        String serial = order(2001, 11100, INVOICE, true).getSerial();
        TestSupport.await(h -> app.mTicket.getTicket(serial, h));
        ActivityController<ShowTicketActivity> c = open(serial);
        // A ticket kept on the device is shown right after create, before start or resume.
        assertTrue(visible(c.get(), R.id.ticket_view));
        // Its first code line starts with the serial followed by -1.
        assertTrue(text(c.get(), R.id.ticket_inmodo1).startsWith(serial + "-1 "));
        c.start().resume().visible();

        // Ages the ticket by 7300 s, more than two hours, so reopening it must show the expired
        // image.
        TestSupport.httpGet("http://mticket.example/standin/age?serial=" + serial + "&seconds=7300");
        ShowTicketActivity expired = open(serial).start().resume().visible().get();
        TestSupport.waitUntil(() -> visible(expired, R.id.ticket_center_image_expired));

        // Paid with the stored card while billing is unpaid, this ticket has no end time.
        String noEnd = order(2001, 11100, storeCard(), true).getSerial();
        ShowTicketActivity error = open(noEnd).start().resume().visible().get();
        assertEquals("Billetten har ingen udløbstid", shadowOf(nextAlert(null)).getMessage());
        assertTrue(visible(error, R.id.ticket_center_image_invalid));
    }

    @Test
    @Config(instrumentedPackages = "dk.velrilia.projects.midttrafik.activity") // its System.currentTimeMillis follows the looper clock
    public void unissuedTicketShowsTheTimeoutTextAfter30Seconds() throws Exception
    {
        String serial = order(2001, 11100, 1005, true).getSerial(); // a new card: ordered until the gateway's callback
        ShowTicketActivity s = open(serial).start().resume().visible().get();
        int waited = 0;
        // Each round waits until recheck message 1 is queued, then moves the looper clock on 5 s;
        // the 60 s cap stops a screen that never times out.
        while (!visible(s, R.id.textView3) && waited < 60) {
            assertTrue(visible(s, R.id.textView2) && visible(s, R.id.progressBar));
            TestSupport.waitUntil(() -> s.recheckValidity.hasMessages(1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waited += 5;
        }
        // waited grows in steps of 5, so only 35 or 40 pass: the timeout text must appear after 30
        // s and by 40 s of looper time, with the progress bar and issuing text gone.
        assertTrue(String.valueOf(waited), waited > 30 && waited <= 40);
        assertFalse(visible(s, R.id.progressBar) || visible(s, R.id.textView2));
    }
}
