/*
 * Robolectric checks that each run one screen or view of the app against the local test server,
 * which TestSupport starts or registers the phone with. Most tests bring a screen to a given state
 * in one of three ways: by posting a message straight to one of its handlers, by clicking its
 * views, or by setting up server state through the application's mTicket interface. They then
 * assert on what the screen shows or which activity it starts. The shared app field is the
 * Robolectric application. The tests depend on no order between them.
 */
package dk.velrilia.projects.midttrafik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketGetTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketProductCatalogResponse;
import com.velrilia.ticketappframework.services.zones.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.TestSupport;
import dk.velrilia.projects.midttrafik.ui.TicketView;
import dk.velrilia.projects.midttrafik.utils.GetProductCatalogSorter;
import dk.velrilia.projects.midttrafik.utils.Tools;

/** The mends of issues 3, 14 and 19. */
@RunWith(RobolectricTestRunner.class)
public class MendsTest
{
    /**
     * The running Robolectric application; the order test reads its buyTicketContext, and
     * buyByInvoice uses its mTicket interface.
     */
    private final MobilbilletterApplication app = (MobilbilletterApplication) RuntimeEnvironment.getApplication();
    @Test
    @Config(qualifiers = "xhdpi")
    public void dipAndPxConvertByTheDensity()
    {
        // xhdpi means a density of 2, so 10 dip becomes 10 × 2 = 20 px and 10 px becomes 10 / 2 =
        // 5 dip; the 0.001 delta absorbs float rounding.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(20f, Tools.dipToPx(context, 10), 0.001f);
        assertEquals(5f, Tools.pxToDip(context, 10), 0.001f);
    }

    @Test
    public void failedCatalogShowsTheNoTicketsText() throws Exception
    {
        TestSupport.startServer();
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        // An empty catalog response that TestSupport.failed marks as failed with 1000, standing in
        // for a catalog call that went wrong.
        mTicketProductCatalogResponse failed = TestSupport.failed(new mTicketProductCatalogResponse(), 1000);
        // Posts the response to the handler as a server reply would arrive, with what 0 and the
        // response as obj; idle then runs the main looper so the handler has run before the
        // assertion.
        main.onProductCatalog.sendMessage(main.onProductCatalog.obtainMessage(0, failed));
        TestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItemsText).getVisibility());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void orderScreenTakesTheProductItIsSentAndOpensItsInfoPage() throws Exception
    {
        TestSupport.registerPhone();
        // The 3-zone product as MainActivity gets it from the catalog and sends it on.
        mTicketProduct product = new mTicketProduct();
        product.setId(2003);
        // Running the product through the same sorter with 3 zones fills its properties, which are
        // then sent as productData exactly as MainActivity would send them.
        new GetProductCatalogSorter(app, 3, false).sortProducts(new ArrayList<mTicketProduct>(List.of(product)));
        Intent intent = new Intent(app, ConfirmOrderListActivity.class).putExtra("productId", 2003).putExtra("fromZone", "83")
                .putExtra("numZonesToBuy", 3).putExtra("productData", product.getProperties().toString());
        ConfirmOrderListActivity order = TestSupport.launch(ConfirmOrderListActivity.class, intent);
        // The screen fills its list asynchronously, so the test polls until the list is shown
        // before it reads any text.
        TestSupport.waitUntil(() -> order.getListView().getVisibility() == View.VISIBLE);
        String screen = TestSupport.screenText(order);
        // Passing the screen text as the assertion message prints it when the check fails.
        assertTrue(screen, screen.contains("Voksen") && screen.contains("Barn") && screen.contains("Cykel"));
        assertFalse(screen, screen.contains("Pensionist"));
        Ticket context = app.buyTicketContext;
        assertEquals(2003, context.getProductId());
        assertEquals("83", context.getToBuyFromZone());
        assertEquals(3, context.getToBuyNumberOfZonesToBuy());
        // containsAll checks that both entries are present and ignores their order and any others.
        assertTrue(context.getProductList().toString(), context.getProductList().containsAll(List.of("2003:1", "4:3")));
        Button info = order.findViewById(R.id.header).findViewById(R.id.rbutton);
        assertEquals("Info", info.getText().toString());
        info.performClick();
        // peek leaves the intent queued, so follow can still launch the InfoActivity it describes.
        assertEquals(R.raw.construct_order_info, shadowOf(order).peekNextStartedActivity().getIntExtra("raw", 0));
        assertTrue(TestSupport.screenText(TestSupport.follow(order, InfoActivity.class)).startsWith("Information\n"));
    }

    @Test
    public void zoneCountsAndFindDestinationWorkAgainAfterTheOrderViewWasShown() throws Exception
    {
        TestSupport.registerPhone();
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        // An empty zone list means no location is known, so each zone-count button should answer
        // with the main_no_location alert.
        main.onZonesFound.sendMessage(main.onZonesFound.obtainMessage(0, new ArrayList<Zone>()));
        TestSupport.idle();
        for (int id : new int[] {R.id.buy_ticket_button_4_zones, R.id.buy_ticket_button_7_zones}) {
            // Resetting makes getLatestAlertDialog return the alert from this click rather than
            // one left from the previous button.
            ShadowAlertDialog.reset();
            main.findViewById(id).performClick();
            // The click's effect is posted with a delay, so the looper is advanced 300 ms before
            // the alert is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(main.getString(R.string.main_no_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        main.onEnterDestinationClicked(null);
        assertEquals(DestinationListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabBadgesShowTicketsAndClipsOnListAndPlainScreens() throws Exception
    {
        TestSupport.registerPhone();
        buyByInvoice(2001);
        buyByInvoice(2080);
        Activity list = TestSupport.launch(TicketHistoryListActivity.class, null);
        // badge gives "" while a badge is hidden, so this waits until both badges are visible and
        // show the counts that the two purchases lead to.
        TestSupport.waitUntil(() -> "1".equals(badge(list, R.id.navi_tab_button_2_circel)) && "10".equals(badge(list, R.id.navi_tab_button_3_circel)));
        Activity plain = TestSupport.launch(SettingsActivity.class, null);
        TestSupport.waitUntil(() -> "1".equals(badge(plain, R.id.navi_tab_button_2_circel)));
    }

    @Test
    public void splashLeftBeforeItsFiveSecondsOpensNoScreen()
    {
        // The splash runs its whole lifecycle through destroy at once; idling 6 seconds then goes
        // past its five-second delay, and no screen may have been started.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stoppingTheTicketsAnimationAfterItsFirstRoundStopsIt()
    {
        // A TicketView built in a plain Activity with null attributes; only its two animated
        // images are used.
        TicketView ticket = new TicketView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        ImageView center = ticket.findViewById(R.id.ticket_anticheat_image1);
        ImageView moving = ticket.findViewById(R.id.ticket_anticheat_image2);
        ticket.startFrontCenterAnimation();
        Animation first = center.getAnimation();
        // Animations are stepped by hand: time 0 starts the first round and time 3000 ends it.
        first.getTransformation(0, new Transformation());
        first.getTransformation(3000, new Transformation()); // the first round ends; the images swap animations
        moving.getAnimation().getTransformation(3000, new Transformation());
        ticket.stopFrontCenterAnimation(); // as for an expired ticket
        assertNull(center.getAnimation());
        assertNull(moving.getAnimation());
    }

    /** Buys one of the product through the app's interface, paid by invoice, and has it delivered. */
    private void buyByInvoice(int productId) throws Exception
    {
        mTicketInterface mTicket = app.mTicket;
        Ticket ticket = new Ticket();
        ticket.setProductId(productId);
        ticket.setToBuyFromZone("81");
        ticket.setPayment(2);
        ticket.setPaymentType(11);
        // One unit each of the product and of key 4; updateProductList turns these counts into the
        // list the purchase sends.
        ticket.setValueOfKey(productId, 1);
        ticket.setValueOfKey(4, 1);
        ticket.updateProductList();
        // The third argument to buyTicket is true here; the serial of the new ticket is kept for
        // polling.
        String serial = ((mTicketBuyTicketResponse) TestSupport.await(h -> mTicket.buyTicket(ticket, h, true))).getTicket().getSerial();
        // Polls the ticket with an empty loop body until its last status is 32, so the purchase is
        // complete on the server before the caller goes on.
        while (((mTicketGetTicketResponse) TestSupport.await(h -> mTicket.getTicket(serial, h))).getTicket().getLastStatus() != 32) {
        }
    }

    /** The text of a tab badge, or "" while it is hidden. */
    private static String badge(Activity screen, int id)
    {
        // Tab badge text views are found by id on whichever screen is passed.
        TextView view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
