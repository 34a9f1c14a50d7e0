/*
 * Runs the flow for saving a payment card: on window focus it asks the ticket service whether the
 * account still has its default password, and then shows either a password form or the list of
 * card types. A valid new password is sent with changePassword, and after it goes through the card
 * list is shown. Picking a card calls storeCreditCard with that card's payment id, and the reply's
 * properties set the page address the WebView loads. MyWebClient uses paymentState to track the
 * page through loading, card entry and acceptance, and it reads the auth page's HTML through the
 * READ_HTML interface to detect success. Every service call runs on workerThread and reports back
 * through a Handler field.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketChangePasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketHasPasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketStoreCreditCardResponse;

import dk.dibs.android.library.DibsPayment;
import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapters.CreditCardAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.TabController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreCreditCardActivity extends ListActivity {

	/**
	 * activityWheel is the progress spinner, viewContainer is shown only when the account has the
	 * default password, listContainer holds the card list, and dp is the payment WebView.
	 */
	private View activityWheel;
	private View viewContainer;
	private View listContainer;
	private WebView dp;
	private Button backBtn;
	private EditText inputPassword;
	private EditText inputRepeatPassword;
	
	private CreditCardAdapter adapter;
	
	/**
	 * These three lists are parallel by index, so entry i of each (key, display name, logo)
	 * describes the same card, and all three must be edited together.
	 */
	private ArrayList<String> creditCardList;
	private ArrayList<String> creditCardDispList;
	private ArrayList<Integer> creditCardLogoList;
	
	/**
	 * Filled from the storeCreditCard reply properties in setupDIBSPreAuthView. getUrl is also
	 * changed by openPayWin before it is loaded.
	 */
	private String merchantId;
	private String orderId;
	private String getUrl;
	private String callbackURL;
	
	/**
	 * Holds the most recently started service call so that losing window focus can interrupt it.
	 */
	private Thread workerThread;
	private mTicketInterface mTicket;
	/**
	 * Set whenever an alert is shown, so the focus regained after the alert is dismissed does not
	 * restart the password check. onPause clears it.
	 */
	private boolean launchedError = false;
	/**
	 * 0 means the payment page is loading, 1 means the page is loaded and open for card entry, and
	 * 2 means the accept address was reached.
	 */
	private int paymentState = 0;
	/**
	 * Written on the WebView callback thread and read inside the UI-thread runnable of
	 * evaluateHtml, hence volatile. It is true only between the auth page finishing and its HTML
	 * being read.
	 */
	private volatile boolean awaitingAuthHtml = false;
	private TabController naviTabBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_credit_card_view);
		activityWheel = findViewById(R.id.progressBar);
		viewContainer = findViewById(R.id.viewContainer);
		listContainer = findViewById(R.id.creditCardContainer);
		dp = (WebView)findViewById(R.id.dibsPayment);
		dp.setBackgroundColor(Color.TRANSPARENT);  
		
		backBtn = (Button)findViewById(R.id.back_button);
		
		inputPassword = (EditText)findViewById(R.id.password_edit);
		inputRepeatPassword = (EditText)findViewById(R.id.password_repeat_edit);

		// Only the first password field gets the Enter handler, which moves focus to the repeat
		// field.
		inputPassword.setOnEditorActionListener(enterPressed);

		HeaderController hc = (HeaderController)findViewById(R.id.navigationbar);
		hc.setImage(R.drawable.dibs_logo);
		
		TextView tv = (TextView)findViewById(R.id.textView5);
		tv.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		
		tv = (TextView)findViewById(R.id.textView4);
		tv.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));

		tv = (TextView)findViewById(R.id.textView3);
		tv.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		
		ListView lv = this.getListView();
		LayoutInflater inflater = this.getLayoutInflater();  
        
		// The header and footer are added as non-selectable, so list positions start at 1 for the
		// first card. onListItemClick subtracts one for this.
		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.save_credit_card_header, lv, false);
		TextView userInfoTV = (TextView)header.findViewById(R.id.spaceText);
		userInfoTV.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		lv.addHeaderView(header, null, false);

		ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		lv.addFooterView(footer, null, false);
        
        // Points the UI thread's context class loader at the payment library before any of its
        // classes are looked up that way.
        fixClassLoaderIssue();
        
        MobilbilletterApplication mba = (MobilbilletterApplication)getApplication();
        mTicket = mba.mTicket;
        
        naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
        

        Log.d(this.getClass().getSimpleName(), "onCreate!!");

        creditCardList = new ArrayList<String>();
    	creditCardList.add("New_Dankort_CreditCard");
    	creditCardList.add("New_Mastercard_CreditCard");
    	creditCardList.add("New_Visa_CreditCard");
    	creditCardList.add("New_Maestro_CreditCard");
    	creditCardList.add("New_AmericanExpress_CreditCard");
    	creditCardList.add("New_VisaElectron_CreditCard");
    
    	creditCardDispList = new ArrayList<String>();
    	creditCardDispList.add("Dankort");
    	creditCardDispList.add("Mastercard");
    	creditCardDispList.add("Visa");
    	creditCardDispList.add("Maestro");
    	creditCardDispList.add("AmericanExpress");
    	creditCardDispList.add("VisaElectron");
    	
    	creditCardLogoList = new ArrayList<Integer>();
    	creditCardLogoList.add(R.drawable.card_logo_dan);
    	creditCardLogoList.add(R.drawable.card_logo_card6);
    	creditCardLogoList.add(R.drawable.card_logo_visa);
    	creditCardLogoList.add(R.drawable.card_logo_mstro);
    	creditCardLogoList.add(R.drawable.card_logo_amex);
    	creditCardLogoList.add(R.drawable.card_logo_elec);
    	
    	adapter = new CreditCardAdapter(this, creditCardList, creditCardDispList, creditCardLogoList);
    	
    	setListAdapter(adapter);
    	
    	// Stays hidden until onHasPassword decides between the password form and the card list.
    	viewContainer.setVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Clears the flag so the next focus gain after a real pause runs the password check again.
		launchedError = false;
	}	
	
	/**
	 * Each focus gain restarts the hasPassword check unless an alert just closed or a card entry
	 * is open. Each focus loss interrupts the pending call and hides the spinner.
	 */
	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		
		if(focused) {
			Log.d(this.getClass().getSimpleName(), "onWindowFocusChanged!!");
        
			// The focus came back from closing an alert, so the current screen is left as it is.
			if(launchedError) {
				Log.d(this.getClass().getSimpleName(), "launchedError");
				launchedError = false;
				return;
			}
			// A card entry in progress on the payment page is kept.
			if(paymentState==1 && dp.getVisibility()==View.VISIBLE) {
				return;
			}
		
			// Hides both the form and the WebView while hasPassword runs off the UI thread.
			viewContainer.setVisibility(View.GONE);
			dp.setVisibility(View.GONE);
			activityWheel.setVisibility(View.VISIBLE);
			workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					mTicket.hasPassword(onHasPassword);
				}
			});
				
			workerThread.start();
		}else {
			if(workerThread!=null)
				workerThread.interrupt();
			activityWheel.setVisibility(View.GONE);
		}
		
		backBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread
	 * and may touch views.
	 */
	Handler onHasPassword = new Handler() {
		public void handleMessage(Message m) {
			activityWheel.setVisibility(View.GONE);
			mTicketHasPasswordResponse mticketHasPasswordResponse = (mTicketHasPasswordResponse)m.obj;
			
			// Accounts with the default password must set a new one first. Otherwise the user goes
			// straight to the card list.
			if(mticketHasPasswordResponse.isHasDefaultPass()) {
				viewContainer.setVisibility(View.VISIBLE);
			}else {
				showListView();
			}
		}
	};
	
	/**
	 * Hides the card list and asks the service to start storing the card with the given payment
	 * id. The reply goes to setupDIBSPreAuthView.
	 */
	public void startupDIBSView(final int paymentId) {
    	listContainer.setVisibility(View.GONE);
    	activityWheel.setVisibility(View.VISIBLE);
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mTicket.storeCreditCard("123456", paymentId, setupDIBSPreAuthView);
			}
		});
			
        workerThread.start();
	}

	Handler setupDIBSPreAuthView = new Handler() {
		public void handleMessage(Message m) {
			mTicketStoreCreditCardResponse storeCreditCardResponse = (mTicketStoreCreditCardResponse)m.obj;
			// A return code of -1 means success here. Any other code returns to the card list and
			// shows that code with the service's message.
			if(storeCreditCardResponse.getReturnCode()!=-1){
				activityWheel.setVisibility(View.GONE);
				showListView();
				ErrorHandler.launchFancyAlertWithErrorCode(storeCreditCardResponse.getReturnCode(), "Fejl", storeCreditCardResponse.getErrorMsg(), StoreCreditCardActivity.this);
				launchedError = true;
			}else {
				// Only these four property keys are read, and a missing key yields null.
				HashMap<String, String> DIBSProperties = storeCreditCardResponse.getProperties();
				merchantId = DIBSProperties.get("merchant");
				orderId = DIBSProperties.get("orderid");
				getUrl = DIBSProperties.get("getUrl");
				callbackURL = DIBSProperties.get("callbackurl");
				dp.setVisibility(View.VISIBLE);
				openPayWin(dp);
				viewContainer.setVisibility(View.GONE);
			}			
		}
	};
	
	/**
	 * The WebView exposes this object to page scripts under the name READ_HTML.
	 */
	ReadHtmlJavaScriptInterface js = new ReadHtmlJavaScriptInterface();
	
	Handler showBackBtn = new Handler() {
		public void handleMessage(Message m) {
			backBtn.setVisibility(View.VISIBLE);
		}
	};
	
	public void openPayWin(WebView dp) {
		Log.d(this.getClass().getSimpleName(), "HER!!!");

		dp.setBackgroundColor(Color.WHITE);
		// Check if we're outside staging and QA
		if(mTicketInterface.BASE_URL.indexOf("staging")==-1 && mTicketInterface.BASE_URL.indexOf("qa")==-1) {
			
		}

		// Setup callback urls, the return addresses that onPageStarted checks
		if(getUrl!=null) {
			// Adds the cancel and accept return addresses to the URL. onPageStarted compares
			// loaded addresses against them to detect cancel and acceptance.
			getUrl = getUrl.replaceAll("cancelurl=null", "cancelurl=http%3A%2F%2Fportal.vendor.example%2FUMP%2Fvendor%2Ftransit%2Fdibs_transit_cancel.pml");
			getUrl += "&accepturl=http%3A%2F%2Fportal.vendor.example%2FUMP%2Fvendor%2Ftransit%2Fdibs_transit_accept.pml";
		}
			    
	    // JavaScript must be on for the injected READ_HTML call in onPageFinished to run.
	    WebSettings webSettings = dp.getSettings();
	    webSettings.setSavePassword(false);
	    webSettings.setSaveFormData(false);
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setSupportZoom(false);
	    dp.addJavascriptInterface(js, "READ_HTML");
	    dp.setWebViewClient(new MyWebClient());
	    Log.d(getClass().getSimpleName(), "DIBS_URL: " + getUrl);	    
	    
		// Reset before loading so that onPageFinished can recognise the first load of getUrl.
		paymentState = 0;
		dp.loadUrl(getUrl);
		dp.requestFocus(View.FOCUS_DOWN);
		// Clicks on the page ask for focus so form fields inside the WebView receive keyboard
		// input. Returning false lets the WebView still handle the touch.
		dp.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        case MotionEvent.ACTION_UP:
		            if (!v.hasFocus()) {
		                v.requestFocus();
		            }
		            break;
		        }
		        return false;
		    }
		});
	}
	
	/**
	 * Moves paymentState forward from the pages the WebView reports and restricts which addresses
	 * it may load.
	 */
	final class MyWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true blocks the load, so any address outside the two allowed prefixes
			// never opens.
			Log.d(this.getClass().getSimpleName(), "shouldOverrideUrlLoading: " + url);
			// Only the DIBS pages and the return addresses may load, as the page can reach READ_HTML.
			return !url.startsWith("https://payment.architrade.com/") && !url.startsWith("http://portal.vendor.example/");
		}

		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			super.onPageStarted( view, url, favicon );
			Log.d(this.getClass().getSimpleName(), "onPageStarted: " + url);
			// Every new page clears the flag, so an HTML read pending from an earlier page is
			// ignored.
			awaitingAuthHtml = false;
			
			if(paymentState==1) {
				// Only in state 1 do the return addresses count. Reaching the cancel address
				// closes the activity.
				if(url.equalsIgnoreCase("http://portal.vendor.example/UMP/vendor/transit/dibs_transit_cancel.pml")) {
					onCancelPressed();
				}else {
					if(url.equalsIgnoreCase("https://payment.architrade.com/paymentweb/auth.action")) {
						// The auth page is hidden while it loads, and its result is read from its
						// HTML in onPageFinished.
						view.setVisibility(View.INVISIBLE);
					}
					if(url.equalsIgnoreCase("http://portal.vendor.example/UMP/vendor/transit/dibs_transit_accept.pml")) {
						view.setVisibility(View.INVISIBLE);
						paymentState = 2;
						onPaymentAccepted();
					}
				}
			}
		}
	
		/**
		 * From state 0, the load of getUrl itself moves to state 1. For example, if getUrl is on
		 * the payment host and the finished URL contains getUrl, the spinner hides and
		 * paymentState becomes 1.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(this.getClass().getSimpleName(), "onPageFinished: " + url);
			
			if(paymentState==0) {
				if(url.indexOf("payment.architrade.com")!=-1 && url.indexOf(getUrl)!=-1) {
					activityWheel.setVisibility(View.GONE);
					paymentState = 1;
				}
			}
			if(paymentState==1) {
				if(url.equalsIgnoreCase("https://payment.architrade.com/paymentweb/auth.action")) {
					awaitingAuthHtml = true;
					// Injects a script that hands the body's innerHTML to evaluateHtml.
					view.loadUrl("javascript:window.READ_HTML.evaluateHtml(document.getElementsByTagName('body')[0].innerHTML);"); 
				}
			}
		}

		/**
		 * Any load error hides the spinner and shows a no-connection alert with code 404.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(this.getClass().getSimpleName(), "onReceivedError: " + failingUrl);
			activityWheel.setVisibility(View.GONE);
			ErrorHandler.launchFancyAlertWithErrorCode(404, "Fejl", "Ingen Forbindelse til DIBS.", StoreCreditCardActivity.this);
		}
	}
	
    /**
     * Called from page script on a WebView thread, so all work is posted to the UI thread.
     */
    class ReadHtmlJavaScriptInterface {
            public void evaluateHtml(final String html) {
            	runOnUiThread(new Runnable() { public void run() { // the page's script calls in on a WebView thread
            	// Acts only on the first call after the auth page finishes. Later or stray calls
            	// return here.
            	if(!awaitingAuthHtml) {
            		return;
            	}
            	awaitingAuthHtml = false;
            	Log.d(this.getClass().getSimpleName(), "html: " + html);
            	
            	if(html == null) {
            		ErrorHandler.launchFancyAlertWithErrorCode(404, "Fejl", "Kunne ikke genkende siden fra DIBS.", StoreCreditCardActivity.this);
            		return;
            	}
            	
            	// Success is recognised only by this exact span marker in the page. Any other HTML
            	// shows the unrecognised-page alert.
            	if(html.contains("<span id=\"payment_accepted\">Betalingen er godkendt.</span>")) {
            		onPaymentAccepted();
            	}else {
            		ErrorHandler.launchFancyAlertWithErrorCode(404, "Fejl", "Kunne ikke genkende siden fra DIBS.", StoreCreditCardActivity.this);
            	}
            	}});
            }
    }

	private void onCancelPressed() {
		finish();
	}
	
	/**
	 * Shows the confirmation dialog, and its OK button closes the activity.
	 */
	private void onPaymentAccepted() {
		AlertDialog alert = new AlertDialog.Builder(this).setTitle("").setMessage("Dit betalingskort er gemt")
				 .setNegativeButton("OK", new DialogInterface.OnClickListener() { 
					 public void onClick(DialogInterface dialog, int whichButton) { 
						 finish();
					 }
				 }).create(); 
		alert.setOwnerActivity(this);
	    alert.show();
	}
    	 
    public void onBackClicked(View view) {
    	finish();
    }
    
    /**
     * Checks the two fields in a fixed order and reports only the first failure. For example,
     * "abc12" passes the first two checks but fails the length check with bailOut 3.
     */
    public void onContinueClicked(View view) {
    	Log.d(this.getClass().getSimpleName(), "onContinueClicked");
    	
    	int bailOut = 0;
    	String bailOutText = "";
    	Pattern p = Pattern.compile("^\\w*$");

    	Matcher m = p.matcher(inputPassword.getText());
    	
    	if(inputPassword.getText().length()==0) {
    		bailOut = 1;
    		bailOutText = "Du mangler at angive kodeord";
    	}else if(inputRepeatPassword.getText().length()==0) {
    		bailOut = 2;
    		bailOutText = "Du mangler at gentage kodeord";
    	}else if(inputPassword.getText().length()<6) {
    		bailOut = 3;
    		bailOutText = String.format(getString(R.string.stored_credit_card_min_chars), 6);
    	}else if(inputPassword.getText().length()!=inputRepeatPassword.getText().length() ||
    			!inputPassword.getText().toString().equals(inputRepeatPassword.getText().toString())) {
    		bailOut = 4;
    		bailOutText = "Kodeord skal gentages korrekt.";
    	}else if(!m.find()) {
    		bailOut = 5;
    		bailOutText = "Kodeord m\u00e5 kun v\u00e6re tal og bogstaver";
    	} 
    		

    	Log.d(this.getClass().getSimpleName(), "bailOut "+bailOut);   
    	// A failure shows an alert and sets launchedError so the returning focus does not reset
    	// the screen.
    	if(bailOut!=0) {
    		ErrorHandler.launchFancyAlertWithoutErrorCode("",
    				bailOutText, this);
    		launchedError = true;
    	}else {
			activityWheel.setVisibility(View.VISIBLE);
			// The password is read from the field on the worker thread, and the reply goes to
			// onChangedPassword.
			workerThread = new Thread(new Runnable() {
			    public void run() {
			        mTicket.changePassword(inputPassword.getText().toString(), "", onChangedPassword);
			    }
			});
			workerThread.start();
			
			Log.d(this.getClass().getSimpleName(), "workerThread.start();");
    	}
    }
    
	Handler onChangedPassword = new Handler() {
		public void handleMessage(Message m) {
			Log.d(this.getClass().getSimpleName(), "onChangedPassword");
			
			activityWheel.setVisibility(View.GONE);
			mTicketChangePasswordResponse mResp = (mTicketChangePasswordResponse)m.obj;
			// Only after a successful change is the card list shown. On failure the form stays,
			// with an alert.
			if(mResp.wentThrough()) {
				showListView();
			}else {
				ErrorHandler.launchFancyAlertWithoutErrorCode("", getString(R.string.store_credit_card_fail_password), StoreCreditCardActivity.this);
				launchedError = true;
			}
		}
	};
	
	/**
	 * IME actions without a key event are ignored. Returning false leaves the default Enter
	 * handling in place.
	 */
	TextView.OnEditorActionListener enterPressed = new TextView.OnEditorActionListener() {
	    public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
	        if (event != null) {
	        	if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		            if(v==inputPassword) {
		            	inputRepeatPassword.requestFocus();
		            }else if(v==inputRepeatPassword) {
		            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            	imm.hideSoftInputFromWindow(inputRepeatPassword.getWindowToken(), 0);
		            }
	        	}
	        }
	        return false;
	    }
	};
	
	/**
	 * Changes only the thread that calls it, which in onCreate is the UI thread.
	 */
	private static void fixClassLoaderIssue() {
		ClassLoader myClassLoader = DibsPayment.class.getClassLoader();            
		Thread.currentThread().setContextClassLoader(myClassLoader);
	}  
	
	private void showListView() {
		Log.d(this.getClass().getSimpleName(), "showListView()");
		listContainer.setVisibility(View.VISIBLE);
		viewContainer.setVisibility(View.GONE);
	}
	
	@Override  
	protected void onListItemClick(ListView l, View v, int position, long id) {  
	    super.onListItemClick(l, v, position, id);
	    
	    // Offset by one for the list header
	    String cardName = (String)adapter.getItem(position-1);
	    // Each of the six card keys maps to a fixed payment id. A key that matches none of them
	    // leaves -99999 to be passed on.
	    int paymentId = -99999;

	    if(cardName.equalsIgnoreCase("New_Dankort_CreditCard")) {
	    	paymentId = 1003;
	    }else if(cardName.equalsIgnoreCase("New_Mastercard_CreditCard")) {
	    	paymentId = 1009;
	    }else if(cardName.equalsIgnoreCase("New_Visa_CreditCard")) {
	    	paymentId = 1005;
	    }else if(cardName.equalsIgnoreCase("New_Maestro_CreditCard")) {
	    	paymentId = 1004;
	    }else if(cardName.equalsIgnoreCase("New_AmericanExpress_CreditCard")) {
	    	paymentId = 1008;
	    }else if(cardName.equalsIgnoreCase("New_VisaElectron_CreditCard")) {
	    	paymentId = 1006;
	    }
	    	
	    startupDIBSView(paymentId);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
