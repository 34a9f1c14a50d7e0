/*
 * Searches for journeys from an origin to a destination given in the starting intent, shows the
 * results as a list and lets the user act on a trip. onCreate reads the coordinates and the
 * destination name and id from the extras and closes the screen when there are none. Each gain of
 * window focus then starts a worker thread that asks the Rejseplanen service for travels and
 * passes the gottenTravels handler, which fills the list or shows an error alert. Row and
 * info-button taps read the trip from the tapped view's tag: a row opens MainActivity with the
 * trip's zones, and the info button hands the trip to TravelDetailInfoListActivity through the
 * application object.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTravelsResponse;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapters.TravelplanListAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.TabController;

public class TravelplanListActivity extends BaseListActivity
{
	private int originCoordX, originCoordY, destCoordX, destCoordY;
	private String destName, destId;
	private TravelplanListAdapter adapter;
	private mTicketInterface mTicket;
	private EditText inputField;
	private TextView destText;
	private TabController naviTabBar;
	/**
	 * Set after an error alert so that the next focus gain skips the search once; that focus gain
	 * and onPause both clear it.
	 */
	private boolean launchedError = false;
	private Thread workerThread;
	private int flowType;
	private RejseplanenInterface rejseplanen;
	private View activityWheel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_plan_list_view);
        activityWheel = findViewById(R.id.progressBar);
        
        //services
        rejseplanen = ((MobilbilletterApplication) getApplication()).rejseplanen;
        
        // view
        inputField = (EditText) findViewById(R.id.find_edit_text);
        destText = (TextView) findViewById(R.id.destText);
        
        // navi
        naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
        
        // get mticket object
        mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
        
        // setup listview
        ListView lv = getListView();
        LayoutInflater inflater = getLayoutInflater();
        
        // non-selectable header
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
        lv.addHeaderView(header, null, false);
        
        // non-selectable footer
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
        lv.addFooterView(footer, null, false);
        
		// get the bundle of extras
		Bundle extras = getIntent().getExtras();
		
        // if there are no extras, close the screen
        if(extras == null)
        {
        	Log.d(getClass().getSimpleName(), "Closed TravelplanList... no extras where found!!");
        	finish();
        	return;
        }
    	
		// setup coordinates for origin and destination
    	originCoordX = extras.getInt("originCoordX");
    	originCoordY = extras.getInt("originCoordY");
    	destCoordX = extras.getInt("destCoordX");
    	destCoordY = extras.getInt("destCoordY");
    	destId = extras.getString("destId");
    	destName = extras.getString("destName");
    	flowType = extras.getInt("flowType");
    	
    	Log.d(getClass().getSimpleName(), "originCoordX: "+originCoordX+" originCoordY: "+originCoordY+" destCoordX: "+destCoordX+" destCoordY: "+destCoordY);
    	Log.d(getClass().getSimpleName(), "destName: "+destName);
    	destText.setText(destName);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		launchedError = false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Log.d(getClass().getSimpleName(), "onWindowFocusChanged");
		if(hasFocus)
		{
			if(!launchedError)
			{
				Log.d(getClass().getSimpleName(), "hasFocus");
				activityWheel.setVisibility(View.VISIBLE);
				
				// A non-null destId selects the search by destination id; otherwise the
				// destination coordinates and name are sent, and the origin always goes as
				// coordinates. Coming back from the detail screen regains focus, so the search
				// runs again.
				if(destId != null)
					workerThread = new Thread(new Runnable()
					{
						public void run()
						{
							rejseplanen.getTravels(originCoordX, originCoordY, destId, gottenTravels);	
						}
					});
				else
					workerThread = new Thread(new Runnable()
					{
						public void run()
						{
							rejseplanen.getTravels(originCoordX, originCoordY, destCoordX, destCoordY, destName, gottenTravels);	
						}
					});
				workerThread.start();
			}
			else
			{
				Log.d(getClass().getSimpleName(), "launchedError");
				launchedError = false;
			}
		}
		else
		{
			// Losing focus interrupts the running search and hides the spinner; whether the
			// service call stops depends on that call.
			if(workerThread != null)
			{
				workerThread.interrupt();
			}
			activityWheel.setVisibility(View.GONE);
		}
	}
	
	Handler gottenTravels = new Handler()
	{
		public void handleMessage(Message msg)
		{
			activityWheel.setVisibility(View.GONE);
			
			RejseplanenTravelsResponse response = (RejseplanenTravelsResponse) msg.obj;
			Log.d(getClass().getSimpleName(), "response: "+response.toString());
			
			// There is no shared ErrorHandler pass here: any return code other than -1 opens an
			// alert and sets launchedError, and -1 installs a new adapter with the returned
			// travels.
			if(response.getReturnCode() != -1)
			{
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), TravelplanListActivity.this);
				launchedError = true;
			}
			else
			{
				adapter = new TravelplanListAdapter(TravelplanListActivity.this, response.getTravels());
				setListAdapter(adapter);
			}
		}
	};
	
	public void onRowClicked(View v)
	{
		Log.d(getClass().getSimpleName(), "onRowClicked!!");
		// The tag is cast to RejseplanenTrip; a view with no tag does nothing.
		RejseplanenTrip trip = (RejseplanenTrip) v.getTag();
		if(trip != null)
		{
			Log.d(getClass().getSimpleName(), "trip != null");
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("zones", trip.getTicketZones());
			// With CLEAR_TOP, the screens above an existing MainActivity in the task, this one
			// included, are finished, and the zones extra goes to that MainActivity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);		
		}
	}
	
	public void onIButtonClicked(View v)
	{
		RejseplanenTrip trip = (RejseplanenTrip) v.getTag();
		if(trip != null)
		{
			((MobilbilletterApplication) getApplication()).transferTrip = trip;
			Intent intent = new Intent(this, TravelDetailInfoListActivity.class);
			startActivity(intent);		
		}
	}
}
