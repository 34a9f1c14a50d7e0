/*
 * Robolectric tests for the journey planner: the destination search and its suggestion dock, the
 * trip list and its icon strip, the trip detail screen, picking a point on the map, and the
 * planner client's parsed answers. Each test starts the test server, then drives screens through
 * clicks and typed text. It advances the main looper past the search delay and polls until lists
 * fill. The helpers chain: destinations() opens the search screen, suggest() types and waits for
 * suggestions, and planTo() picks the first suggestion and follows to the trip list. The last two
 * tests call app.rejseplanen directly through TestSupport.await and check the response objects.
 */
package dk.velrilia.projects.midttrafik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSubtrip;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSuggestionsResponse;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTravelsResponse;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.TestSupport;
import dk.velrilia.projects.midttrafik.adapteritems.TravelplanListItem;

/** Destination search, trip list and details, picking on the map, and the planner's answers. */
@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerTest
{
    /**
     * Holds the rejseplanen client, and transferLoc, which the map screen fills in favorite mode.
     */
    private final MobilbilletterApplication app = (MobilbilletterApplication) RuntimeEnvironment.getApplication();
    @Before
    public void start() throws Exception
    {
        // Each test needs the server running before any screen asks it for suggestions or trips.
        TestSupport.startServer();
    }

    private static DestinationListActivity destinations()
    {
        return TestSupport.launch(DestinationListActivity.class, new Intent().putExtra("selectedZone", ""));
    }

    /** Opens the search dock, types text, lets the 0.8 s delay pass and waits for the suggestions. */
    private static ListView suggest(DestinationListActivity d, String text) throws Exception
    {
        // Clicking the find field opens the dock, and the dock's own edit text takes the typed
        // text.
        d.findViewById(R.id.find_edit_text).performClick();
        ((EditText) d.findViewById(R.id.blinds_edit_text)).setText(text);
        // 900 ms is 100 ms past the 0.8 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        ListView list = d.getListView();
        // Waits until an adapter is set and more than two children are laid out.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 2);
        return list;
    }

    /** Picks the first suggestion for text, continues, and waits for the trip list's three rows. */
    private static TravelplanListActivity planTo(DestinationListActivity d, String text) throws Exception
    {
        // Position 1 is the first suggestion; in the search test position 2 is the second one,
        // Nørrebro St.
        shadowOf(suggest(d, text)).performItemClick(1);
        d.findViewById(R.id.continue_button).performClick();
        TravelplanListActivity t = TestSupport.follow(d, TravelplanListActivity.class);
        // Five children are the three trip rows plus two others; row 1 is the first trip.
        TestSupport.waitUntil(() -> t.getListView().getChildCount() == 5);
        return t;
    }

    private static String alertMessage()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps the middle of the map screen's touch layer. */
    private static void tapMap(DestinationMapActivity m)
    {
        // Tapping the exact centre makes the chosen point the map's centre, which the map test
        // checks.
        View touch = m.findViewById(R.id.touch_view);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, touch.getWidth() / 2f, touch.getHeight() / 2f, 0));
        }
    }

    private static int icon(ViewGroup icons, int i)
    {
        // Each child of the strip is a group whose first child is the icon's ImageView.
        return shadowOf(((ImageView) ((ViewGroup) icons.getChildAt(i)).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchListsSuggestionsAndPickingFillsTheField() throws Exception
    {
        DestinationListActivity d = destinations();
        // Continuing with no destination shows the alert before anything is searched.
        d.findViewById(R.id.continue_button).performClick();
        assertEquals("Du har ikke valgt en destination", alertMessage());
        View dock = d.findViewById(R.id.drop_down_dock);
        ListView list = suggest(d, "nørre");
        assertEquals(View.VISIBLE, dock.getVisibility());
        // The screen reads as the heading, the typed text, the cancel button and then the
        // suggestions in order.
        assertEquals("Hvor skal du hen?\nnørre\nAnnuller\nNørreport St.\nNørrebro St.\n", TestSupport.screenText(d));
        shadowOf(list).performItemClick(2);
        assertEquals(View.GONE, dock.getVisibility());
        assertEquals("Nørrebro St.", ((EditText) d.findViewById(R.id.find_edit_text)).getText().toString());
        d.findViewById(R.id.find_edit_text).performClick();
        assertEquals(View.VISIBLE, dock.getVisibility());
        d.findViewById(R.id.cancel_button).performClick();
        assertEquals(View.GONE, dock.getVisibility());
    }

    @Test
    public void continueListsTripsAndAnUnknownStopShowsTheErrorAlert() throws Exception
    {
        // Each of the three trips shows 3 zones and the legs A and Privatbane Lyngebanen.
        TravelplanListActivity t = planTo(destinations(), "lynge");
        assertTrue(TestSupport.screenText(t).contains("Lynge St.\nVælg en rejse for at se antal zoner\n"
                + "3 Zoner\nA\nPrivatbane Lyngebanen\n".repeat(3)));
        ViewGroup icons = t.getListView().getChildAt(1).findViewById(R.id.descLayout);
        // The A leg, which has type S in the client test, gets s_train, and the Lyngebanen leg
        // (type TOG) gets private_lane_train.
        assertEquals(R.drawable.s_train, icon(icons, 0));
        assertEquals(R.drawable.private_lane_train, icon(icons, 1));
        // For stop id "1" the server answers return code 4 and "Ukendt destination", as the last
        // test shows; the screen shows that message in an alert.
        TestSupport.launch(TravelplanListActivity.class, new Intent().putExtra("originCoordX", 12573411)
                .putExtra("originCoordY", 55710849).putExtra("destId", "1").putExtra("destName", "Ingen"));
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Ukendt destination", alertMessage());
    }

    @Test
    public void tappingATripOrdersItsZonesFromTheZoneFound() throws Exception
    {
        TestSupport.registerPhone();
        // With the device at 55.68, 12.57, MainActivity finds zone 1, the zone the order must
        // start from.
        TestSupport.placeDevice(55.68, 12.57);
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        TextView panel = main.findViewById(R.id.panelHandleText);
        TestSupport.waitUntil(() -> panel.getText().toString().equals("Du er i zone 1"));
        main.onEnterDestinationClicked(null);
        TravelplanListActivity t = planTo(TestSupport.follow(main, DestinationListActivity.class), "lynge");
        // Tapping a trip row sends a CLEAR_TOP intent back to MainActivity. Because MainActivity
        // is singleTop it would arrive through onNewIntent, which the test calls by hand.
        t.getListView().getChildAt(1).findViewById(R.id.relativeLayout).performClick();
        Intent back = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        main.onNewIntent(back);
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmOrderListActivity.class.getName(), order.getComponent().getClassName());
        // The order starts in the zone found and buys the trip's 3 zones.
        assertEquals("1", order.getStringExtra("fromZone"));
        assertEquals(3, order.getIntExtra("numZonesToBuy", 0));
    }

    @Test
    public void theIButtonShowsTheTripsLegs() throws Exception
    {
        TravelplanListActivity t = planTo(destinations(), "lynge");
        t.getListView().getChildAt(1).findViewById(R.id.detailButton).performClick();
        TravelDetailInfoListActivity info = TestSupport.follow(t, TravelDetailInfoListActivity.class);
        // Times depend on when the test runs, so they are masked as hh:mm; startsWith leaves any
        // later legs unchecked.
        assertTrue(TestSupport.screenText(info).replaceAll("\\d\\d:\\d\\d", "hh:mm").startsWith(
                "Til fods\nFra\nhh:mm\nDin position\nTil\nhh:mm\nSvanemøllen St.\n"
                + "A\nFra\nhh:mm\nSvanemøllen St.\nTil\nhh:mm\nHellerup St.\n"
                + "Privatbane Lyngebanen\nFra\nhh:mm\nHellerup St.\nTil\nhh:mm\nLynge St.\n"));
        // Started again without the hand-off, as after a restore, the screen closes.
        assertTrue(TestSupport.launch(TravelDetailInfoListActivity.class, null).isFinishing());
    }

    @Test
    public void aTapOnTheIconStripActsOnceAndIconsThatDoNotFitAllGo() throws Exception
    {
        TravelplanListActivity t = planTo(destinations(), "lynge");
        TravelplanListItem first = (TravelplanListItem) t.getListView().getChildAt(1);
        View strip = first.findViewById(R.id.scrollView);
        // A down, move and up at (5,5) on the strip count as one tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        assertEquals(MainActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        // A second null start proves the tap opened MainActivity only once.
        assertNull(shadowOf(t).getNextStartedActivity());

        // The trip four times over has eight icons (A, Lyngebanen, A, ...), and four fit the row.
        ArrayList<RejseplanenSubtrip> legs = first.getItem().getSubtrips();
        // addAll with the list itself copies the legs present at that moment, so two calls take n
        // legs to 4n.
        legs.addAll(legs);
        legs.addAll(legs);
        // A fresh row is measured at the first row's width, with the height spec 0 meaning
        // unspecified, and then laid out so the strip decides what fits.
        TravelplanListItem row = (TravelplanListItem) View.inflate(t, R.layout.travel_plan_list_item, null);
        row.setItem(first.getItem());
        row.measure(View.MeasureSpec.makeMeasureSpec(first.getWidth(), View.MeasureSpec.EXACTLY), 0);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        ViewGroup icons = row.findViewById(R.id.descLayout);
        // Four icons plus the "..." text make five children.
        assertEquals(5, icons.getChildCount());
        assertEquals("...", ((TextView) icons.getChildAt(4)).getText().toString());
    }

    @Test
    public void aTapOnTheMapChoosesThePointForTripsOrForAFavorite() throws Exception
    {
        // The origin comes from this position: 12.57 and 55.68 become 12570000 and 55680000 in the
        // intent.
        TestSupport.placeDevice(55.68, 12.57);
        DestinationListActivity d = destinations();
        d.findViewById(R.id.find_button).performClick();
        DestinationMapActivity m = TestSupport.follow(d, DestinationMapActivity.class);
        View cont = m.findViewById(R.id.find_button);
        assertFalse(cont.isEnabled());
        // Called directly on the disabled button; with no point chosen it alerts.
        m.onContinueClicked(cont);
        assertEquals("Du har ikke valgt en destination", alertMessage());
        tapMap(m);
        assertTrue(cont.isEnabled());
        assertEquals(View.VISIBLE, m.findViewById(R.id.marker).getVisibility());
        cont.performClick();
        // Peeking leaves the intent in place for follow to launch.
        Intent trips = shadowOf(m).peekNextStartedActivity();
        assertEquals(12570000, trips.getIntExtra("originCoordX", 0));
        assertEquals(55680000, trips.getIntExtra("originCoordY", 0));
        // The map's centre, within a pixel.
        assertEquals(12238769, trips.getIntExtra("destCoordX", 0), 1400);
        assertEquals(55836769, trips.getIntExtra("destCoordY", 0), 1400);
        TravelplanListActivity t = TestSupport.follow(m, TravelplanListActivity.class);
        TestSupport.waitUntil(() -> t.getListView().getChildCount() == 5);
        assertTrue(TestSupport.screenText(t).contains("Valgt sted\n"));

        // In favorite mode the same centre tap finishes the screen with result 1 and stores the
        // point in app.transferLoc instead of starting the trip list.
        DestinationMapActivity fav = TestSupport.launch(DestinationMapActivity.class, new Intent().putExtra("favorite", true));
        tapMap(fav);
        fav.findViewById(R.id.find_button).performClick();
        assertEquals(1, shadowOf(fav).getResultCode());
        assertTrue(fav.isFinishing());
        assertEquals(trips.getIntExtra("destCoordX", 0), app.transferLoc.getCoordX());
        assertEquals(trips.getIntExtra("destCoordY", 0), app.transferLoc.getCoordY());
    }

    @Test
    public void suggestionsAreStopsWithTheirIdAndCoordinates() throws Exception
    {
        // The uppercase query still finds Lynge St.; -1 is the return code of a successful answer
        // in both client tests.
        RejseplanenSuggestionsResponse r = (RejseplanenSuggestionsResponse) TestSupport.await(h -> app.rejseplanen.getSuggestions("LYNGE", h));
        assertEquals(-1, r.getReturnCode());
        assertEquals(1, r.getSuggestions().size());
        RejseplanenLocation l = r.getSuggestions().get(0);
        assertEquals("Lynge St. 8601015 12274000 55838000", l.getName() + " " + l.getLocationId() + " " + l.getCoordX() + " " + l.getCoordY());
    }

    @Test
    public void tripsCarryZonesAndLegsAndAnErrorAnswerItsMessage() throws Exception
    {
        // Both ends are given as coordinates, plus a destination name that the last walking leg
        // ends at.
        RejseplanenTravelsResponse r = (RejseplanenTravelsResponse) TestSupport.await(
                h -> app.rejseplanen.getTravels(12573411, 55710849, 12280000, 55840000, "Kirken", h));
        assertEquals(-1, r.getReturnCode());
        assertEquals(3, r.getTravels().size());
        RejseplanenTrip trip = r.getTravels().get(0);
        assertEquals(3, trip.getTicketZones());
        StringBuilder legs = new StringBuilder();
        // Each leg is written as name/type, then departure time and place, then arrival time and
        // place.
        for (RejseplanenSubtrip s : trip.getSubtrips()) {
            legs.append(String.format("%s/%s %s %s - %s %s\n", s.getName(), s.getType(), s.getOriginTimeString(),
                    s.getOriginName(), s.getDestinationTimeString(), s.getDestinationName()));
        }
        assertTrue(legs.toString(), legs.toString().replaceAll("\\d\\d:\\d\\d", "hh:mm").equals(
                "Til fods/WALK hh:mm Din position - hh:mm Svanemøllen St.\nA/S hh:mm Svanemøllen St. - hh:mm Hellerup St.\n"
                + "Privatbane Lyngebanen/TOG hh:mm Hellerup St. - hh:mm Lynge St.\nTil fods/WALK hh:mm Lynge St. - hh:mm Kirken\n"));

        // This call names the destination by stop id instead; for id "1" the answer carries code
        // 4, the message and no trips.
        r = (RejseplanenTravelsResponse) TestSupport.await(h -> app.rejseplanen.getTravels(12573411, 55710849, "1", h));
        assertEquals(4, r.getReturnCode());
        assertEquals("Ukendt destination", r.getErrorMsg());
        assertTrue(r.getTravels().isEmpty());
    }
}
