/*
 * Robolectric tests of the settings screen, the terms screen, the info screen and the update
 * notice. Each test starts the shared server in start() and opens its screen through
 * TestSupport.launch, which leaves the main looper idle. The terms test polls the looper because
 * the sections arrive after launch, then checks chosen views by index through assertSection.
 * next() reads the intent an activity started, so a click can be checked without opening the
 * screen it leads to.
 */
package dk.velrilia.projects.midttrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.velrilia.projects.midttrafik.activity.InfoActivity;
import dk.velrilia.projects.midttrafik.activity.NeedUpdateActivity;
import dk.velrilia.projects.midttrafik.activity.SettingsActivity;
import dk.velrilia.projects.midttrafik.activity.StoredCardsListActivity;
import dk.velrilia.projects.midttrafik.activity.TermsActivity;

/** Settings, the terms of sale from the portal, and the update notice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    @Before
    public void start() throws Exception
    {
        TestSupport.startServer();
    }

    @Test
    public void settingsShowTheVersionAndOpenCardsAndTerms()
    {
        SettingsActivity settings = TestSupport.launch(SettingsActivity.class, null);
        assertEquals("1.0.1", ((TextView) settings.findViewById(R.id.app_version)).getText().toString());
        // getNextStartedActivity in next() takes the intent off the queue, so after this second
        // click it returns the terms screen and not the cards screen again.
        settings.findViewById(R.id.button_1).performClick();
        assertEquals(StoredCardsListActivity.class.getName(), next(settings));
        settings.findViewById(R.id.button_2).performClick();
        assertEquals(TermsActivity.class.getName(), next(settings));
    }

    @Test
    public void termsShowThePortalsSectionsInOrder() throws Exception
    {
        TermsActivity terms = TestSupport.launch(TermsActivity.class, null);
        assertEquals("Handelsbetingelser", ((TextView) terms.findViewById(R.id.titleView)).getText().toString());
        LinearLayout box = terms.findViewById(R.id.terms_container);
        // The sections are added only after the portal answers, so the count is read once the
        // container has children; waitUntil fails the test after 10 s if none come.
        TestSupport.waitUntil(() -> box.getChildCount() > 0);

        assertEquals(12, box.getChildCount());
        // Index 0 is the heading at size 18, bold, with no margin; index 2 is a numbered heading
        // at 15 with a top margin of 20; index 5 is body text at 12 in normal style, with its two
        // lines kept in one view.
        assertSection(box, 0, "Handelsbetingelser for mobilbilletter", 18, true, 0);
        assertSection(box, 2, "1. Køb og betaling", 15, true, 20);
        assertSection(box, 5, "Billetten gælder fra købet og i det antal zoner, du har valgt.\n"
                + "Den skal kunne vises på telefonens skærm under hele rejsen.", 12, false, 0);
    }

    @Test
    public void infoOnAResourceThatIsNoXmlShowsOnlyItsTitle()
    {
        Intent intent = new Intent().putExtra("raw", R.raw.mticket_settings).putExtra("title", "Information");
        InfoActivity info = TestSupport.launch(InfoActivity.class, intent);
        // screenText skips views with empty text, so this single line shows that the raw resource
        // added no text views and only the title is shown.
        assertEquals("Information\n", TestSupport.screenText(info));
    }

    @Test
    public void updateNoticeShowsItsMessage()
    {
        NeedUpdateActivity notice = TestSupport.launch(NeedUpdateActivity.class, null);
        assertTrue(TestSupport.screenText(notice).contains("Der findes en ny version af appen. Opdater den for at fortsætte."));
    }

    private static String next(Activity from)
    {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** The text, size (dip at the default density), style and top margin of one terms view. */
    private static void assertSection(LinearLayout box, int index, String text, int size, boolean bold, int top)
    {
        TextView view = (TextView) box.getChildAt(index);
        assertEquals(text, view.getText().toString());
        // getTextSize and topMargin are both in pixels; the 0.01 delta absorbs float rounding of
        // the size.
        assertEquals(size, view.getTextSize(), 0.01);
        assertEquals(bold ? Typeface.BOLD : Typeface.NORMAL, view.getTypefaceStyle());
        assertEquals(top, ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin);
    }
}
