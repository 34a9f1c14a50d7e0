/*
 * Drives phone registration through the three MobileReg screens against the server started before
 * each test, and reads the SMS code back from the server's test-control call. Each step types into
 * a field, clicks Continue, waits until the screen starts the next one and then follows it.
 * Results are handed back by hand, from the last screen to the first. Each test checks
 * mTicket.getActivationState: 2 before registration, 1 once the server no longer knows the stored
 * credentials, and 0 after a registration completes.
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.TestSupport;

/** Registering the phone through MobileRegPart1-3, wrong input, and re-activation. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
    private final MobilbilletterApplication app = (MobilbilletterApplication) RuntimeEnvironment.getApplication();
    private final mTicketInterface mTicket = app.mTicket;
    /**
     * Math.random() is below 1, so the number lies in 20000000..89999999 and always has the eight
     * digits the server requires; for example, 0.5 gives 55000000.
     */
    private String msisdn = String.valueOf(20000000 + (int) (Math.random() * 70000000));

    @Before
    public void start() throws Exception
    {
        TestSupport.startServer();
    }

    /** Types into a field of the screen and clicks its Continue button. */
    private static void typeAndContinue(Activity screen, int field, String text, int button)
    {
        ((EditText) screen.findViewById(field)).setText(text);
        // Asserting that Continue is enabled makes the test fail at the input step, rather than
        // later when the screen would ignore the click.
        assertTrue(screen.findViewById(button).isEnabled());
        screen.findViewById(button).performClick();
    }

    /** Step 1: registers the number; returns step 2 as it opens. */
    private MobileRegPart2Activity registerNumber(MobileRegPart1Activity part1) throws Exception
    {
        // Continue starts disabled while the phone field is empty.
        assertFalse(part1.findViewById(R.id.reg1_button_continue).isEnabled());
        typeAndContinue(part1, R.id.reg1_input_phone, msisdn, R.id.reg1_button_continue);
        // Step 2 is started only after the registration call, so the test waits for that start
        // before following it.
        TestSupport.waitUntil(() -> shadowOf(part1).peekNextStartedActivity() != null);
        return TestSupport.follow(part1, MobileRegPart2Activity.class);
    }

    private String smsCode() throws Exception
    {
        // The server keeps the last code sent to each number, and trim drops the whitespace around
        // its plain-text answer.
        return TestSupport.httpGet("http://mticket.example/standin/sms?msisdn=" + msisdn).trim();
    }

    /** The latest alert's title and message, "" while none has shown. */
    private static String alert()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returning "" rather than null lets callers test the result with startsWith inside
        // waitUntil before any alert exists.
        return dialog == null ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnResult(Activity from, Activity to)
    {
        assertTrue(from.isFinishing());
        // Robolectric does not pass a finished activity's result back to its caller, so the test
        // delivers from's result code to `to` itself.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), null);
    }

    @Test
    public void firstRegistrationThroughTheThreeScreens() throws Exception
    {
        // A fresh install starts in activation state 2.
        assertEquals(2, mTicket.getActivationState());
        // A fresh install: the buy screen opens step 1 on resume, before it gets window focus.
        ActivityController<ConfirmOrderListActivity> buy = Robolectric.buildActivity(ConfirmOrderListActivity.class).setup();
        MobileRegPart1Activity part1 = TestSupport.follow(buy.get(), MobileRegPart1Activity.class);
        // The buy screen goes to the background while registration shows, so the later restart
        // follows a valid lifecycle.
        buy.pause().stop();
        MobileRegPart2Activity part2 = registerNumber(part1);

        typeAndContinue(part2, R.id.reg2_input_otp, smsCode(), R.id.reg2_button_continue);
        TestSupport.waitUntil(() -> shadowOf(part2).peekNextStartedActivity() != null);
        MobileRegPart3Activity part3 = TestSupport.follow(part2, MobileRegPart3Activity.class);
        part3.findViewById(R.id.reg3_button_continue).performClick();
        // Results travel back in the reverse order of the starts: part3 to part2, then part2 to
        // part1.
        returnResult(part3, part2);
        returnResult(part2, part1);
        assertTrue(part1.isFinishing());
        assertEquals(0, mTicket.getActivationState());

        // Back on the buy screen the order loads instead of the registration opening again.
        buy.restart().start().resume().windowFocusChanged(true);
        TestSupport.waitUntil(() -> buy.get().getListView().getVisibility() == View.VISIBLE);
        // No further screen was started, so the buy screen did not open registration a second
        // time.
        assertNull(shadowOf(buy.get()).getNextStartedActivity());
        assertTrue(TestSupport.screenText(buy.get()).contains("Voksen"));
    }

    @Test
    public void wrongOrShortCodeShowsAnAlertAndLeavesThePhoneUnregistered() throws Exception
    {
        MobileRegPart2Activity part2 = registerNumber(TestSupport.launch(MobileRegPart1Activity.class, null));

        // Appending a digit gives a five-digit code. The alert with activationcodeshouldbefour is
        // checked right after the click with no wait, so the app refuses the code itself.
        typeAndContinue(part2, R.id.reg2_input_otp, smsCode() + "1", R.id.reg2_button_continue);
        assertEquals("Forkert aktiveringskode: " + app.getString(R.string.activationcodeshouldbefour), alert());

        // This four-digit code is always wrong: it is one more than the right code, with 9999
        // wrapping to 0000, padded to four digits. The server therefore answers 1004.
        String wrong = String.format("%04d", (Integer.parseInt(smsCode()) + 1) % 10000);
        typeAndContinue(part2, R.id.reg2_input_otp, wrong, R.id.reg2_button_continue);
        TestSupport.waitUntil(() -> alert().startsWith("1004"));
        assertEquals("1004 Fejl: " + app.getString(R.string.error_activate_wrongactivationcode_msg), alert());
        assertNull(shadowOf(part2).getNextStartedActivity());
        assertEquals(2, mTicket.getActivationState());
    }

    @Test
    public void numberThatIsNotEightDigitsIsRefused() throws Exception
    {
        MobileRegPart1Activity part1 = TestSupport.launch(MobileRegPart1Activity.class, null);
        // Nine digits keep Continue enabled, so the refusal comes from the server's length check,
        // answer 1002, shown as the alert.
        typeAndContinue(part1, R.id.reg1_input_phone, msisdn + "9", R.id.reg1_button_continue);
        TestSupport.waitUntil(() -> alert().startsWith("1002"));
        assertEquals("1002 Fejl: " + app.getString(R.string.error_wrong_length), alert());
        assertNull(shadowOf(part1).getNextStartedActivity());
        assertEquals(2, mTicket.getActivationState());
    }

    @Test
    public void unknownCredentialsLeadToReactivationWithoutStepThree() throws Exception
    {
        // Registers a phone first and uses its number, so smsCode reads the code sent to that
        // number.
        msisdn = TestSupport.registerPhone();
        // Reset makes the server forget the device's credentials. The buy screen's next call is
        // then refused as unknown, and the app drops to state 1 and opens registration.
        TestSupport.httpGet("http://mticket.example/standin/reset");
        ConfirmOrderListActivity buy = TestSupport.launch(ConfirmOrderListActivity.class, null);
        TestSupport.waitUntil(() -> shadowOf(buy).peekNextStartedActivity() != null);
        assertEquals(1, mTicket.getActivationState());

        MobileRegPart1Activity part1 = TestSupport.follow(buy, MobileRegPart1Activity.class);
        assertEquals(View.VISIBLE, part1.findViewById(R.id.reg1_reactivate_img).getVisibility());
        assertEquals(app.getString(R.string.rereg1_text_1), ((TextView) part1.findViewById(R.id.reg1_text_1)).getText().toString());
        assertEquals(app.getString(R.string.rereg1_text_part_status),
                ((TextView) part1.findViewById(R.id.reg1_text_part_status)).getText().toString());

        MobileRegPart2Activity part2 = registerNumber(part1);
        assertEquals(app.getString(R.string.rereg2_text_part_status),
                ((TextView) part2.findViewById(R.id.reg2_text_part_status)).getText().toString());
        typeAndContinue(part2, R.id.reg2_input_otp, smsCode(), R.id.reg2_button_continue);
        TestSupport.waitUntil(part2::isFinishing);
        // In re-activation, step 2 ends with result code 1 and starts no step 3.
        assertEquals(1, shadowOf(part2).getResultCode());
        assertNull(shadowOf(part2).getNextStartedActivity());
        returnResult(part2, part1);
        assertTrue(part1.isFinishing());
        assertEquals(0, mTicket.getActivationState());
    }
}
