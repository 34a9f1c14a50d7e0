/*
 * Checks the main screen's zone finding, its zone-count buttons, the map page and the
 * other-tickets list, plus the zone lookup and catalog masks called directly. Each test starts
 * with a registered phone, places the device with TestSupport.placeDevice, and moves the main
 * looper's clock with idleFor to pass the screen's delays and its 10-second position retry. main
 * waits for a panel text. order reads the intent the screen starts for an order, and orderScreen
 * follows that intent to read the order screen's rows and price.
 */
package dk.velrilia.projects.midttrafik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.mticket.mTicketProductCatalogResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.TestSupport;
import dk.velrilia.projects.midttrafik.ui.DropdownPanel;
import dk.velrilia.projects.midttrafik.utils.GetProductCatalogSorter;

/** Finding the zone, buying N zones, picking a zone on the map, other tickets, the catalog's masks. */
@RunWith(RobolectricTestRunner.class)
public class ZonesAndProductsTest
{
    private final MobilbilletterApplication app = (MobilbilletterApplication) RuntimeEnvironment.getApplication();
    @Before
    public void register() throws Exception
    {
        // Every test starts from an activated phone, so calls that need an account succeed.
        TestSupport.registerPhone();
    }

    private static String panel(MainActivity main)
    {
        return ((TextView) main.findViewById(R.id.panelHandleText)).getText().toString();
    }

    /** Opens the main screen and waits until its panel shows the text. */
    private static MainActivity main(String panelText) throws Exception
    {
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        TestSupport.waitUntil(() -> panel(main).equals(panelText));
        return main;
    }

    private static void idleFor(long ms)
    {
        // Runs the main looper's tasks that fall due within the next ms milliseconds of simulated
        // time, so delays pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the screen's delay pass and returns the order screen's intent as "fromZone zones productId". */
    private static String order(MainActivity main) throws Exception
    {
        idleFor(500);
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent order = shadowOf(main).peekNextStartedActivity();
        assertEquals(ConfirmOrderListActivity.class.getName(), order.getComponent().getClassName());
        // getIntExtra gives 0 when the extra is missing, so a -1 here means the extra was sent
        // with that value. For example, "2 3 2003" is zone 2, 3 zones, product 2003.
        return order.getStringExtra("fromZone") + " " + order.getIntExtra("numZonesToBuy", 0) + " " + order.getIntExtra("productId", 0);
    }

    /** Follows the main screen to the order screen and returns its text once the rows and the price show. */
    private static String orderScreen(MainActivity main) throws Exception
    {
        ConfirmOrderListActivity confirm = TestSupport.follow(main, ConfirmOrderListActivity.class);
        TextView price = confirm.findViewById(R.id.priceView);
        // The price starts at row_price_zero and changes only once the price arrives, so waiting
        // for both keeps screenText from reading a half-loaded screen.
        TestSupport.waitUntil(() -> confirm.getListView().getVisibility() == View.VISIBLE
                && !price.getText().toString().equals(confirm.getString(R.string.row_price_zero)));
        return TestSupport.screenText(confirm);
    }

    /** The catalog as the main screen fetches it (with or without descriptions), through the mask. */
    private mTicketProductCatalogResponse catalog(boolean descriptions, int mask) throws Exception
    {
        mTicketProductCatalogResponse r = (mTicketProductCatalogResponse) TestSupport.await(
                h -> app.mTicket.getProductCatalog(true, descriptions, false, true, new GetProductCatalogSorter(app, mask, false), h));
        // Fails unless the server answered -1, its success code.
        assertEquals(-1, r.getReturnCode());
        return r;
    }

    @Test
    public void findMyZoneWithTwoZonesLetsTheUserPickFromPaddedButtons() throws Exception
    {
        // This point lies in both zones 2 and 5, so the panel asks the user to pick one.
        TestSupport.placeDevice(55.7225, 12.57);
        MainActivity main = main("Flere zoner fundet – vælg zone");
        ViewGroup buttons = main.findViewById(R.id.zoneButtonsContainer);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            shown.append(((TextView) buttons.getChildAt(i).findViewById(R.id.zoneText)).getText()).append(' ');
        }
        // Zone numbers on the buttons are padded to two digits.
        assertEquals("02 05 ", shown.toString());
        buttons.getChildAt(1).performClick();
        assertEquals("Du har valgt zone 05", panel(main));
    }

    @Test
    public void outsideEveryZoneNoZoneIsFoundAndACountShowsTheNoLocationAlert() throws Exception
    {
        TestSupport.placeDevice(55.0, 12.0);
        MainActivity main = main("Ingen zoner fundet");
        // 55.0, 12.0 lies outside every zone, so a count button has no zone to order from and,
        // after a short delay, shows main_no_location.
        main.findViewById(R.id.buy_ticket_button_5_zones).performClick();
        idleFor(300);
        assertEquals(main.getString(R.string.main_no_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void withoutLocationAccessTheTicketViewsFadeOutAndItTriesAgainAfter10s() throws Exception
    {
        // No location permission is granted here, unlike the test that grants
        // ACCESS_FINE_LOCATION.
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        // The catalog's answer hides the text again; the next retry brings it back.
        TestSupport.waitUntil(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // After 10 s the failed attempt has hidden the ticket views and shows the no-position
        // text.
        idleFor(10000);
        for (int id : new int[] {R.id.buy_ticket_container_ref, R.id.buy_ticket_unknown_travel_layout, R.id.main_zone_title,
                R.id.buy_ticket_unknown_travel_title}) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }
        TextView noPosition = main.findViewById(R.id.noItemsText);
        assertEquals(View.VISIBLE, noPosition.getVisibility());
        assertEquals("Din position kunne ikke findes. Vælg zone på kortet.", noPosition.getText().toString());
        assertEquals("Ingen zoner fundet", panel(main));
        TestSupport.placeDevice(55.710849, 12.573411);
        // The retry comes 10 s after the last attempt, so at 9 s the panel still shows no zone and
        // the next 1000 ms bring zone 2.
        idleFor(9000);
        assertEquals("Ingen zoner fundet", panel(main));
        idleFor(1000);
        TestSupport.waitUntil(() -> panel(main).equals("Du er i zone 2"));
        main.onWindowFocusChanged(true); // back on the screen, the catalog shows the ticket views again
        TestSupport.waitUntil(() -> main.findViewById(R.id.buy_ticket_container_ref).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aClosedMainScreenStopsAskingForThePosition() throws Exception
    {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        TestSupport.placeDevice(55.710849, 12.573411);
        // 11 s is past the 10-second retry, so a null location shows that no retry ran after
        // destroy.
        idleFor(11000);
        assertNull(app.location.getLocation());
    }

    /**
     * A 2000dp-high screen lets the order list create a view for every row, so screenText reads
     * them all.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void aCountAfterTheOnlyZoneFoundOrdersThatManyZonesFromIt() throws Exception
    {
        TestSupport.placeDevice(55.710849, 12.573411);
        MainActivity main = main("Du er i zone 2");
        main.findViewById(R.id.buy_ticket_button_3_zones).performClick();
        assertEquals("2 3 2003", order(main));
        // One adult, no child and no bike, paid by invoice: 3 zones from zone 2 come to 30.00 kr.
        assertTrue(orderScreen(main).contains("Vælg billet\nVoksen\n+\n1\n–\nBarn\n+\n0\n–\nCykel\n+\n0\n–\n"
                + "Betaling\nBetal med\nFaktura\nI alt\n30.00 kr\n"));
    }

    @Test
    public void aCountPressedBeforeTheZonesAreKnownOrdersOnceTheyArrive() throws Exception
    {
        // With fine location granted, the screen keeps searching for a position, so the 7-zone
        // press has to wait for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        TestSupport.waitUntil(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        main.findViewById(R.id.buy_ticket_button_7_zones).performClick();
        idleFor(500);
        assertEquals("Søger efter din position…", panel(main));
        TestSupport.placeDevice(55.710849, 12.573411);
        TestSupport.waitUntil(() -> panel(main).equals("Du er i zone 2"));
        // The arriving position completes the pending press without a second click.
        assertEquals("2 7 2007", order(main));
    }

    @Test
    public void aZoneClickedOnTheMapPageIsChosenAndOrdersTheCountPressed() throws Exception
    {
        TestSupport.placeDevice(55.7225, 12.57);
        MainActivity main = main("Flere zoner fundet – vælg zone");
        DropdownPanel topPanel = main.findViewById(R.id.topPanel);
        main.findViewById(R.id.buy_ticket_button_4_zones).performClick();
        // With two zones found, a count opens the top panel so the user can choose a zone.
        idleFor(300);
        assertTrue(topPanel.isContentOpen());
        main.findViewById(R.id.select_from_map).performClick();
        assertTrue(topPanel.isMapContentOpen());
        WebView map = main.findViewById(R.id.webView);
        assertEquals("file:///android_asset/google_map_zones.html", shadowOf(map).getLastLoadedUrl());
        // Simulates the map page's zone click through the callback URL it loads. true means the
        // app handled the URL rather than loading it, and no=5 makes zone 5 the start of the
        // 4-zone order.
        assertTrue(shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, "callback://zoneClicked?latlng=0,0&no=5"));
        assertEquals("5 4 2004", order(main));
    }

    @Test
    public void theMapClosedWithoutAnimationLeavesThePanelClosed() throws Exception
    {
        DropdownPanel topPanel = TestSupport.launch(MainActivity.class, null).findViewById(R.id.topPanel);
        // The second argument false closes without animation. The panel must end up closed whether
        // the map alone or the whole panel is closed.
        topPanel.setMapOpen(true, false);
        topPanel.setMapOpen(false, false);
        assertFalse(topPanel.isOpen());
        topPanel.setMapOpen(true, false);
        topPanel.setOpen(false, false);
        assertFalse(topPanel.isOpen());
    }

    /**
     * A 2000dp-high screen lets both lists create views for all their rows.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void otherTicketsListsTheProductsShowsTheirInfoAndOrdersThePick() throws Exception
    {
        TestSupport.placeDevice(55.710849, 12.573411);
        MainActivity main = main("Du er i zone 2");
        // The right button of the ticket header opens the other-tickets list.
        main.findViewById(R.id.ticket_header).findViewById(R.id.rbutton).performClick();
        OtherTicketsActivity other = TestSupport.follow(main, OtherTicketsActivity.class);
        ListView list = other.getListView();
        // More than two children means the catalog's rows have arrived.
        TestSupport.waitUntil(() -> list.getChildCount() > 2);
        assertTrue(TestSupport.screenText(other).startsWith("Andre billetter\nSøndagsbillet\n1 zone\nCykelbillet\n"
                + "24 timersbillet voksen\n24 timersbillet barn\nCity Pass 24 voksen\nCity Pass 24 barn\nCity Pass 72 voksen\n"
                + "City Pass 72 barn\nTillæg til DSB-billet\nKlippekort 10 klip\nKøb billet\n"));
        list.getChildAt(2).findViewById(R.id.product_info_button).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1 zone voksen", shadowOf(info).getTitle());
        assertEquals("Billet til en voksen i 1 zone fra den valgte zone. Gælder i 2 timer fra købet.", shadowOf(info).getMessage());
        // Clicking row 3 sends the main screen an intent with FLAG_ACTIVITY_CLEAR_TOP. Robolectric
        // does not deliver it, so the test calls onNewIntent itself.
        shadowOf(list).performItemClick(3);
        Intent back = shadowOf(other).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        main.onNewIntent(back);
        // A product from the list carries no zone count.
        assertEquals("2 -1 2060", order(main));
        // The list product gets a single Antal row instead of adult, child and bike rows; here it
        // costs 12.00 kr.
        assertTrue(orderScreen(main).contains("Vælg billet\nAntal\n+\n1\n–\nBetaling\nBetal med\nFaktura\nI alt\n12.00 kr\n"));
    }

    @Test
    public void aPointOnAZoneBorderLiesInOneZoneOnly() throws Exception
    {
        String zones = "";
        // Each pair is {longitude, latitude} in micro-degrees, and each border point sits beside
        // one a micro-degree off it. 55.695000 is in zone 2 but 55.694999 in zone 1; 12.555000 is
        // in zone 1 but 12.554999 in zone 3.
        for (int[] p : new int[][] {{12570000, 55695000}, {12570000, 55694999}, {12555000, 55680000}, {12554999, 55680000}}) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLongitude(p[0] / 1e6);
            loc.setLatitude(p[1] / 1e6);
            zones += TestSupport.await(h -> app.zone.getZonesFromLocation(loc, null, h));
        }
        assertEquals("[Zone 2][Zone 1][Zone 1][Zone 3]", zones);
    }

    @Test
    public void theMainScreensMasksKeepAllInOrderOrTheOneZoneTicket() throws Exception
    {
        StringBuilder ids = new StringBuilder();
        for (mTicketProduct p : catalog(true, GetProductCatalogSorter.M_TICKET_ALL).getProducts()) {
            ids.append(p.getId()).append(' ');
        }
        // M_TICKET_ALL keeps every catalog product in a fixed order, with 2666 and 2001 first and
        // 2080 last.
        assertEquals("2666 2001 2011 2060 2062 2063 2064 2066 2065 2067 2061 2002 2003 2004 2005 2006 2007 2008 2009 "
                + "2012 2013 2014 2015 2016 2017 2018 2019 2080 ", ids.toString());
        StringBuilder rows = new StringBuilder();
        for (mTicketProduct p : catalog(false, GetProductCatalogSorter.M_TICKET_ONLY_1).getProducts()) {
            rows.append(p.getId()).append(':');
            for (HashMap<String, String> row : p.getProperties()) {
                rows.append(' ').append(row.get("productId")).append(' ').append(row.get("name")).append(' ').append(row.get("type"));
            }
        }
        // M_TICKET_ONLY_1 leaves only product 2001, with three rows: its Antal count row of type
        // uint, then a space row and a payment row.
        assertEquals("2001: 2001 Antal uint -1337  space -1337  payment", rows.toString());
    }
}
