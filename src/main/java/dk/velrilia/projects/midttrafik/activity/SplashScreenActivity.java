/*
 * Shows the app version on a splash screen, then after a five-second timer opens
 * ConfirmOrderListActivity and closes itself so it is not left on the back stack.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Logger;

public class SplashScreenActivity extends Activity{

	protected static final int CONTINUE = 0;
	protected static final int UPDATE_NEEDED = 0;

	private Logger logger;
	
	private boolean timerdone =false;
	private boolean networkdone = false;
	
	private int state = -1;
	
	private CountDownTimer cd;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.splashscreen);
		logger = new Logger(this);
		
		// The fallback text stays if the package lookup fails; otherwise R.string.version is used
		// as a format for versionName.
		String versionString = "Cannot load Version!";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

			versionString = String.format(getString(R.string.version), pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if(versionString != null){
			TextView version = (TextView)findViewById(R.id.version_text);
			version.setText(versionString);
		}		
		
		
		// Runs for 5000 ms with a tick every 1000 ms; ticks only log, and the finish moves on to
		// the next screen.
		cd = new CountDownTimer(5000,1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				logger.info("Tick");
				
			}

			@Override
			public void onFinish() {
				logger.info("done");
				timerdone = true;
				nextStep();
				
			}
		};
		
		cd.start();
	}
	
	protected void onDestroy(){
		super.onDestroy();
		// Cancelling stops a pending finish from opening the next screen after this one is
		// destroyed.
		cd.cancel();
	}
	
	

	/**
	 * Performs no update check and always continues.
	 */
	private void nextStep() {
		logger.info("No update needed, continue");
		continueFlow();		
	}

	private void continueFlow() {
		Intent intent = new Intent(this, ConfirmOrderListActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Strips every non-digit and parses the rest: "1.2.3" becomes 123. Null input, or a string
	 * with no digits, gives -1.
	 */
	private int convertToInteger(String version) {
		int parsedVersion = -1;
		
		try {
			String cleanVersion = version.replaceAll("\\D*", "");
			parsedVersion = Integer.parseInt(cleanVersion);
		} catch (NumberFormatException e) {
		} catch (NullPointerException npe) {
		}
		
		return parsedVersion;
	}

}
