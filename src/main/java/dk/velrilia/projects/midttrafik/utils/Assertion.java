/*
 * Logs a failed condition at error level with an AssertionError attached, so the log carries the
 * calling stack. Execution always continues afterwards.
 */
package dk.velrilia.projects.midttrafik.utils;

import android.util.Log;

/**
 * Checks of conditions the code expects to hold. A failed check is logged as an error and does
 * not stop the app: its caller (MainActivity.showConfirmOrder) can be reached in normal use with
 * a zone count outside the checked range (a journey planner trip crossing more than 9 zones).
 */
public class Assertion
{
    public static void _assert(boolean condition, String message)
    {
        if (!condition)
        {
            Log.e("Assertion", message, new AssertionError(message));
        }
    }
}
