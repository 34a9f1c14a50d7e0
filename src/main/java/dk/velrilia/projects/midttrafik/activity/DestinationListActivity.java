/*
 * Lets the user choose a trip destination, either by typing into a search field that expands into
 * a drop-down "blinds" panel with place suggestions fetched after a typing pause, or by opening a
 * map picker. Tapping the main field calls showBlinds, which hides the regular controls and sets
 * inSearchMode. Text changes in the panel post delayed messages to getSuggestions, which calls
 * rejseplanen with gottenSuggestions as the reply handler, and that handler rebuilds the list
 * adapter. Choosing a row stores selectedLocation and closes the panel through hideBlinds.
 * Continue then starts the travel plan screen with a fixed origin and either the place id or its
 * coordinates.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSuggestionsResponse;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapters.DestinationAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.TabController;

public class DestinationListActivity extends BaseListActivity {

	
	/**
	 * Delay between a posted text change and its suggestion request; call sites convert it with
	 * Math.round(0.8f * 1000) = 800 milliseconds.
	 */
	public static final float SECONDS_TO_SUGGESTION = 0.8f;
	
	/**
	 * True while the blinds panel is open; getSuggestions drops requests that arrive while it is
	 * false, and gottenSuggestions only reveals the list while it is true.
	 */
	private boolean inSearchMode = false;
	
	/**
	 * Replaced with a new adapter on every suggestion reply; onListItemClick reads rows from it,
	 * so it stays null until the first reply arrives.
	 */
	private DestinationAdapter adapter;
	
	private EditText inputField;
	
	private Button findBtn;
	private Button mapBtn;

	private TextView text1;
	private TextView text2;
	
	private mTicketInterface mTicket;
	
	private View activityWheel;
	
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	
	private Animation slideDownAnimation;
	private Animation slideUpAnimation;

	/**
	 * The dock's own search field; it, not inputField, drives suggestion requests and the Enter
	 * key handling.
	 */
	private EditText blindsInputField;
	private View blindDock;
	
	private TabController tabbar;
	
	private HeaderController headerCon;
	
	private RejseplanenInterface rejseplanen;
	
	/**
	 * Set only by tapping a suggestion row; onContinueClicked refuses to continue while it is
	 * null.
	 */
	private RejseplanenLocation selectedLocation;
	
	/**
	 * Fixed origin coordinates sent as originCoordX and originCoordY for every trip started from
	 * this screen.
	 */
	private static final int myLocCoordX = 12573411;
	private static final int myLocCoordY = 55710849;

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.destination);
		
		mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
		rejseplanen = ((MobilbilletterApplication) getApplication()).rejseplanen;
		
		inputField = (EditText) findViewById(R.id.find_edit_text);
		// Tapping the visible field opens the blinds panel instead of editing in place.
		inputField.setOnClickListener(textFieldShouldBeginEditing);
		
		text1 = (TextView) findViewById(R.id.textView123);
		mapBtn = (Button) findViewById(R.id.find_button);
		
		text2 = (TextView) findViewById(R.id.textView2);
		findBtn = (Button) findViewById(R.id.continue_button);
		
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.dock_slide_down);
		slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.dock_slide_up);

		blindDock = findViewById(R.id.drop_down_dock);
		blindsInputField = (EditText) findViewById(R.id.blinds_edit_text);
		blindsInputField.setOnEditorActionListener(enterPressed);
		blindsInputField.addTextChangedListener(shouldChangeCharacters);
		
		tabbar = (TabController) findViewById(R.id.navi_tab_view);
		
		headerCon = (HeaderController) findViewById(R.id.dest_header);
		headerCon.setTitle("Hvor skal du hen?");

		selectedLocation = null;

		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup header, footer;
		// The same spacer layout is inflated twice as a non-selectable header and footer; the
		// header shifts list positions by one, which onListItemClick undoes.
		header =  (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		lv.addHeaderView(header, null, false);
		
		footer =  (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		lv.addFooterView(footer, null, false);
		
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		getSuggestions.removeMessages(1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 7 is the map picker; any positive result is forwarded to this screen's caller
		// and this screen closes, so a finished flow unwinds through both activities.
		if (requestCode == 7 && resultCode > 0) {
			setResult(resultCode);
			finish();
		}
		
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// position counts the header row, so the first suggestion arrives as position 1 and maps
		// to adapter item 0.
		RejseplanenLocation location = (RejseplanenLocation) adapter.getItem(position-1);
		selectedLocation = location;
		
		// Both fields show the chosen name, so reopening the blinds starts from it.
		inputField.setText(location.getName());
		blindsInputField.setText(location.getName());
		
		hideBlinds();
	}
	
	public void onDestinationMapClicked(View v) 
	{
		Intent intent = new Intent(this, DestinationMapActivity.class);
		startActivityForResult(intent, 7);
	}
	
    private void findDestination() 
    {
    	
    }

    private void showBlinds() {
    	Log.d(getClass().getSimpleName(), "showBlinds");
    	
    	// The visibility check makes a second call harmless: while the dock is already visible
    	// nothing changes.
    	if (blindDock.getVisibility() == View.GONE) {
    		blindDock.setVisibility(View.VISIBLE);
    		blindDock.startAnimation(slideDownAnimation);
    		// Focus moves to the dock field before showSoftInput, which targets that view.
    		blindsInputField.requestFocus();
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(blindsInputField, 0);
    		
    		tabbar.setVisibility(View.GONE);
    		inputField.startAnimation(fadeOutAnimation);
    		inputField.setVisibility(View.GONE);
    		text1.startAnimation(fadeOutAnimation);
    		text1.setVisibility(View.GONE);
    		text2.startAnimation(fadeOutAnimation);
    		text2.setVisibility(View.GONE);
    		mapBtn.startAnimation(fadeOutAnimation);
    		mapBtn.setVisibility(View.GONE);
    		findBtn.startAnimation(fadeOutAnimation);
    		findBtn.setVisibility(View.GONE);

    		inSearchMode = true;
    	}
    }
    
    private void hideBlinds() {
    	Log.d(getClass().getSimpleName(), "hideBlinds");
    			
    	if (blindDock.getVisibility() == View.VISIBLE) {
    		blindDock.startAnimation(slideUpAnimation);
    		blindDock.setVisibility(View.GONE);
    		
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(blindsInputField.getWindowToken(),0);
    		
    		tabbar.setVisibility(View.VISIBLE);
    		inputField.setVisibility(View.VISIBLE);
    		inputField.startAnimation(fadeInAnimation);
    		text1.setVisibility(View.VISIBLE);
    		text1.startAnimation(fadeInAnimation);
    		text2.setVisibility(View.VISIBLE);
    		text2.startAnimation(fadeInAnimation);
    		mapBtn.setVisibility(View.VISIBLE);
    		mapBtn.startAnimation(fadeInAnimation);
    		findBtn.setVisibility(View.VISIBLE);
    		findBtn.startAnimation(fadeInAnimation);
    		
    		// The suggestion list is hidden as well, so on the next opening it reappears only once
    		// gottenSuggestions receives a reply.
    		getListView().startAnimation(fadeOutAnimation);
    		getListView().setVisibility(View.GONE);
    		
    		inSearchMode = false;
    	}
    }

    public void onCancelClicked(View v) {
    	// Cancel restores the dock text from the main field. Any request this change posts runs
    	// 800 ms later, after hideBlinds has cleared inSearchMode, so getSuggestions ignores it.
    	blindsInputField.setText(inputField.getText());
    	hideBlinds();
    }

    public void onContinueClicked(View v) {
    	if (selectedLocation == null) {
			ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Du har ikke valgt en destination", this);
    	} else {
    		Log.d(getClass().getSimpleName(), "locationName: " + selectedLocation.getName() + ", locationId: " + selectedLocation.getLocationId());
	    	Intent intent = new Intent(this, TravelplanListActivity.class);
	    	// A suggestion with a location id is sent by id; one without is sent as destCoordX and
	    	// destCoordY.
	    	if (selectedLocation.getLocationId() != null) {
		    	intent.putExtra("originCoordX", 	myLocCoordX);
	    		intent.putExtra("originCoordY",		myLocCoordY);
	    		intent.putExtra("destId",			selectedLocation.getLocationId());
	    		intent.putExtra("destName",			selectedLocation.getName());
	    	} else {
		    	intent.putExtra("originCoordX", 	myLocCoordX);
	    		intent.putExtra("originCoordY",		myLocCoordY);
	    		intent.putExtra("destCoordX",		selectedLocation.getCoordX());
	    		intent.putExtra("destCoordY",		selectedLocation.getCoordY());
	    		intent.putExtra("destName",			selectedLocation.getName());
	    	}
    		// flowType 1 is passed for TravelplanListActivity to read.
    		intent.putExtra("flowType",			1);
    		startActivityForResult(intent, 2);
	    	// Only the main field is cleared; selectedLocation keeps the last choice.
	    	inputField.setText("");
    	}
    }
    
    /**
     * Runs on the main thread after the delay. m.obj carries the search text captured when the
     * message was posted, so each request uses the text as it was then, not the current text.
     */
    Handler getSuggestions = new Handler() {
    	public void handleMessage(Message m) {
    		Log.d(getClass().getSimpleName(), "getSuggestions");
    		if (inSearchMode) {
        		String searchString = (String) m.obj;
        		Log.d(getClass().getSimpleName(), "doing getSuggestions: '" + searchString + "'");
        		rejseplanen.getSuggestions(searchString, gottenSuggestions);
    		}
    	}
    };
    

    Handler gottenSuggestions = new Handler() {
    	public void handleMessage(Message m) {
       		Log.d(getClass().getSimpleName(), "gottenSuggestions");

       		RejseplanenSuggestionsResponse response = (RejseplanenSuggestionsResponse) m.obj;
			
       		// if blinds input text field is empty, fade out the list of suggestions
       		if (blindsInputField.getText().length() <= 0) {
       			getListView().startAnimation(fadeOutAnimation);
       		}

       		// A return code other than -1 raises an alert with the code and message, and the list
       		// is still rebuilt from response.getSuggestions() afterwards.
       		if (response.getReturnCode() != -1) {
       			ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), DestinationListActivity.this);
       		}
       		
			Log.d(getClass().getSimpleName(), "setListAdapter size: " + response.getSuggestions().size());
			adapter = new DestinationAdapter(DestinationListActivity.this, response.getSuggestions());
			setListAdapter(adapter);
			
			// The list is faded in only when it was hidden while the blinds are open, not on every
			// new result.
			if (inSearchMode && getListView().getVisibility() == View.GONE) {
				Log.d(getClass().getSimpleName(), "startAnimation");
				getListView().setVisibility(View.VISIBLE);
				getListView().startAnimation(fadeInAnimation);
			}
		}
    };

    /**
     * Opens the blinds and, if the dock still holds text from an earlier search, schedules a fresh
     * request after the usual delay so the list is refilled. removeMessages(0) first clears
     * pending requests, since obtainMessage() leaves what at 0.
     */
    View.OnClickListener textFieldShouldBeginEditing = new View.OnClickListener() {
		public void onClick(View v) {
			
			showBlinds();
			
			if (blindsInputField.getText().length() > 0) {
				getSuggestions.removeMessages(0);
				Message msg = getSuggestions.obtainMessage();
				msg.obj = blindsInputField.getText().toString();
				getSuggestions.sendMessageDelayed(msg, Math.round(SECONDS_TO_SUGGESTION*1000));
			}
		}
	};
	
    TextWatcher shouldChangeCharacters = new TextWatcher() 
	{
		@Override
		public void afterTextChanged(Editable s) {
			// An empty field posts nothing, so a reply already in flight may still arrive;
			// gottenSuggestions then fades the list out because the text is empty.
			if (s.length() > 0) {          
				Message msg = getSuggestions.obtainMessage();
				// Copies the text into a new String, so the message holds a snapshot rather than
				// the live Editable.
				msg.obj = new String("" +s);
				getSuggestions.sendMessageDelayed(msg, Math.round(SECONDS_TO_SUGGESTION*1000));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
	};
	
	TextView.OnEditorActionListener enterPressed = new TextView.OnEditorActionListener() { 
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only a key event carrying Enter counts; editor actions that arrive with a null event
			// are ignored. Returning false leaves the event to default handling.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				hideBlinds();
				findDestination();
			}	
			return false;
		}
	};

}
