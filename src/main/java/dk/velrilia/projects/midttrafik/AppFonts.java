package dk.velrilia.projects.midttrafik;

import android.graphics.Typeface;

import java.util.Map;

/**
 * Common fonts used in the app.
 */
public class AppFonts
{
    /**
     * Null until the application's onCreate fills it with four typefaces.
     */
    public static Map<String, Typeface> fonts;
}
