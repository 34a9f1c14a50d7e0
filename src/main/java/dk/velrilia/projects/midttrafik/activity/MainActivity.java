/*
 * Drives the ticket-buying screen: it finds the user's position, turns it into fare zones, and
 * sends the user to the confirm-order screen once an origin zone and a zone count are both known.
 * Location results reach onLocation, which either shows a no-access state and retries through
 * getCurrentLocation, or runs fetchZone; fetchZone looks up zones on a background thread and hands
 * the list to onZonesFound. Gaining window focus refreshes the location and fetches the product
 * catalog on a worker thread, and onProductCatalog fades the ticket views in. A zone count can
 * come from the 2–9 buttons, onActivityResult or onNewIntent; showOrderView then continues to
 * showConfirmOrder, opens the zone panel, or shows an alert. The fields zoneSelected, zonesFound,
 * numberOfZonesToBuy, readyToOrder and showingOrder are shared by all these paths, and the
 * Handlers are created without a Looper, so they run on the thread that builds the activity.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.ticketappframework.services.location.LocationGetter;
import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketProductCatalogResponse;
import com.velrilia.ticketappframework.services.zones.Zone;
import com.velrilia.ticketappframework.services.zones.ZoneInterface;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.DropdownPanel;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.TabController;
import dk.velrilia.projects.midttrafik.utils.Assertion;
import dk.velrilia.projects.midttrafik.utils.GetProductCatalogSorter;
import dk.velrilia.projects.midttrafik.utils.Tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * The Class MainActivity.
 */
public class MainActivity extends BaseActivity {
	
	/** The activity wheel. */
	private ProgressBar activityWheel;
	
	/** The buy ticket container ref. */
	private LinearLayout ticketsView; 
	
	/** The buy ticket unknown travel layout. */
	private LinearLayout buttonLayout;
	
	/** The main zone title. */
	private TextView mainZoneTitle;
	
	/** The buy ticket unknown travel title. */
	private TextView unknownTravelTitle;
	
	/** The fade in animation. */
	private Animation fadeInAnimation;
	
	/** The fade out animation. */
	private Animation fadeOutAnimation;
	
	/** The worker thread. */
	private Thread workerThread;
	
	/** The number of zones to buy. */
	private int numberOfZonesToBuy = -1;
	
	/* UI elements */
	
	/** The header. */
	private HeaderController header;
	
	/** The zone map. */
	private WebView zoneMap;
	
	/** The panel. */
	private DropdownPanel panel;
	
	/** The panel text view. */
	private TextView panelTextView;
	
	/** The multiple zones scrollview. */
	private HorizontalScrollView multipleZonesScrollview;
	
	/** The multiple zones container. */
	private LinearLayout multipleZonesContainer;
	
	/** The map zones container. */
	private LinearLayout mapZonesContainer;
	
	/** The zone selected. */
	private String zoneSelected = "";
	
	/** The no items text. */
	private TextView noItemsText;
	
	/** The zones found. */
	private ArrayList<Zone> zonesFound = new ArrayList<Zone>();
	
	/** The ready to order. */
	private boolean readyToOrder = false;
	
	/** The tab controller. */
	private TabController naviTabBar;
	
	/* END UI ELEMENTS */

	/* Location API */
	
	/** The location. */
	private LocationGetter location;
	
	/** The zone. */
	private ZoneInterface zone;
	
	/** The m ticket. */
	private mTicketInterface mTicket;
	
	/** The launched error. */
	private boolean launchedError = false;
	
	/** The showing order. */
	private boolean showingOrder;
	
	/** The gps thread. */
	private Thread gpsThread; 
	
	/** The last time the searching for position text was shown. */
	private long lastTimeTheSearchingForPositionTextWasShown = -1;
	
	/** The product to show. */
	private mTicketProduct productToShow;
	/* END Location API */
	
	/** Handler for fetching current location. */
	Handler getCurrentLocation = new Handler() {
		// Runs for each message with what 1, sent by the retry in onLocation and by
		// onWindowFocusChanged. It shows the searching text at most once every 300000 ms (five
		// minutes) and always restarts location updates.
		@Override
		public void handleMessage(Message m) {		
			long now = new Date().getTime();
			// For example, if the text was shown at time t and a retry arrives at t+10000, the
			// difference of 10000 is under 300000, so the panel keeps whatever text it has now,
			// such as the no-zones message.
			if (lastTimeTheSearchingForPositionTextWasShown == -1 || (now - lastTimeTheSearchingForPositionTextWasShown > 300000)) {
				panelTextView.setText(getString(R.string.zones_soeger));
				lastTimeTheSearchingForPositionTextWasShown = now;
			}
			// Each restart sends its result to onLocation, which keeps the retry loop going while
			// access is missing.
			location.startUpdatingWithCallBack(onLocation);
		}
	};
	
	/** The on product catalog. */
	Handler onProductCatalog = new Handler() {
		// Receives the catalog response from the worker thread started in onWindowFocusChanged. It
		// acts only while no zone count is pending (-1), and only when
		// ErrorHandler.handleMTicketResponse in HANDLE_ONLYAUTH mode returns false.
		@Override
		public void handleMessage(Message m) {
			// The wheel is hidden before any check, so it disappears even when the response is
			// skipped or handled by the error handler.
			activityWheel.setVisibility(View.GONE);
			mTicketProductCatalogResponse response = (mTicketProductCatalogResponse)m.obj;
			if (numberOfZonesToBuy == -1) {
				if (!ErrorHandler.handleMTicketResponse(response, MainActivity.this, ErrorHandler.HANDLE_ONLYAUTH)) {
					// A return code of -1 is the success case, as in
					// showConfirmOrderWithThisProduct. Any other code shows noItemsText but still
					// reveals the ticket views below.
					if (response.getReturnCode() != -1) {
						noItemsText.setVisibility(View.VISIBLE);
					} else {
						noItemsText.setVisibility(View.GONE);
					}
					// Each view fades in only when it is not showing, so repeated refreshes don't
					// replay the animation.
					if (ticketsView.getVisibility() != View.VISIBLE) {
						ticketsView.setVisibility(View.VISIBLE);
						ticketsView.startAnimation(fadeInAnimation);
					}
					if (buttonLayout.getVisibility() != View.VISIBLE) {
						buttonLayout.setVisibility(View.VISIBLE);
						buttonLayout.startAnimation(fadeInAnimation);
					}
					if (mainZoneTitle.getVisibility() != View.VISIBLE) {
						mainZoneTitle.setVisibility(View.VISIBLE);
						mainZoneTitle.startAnimation(fadeInAnimation);
					}
					if (unknownTravelTitle.getVisibility() != View.VISIBLE) {
						unknownTravelTitle.setVisibility(View.VISIBLE);
						unknownTravelTitle.startAnimation(fadeInAnimation);
					}
				}
			}
		}
	};
	
	/* CALLBACKS */

	/** The on location. */
	Handler onLocation = new Handler() {
		// When location.noAccess is set, all four ticket views fade out, noItemsText fades in, and
		// a retry is queued. Otherwise the zone lookup starts.
		@Override
		public void handleMessage(Message m) {
			if (location.noAccess) {
				ticketsView.setVisibility(View.INVISIBLE);
				ticketsView.startAnimation(fadeOutAnimation);
				
				buttonLayout.setVisibility(View.INVISIBLE);
				buttonLayout.startAnimation(fadeOutAnimation);
				
				mainZoneTitle.setVisibility(View.INVISIBLE);
				mainZoneTitle.startAnimation(fadeOutAnimation);
				
				unknownTravelTitle.setVisibility(View.INVISIBLE);
				unknownTravelTitle.startAnimation(fadeOutAnimation);
				
				noItemsText.setVisibility(View.VISIBLE);
				noItemsText.startAnimation(fadeInAnimation);
				Log.d(getClass().getSimpleName(), "location.noAccess");
				panelTextView.setText(getString(R.string.zones_nozonesfound));
				// The retry uses what 1, the same code that onWindowFocusChanged and onDestroy
				// remove, so those calls cancel a pending retry. The 10000 ms delay gives a retry
				// every ten seconds while access is missing.
				getCurrentLocation.sendEmptyMessageDelayed(1,10000);
			} 
			else {
				fetchZone();
			}
		}
	};
	
	/**
	 * Handler receiving the zones found at the current location.
	 */
	Handler onZonesFound = new Handler() {
		// Clears any earlier zone choice, then reads the new list. A null list becomes an empty
		// one, so the size checks below and zonesFound.size() in showOrderView cannot fail.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message m) {
			zoneSelected = "";
			zonesFound = (ArrayList<Zone>)m.obj;
			
			if (zonesFound == null) {
				Log.d(getClass().getSimpleName(), "WARNING!!! zonesFound == null");
				zonesFound = new ArrayList<Zone>();
			}
			
			if (zonesFound.size() <= 0) {
				Log.d(getClass().getSimpleName(), "Warning no zone found at all");
				panelTextView.setText(getString(R.string.zones_nozonesfound));
			}
			// Set even when no zone was found, so a zone-count button still reaches showOrderView,
			// which then shows the no-location alert because zoneSelected is empty and at most one
			// zone exists.
			readyToOrder = true;
			
			// With one zone it is chosen at once. With several, the panel is enabled and filled
			// with buttons, and the user must pick one before ordering.
			if (zonesFound.size() == 1) {
				zoneSelected = zonesFound.get(0).getZoneNumber();
				panelTextView.setText(getString(R.string.zones_onezonesfound) + " " + zoneSelected);
			} 
			else if (zonesFound.size() > 1) {
				panel.setEnabled(true);
				panelTextView.setText(getString(R.string.zones_morezonesfound));
				setupZoneButtonsOfZones(zonesFound);
			}
			// If the user chose a zone count before the zones arrived, the order flow continues
			// here. The showingOrder guard stops a second schedule when one is already queued.
			if (numberOfZonesToBuy != -1 && !showingOrder) {
				showingOrder = true;
				// showOrderView is named by a string here and in the other delayed calls, so
				// renaming that method means updating each of these strings as well.
				Tools.runMethodWithDelay(MainActivity.this, "showOrderView", 400);
			}
		}
	};
	
	/* END CALLBACKS */
	
	/*
	 * Called when activity is first created.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_view);
		
		panel = (DropdownPanel) findViewById(R.id.topPanel);
		panelTextView = (TextView) findViewById(R.id.panelHandleText);
		multipleZonesScrollview = (HorizontalScrollView) findViewById(R.id.zoneButtonsScrollView);
		noItemsText = (TextView) findViewById(R.id.noItemsText); 
		ticketsView = (LinearLayout) findViewById(R.id.buy_ticket_container_ref);
		buttonLayout = (LinearLayout) findViewById(R.id.buy_ticket_unknown_travel_layout);
		mainZoneTitle = (TextView) findViewById(R.id.main_zone_title);
		unknownTravelTitle = (TextView) findViewById(R.id.buy_ticket_unknown_travel_title);
		// Over-scroll mode is looked up by reflection; failures are ignored
		try {
			Method method = multipleZonesScrollview.getClass().getMethod("setOverScrollMode", Integer.TYPE);
			if (method != null) {
				method.invoke(multipleZonesScrollview, 2);
			}
		} 
		catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		
		multipleZonesContainer = (LinearLayout) findViewById(R.id.zoneButtonsContainer);
		mapZonesContainer = (LinearLayout) findViewById(R.id.panelMapContent);
		// The panel stays disabled until onZonesFound reports more than one zone.
		panel.setEnabled(false);
		zoneMap = (WebView) findViewById(R.id.webView);
		zoneMap.setBackgroundColor( 0 );

		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		activityWheel = (ProgressBar) findViewById(R.id.progressBar); // handled
																		// by
																		// onWindowFocusChanged
		header = (HeaderController) findViewById(R.id.ticket_header);
		header.setRightButton("Andre billetter", onOtherTicketsListener);
		header.setTitle("Køb Billet");
		
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
		location = ((MobilbilletterApplication) getApplication()).location;
		zone = ((MobilbilletterApplication) getApplication()).zone;
		// These views start hidden. onProductCatalog fades them in on the first catalog response
		// that gets past the error handler.
		noItemsText.setVisibility(View.GONE);
		ticketsView.setVisibility(View.GONE);
		buttonLayout.setVisibility(View.GONE);
		mainZoneTitle.setVisibility(View.GONE);
		unknownTravelTitle.setVisibility(View.GONE);
		showingOrder = false;
		panelTextView.setText(getString(R.string.zones_soeger));
		// Recording the time here stops getCurrentLocation from resetting the panel text for the
		// next five minutes.
		lastTimeTheSearchingForPositionTextWasShown = (new Date()).getTime();
		// The first location request. Its result goes to onLocation, which starts the zone lookup
		// or the retry loop.
		location.startUpdatingWithCallBack(onLocation);
	}
	
	/** If we're not activated yet launch activation screen. */
	@Override
	protected void onResume() {
		// Checked on every resume, so the user comes back to registration until the activation
		// state is no longer 1 or 2. State 2 opens it plainly and state 1 adds the reactivate
		// extra; any other state stays on this screen.
		super.onResume();
		// If we're not activated yet launch activation screen
		if (mTicket.getActivationState() == 2) {
			Log.d(getClass().getSimpleName(), "mTicket.getActivationState() == 2");
			Intent intent = new Intent(this, MobileRegPart1Activity.class);
			startActivity(intent);
		} 
		else if (mTicket.getActivationState() == 1) {
			Log.d(getClass().getSimpleName(), "mTicket.getActivationState() == 1");
			Intent intent = new Intent(this, MobileRegPart1Activity.class);
			intent.putExtra("reactivate", true);
			startActivity(intent);
		}
	}
	
	/** Reset lauchedError. */
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag here means a stale error mark cannot skip the refresh in
		// onWindowFocusChanged after the user leaves and comes back.
		launchedError = false;
	}
	
	/**
	 * Initiated on start.
	 */
	@Override
	public void onStart() {
        super.onStart();
	}
	
	/**
	 * Refreshes location and product catalog when the window gains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Error alerts set launchedError. When such an alert closes and focus returns, this
			// branch skips exactly one refresh, so the alert does not set off a reload, and then
			// clears the flag.
			if (launchedError) {
				Log.d(getClass().getSimpleName(), "launchedError");
				launchedError = false;
			} 
			else {
				// wheel to signal updating
				activityWheel.setVisibility(View.VISIBLE);
				// Removing queued what-1 messages first keeps at most one location request pending
				// when focus changes quickly.
				getCurrentLocation.removeMessages(1);
				getCurrentLocation.sendEmptyMessage(1);
				// begin worker thread
				workerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// The catalog request runs off the main thread, and its result reaches
						// onProductCatalog through the Handler. GetProductCatalogSorter is built
						// with M_TICKET_ALL here, where showConfirmOrder passes a zone count.
						mTicket.getProductCatalog(true, true, false, true, new GetProductCatalogSorter(MainActivity.this, GetProductCatalogSorter.M_TICKET_ALL, false), onProductCatalog);
					}
				});
				workerThread.start();
			}
		} 
		else {
			// Interrupt worker
			if (workerThread != null)
				workerThread.interrupt();
			activityWheel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Activity has closed.
	 */
	@Override
	protected void onDestroy() {
		// Stopping the lookup thread and dropping the queued retry keeps the retry handler from
		// touching this activity's views after it is destroyed.
		if (gpsThread != null) {
			gpsThread.interrupt();
		}
		getCurrentLocation.removeMessages(1);
		super.onDestroy();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 comes from onEnterDestinationClicked. For both handled codes a positive
		// resultCode is read as the zone count, so resultCode 4 sets numberOfZonesToBuy to 4 and
		// opens the order flow. Zero or negative codes and other request codes change nothing.
		if (requestCode == 2) {
			// Ordering from DestinationListActivity

			if (resultCode > 0) {
				numberOfZonesToBuy = resultCode;
				showOrderView();
			}
		} 
		else if (requestCode == 3) {
			if (resultCode > 0) {
				numberOfZonesToBuy = resultCode;
				showOrderView();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A productId extra builds a one-off product with three properties and wins over a zones
		// extra, which only sets the count. Both routes still pass through showOrderView, so an
		// origin zone must already be selected.
		super.onNewIntent(intent);
		Log.d(getClass().getSimpleName(), "onNewIntent");
		Bundle extra = intent.getExtras();
		if (extra != null && extra.containsKey("productId")) {
			Log.d(getClass().getSimpleName(), "extra.containsKey(productId)");
			productToShow = new mTicketProduct();
			productToShow.setId(extra.getInt("productId"));
			productToShow.setProperties(new ArrayList<>());
			productToShow.getProperties().add(mTicket.setupProductProperty(""+productToShow.getId(), "Antal", "1", "uint", "ConfirmOrderOptionLonely","1"));
			productToShow.getProperties().add(mTicket.setupProductProperty("-1337", "", "0", "space", "", "1"));
			productToShow.getProperties().add(mTicket.setupProductProperty("-1337", "", "1", "payment", "", "(null)"));
			// productToShow stays set until pushConfirmOrderWithProduct clears it, so if no zone
			// is chosen yet, the later panel selection still orders this product.
			showOrderView();
		}
		else if (extra != null && extra.containsKey("zones")) {
			Log.d(getClass().getSimpleName(), "extra.containsKey(zones)");
			numberOfZonesToBuy = extra.getInt("zones");
			showOrderView();
		}
	}

	/**
	 * Fetch zone.
	 */
	public void fetchZone() {
		// Each call starts a new thread and overwrites gpsThread, so onDestroy interrupts only the
		// most recent lookup. The result arrives in onZonesFound.
		gpsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				zone.getZonesFromLocation(location.getLocation(), null,onZonesFound);
			}
		});
		gpsThread.start();
	}

	/**
	 * Sets up the zone buttons on top of everything.
	 * 
	 * @param zones
	 *            the new zone buttons of zones
	 */
	protected void setupZoneButtonsOfZones(ArrayList<Zone> zones) {
		// Old buttons are removed first, so repeated zone results replace the row instead of
		// adding to it.
		multipleZonesContainer.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (Zone zone : zones) {
			Log.d(getClass().getSimpleName(), "zone: " + zone);
			RelativeLayout zoneBtn = (RelativeLayout) inflater.inflate(R.layout.zone_button, null);
			TextView zoneText = (TextView) zoneBtn.findViewById(R.id.zoneText);
			// Zone numbers are shown zero-padded: "3/12" becomes "03/12" and "7" becomes "07". The
			// tag set below keeps the raw number, so selection and ordering use the unpadded
			// value.
			String modifiedZoneNumber = zone.getZoneNumber();
			if (modifiedZoneNumber.indexOf('/')!=-1) {
				String[] arr = modifiedZoneNumber.split("/");
				String z0 = arr[0];
				String z1 = arr[1];
				if (z0.length() == 1) {
					z0 = "0"+z0;
				}
				if (z1.length() == 1) {
					z1 = "0"+z1;
				}
				modifiedZoneNumber = z0+"/"+z1;
			} 
			else if (modifiedZoneNumber.length() == 1) {
				modifiedZoneNumber = "0"+modifiedZoneNumber;
			}
			Log.d("FIND ME","zoneText: "+zoneText+" modifiedZoneNumber: "+modifiedZoneNumber);
			zoneText.setText(modifiedZoneNumber);
			zoneBtn.setTag(zone.getZoneNumber());
			zoneBtn.setOnClickListener(onSelectZone);
			multipleZonesContainer.addView(zoneBtn);
		}
	}

	/**
	 * Triggered by click from buttons on top or from map.
	 * 
	 * @param zone
	 *            the new selected origin zone and rollup blinds and maybe show order
	 */
	
	public void setSelectedOriginZoneAndRollupBlindsAndMaybeShowOrder(String zone) {
		// Stores the raw zone and closes the panel. With a count pending, showOrderView is
		// scheduled 400 ms later; otherwise the panel shows the chosen zone, padded the same way
		// as setupZoneButtonsOfZones pads it, so the two paddings must stay alike.
		zoneSelected = zone;
		panel.setOpen(false, true);
		if (numberOfZonesToBuy != -1) {
			showingOrder = true;
			Tools.runMethodWithDelay(this, "showOrderView", 400);
		}
		else {
			String modifiedZoneNumber = zone;
			if (modifiedZoneNumber.indexOf('/')!=-1) {
				String[] arr = modifiedZoneNumber.split("/");
				String z0 = arr[0];
				String z1 = arr[1];
				if (z0.length() == 1) {
					z0 = "0"+z0;
				}
				if (z1.length() == 1) {
					z1 = "0"+z1;
				}
				modifiedZoneNumber = z0+"/"+z1;
			} 
			else if (modifiedZoneNumber.length() == 1) {
				modifiedZoneNumber = "0"+modifiedZoneNumber;
			}
			panelTextView.setText(getString(R.string.zones_youhavechosen)+" "+modifiedZoneNumber);
		}
	}
	
	/**
	 * On2 pressed.
	 * 
	 * @param v
	 *            the v
	 */
	
	public void on2Pressed(View v) {
		// The count is stored even before zones are ready. onZonesFound later notices the pending
		// count and continues, so an early tap is not lost.
		Log.d(getClass().getSimpleName(),"on2Pressed");
		numberOfZonesToBuy = 2;
		if (readyToOrder && !showingOrder) {
			showingOrder = true;
			Tools.runMethodWithDelay(this, "showOrderView", 250);
		}
	}
	
	/**
	 * On3 pressed.
	 * 
	 * @param v
	 *            the v
	 */
	public void on3Pressed(View v) {
		// The showingOrder check stops a quick double tap from scheduling showOrderView twice. The
		// count still takes the latest button's value.
		Log.d(getClass().getSimpleName(),"on3Pressed");
		numberOfZonesToBuy = 3;
		if (readyToOrder && !showingOrder) {
			showingOrder = true;
			Tools.runMethodWithDelay(this, "showOrderView", 250);
		}
	}
	
	/**
	 * On4 pressed.
	 * 
	 * @param v
	 *            the v
	 */
	public void on4Pressed(View v) {
		// Same flow as on2Pressed with four zones. The 250 ms delay is shorter than the 400 ms
		// used after zone selection.
		Log.d(getClass().getSimpleName(),"on4Pressed");
		numberOfZonesToBuy = 4;
		if (readyToOrder && !showingOrder) {
			showingOrder = true;
			Tools.runMethodWithDelay(this, "showOrderView", 250);
		}
	}
	
	/**
	 * On5 pressed.
	 * 
	 * @param v
	 *            the v
	 */
	public void on5Pressed(View v) {
		// Same flow with five zones. If a schedule is already queued, only the count changes, and
		// the queued showOrderView reads it.
		Log.d(getClass().getSimpleName(),"on5Pressed");
		numberOfZonesToBuy = 5;
		if (readyToOrder && !showingOrder) {
			showingOrder = true;
			Tools.runMethodWithDelay(this, "showOrderView", 250);
		}
	}
	
	/**
	 * On6 pressed.
	 * 
	 * @param v
	 *            the v
	 */
	public void on6Pressed(View v) {
		// Same flow with six zones. The value stays in range for the 1–9 assertion in
		// showConfirmOrder.
		Log.d(getClass().getSimpleName(),"on6Pressed");
		numberOfZonesToBuy = 6;
		if (readyToOrder && !showingOrder) {
			showingOrder = true;
			Tools.runMethodWithDelay(this, "showOrderView", 250);
		}
	}
	
	/**
	 * On7 pressed.
	 * 
	 * @param v
	 *            the v
	 */
	public void on7Pressed(View v) {
		// Same flow with seven zones. The count remains set until pushConfirmOrderWithProduct
		// resets it to -1.
		Log.d(getClass().getSimpleName(),"on7Pressed");
		numberOfZonesToBuy = 7;
		if (readyToOrder && !showingOrder) {
			showingOrder = true;
			Tools.runMethodWithDelay(this, "showOrderView", 250);
		}
	}
	
	/**
	 * On8 pressed.
	 * 
	 * @param v
	 *            the v
	 */
	public void on8Pressed(View v) {
		// Same flow with eight zones. Without readyToOrder, the order waits for onZonesFound.
		Log.d(getClass().getSimpleName(),"on8Pressed");
		numberOfZonesToBuy = 8;
		if (readyToOrder && !showingOrder) {
			showingOrder = true;
			Tools.runMethodWithDelay(this, "showOrderView", 250);
		}
	}
	
	/**
	 * On9 pressed.
	 * 
	 * @param v
	 *            the v
	 */
	
	public void on9Pressed(View v) {
		// Same flow with nine zones, the highest count that showConfirmOrder accepts.
		Log.d(getClass().getSimpleName(),"on9Pressed");
		numberOfZonesToBuy = 9;
		if (readyToOrder && !showingOrder) {
			showingOrder = true;
			Tools.runMethodWithDelay(this, "showOrderView", 250);
		}
	}
	
	/**
	 * Show order view.
	 */
	public void showOrderView() {
		// showingOrder is cleared first, so a later tap can schedule again whichever branch runs.
		Log.d(getClass().getSimpleName(),"showOrderView - zonesFound.size(): "+zonesFound.size());
		showingOrder = false;
		if (!zoneSelected.equalsIgnoreCase("")) {
			// A chosen zone goes straight to ordering. Several zones with none chosen open the
			// panel, and picking one returns here through
			// setSelectedOriginZoneAndRollupBlindsAndMaybeShowOrder while the count is still set.
			// Otherwise, with zero zones since a single zone is auto-selected, an alert is shown
			// and marked in launchedError.
			showConfirmOrder(true);
		}
		else if (zonesFound.size() > 1) {
			panel.setOpen(true, true);
		} 
		else {
			ErrorHandler.launchFancyAlertWithoutErrorCode("",getString(R.string.main_no_location), MainActivity.this);
			launchedError = true;
		}
	}
	
	/**
	 * Show confirm order.
	 * 
	 * @param animated
	 *            the animated
	 */
	
	private void showConfirmOrder(boolean animated) {
		// Without a preset product, the count must lie between 1 and 9, and the catalog is fetched
		// and filtered by that count, with the answer going to showConfirmOrderWithThisProduct. A
		// product from onNewIntent skips the fetch.
		if (productToShow == null) {
			Log.d(getClass().getSimpleName(), "numberOfZonesToBuy: " + numberOfZonesToBuy);
			Assertion._assert(
					numberOfZonesToBuy >= 1 && numberOfZonesToBuy <= 9,
					"Number of zones have to be set before ordering this type of ticket");
			mTicket.getProductCatalog(true, false, false, true, 
					new GetProductCatalogSorter(MainActivity.this, numberOfZonesToBuy, false),
					showConfirmOrderWithThisProduct);
		}
		else {
			pushConfirmOrderWithProduct(productToShow);
		}
	}
	
	/** Handles the switch to the ConfirmOrderListActivity - puts productToShow in intent and inits other vars. */
	private void pushConfirmOrderWithProduct(mTicketProduct product) {
		// The property list travels as its toString text in productData. After the start, the
		// count and the preset product are reset so the next order starts fresh, while
		// zoneSelected is kept.
		Intent intent = new Intent(MainActivity.this, ConfirmOrderListActivity.class);
		intent.putExtra("productId", product.getId());
		intent.putExtra("fromZone", zoneSelected);
		intent.putExtra("numZonesToBuy", numberOfZonesToBuy);
		intent.putExtra("productData", product.getProperties().toString());
		MainActivity.this.startActivity(intent);
		this.numberOfZonesToBuy = -1; // reset
		productToShow = null; // reset
	}
	
	/**
	 * Handler: Shows the ConfirmOrderListActivity for product = n zones product.
	 */
	Handler showConfirmOrderWithThisProduct = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// Uses HANDLE_ALL, unlike onProductCatalog. A code other than -1 shows an alert with
			// the server message; -1 orders the first product in the sorted list.
			mTicketProductCatalogResponse response = (mTicketProductCatalogResponse)m.obj;
			if (!ErrorHandler.handleMTicketResponse(response, MainActivity.this, ErrorHandler.HANDLE_ALL)) {
				if (response.getReturnCode() != -1) {
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), MainActivity.this);
					launchedError = true;
				} 
				else {
					// put confirm order view on stack
					int i = 0;
					// Only logs each product. The loop does not choose which product is used.
					for (mTicketProduct prod : response.getProducts()) {
						i++;
						Log.d(getClass().getSimpleName(), "prod.productId = " + prod.getId() + " prod.name = " + prod.getName());
					}
					mTicketProduct overProduct = response.getProducts().get(0);
					pushConfirmOrderWithProduct(overProduct);
				}
			}
		}
	};
	
	/**
	 * Show destination list.
	 * 
	 * @param v
	 *            the v
	 */
	
	public void onEnterDestinationClicked(View v) {
		// Ignored while showOrderView is scheduled. Request code 2 sends the chosen count back
		// through onActivityResult.
		Log.d(getClass().getSimpleName(),"onEnterDestinationClicked - showingOrder: "+showingOrder);
		if (!showingOrder) {
			Intent intent = new Intent(MainActivity.this, DestinationListActivity.class);
			intent.putExtra("selectedZone", zoneSelected);
			startActivityForResult(intent, 2);
		}
	}
	
	/** Triggered by click on select place button. */
	public void selectFromMap(View v) {
		// Each click reconfigures the WebView, turning JavaScript on, registers js under the name
		// "init", and reloads the local zone-map asset, whose onPageFinished pushes the found
		// zones.
		Log.d(getClass().getSimpleName(),"selectFromMap");
		panel.setMapOpen(true, true);
		WebSettings webSettings = zoneMap.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		zoneMap.setWebViewClient(new MyWebClient());
		zoneMap.addJavascriptInterface(js, "init");
		zoneMap.loadUrl("file:///android_asset/google_map_zones.html");
	}
	
	/**
	 * Triggered by browsing to a new url, or by user clicks.
	 */
	final class MyWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean timeToBuy = false;
			String checkString = "callback://zoneClicked?latlng=";
			String strUrl = url;
			if (strUrl.indexOf(checkString) != -1) {
				strUrl = strUrl.substring(strUrl.indexOf(checkString) + checkString.length(), strUrl.length());
				int index = strUrl.indexOf("&no=");
				
				strUrl.substring(0, index);
				String strZoneNo = strUrl.substring(index + "&no=".length());
				setSelectedOriginZoneAndRollupBlindsAndMaybeShowOrder(strZoneNo);
				timeToBuy = true;
			}
			return timeToBuy; 
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every finished load, so the map always gets the current zonesFound.
			js.init();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(MainActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * JavaScript interface for the zone map.
	 */
	MyJavaScriptInterface js = new MyJavaScriptInterface();
	
	/** The m handler. */
	Handler mHandler = new Handler();
	
	/**
	 * The Class MyJavaScriptInterface.
	 */
	class MyJavaScriptInterface {
		
		/**
		 * Init webview with the found zones via js.
		 */
		public void init() {
			// The script is built and loaded through mHandler on the thread that created this
			// activity, where the WebView may be used. Zones containing '/' are skipped and
			// numbers go in unquoted: for "3", "4/5" and "7" the first number gets no comma
			// because the text still ends with "[ ", giving "javascript:initWithZones( [ 3,7 ]
			// );".
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String javascriptCode = "javascript:" + "initWithZones( [ ";
					for (int i = 0; i < zonesFound.size(); i++) {
						Zone z = zonesFound.get(i);
						if (z.getZoneNumber().indexOf('/')==-1) {
							if (!javascriptCode.endsWith("[ ")) {
								javascriptCode+=",";
							}
							javascriptCode+=z.getZoneNumber();
						}
					}
					javascriptCode+=" ] );";
					Log.d(getClass().getSimpleName(), "javascriptCode: "+javascriptCode);
					zoneMap.loadUrl(javascriptCode);
				}
			});
		}
	}
	
	
	/**
	 * Handler onSelectZone.
	 */
	View.OnClickListener onSelectZone = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the raw zone number set in setupZoneButtonsOfZones, not the padded
			// label.
			setSelectedOriginZoneAndRollupBlindsAndMaybeShowOrder((String)v.getTag());
		}
	};
	
	/**
	 * Causes navigation to the "Other Tickets" screen.
	 */
	private View.OnClickListener onOtherTicketsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, OtherTicketsActivity.class);
			// Started with request code 4, which onActivityResult does not handle, so its result
			// is ignored.
			MainActivity.this.startActivityForResult(intent, 4);
		}
	};
	
	
}
