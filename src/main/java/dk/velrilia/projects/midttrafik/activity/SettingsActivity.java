package dk.velrilia.projects.midttrafik.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.TabController;

/**
 * Settings screen with buttons for stored cards and terms, and the app version shown as text.
 */
public class SettingsActivity extends BaseActivity {
	
	private mTicketInterface mTicket; //The interface to the service layer
	private TabController naviTabBar;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_view);
		
		//Set up header-view
		HeaderController header = (HeaderController) findViewById(R.id.settings_header);
		header.setTitle("Indstillinger");
		
		TextView version = (TextView) findViewById(R.id.app_version);
        version.setText(getAppVersion());
		
		naviTabBar = (TabController)findViewById(R.id.navi_tab_view);
		
		// Store the mticket interface in an easier to use reference variable
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
	}
	
	/**
	 * Method called in the xml-file when the stored-cards button is clicked
	 * @param v the clicked view
	 */
	public void onButton1Clicked(View v) {
		// This method is bound by name from the layout XML. It must stay public and take a single
		// View.
		Log.d(getClass().getSimpleName(), "onButton1Clicked");
		
		Intent intent = new Intent(SettingsActivity.this, StoredCardsListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Method is called when the terms-button is clicked
	 * @param v the clicked view
	 */
	public void onButton2Clicked(View v) {
		
		Log.d(getClass().getSimpleName(), "onButton2Clicked");
		
		Intent intent = new Intent(SettingsActivity.this, TermsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Builds "versionName.versionCode", so "1.4" and 12 give "1.4.12". Returns an empty string if
	 * the package lookup fails.
	 */
	private String getAppVersion() {
		String s = "";
		
		try {
			
			s = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "." + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return s;
	}
}
