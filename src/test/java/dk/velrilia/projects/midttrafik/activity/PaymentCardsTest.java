/*
 * Robolectric checks of the payment-card flows: paying with a new card, storing a card, and
 * listing, reordering, renaming, deleting and resetting stored cards. A paying test goes from the
 * buy screen to the payment selector and on to the save-card screen. It then plays the payment
 * gateway by calling the WebView's client with the accept or cancel page, and completes the server
 * side by fetching the callback URL with httpGet. Helpers read the server's state through
 * app.mTicket (stored cards, whether the password is still the default), so each check is made
 * against the server and not only the screen. The class-level h2000dp qualifier gives a tall
 * screen, so all list rows are laid out.
 */
package dk.velrilia.projects.midttrafik.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static dk.velrilia.projects.midttrafik.TestSupport.drag;
import static dk.velrilia.projects.midttrafik.TestSupport.follow;
import static dk.velrilia.projects.midttrafik.TestSupport.httpGet;
import static dk.velrilia.projects.midttrafik.TestSupport.idle;
import static dk.velrilia.projects.midttrafik.TestSupport.launch;
import static dk.velrilia.projects.midttrafik.TestSupport.screenText;
import static dk.velrilia.projects.midttrafik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;
import com.velrilia.ticketappframework.services.mticket.mTicketHasPasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketPaymentMethodsResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketStoreCreditCardResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.TestSupport;
import dk.velrilia.projects.midttrafik.adapteritems.StoredCardsListItem;

/** Paying with a new card, the stored-card list, and storing a new card through the DIBS window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PaymentCardsTest
{
    /**
     * The running application; its mTicket interface seeds and reads server state, and its
     * buyTicketContext holds the callback URL of the current purchase.
     */
    private final MobilbilletterApplication app = (MobilbilletterApplication) RuntimeEnvironment.getApplication();
    @Before
    public void register() throws Exception
    {
        // Runs before each test, so every test starts with a registered phone; the checks that the
        // password is still the default rely on this fresh registration.
        TestSupport.registerPhone();
    }

    @Test
    public void payWithNewCardAndSaveIt() throws Exception
    {
        TestSupport.pauseFrames();
        SaveCreditCardActivity save = openSaveCardScreen();
        askForNewPassword(save);
        assertTrue(save.findViewById(R.id.textView4).isShown() && save.findViewById(R.id.textView3).isShown()
                && save.findViewById(R.id.password_repeat_edit).isShown());
        // A matching six-character password of letters and digits passes every check listed in
        // assertPasswordChecks.
        type(save, "abc123", "abc123");
        save.findViewById(R.id.continue_button).performClick();
        waitUntil(() -> save.findViewById(R.id.creditCardContainer).isShown());
        // Continuing with a new password replaces the default one on the server.
        assertFalse(hasDefaultPassword());

        WebView window = pickCard(save, 1);
        String url = shadowOf(window).getLastLoadedUrl();
        // The pay URL must end with the cancel and accept URLs, URL-encoded, because the screen
        // watches for those pages.
        assertTrue(url, url.startsWith("https://payment.architrade.com/paymentweb/start.action?")
                && url.endsWith("&cancelurl=http%3A%2F%2Fcancel.com&accepturl=http%3A%2F%2Fwww.accept.com"));
        WebViewClient client = shadowOf(window).getWebViewClient();
        // The page must have finished loading before the accept page starts; reaching the accept
        // page finishes the save screen and hands on to ShowTicketActivity.
        client.onPageFinished(window, url);
        client.onPageStarted(window, "http://payportal.example/ump/app/dibs_accept.pml", null);
        assertTrue(save.isFinishing());

        ShowTicketActivity show = follow(save, ShowTicketActivity.class);
        // A queued recheck message 1 means the ticket is not issued yet, so the screen shows the
        // issuing text and keeps the ticket view hidden.
        waitUntil(() -> show.recheckValidity.hasMessages(1));
        assertTrue(screenText(show).contains("Udsteder billet…"));
        assertFalse(show.findViewById(R.id.ticket_view).isShown());
        // Fetching the purchase's callback URL completes the payment on the server, which answers
        // "OK".
        assertEquals("OK", httpGet(app.buyTicketContext.getProperties().get("Callbackurl")));
        // Advancing 5 seconds lets the queued recheck run; it now finds the issued ticket and
        // drops the work overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> show.findViewById(R.id.ticket_view).isShown());
        assertFalse(show.findViewById(R.id.work_overlay).isShown());
        StoredCardsListActivity cards = launch(StoredCardsListActivity.class, null);
        // The card saved with the purchase now appears in the stored-card list.
        waitUntil(() -> names(cards).equals(List.of("Dankort")));
    }

    @Test
    public void payWithoutSavingThenCancel() throws Exception
    {
        // Without ticking save, no password is needed, so continue is enabled at once and the card
        // container shows straight away, with no wait.
        SaveCreditCardActivity save = openSaveCardScreen();
        assertTrue(save.findViewById(R.id.continue_button).isEnabled());
        save.findViewById(R.id.continue_button).performClick();
        assertTrue(save.findViewById(R.id.creditCardContainer).isShown());

        WebView window = pickCard(save, 2);
        WebViewClient client = shadowOf(window).getWebViewClient();
        client.onPageFinished(window, shadowOf(window).getLastLoadedUrl());
        // The cancel page finishes the screen without starting another, and the password stays the
        // default because none was asked for.
        client.onPageStarted(window, "http://payportal.example/ump/app/dibs_cancel.pml", null);
        assertTrue(save.isFinishing());
        assertNull(shadowOf(save).getNextStartedActivity());
        assertTrue(hasDefaultPassword());
    }

    @Test
    public void storeNewCard() throws Exception
    {
        StoreCreditCardActivity store = launch(StoreCreditCardActivity.class, null);
        // The store screen asks for a password from the start, with no checkbox first.
        waitUntil(() -> store.findViewById(R.id.password_edit).isShown());
        type(store, "abc123", "abc123");
        store.findViewById(R.id.continue_button).performClick();
        waitUntil(() -> store.findViewById(R.id.creditCardContainer).isShown());
        assertFalse(hasDefaultPassword());

        WebView window = pickCard(store, 3);
        String url = shadowOf(window).getLastLoadedUrl();
        WebViewClient client = shadowOf(window).getWebViewClient();
        client.onPageFinished(window, url);
        // Losing and regaining window focus must leave the card window shown.
        store.onWindowFocusChanged(false); // the notification shade, say: the card entry stays
        store.onWindowFocusChanged(true);
        assertTrue(window.isShown());
        String auth = "https://payment.architrade.com/paymentweb/auth.action";
        // The client lets the gateway's auth page load in the window and returns true for any
        // other address.
        assertFalse(client.shouldOverrideUrlLoading(window, auth));
        assertTrue(client.shouldOverrideUrlLoading(window, "https://www.example.com/"));
        client.onPageStarted(window, auth, null);
        client.onPageFinished(window, auth);
        // Once the auth page finishes, the screen loads a javascript: URL that hands the page HTML
        // to the READ_HTML bridge.
        assertTrue(shadowOf(window).getLastLoadedUrl().startsWith("javascript:window.READ_HTML.evaluateHtml("));
        StoreCreditCardActivity.ReadHtmlJavaScriptInterface bridge =
                (StoreCreditCardActivity.ReadHtmlJavaScriptInterface) shadowOf(window).getJavascriptInterface("READ_HTML");
        // The HTML contains the payment_accepted element, which the bridge reads as a stored card;
        // calling it from its own thread and joining, then idling, lets work it posts to the main
        // looper run before the dialog is read.
        Thread script = new Thread(() -> bridge.evaluateHtml("<h1>DIBS</h1><span id=\"payment_accepted\">Betalingen er godkendt.</span>"));
        script.start(); // the page's script calls in on a WebView thread, not the main one
        script.join();
        idle();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dit betalingskort er gemt", message(done));

        String callback = url.replaceAll(".*[?&]callbackurl=([^&]*).*", "$1");
        assertEquals("OK", httpGet(URLDecoder.decode(callback, StandardCharsets.UTF_8)));
        // The negative button closes the confirmation and finishes the screen.
        press(done, BUTTON_NEGATIVE);
        assertTrue(store.isFinishing());
        StoredCardsListActivity cards = launch(StoredCardsListActivity.class, null);
        waitUntil(() -> names(cards).equals(List.of("Visa")));
    }

    @Test
    public void refusedCardStoreShowsTheErrorAndTheCardList() throws Exception
    {
        StoreCreditCardActivity store = launch(StoreCreditCardActivity.class, null);
        waitUntil(() -> store.findViewById(R.id.password_edit).isShown());
        store.startupDIBSView(1001); // a payment id the server does not store
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The refusal comes back as an error dialog titled "1012 Fejl", and the card list stays
        // shown so another card can be picked.
        assertEquals("1012 Fejl", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(store.findViewById(R.id.creditCardContainer).isShown());
    }

    @Test
    public void storedCardsAreListedReorderedRenamedAndDeleted() throws Exception
    {
        // Cards are stored in this order, and the list then shows them as Dankort, Visa, Maestro.
        storeCards(1003, 1005, 1004);
        StoredCardsListActivity list = launch(StoredCardsListActivity.class, null);
        waitUntil(() -> names(list).equals(List.of("Dankort", "Visa", "Maestro")));
        TextView edit = list.findViewById(R.id.rbutton);
        assertEquals("Rediger", edit.getText().toString());
        // The right header button toggles edit mode, and its label changes from "Rediger" to "OK".
        edit.performClick();
        idle();
        assertEquals("OK", edit.getText().toString());

        // Child positions include a row that names skips, so cards sit at children 1 to 3;
        // dragging child 3 to 1 moves Maestro to the top, leaving Dankort at child 2 and Visa at
        // child 3.
        drag(list.getListView(), 3, 1);
        assertEquals(List.of("Maestro", "Dankort", "Visa"), names(list));
        // Child 3 is now Visa; it is renamed Firmakort, and then Dankort at child 2 is deleted,
        // leaving Maestro and Firmakort.
        list.getListView().getChildAt(3).findViewById(R.id.editbtn).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Firmakort");
        press(rename, BUTTON_POSITIVE);
        list.getListView().getChildAt(2).findViewById(R.id.deletebtn).performClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Slet betalingskort?", shadowOf(delete).getTitle().toString());
        press(delete, BUTTON_POSITIVE);
        assertEquals(List.of("Maestro", "Firmakort"), names(list));
        // Leaving edit mode; the screen launched next must show the same order and name, so the
        // changes reached the server.
        edit.performClick();

        StoredCardsListActivity again = launch(StoredCardsListActivity.class, null);
        waitUntil(() -> names(again).equals(List.of("Maestro", "Firmakort")));
    }

    @Test
    public void emptyListNewCardAndReset() throws Exception
    {
        // The controller is kept so the test can later stop, restart and refocus the same screen.
        ActivityController<StoredCardsListActivity> controller =
                Robolectric.buildActivity(StoredCardsListActivity.class).setup().windowFocusChanged(true);
        StoredCardsListActivity list = controller.get();
        waitUntil(() -> list.findViewById(R.id.noItemsText).isShown());
        assertTrue(screenText(list).contains("Du har ingen gemte betalingskort"));
        assertFalse(list.findViewById(R.id.rbutton).isShown());

        list.findViewById(R.id.button_new_2).performClick();
        assertEquals(StoreCreditCardActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The card is stored while the screen is stopped; restarting, resuming and refocusing must
        // bring it into the list.
        controller.windowFocusChanged(false).pause().stop();
        storeCards(1009);
        controller.restart().start().resume().windowFocusChanged(true);
        waitUntil(() -> names(list).equals(List.of("MasterCard")));

        // Changes the password through the interface before the reset, so the final check shows
        // that the reset brings back the default password.
        TestSupport.await(h -> app.mTicket.changePassword("abc123", "", h));
        list.findViewById(R.id.button_reset_2).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vil du fjerne alle gemte betalingskort og nulstille dit kodeord?", message(confirm));
        press(confirm, BUTTON_POSITIVE);
        // Waits for a new dialog to replace the confirmation, because the reset runs
        // asynchronously.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kort fjernet og kodeord nulstillet", message(done));
        press(done, BUTTON_NEGATIVE);
        assertTrue(list.findViewById(R.id.noItemsText).isShown());
        assertEquals(List.of(), names(list));
        // The reset must empty the server's card list as well as the screen's.
        assertTrue(storedCards().isEmpty());
        assertTrue(hasDefaultPassword());
    }

    @Test
    public void passwordChecksOnBothScreens() throws Exception
    {
        SaveCreditCardActivity save = openSaveCardScreen();
        askForNewPassword(save);
        assertPasswordChecks(save);
        StoreCreditCardActivity store = launch(StoreCreditCardActivity.class, null);
        waitUntil(() -> store.findViewById(R.id.password_edit).isShown());
        assertPasswordChecks(store);
        // No password case in the checks is accepted, so neither screen changes the default
        // password.
        assertTrue(hasDefaultPassword());
    }

    @Test
    public void leavingEditModeRenumbersFromTheLowestOrdering() throws Exception
    {
        storeCards(1003, 1005, 1004);
        List<mTicketPayment> cards = storedCards();
        // The three cards get orderings 7, 4 and 9; the list sorts them ascending, giving Visa
        // (4), Dankort (7), Maestro (9).
        int[] orderings = {7, 4, 9};
        for (int i = 0; i < 3; i++) {
            cards.get(i).setOrdering(orderings[i]);
            app.mTicket.updateStoredPaymentMethod(cards.get(i));
        }
        StoredCardsListActivity list = launch(StoredCardsListActivity.class, null);
        waitUntil(() -> names(list).equals(List.of("Visa", "Dankort", "Maestro")));
        // Two clicks enter and then leave edit mode; leaving renumbers from the lowest ordering,
        // 4, so the cards become 4, 5 and 6 in list order.
        list.findViewById(R.id.rbutton).performClick();
        list.findViewById(R.id.rbutton).performClick();

        List<String> typeAndOrdering = new ArrayList<>();
        for (mTicketPayment card : storedCards()) {
            typeAndOrdering.add(card.getType() + ":" + card.getOrdering());
        }
        assertEquals(List.of("5:4", "3:5", "4:6"), typeAndOrdering);
    }

    /** The buy screen with "new card" chosen and the terms accepted; buying opens the save-card screen. */
    private SaveCreditCardActivity openSaveCardScreen() throws Exception
    {
        // Position 3 of the selector is the new-card choice; its result code is handed back to the
        // buy screen as if the selector had returned.
        ConfirmOrderListActivity buy = launch(ConfirmOrderListActivity.class, null);
        waitUntil(() -> buy.findViewById(R.id.paymentItem) != null);
        buy.findViewById(R.id.paymentItem).performClick();
        Intent pick = shadowOf(buy).getNextStartedActivity();
        PaymentSelectorActivity selector = launch(PaymentSelectorActivity.class, pick);
        shadowOf(selector.getListView()).performItemClick(3);
        shadowOf(buy).receiveResult(pick, shadowOf(selector).getResultCode(), null);
        ((CheckBox) buy.findViewById(R.id.checkBox)).setChecked(true);
        View confirm = buy.findViewById(R.id.button_continue);
        // Continue is enabled only after the payment choice and the ticked terms have been
        // processed, so the test waits for it.
        waitUntil(confirm::isEnabled);
        confirm.performClick();
        return follow(buy, SaveCreditCardActivity.class);
    }

    /** Ticks "save card" while the password is the default: the password fields show. */
    private static void askForNewPassword(SaveCreditCardActivity save) throws Exception
    {
        ((CheckBox) save.findViewById(R.id.checkBox)).setChecked(true);
        // The password fields appear after a short posted delay, so the looper is advanced before
        // the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        waitUntil(() -> save.findViewById(R.id.password_edit).isShown());
    }

    private static void assertPasswordChecks(Activity screen)
    {
        // Each case holds the password, the repeat and the expected alert: both empty, repeat
        // missing, five characters, mismatch, and a non-alphanumeric character.
        String[][] cases = {
            {"", "", "Du mangler at angive kodeord"},
            {"abc123", "", "Du mangler at gentage kodeord"},
            {"abc12", "abc12", "Kodeordet skal være på mindst 6 tegn"},
            {"abc123", "abc124", "Kodeord skal gentages korrekt."},
            {"abc-123", "abc-123", "Kodeord må kun være tal og bogstaver"}};
        for (String[] c : cases) {
            type(screen, c[0], c[1]);
            screen.findViewById(R.id.continue_button).performClick();
            assertEquals(c[2], message(ShadowAlertDialog.getLatestAlertDialog()));
            // After every refusal the card container must stay hidden.
            assertFalse(screen.findViewById(R.id.creditCardContainer).isShown());
        }
    }

    private static void type(Activity screen, String password, String repeat)
    {
        ((EditText) screen.findViewById(R.id.password_edit)).setText(password);
        ((EditText) screen.findViewById(R.id.password_repeat_edit)).setText(repeat);
    }

    private static String message(AlertDialog dialog)
    {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int button)
    {
        // The click is handed on through the main looper, so idle runs it before the caller checks
        // the result.
        dialog.getButton(button).performClick();
        idle();
    }

    /** Picks the card type at this list position; returns the DIBS window once it loads the pay URL. */
    private static WebView pickCard(ListActivity screen, int position) throws Exception
    {
        shadowOf(screen.getListView()).performItemClick(position);
        WebView window = screen.findViewById(R.id.dibsPayment);
        // The window loads the pay URL asynchronously after the pick, so the test polls until one
        // has been loaded.
        waitUntil(() -> shadowOf(window).getLastLoadedUrl() != null);
        assertTrue(window.isShown());
        return window;
    }

    /** The names the stored-card list shows, top to bottom. */
    private static List<String> names(ListActivity list)
    {
        List<String> names = new ArrayList<>();
        ListView rows = list.getListView();
        // Only StoredCardsListItem rows count, so headers or footers are skipped; a hidden list,
        // as in the empty state, gives an empty list.
        for (int i = 0; rows.isShown() && i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof StoredCardsListItem) {
                names.add(((TextView) rows.getChildAt(i).findViewById(R.id.nameText)).getText().toString());
            }
        }
        return names;
    }

    /** Stores cards as the DIBS window does: storeCreditCard, then the gateway's callback. */
    private void storeCards(int... paymentIds) throws Exception
    {
        for (int id : paymentIds) {
            // Each id is stored and its callback fetched before the next, so the cards reach the
            // server in argument order.
            Object store = TestSupport.await(h -> app.mTicket.storeCreditCard("123456", id, h));
            assertEquals("OK", httpGet(((mTicketStoreCreditCardResponse) store).getProperties().get("callbackurl")));
        }
    }

    private List<mTicketPayment> storedCards() throws Exception
    {
        return ((mTicketPaymentMethodsResponse) TestSupport.await(h -> app.mTicket.getPaymentMethods(2, null, false, true, h, null))).getPayments();
    }

    private boolean hasDefaultPassword() throws Exception
    {
        return ((mTicketHasPasswordResponse) TestSupport.await(h -> app.mTicket.hasPassword(h))).isHasDefaultPass();
    }

}
