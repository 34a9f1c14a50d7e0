/*
 * Holds process-wide state for the app. On start it loads the shared typefaces into AppFonts.fonts
 * and creates one instance of each service interface, kept in public fields that activities reach
 * through getApplication(). The transfer fields and buyTicketContext carry objects from one screen
 * to the next, and isSameActivityName remembers the name of the last activity that called it.
 * Android runs onCreate before any activity starts, so activities can count on the interface
 * fields being set.
 */
package dk.velrilia.projects.midttrafik;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;

import com.velrilia.ticketappframework.services.localappdb.Favorite;
import com.velrilia.ticketappframework.services.localappdb.FavoritesInterface;
import com.velrilia.ticketappframework.services.location.LocationGetter;
import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;
import com.velrilia.ticketappframework.services.zones.ZoneInterface;

import java.util.HashMap;

/**
 * Application class holding the shared state of the app.
 * <p/>
 * Interfaces are the interfaces to external services.
 */
public class MobilbilletterApplication extends Application
{
    /**
     * Name passed to the last isSameActivityName call. It starts empty, and that method treats an
     * empty saved name the same way as a match.
     */
    private String activityName = "";
    // Interfaces
    public RejseplanenInterface rejseplanen;
    public mTicketInterface mTicket;
    public FavoritesInterface favorites;
    public LocationGetter location;
    public ZoneInterface zone;

    // State saving
    /** Saving from and to locations for application */
    public RejseplanenLocation transferLoc;
    public RejseplanenTrip transferTrip;
    public Favorite transferFav;
    public Object transferObj;

    /**
     * The base activities set this to the ticket the server reports, just before they open the
     * ticket history.
     */
    public Ticket buyTicketContext;

    /******************************************************************************
     * Initialization and basic functions.
     *****************************************************************************/
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Load fonts
        AppFonts.fonts = new HashMap<String, Typeface>();
        // Callers fetch a typeface by these keys. A missing asset file makes createFromAsset fail
        // during start-up.
        AppFonts.fonts.put("ConduitITCStdBold", Typeface.createFromAsset(getAssets(), "fonts/conduitstdbold.otf"));
        AppFonts.fonts.put("ConduitITCStdExtraLight", Typeface.createFromAsset(getAssets(), "fonts/conduitstdextralight.otf"));
        AppFonts.fonts.put("ConduitITCStdLight", Typeface.createFromAsset(getAssets(), "fonts/conduitstdlight.otf"));
        AppFonts.fonts.put("ConduitITCStdMedium", Typeface.createFromAsset(getAssets(), "fonts/conduitstdmedium.otf"));

        // Create rejseplan interface instance.
        rejseplanen = new RejseplanenInterface(this);

        // Create mTicket interface instance.
        mTicket = new mTicketInterface(this, R.raw.mticket_settings);

        // Create interface to storage instance.
        favorites = new FavoritesInterface(this);

        // Create GPS lookup instance.
        location = new LocationGetter(this);

        // Create zone lookup instance.
        zone = new ZoneInterface(this, 0);
    }

    public boolean isSameActivityName(String name)
    {
        Log.d("MobilbilletterApplication", "Saved Name: " + activityName + " New name: " + name);
        boolean res;
        // An empty saved name, which is the state before the first call, takes the same branch as
        // a case-insensitive match.
        if (this.activityName.equalsIgnoreCase(name) || this.activityName.equalsIgnoreCase("")){
            res = false;
        } else {
            res = false;
        }

        // The new name replaces the saved one whatever the result, so each call is compared
        // against the previous caller.
        this.activityName = name;
        return res;
    }
}
