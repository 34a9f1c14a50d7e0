/*
 * Runs the app's first screen change on Robolectric's simulated clock and prints each screen's
 * text to the test output. The launcher is looked up through the package manager, so the test
 * follows whatever the manifest declares. The splash must show the package's version name and be
 * finishing once the clock has moved on.
 */
package dk.velrilia.projects.midttrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import dk.velrilia.projects.midttrafik.activity.ConfirmOrderListActivity;

/**
 * The app's start in its host, Robolectric (the README's start command runs it): starts the
 * stand-in server, launches the manifest's launcher activity (the splash), lets its 5 s run out
 * and prints what the next screen, the buy screen, shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = TestSupport.launch(launcher, launch);
        String version = ((TextView) splash.findViewById(R.id.version_text)).getText().toString();
        System.out.println("== " + launcher.getSimpleName() + " ==\n" + TestSupport.screenText(splash));
        assertEquals("Version " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, version);

        // idleFor advances the main looper's clock, running messages due within 5 s without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(splash.isFinishing());
        ConfirmOrderListActivity buyScreen = TestSupport.follow(splash, ConfirmOrderListActivity.class);
        System.out.println("== " + buyScreen.getClass().getSimpleName() + " ==\n" + TestSupport.screenText(buyScreen));
        // peek leaves the intent in place; null means the buy screen started nothing on its own.
        Intent next = shadowOf(buyScreen).peekNextStartedActivity();
        System.out.println("== then ==\n" + (next == null ? "(stays)" : next.getComponent().getShortClassName()));
    }
}
