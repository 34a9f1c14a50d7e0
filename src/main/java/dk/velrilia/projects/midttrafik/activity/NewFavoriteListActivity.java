/*
 * Form for creating or editing a favorite destination, with a name field and a destination field;
 * tapping the destination opens a drop-down dock with its own search field and a list of place
 * suggestions. Typing in the dock posts delayed messages to getSuggestions, which asks the
 * rejseplanen service only while inSearchMode is set. Replies arrive in gottenSuggestions, which
 * stores suggestedLocations and rebuilds the list adapter. A location picked from the list or
 * returned by DestinationMapActivity becomes selectedLocation, and onSaveClicked turns the chosen
 * location and the name into a Favorite for the favorites store. An edited favorite and a map pick
 * are both handed over through fields on the application object, which are cleared once read.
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

import com.velrilia.ticketappframework.services.localappdb.Favorite;
import com.velrilia.ticketappframework.services.localappdb.FavoritesInterface;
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

import java.util.ArrayList;

/**
 * This class creates a new favorite destination or edits an existing one.
 * 
 */

public class NewFavoriteListActivity extends BaseListActivity {
	/**
	 * Delay before a lookup: Math.round(1000 * 0.8) gives 800 ms after each change.
	 */
	public static final float	SECONDS_TO_SUGGESTION		= (float) 0.8;
	private RejseplanenInterface rejseplanen;
	private FavoritesInterface favorites;
	private mTicketInterface mTicket;
	private ArrayList<RejseplanenLocation> suggestedLocations;
	private RejseplanenLocation	selectedLocation;
	private DestinationAdapter adapter;
	/**
	 * Non-null only when editing; it is taken from the application's transferFav when the
	 * "editable" extra is present.
	 */
	private Favorite editFavorite;
	
	private TabController		tabbar;
	private HeaderController 	headerCon;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation slideDownAnimation;
	private Animation slideUpAnimation;

	private EditText inputField;
	private EditText nameField;
	private View	blindDock;
	private EditText blindsInputField;
	
	private TextView text1;
	private TextView text2;
	private TextView text3;
	private Button mapBtn;
	private Button findBtn;
	
	private final static int myLocCoordX = 12573411;
	private final static int myLocCoordY = 55710849;

	/**
	 * True while the dock is open. showBlinds sets it and hideBlinds clears it; getSuggestions
	 * checks it so that lookups firing after the dock closes are dropped, and gottenSuggestions
	 * checks it before showing the list.
	 */
	private boolean inSearchMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_favorite_list_view);

		rejseplanen = ((MobilbilletterApplication)getApplication()).rejseplanen;
		favorites   = ((MobilbilletterApplication)getApplication()).favorites;
		mTicket     = ((MobilbilletterApplication)getApplication()).mTicket;

		// Headercontroller
		headerCon = (HeaderController)findViewById(R.id.new_favorit_header);
		headerCon.setTitle("Din bestilling");
		
		inputField = (EditText) findViewById(R.id.find_edit_text);
		// Tapping the destination field opens the search dock. Searching reads blindsInputField,
		// while inputField only receives the name of a chosen place.
		inputField.setOnClickListener(textFieldShouldBeginEditing);
		text1 = (TextView) findViewById(R.id.textView4);
		mapBtn = (Button) findViewById(R.id.find_button);
		text2 = (TextView) findViewById(R.id.textView2);
		findBtn = (Button) findViewById(R.id.continue_button);
		nameField = (EditText) findViewById(R.id.name_edit_text);
		text3 = (TextView) findViewById(R.id.textView3);
		
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.dock_slide_down);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.dock_slide_up);

		blindDock = findViewById(R.id.drop_down_dock);
        
        blindsInputField = (EditText)findViewById(R.id.blinds_edit_text);
        blindsInputField.setOnEditorActionListener(enterPressed);
        blindsInputField.addTextChangedListener(shouldChangeCharacters);

		tabbar = (TabController)findViewById(R.id.navi_tab_view);

		selectedLocation = null;

		// Components
		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		// Inflated against the list with attachToRoot false so the list's layout parameters apply.
		// It is then added as a non-selectable header, and a second copy as a footer.
		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		// The header shifts every row down by one, which is why onListItemClick subtracts one from
		// the position.
		lv.addHeaderView(header, null, false);
		ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		lv.addFooterView(footer, null, false);

		Bundle extra = getIntent().getExtras();
		if (extra != null)
		{
			if (extra.containsKey("editable"))
			{
				// The favorite is cleared from the application object right after reading, so a
				// later screen does not pick up a stale one.
				editFavorite = ((MobilbilletterApplication)getApplication()).transferFav;
				((MobilbilletterApplication)getApplication()).transferFav = null;
			}
		}

		// In edit mode the destination is only shown as text and selectedLocation stays null.
		// Saving without choosing a new place therefore keeps the old destination and just renames
		// it.
		if (editFavorite != null)
		{
			headerCon.setTitle(getString(R.string.edit_favorite));
			nameField.setText(editFavorite.getName());
			inputField.setText(editFavorite.getDestinationName());
		}
		else {
			headerCon.setTitle("Opret ny favorit");
		}
	}

	protected void onPause() {
		super.onPause();
		getSuggestions.removeMessages(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 7)
		{
			// Only positive result codes carry a location; any other result leaves the current
			// choice alone.
			if (resultCode > 0)
			{
				selectedLocation = ((MobilbilletterApplication)getApplication()).transferLoc;
				((MobilbilletterApplication)getApplication()).transferLoc = null;
				inputField.setText(selectedLocation.getName());
				// Clearing the search text posts no lookup, because the watcher only queries
				// non-empty text.
				blindsInputField.setText("");
			}
		}
	}
	
	// list - item clicked
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// Tapping the first suggestion gives position 1, because of the header row, and that maps
		// to adapter item 0.
		RejseplanenLocation location = (RejseplanenLocation) adapter.getItem(position-1);
		selectedLocation = location;
		inputField.setText(location.getName());
		// Setting the search text fires the watcher and posts a lookup. hideBlinds below clears
		// inSearchMode before the 800 ms delay ends, so getSuggestions ignores that lookup.
		blindsInputField.setText(location.getName());
		hideBlinds();
	}

	// Map pressed
	public void onDestinationMapClicked(View v) {
        Intent intent = new Intent(this, DestinationMapActivity.class);
        // The result arrives in onActivityResult under request code 7.
        intent.putExtra("favorite", 1);
        startActivityForResult(intent, 7);
    }

	private void findDestination() {

	}
	
	private void showBlinds() {
        Log.d(getClass().getSimpleName(), "showBlinds");
        
		// Acts only when the dock is hidden, so repeated taps don't replay the animation.
		if (blindDock.getVisibility() == View.GONE) {
		    blindDock.setVisibility(View.VISIBLE);			
			blindDock.startAnimation(slideDownAnimation);
			// Focus and the keyboard go to the search field, while the form fields below are faded
			// out and removed from layout.
			blindsInputField.requestFocus();
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(blindsInputField, 0);
			
			tabbar.setVisibility(View.GONE);
			inputField.startAnimation(fadeOutAnimation);
			inputField.setVisibility(View.GONE);
			nameField.startAnimation(fadeOutAnimation);
			nameField.setVisibility(View.GONE);
			
			text1.startAnimation(fadeOutAnimation);
			text1.setVisibility(View.GONE);
			text2.startAnimation(fadeOutAnimation);
			text2.setVisibility(View.GONE);
			text3.startAnimation(fadeOutAnimation);
			text3.setVisibility(View.GONE);
			
			
			mapBtn.startAnimation(fadeOutAnimation);
			mapBtn.setVisibility(View.GONE);
			findBtn.startAnimation(fadeOutAnimation);
            findBtn.setVisibility(View.GONE);
            
			// Set last, after the form is hidden; from here on, delivered lookup messages are sent
			// to the service.
			inSearchMode = true;
		}
	}

	private void hideBlinds() {
        Log.d(getClass().getSimpleName(), "hideBlinds");
        
        if (blindDock.getVisibility() == View.VISIBLE) {
			blindDock.startAnimation(slideUpAnimation);
			blindDock.setVisibility(View.GONE);
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(blindsInputField.getWindowToken(), 0);
			
			tabbar.setVisibility(View.VISIBLE);
			inputField.setVisibility(View.VISIBLE);
			inputField.startAnimation(fadeInAnimation);
			nameField.setVisibility(View.VISIBLE);
			nameField.startAnimation(fadeInAnimation);
			
			text1.setVisibility(View.VISIBLE);
            text1.startAnimation(fadeInAnimation);
            text2.setVisibility(View.VISIBLE);
            text2.startAnimation(fadeInAnimation);
            text3.setVisibility(View.VISIBLE);
            text3.startAnimation(fadeInAnimation);
            
            
			mapBtn.setVisibility(View.VISIBLE);
            mapBtn.startAnimation(fadeInAnimation);
            findBtn.setVisibility(View.VISIBLE);
            findBtn.startAnimation(fadeInAnimation);

			// The suggestion list is hidden too, so gottenSuggestions can fade it in again on the
			// next search.
			this.getListView().startAnimation(fadeOutAnimation);
			this.getListView().setVisibility(View.GONE);
			inSearchMode = false;
		}
	}

	
	public void onCancelClicked(View v) {
		// Puts back the destination currently shown, discarding what was typed. As with a list
		// pick, the lookup this posts is dropped because inSearchMode is false by the time it
		// fires.
		blindsInputField.setText(inputField.getText());
		hideBlinds();
	}

	/**
	 * Chooses the location to save. An explicit choice wins; otherwise it takes a suggestion whose
	 * name equals inputField ignoring case, and failing that the last suggestion. Example: with
	 * suggestions "Alpha", "Beta", an input of "beta" gives Beta, and "Gamma" also gives Beta as
	 * the last one. The result is null when nothing was picked and no suggestions exist.
	 */
	private RejseplanenLocation getChosenLocation() {
		RejseplanenLocation ret = null;

		if (selectedLocation != null)
		{
			ret = selectedLocation;
		}
		else if (suggestedLocations != null) {
			for (RejseplanenLocation loc : suggestedLocations) {
				if (inputField.getText().toString().equalsIgnoreCase(loc.getName())) {
					ret = loc;
					break;
				}
			}
			if (ret == null && !suggestedLocations.isEmpty())
				ret = suggestedLocations.get(suggestedLocations.size()-1);
		}
		return ret;
	}

	public void onSaveClicked(View v) {
		RejseplanenLocation cLocation = getChosenLocation();

		// Only creating needs a location; when editing, a missing location keeps the stored
		// destination.
		if (cLocation == null && editFavorite == null) {
			ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Du har ikke valgt en destination", this);
		}
		else {

			String nameString = nameField.getText().toString();

			Favorite fav;

			if (editFavorite != null)
			{
				if (cLocation != null)
				{
					// A newly chosen location builds a fresh Favorite but carries over the favId
					// of the edited favorite.
					fav = new Favorite();
					fav.setName(nameString);
					fav.setDestinationName(cLocation.getName());
					fav.setDestinationId(cLocation.getLocationId());
					// Longitude comes from the location's X coordinate and latitude from its Y
					// coordinate.
					fav.setLongitude(cLocation.getCoordX());
					fav.setLatitude(cLocation.getCoordY());
					fav.setFavId(editFavorite.getFavId());
				}
				else {
					fav = editFavorite;
					fav.setName(nameString);
				}
			}
			else
			{
				// A new favorite gets no favId here.
				fav = new Favorite();
				fav.setName(nameString);
				fav.setDestinationName(cLocation.getName());
				fav.setDestinationId(cLocation.getLocationId());
				fav.setLongitude(cLocation.getCoordX());
				fav.setLatitude(cLocation.getCoordY());
			}

			boolean success = false;

			if (fav != null)
				success = favorites.saveFavorite(fav);

			if (success) {
				// The success alert gets okCallback, whose handler finishes this screen; on
				// failure the form stays open for another try.
				ErrorHandler.launchFancyAlertWithoutErrorCode("", "Din favorit er gemt", this, okCallback);
			} else {
				ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Der opstod en fejl da favoriten skulle gemmes.", this);
			}
		}
	}

	/*
	 * Callbacks
	 */
	
	// Get suggestions
    Handler getSuggestions = new Handler() {
        @Override
        public void handleMessage(Message m) {
        	Log.d(this.getClass().getSimpleName(),
            		"getSuggestions");
    		// Messages posted while the dock was open but delivered after it closed are ignored
    		// here.
    		if (inSearchMode) {
    			String str = (String)m.obj;
    			Log.d(this.getClass().getSimpleName(),
    				"doing getSuggestions: '" + str + "'");
    			rejseplanen.getSuggestions(str, gottenSuggestions);
    		}
        }
    };
    
    // Got suggestions
    Handler gottenSuggestions = new Handler() {
        @Override
        public void handleMessage(Message m) {
        	Log.d(this.getClass().getSimpleName(),
            		"gottenSuggestions");
            RejseplanenSuggestionsResponse result = (RejseplanenSuggestionsResponse)m.obj;
            
    		// Starts a fade-out on the list when the search field is empty.
    		if (blindsInputField.getText().length() <= 0) {
    			getListView().startAnimation(fadeOutAnimation);
    		}
            
            // An error code other than -1 shows an alert, but the suggestions in the response are
            // still applied below.
            if (result.getReturnCode() != -1) {
            	ErrorHandler.launchFancyAlertWithErrorCode(result.getReturnCode(), "Fejl", result.getErrorMsg(), NewFavoriteListActivity.this);
            }
            // Kept for getChosenLocation, which falls back to these when no location was picked
            // explicitly.
            suggestedLocations = result.getSuggestions();

    			Log.d(this.getClass().getSimpleName(),
    					"setListAdapter size: " + result.getSuggestions().size());
    			// Each response gets a new adapter that replaces the list contents;
    			// onListItemClick reads from whichever adapter is current.
    			adapter = new DestinationAdapter(NewFavoriteListActivity.this, result.getSuggestions());
    			setListAdapter(adapter);
            
    		// Fades in only when hidden and the dock is open, so later responses don't restart the
    		// animation or show the list after the dock closed.
    		if (inSearchMode && getListView().getVisibility() == View.GONE) {
    			Log.d(this.getClass().getSimpleName(),
                		"startAnimation");
        		getListView().setVisibility(View.VISIBLE);
    			getListView().startAnimation(fadeInAnimation);
    		}
        }
    };

	
    View.OnClickListener textFieldShouldBeginEditing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewFavoriteListActivity.this.showBlinds();
            // Reopening the dock with text already in it asks for suggestions again after the
            // usual delay, since the list was hidden when the dock closed.
            if (blindsInputField.getText().length() > 0) {
                Message msg = getSuggestions.obtainMessage();
                msg.obj = blindsInputField.getText().toString();
                getSuggestions.sendMessageDelayed(msg, Math.round(1000 * SECONDS_TO_SUGGESTION));
            }
        }
    };
    
	
	TextWatcher shouldChangeCharacters = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable arg0) {
            // Each change posts its own delayed lookup and earlier ones stay queued. Typing three
            // characters quickly therefore leads to three requests, one per prefix, each 800 ms
            // after its keystroke.
            if (arg0.length() > 0) {
                Message msg = getSuggestions.obtainMessage();
                msg.obj = new String(""+arg0);
                getSuggestions.sendMessageDelayed(msg, Math.round(1000 * SECONDS_TO_SUGGESTION));
            }
        }
    };
    
    TextView.OnEditorActionListener enterPressed = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only a real Enter key event closes the dock; an editor action that comes with no
            // KeyEvent is ignored. Returning false leaves the event to default handling as well.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                NewFavoriteListActivity.this.hideBlinds();
                NewFavoriteListActivity.this.findDestination();
            }
            return false;
        }
    };
    
	Handler okCallback = new Handler() {
		// Passed to the success alert in onSaveClicked; any message it receives ends the screen.
		public void handleMessage(Message m) {
			finish();
		}
	};
}
