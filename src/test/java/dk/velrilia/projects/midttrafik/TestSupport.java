/*
 * Helpers the Robolectric tests share to drive the app on the main looper: starting the server
 * once, registering a phone, launching and following activities, faking location and touch, and
 * reading the screen as text. The framework answers through a Handler on the main looper from its
 * own threads, so await() and waitUntil() alternate idle() with short sleeps until an answer or
 * condition shows, failing after 10 s. idle() bounds each run because a shown ticket requests
 * frames for ever. Once pauseFrames() is called, frames follow the looper clock instead, and
 * idle() and launch() advance that clock in small fixed steps.
 */
package dk.velrilia.projects.midttrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketBaseResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.StandInServer;

/** Shared steps of the Robolectric tests: the stand-in server, the main looper and the screens. */
public final class TestSupport
{
    private TestSupport()
    {
    }

    public static void startServer() throws Exception
    {
        StandInServer.startOnce();
    }

    /**
     * Registers the phone as a fresh user of the stand-in, through the app's own mTicketInterface,
     * with the code the stand-in "sent" by SMS. Returns the number.
     */
    public static String registerPhone() throws Exception
    {
        startServer();
        // Picks a random eight-digit number from 20000000 to 89999999, so each test registers a
        // number the server has not seen before.
        String msisdn = String.valueOf(20000000 + (int) (Math.random() * 70000000));
        mTicketInterface mTicket = ((MobilbilletterApplication) RuntimeEnvironment.getApplication()).mTicket;
        // Each await blocks until the handler receives a message with a non-null obj, so the code
        // is fetched only after registration has answered.
        await(h -> mTicket.registerMsisdn(msisdn, h));
        String code = httpGet("http://mticket.example/standin/sms?msisdn=" + msisdn).trim();
        await(h -> mTicket.activateWithToken(code, h));
        // Activation must have reached state 0 before the number is handed back; otherwise the
        // test fails here.
        assertEquals(0, mTicket.getActivationState());
        return msisdn;
    }

    /**
     * Runs what is due on the main looper, letting the clock run at most 1 s on. Bounded, since a
     * shown ticket asks for the next frame in every frame, for ever (see pauseFrames()).
     */
    public static void idle()
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (ShadowChoreographer.isPaused()) {
            looper.idleFor(Duration.ofMillis(20)); // what is due, and the next frame
            return;
        }
        // Without paused frames, tasks run one at a time until the looper is idle, up to 2000
        // tasks or until uptime passes 1000 ms beyond the start; the loop then simply stops and
        // leaves later tasks queued.
        long end = SystemClock.uptimeMillis() + 1000;
        for (int i = 0; i < 2000 && !looper.isIdle() && SystemClock.uptimeMillis() <= end; i++) {
            looper.runOneTask();
        }
    }

    /**
     * Lets frames wait for the clock, so that idle() and the looper's idleFor() end while a ticket
     * is shown. Call it in a test before a ticket shows.
     */
    public static void pauseFrames()
    {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Gives location access and puts the device at the point, for GPS and network (a screen
     * waiting for a fix listens to the first enabled provider).
     */
    public static void placeDevice(double lat, double lon)
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location loc = new Location(provider);
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            loc.setTime(System.currentTimeMillis());
            // The same point goes to both providers, so it does not matter which one the screen
            // listens to.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        }
    }

    /** Drags the row at list position from by its handle onto the row at position to (a header counts). */
    public static void drag(ListView rows, int from, int to)
    {
        View handle = rows.getChildAt(from).findViewById(R.id.arrangebtn);
        Rect start = new Rect();
        handle.getDrawingRect(start);
        // The drawing rect is in the handle's own coordinates; offsetting it into the list's
        // coordinates gives the point where events sent to the list land on the handle.
        rows.offsetDescendantRectToMyCoords(handle, start);
        View target = rows.getChildAt(to);
        int x = start.centerX();
        // x stays on the handle's column for the whole gesture, and y is the vertical centre of
        // the target row, so the drop lands inside that row.
        int y = (target.getTop() + target.getBottom()) / 2;
        // Down, move and up share downTime 0 and have event times 0, 10 and 20 ms, so the list
        // sees them as one drag gesture.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, start.centerY(), 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Makes a framework call that answers to the handler it is given, and returns its answer. */
    public static Object await(Consumer<Handler> call) throws InterruptedException
    {
        final Object[] answer = new Object[1];
        // The callback returns true only for a non-null obj; a message without one is left
        // unhandled and the wait goes on. A later message overwrites the stored answer.
        call.accept(new Handler(Looper.getMainLooper(), m -> (answer[0] = m.obj) != null));
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** Idles the main looper until the condition holds (the framework answers from its own threads). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        // The wait is bounded by the wall clock, not the looper clock, because answers come from
        // real threads; each pass runs due tasks, checks the condition, then sleeps 20 ms.
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }

    /** Creates, resumes and focuses an activity as the system would. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent)
    {
        // setup() creates, starts, resumes and shows the activity; the window focus change is sent
        // after that, as a device would.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        if (ShadowChoreographer.isPaused()) {
            // The first frame attaches the window, which focus needs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        T activity = controller.windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** Asserts that the activity started the given screen next, and launches it. */
    public static <T extends Activity> T follow(Activity from, Class<T> activityClass)
    {
        // getNextStartedActivity removes the intent from the queue, so a second follow on the same
        // activity sees the next activity started after this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(activityClass.getName(), next.getComponent().getClassName());
        return launch(activityClass, next);
    }

    /** The texts of the visible text views, one per line, as a person would read the screen. */
    public static String screenText(Activity activity)
    {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out)
    {
        // An invisible or gone view hides its whole subtree, so none of its children are visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views are read depth first in child order, so the text comes out in layout order; empty
        // texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** A plain HTTP GET, as a test's own call to the stand-in (its test-control endpoints). */
    public static String httpGet(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A status of 400 or more reads the error body instead, so a failing control call still
        // returns its text rather than throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The response as the server sends a failure: with the given return code. */
    public static <T extends mTicketBaseResponse> T failed(T response, int returnCode) throws Exception
    {
        // returnCode is a private field of mTicketBaseResponse, so it is set by reflection; the
        // same object is returned so a call can be chained, as in failed(new
        // mTicketPaymentMethodsResponse(), 900).
        Field code = mTicketBaseResponse.class.getDeclaredField("returnCode");
        code.setAccessible(true);
        code.setInt(response, returnCode);
        return response;
    }
}
