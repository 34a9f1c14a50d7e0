/*
 * Lets the user pick a destination on a map, then either returns it as a favorite or starts travel
 * planning from the device's current position. onCreate centres the map, starts a
 * MyLocationOverlay for the current fix and builds a MapLocationOverlay that holds the chosen
 * point. Each time the window gains focus, the NonBlockingView touch layer receives the map, that
 * overlay, the screen size and the continue button. onContinueClicked reads the chosen point from
 * the overlay. It then either stores a favorite on the application or launches the travel plan
 * list with request code 2, whose positive results are passed up and close this screen.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.TabController;
import dk.velrilia.projects.midttrafik.views.MapLocationOverlay;
import dk.velrilia.projects.midttrafik.views.NonBlockingView;

public class DestinationMapActivity extends BaseMapActivity {

	private mTicketInterface mTicket;

	private MapView mapView;

	private MapLocationOverlay overlay;

	private TabController naviTabBar;

	private NonBlockingView touchView;

	private View marker;

	private View selected_item = null;
	private int offset_x = 0;
	private int offset_y = 0;

	int viewOffsetX = 0;
	int viewOffsetY = 0;

	private Button continueBtn;

	private MyLocationOverlay mylocationOverlay;

	private static final int myLocCoordX = 12573411;
	private static final int myLocCoordY = 55710849;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Setup repeats whenever focus returns, using the display size at that moment.
		if (hasFocus) {
			touchView.setup(mapView, overlay, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), continueBtn);
		}

	}

	private boolean isUsedForFavorite = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.destination_map_view);

		mTicket = ((MobilbilletterApplication) getApplication()).mTicket;

		Bundle extra = getIntent().getExtras();
		// Only the presence of the "favorite" key matters; its value is ignored.
		isUsedForFavorite = (extra != null && extra.containsKey("favorite"));

		continueBtn = (Button) findViewById(R.id.find_button);
		// Starts disabled; the same button is handed to touchView in onWindowFocusChanged.
		continueBtn.setEnabled(false);

		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(true);

		// GeoPoint takes latitude then longitude in microdegrees; the map opens there at zoom
		// level 10.
		GeoPoint p = new GeoPoint(55836769, 12238769);
		mapView.getController().setCenter(p);
		mapView.getController().setZoom(10);

		overlay = new MapLocationOverlay(getResources().getDrawable(R.drawable.stars), (ImageView) findViewById(R.id.marker));

		mylocationOverlay = new MyLocationOverlay(this, mapView);
		mylocationOverlay.enableMyLocation();

		mapView.getOverlays().add(mylocationOverlay);
		touchView = (NonBlockingView) findViewById(R.id.touch_view);

		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the location updates started by enableMyLocation in onCreate.
		mylocationOverlay.disableMyLocation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 2 && resultCode > 0) {
			setResult(resultCode);
			finish();
		}
	}

	public void onContinueClicked(View v) {

		GeoPoint selectedLocation = overlay.getSelectedPoint();
		if (selectedLocation == null) {
			ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Du har ikke valgt en destination", this);
		} else {
			if (isUsedForFavorite) {
				RejseplanenLocation loc = new RejseplanenLocation();
				// X holds longitude and Y latitude, both in microdegrees, the same order as the
				// destCoordX and destCoordY extras in the other branch.
				loc.setCoordX(selectedLocation.getLongitudeE6());
				loc.setCoordY(selectedLocation.getLatitudeE6());
				loc.setName("Longitude: " + selectedLocation.getLongitudeE6() + " Latitude: " + selectedLocation.getLatitudeE6());

				((MobilbilletterApplication) getApplication()).transferLoc = loc;

				// The chosen location reaches the caller through the application's transferLoc
				// field, not through the result intent.
				setResult(1);
				finish();
			} else {
				Intent intent = new Intent(this, TravelplanListActivity.class);

				// getMyLocation returns null until a fix exists; in that case nothing is launched
				// and no message is shown.
				GeoPoint p = mylocationOverlay.getMyLocation();

				if (p != null) {
					intent.putExtra("originCoordX", p.getLongitudeE6());
					intent.putExtra("originCoordY", p.getLatitudeE6());

					intent.putExtra("destCoordX", selectedLocation.getLongitudeE6());
					intent.putExtra("destCoordY", selectedLocation.getLatitudeE6());
					intent.putExtra("destName", getString(R.string.dest_map_dest_name));

					startActivityForResult(intent, 2);
				}
			}
		}
	}

}
