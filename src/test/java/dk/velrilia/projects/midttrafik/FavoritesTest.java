/*
 * Drives the favorites screens through their activities and checks both the rows shown and the
 * app's own favorites store, since the two orders differ while edit mode lasts. fav writes
 * favorites straight into the store, and the ids read back let a check tell a moved row from a
 * renamed or replaced one. Lists are read from attached rows after the main looper has laid them
 * out, and forms through the alert their Save button shows.
 */
package dk.velrilia.projects.midttrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.localappdb.Favorite;
import com.velrilia.ticketappframework.services.localappdb.FavoritesInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import dk.velrilia.projects.midttrafik.activity.FavoritesListActivity;
import dk.velrilia.projects.midttrafik.activity.NewFavoriteListActivity;
import dk.velrilia.projects.midttrafik.activity.TravelplanListActivity;
import dk.velrilia.projects.midttrafik.adapteritems.FavoritesListItem;

/** The favorites list and the favorite editor, on the database the app creates. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest
{
    @Before
    public void start() throws Exception
    {
        // Runs before every test; the first test's empty-list check relies on the store holding no
        // favorites at that point.
        TestSupport.startServer();
    }

    @Test
    public void listShowsFavoritesInOrderAndOpensTheirTrips()
    {
        assertTrue(open().findViewById(R.id.noItemsText).isShown());
        fav("Arbejde", "8601003");
        fav("Hjem", null);
        FavoritesListActivity list = open();
        // The favorites start at list position 1. Each row shows the name, the destination text
        // fav built ("Mod " plus the name) and Køb, in save order.
        assertTrue(TestSupport.screenText(list).contains("Arbejde\nMod Arbejde\nKøb\nHjem\nMod Hjem\n"));

        ListView lv = list.getListView();
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent trip = shadowOf(list).getNextStartedActivity();
        assertEquals(TravelplanListActivity.class.getName(), trip.getComponent().getClassName());
        // A favorite with a stop id passes it to the trip search as destId.
        assertEquals("8601003", trip.getStringExtra("destId"));
        lv.performItemClick(lv.getChildAt(2), 2, 1);
        trip = shadowOf(list).getNextStartedActivity();
        assertNull(trip.getStringExtra("destId"));
        // The favorite without a stop passes no destId, and instead its latitude, which fav set to
        // 55700000, as destCoordY.
        assertEquals(55700000, trip.getIntExtra("destCoordY", 0));
    }

    @Test
    public void editModeDragsDeletesAndOpensTheEditor()
    {
        // Only the ids of A and C are kept, as B is the row deleted below.
        int a = fav("A", null).getFavId();
        fav("B", null);
        int c = fav("C", null).getFavId();
        FavoritesListActivity list = editing();
        assertEquals("OK", text(list, R.id.rbutton));
        View row = list.getListView().getChildAt(1);
        for (int id : new int[] {R.id.arrangebtn, R.id.deletebtn, R.id.editbtn}) {
            assertTrue(row.findViewById(id).isShown());
        }

        TestSupport.drag(list.getListView(), 1, 3);
        // Dragging position 1 to 3 moves A behind C on screen.
        assertEquals("B,C,A,", rows(list.getListView()));

        list.getListView().getChildAt(1).findViewById(R.id.deletebtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Slet favorit", shadowOf(ask).getTitle().toString());
        // Deleting asks first; only the positive button removes the favorite.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        relayout();
        assertEquals("C,A,", rows(list.getListView()));
        // The store has lost B but still holds A before C: the dragged order is not stored while
        // edit mode lasts.
        assertEquals(a + " A," + c + " C,", list());

        list.getListView().getChildAt(1).findViewById(R.id.editbtn).performClick();
        NewFavoriteListActivity form = TestSupport.follow(list, NewFavoriteListActivity.class);
        // The first row is now C, so the editor opens on C.
        assertEquals("C", text(form, R.id.name_edit_text));
    }

    @Test
    public void leavingEditModeStoresTheNewOrder()
    {
        int a = fav("A", null).getFavId();
        int b = fav("B", null).getFavId();
        int c = fav("C", null).getFavId();
        FavoritesListActivity list = editing();
        // Dragging 3 to 1 moves C to the top; tapping the right button then leaves edit mode and
        // its label turns back to Rediger.
        TestSupport.drag(list.getListView(), 3, 1);
        list.findViewById(R.id.rbutton).performClick();
        assertEquals("Rediger", text(list, R.id.rbutton));

        assertEquals("C,A,B,", rows(open().getListView()));
        // The stored ids follow the new order, so the rows were reordered, not renamed in place.
        assertEquals(c + " C," + a + " A," + b + " B,", list());
    }

    @Test
    public void aNewOrderOutlivesTheEditorOpenedInEditMode()
    {
        int a = fav("A", null).getFavId();
        int b = fav("B", null).getFavId();
        int c = fav("C", null).getFavId();
        // The controller is kept so the list's lifecycle can be driven by hand, as if the editor
        // had covered it and then closed.
        ActivityController<FavoritesListActivity> screen = Robolectric.buildActivity(FavoritesListActivity.class).setup();
        FavoritesListActivity list = screen.get();
        list.findViewById(R.id.rbutton).performClick();
        relayout();
        TestSupport.drag(list.getListView(), 3, 1);
        list.getListView().getChildAt(1).findViewById(R.id.editbtn).performClick();
        // Pausing and stopping with the new order unsaved, then coming back, must neither lose nor
        // revert the drag.
        screen.pause().stop().restart().start().resume();
        relayout();

        assertEquals("C,A,B,", rows(list.getListView()));
        assertEquals(c + " C," + a + " A," + b + " B,", list());
    }

    @Test
    public void createSavesTheChosenStopAndTheListShowsIt() throws Exception
    {
        FavoritesListActivity list = open();
        list.findViewById(R.id.button_continue_2).performClick();
        NewFavoriteListActivity form = TestSupport.follow(list, NewFavoriteListActivity.class);
        // Saving before any destination is chosen shows only a warning.
        assertEquals("Du har ikke valgt en destination", save(form));

        ((EditText) form.findViewById(R.id.name_edit_text)).setText("Skole");
        ListView suggestions = search(form, "Nørreport");
        // Tapping the entry at list position 1 fills the find field with that suggestion's name.
        suggestions.performItemClick(suggestions.getChildAt(1), 1, 0);
        assertEquals("Nørreport St.", text(form, R.id.find_edit_text));
        assertEquals("Din favorit er gemt", save(form));
        // Dismissing the saved alert with its negative button and idling lets the form finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(form.isFinishing());

        list = open();
        assertTrue(TestSupport.screenText(list).contains("Skole\nNørreport St.\n"));
        // The store keeps the suggestion's name and its stop id together.
        assertEquals("Nørreport St. 8601003", destination(stored().get(0)));
    }

    @Test
    public void editingTakesTheSuggestionAndKeepsTheId() throws Exception
    {
        int id = fav("Arbejde", "8601003").getFavId();
        NewFavoriteListActivity form = editFirst();
        // Editing an existing favorite changes the title and fills the fields from the stored
        // favorite.
        assertEquals("Rediger favorit", text(form, R.id.titleView));
        assertEquals("Arbejde", text(form, R.id.name_edit_text));
        assertEquals("Mod Arbejde", text(form, R.id.find_edit_text));

        ((EditText) form.findViewById(R.id.name_edit_text)).setText("Job");
        search(form, "Valby");
        // Closing the dock without a pick leaves the suggestion to getChosenLocation.
        form.findViewById(R.id.cancel_button).performClick();
        assertEquals("Din favorit er gemt", save(form));
        // The edit updates the same favorite instead of adding one: the id stays and there is
        // still only one.
        assertEquals(id + " Job,", list());
        assertEquals("Valby St. 8601010", destination(stored().get(0)));
    }

    @Test
    public void savingAnEditedNameKeepsItsDestinationAndPlace()
    {
        int id = fav("Arbejde", "8601003").getFavId();
        int home = fav("Hjem", null).getFavId();
        NewFavoriteListActivity form = editFirst();
        ((EditText) form.findViewById(R.id.name_edit_text)).setText("Job");
        assertEquals("Din favorit er gemt", save(form));

        // Only the name changes; both ids keep their places and the destination stays as fav made
        // it.
        assertEquals(id + " Job," + home + " Hjem,", list());
        assertEquals("Mod Arbejde 8601003", destination(stored().get(0)));
    }

    private static FavoritesInterface store()
    {
        // Reads the running application's favorites field, so the checks see the same store the
        // activities use.
        return ((MobilbilletterApplication) RuntimeEnvironment.getApplication()).favorites;
    }

    /** Saves a favorite at the stop, or at a point when the stop id is null. */
    private static Favorite fav(String name, String stopId)
    {
        Favorite f = new Favorite();
        f.setName(name);
        f.setDestinationName("Mod " + name);
        f.setDestinationId(stopId);
        f.setLongitude(12500000);
        f.setLatitude(55700000);
        // Callers read getFavId from the returned object after this save.
        assertTrue(store().saveFavorite(f));
        return f;
    }

    private static ArrayList<Favorite> stored()
    {
        ArrayList<Favorite> all = new ArrayList<Favorite>();
        assertTrue(store().getFavorites(all));
        return all;
    }

    /** The stored favorites' ids and names, in their order. */
    private static String list()
    {
        StringBuilder s = new StringBuilder();
        for (Favorite f : stored()) {
            s.append(f.getFavId()).append(' ').append(f.getName()).append(',');
        }
        return s.toString();
    }

    private static String destination(Favorite f)
    {
        return f.getDestinationName() + " " + f.getDestinationId();
    }

    /** The names the list's rows show, top to bottom. */
    private static String rows(ListView lv)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Only FavoritesListItem children count, so other rows in the list are skipped; only
            // attached children are read.
            if (lv.getChildAt(i) instanceof FavoritesListItem) {
                s.append(((TextView) lv.getChildAt(i).findViewById(R.id.nameText)).getText()).append(',');
            }
        }
        return s.toString();
    }

    private static String text(android.app.Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps Save and reads the alert it shows. */
    private static String save(NewFavoriteListActivity form)
    {
        form.findViewById(R.id.continue_button).performClick();
        // Reads the latest alert, so the click is expected to show one at once.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void relayout()
    {
        // Advancing the main looper's clock by 100 ms runs the posted layout passes, so getChildAt
        // sees fresh rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static FavoritesListActivity open()
    {
        return TestSupport.launch(FavoritesListActivity.class, null);
    }

    /** Opens the list and taps "Rediger". */
    private static FavoritesListActivity editing()
    {
        FavoritesListActivity list = open();
        list.findViewById(R.id.rbutton).performClick();
        // The relayout lets rows show their edit controls before callers touch them.
        relayout();
        return list;
    }

    /** Opens the editor on the first favorite from the list's edit mode. */
    private static NewFavoriteListActivity editFirst()
    {
        FavoritesListActivity list = editing();
        list.getListView().getChildAt(1).findViewById(R.id.editbtn).performClick();
        return TestSupport.follow(list, NewFavoriteListActivity.class);
    }

    /** Types into the destination search dock and waits for the stand-in's suggestions. */
    private static ListView search(NewFavoriteListActivity form, String text) throws InterruptedException
    {
        // Clicking the find field opens the search dock, whose own field takes the typed text.
        form.findViewById(R.id.find_edit_text).performClick();
        ((EditText) form.findViewById(R.id.blinds_edit_text)).setText(text);
        // The clock is advanced 800 ms so that work posted with a delay after typing gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ListView lv = form.getListView();
        // waitUntil polls in real time until the list holds more than two entries, then a relayout
        // draws them.
        TestSupport.waitUntil(() -> lv.getCount() > 2);
        relayout();
        return lv;
    }
}
