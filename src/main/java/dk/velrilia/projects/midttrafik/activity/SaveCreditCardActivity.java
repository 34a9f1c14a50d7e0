/*
 * Runs the save-card and payment screen: the user decides whether to store the card, may have to
 * set a new password, picks a card type, and then pays on a web page loaded into an embedded
 * WebView. A checkbox tick schedules a has-password query, and its Handler reply sets
 * needsNewPassword and shows or hides the password fields. onContinueClicked validates the input,
 * then either changes the password or goes straight to the card list. A list click sets payment
 * codes and calls buyTicket; that reply builds the payment URL for openPayWin, and MyWebClient
 * moves paymentState from 0 to 1 to 2 as pages load. paymentState also decides whether onStop and
 * onRestart store buyTicketContext, which is shared with the Application object.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketChangePasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketHasPasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.dibs.android.library.DibsPayment;
import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.MidttrafikConstants;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapters.CreditCardAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.HeaderController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class SaveCreditCardActivity extends ListActivity 
{
	
	/**
	 * Payment progress: 0 means the payment page has been requested but has not finished loading,
	 * 1 means it has loaded and the client is watching for the cancel and accept addresses, and 2
	 * means the payment was accepted. onStop and onRestart store the ticket only in states 0 and
	 * 1.
	 */
	private int paymentState = 0;
	
	/**
	 * These three lists are parallel by index: internal key, display name and logo resource.
	 * onListItemClick matches on the key, so the order must stay the same in all three.
	 */
	private ArrayList<String> creditCardList;
	private ArrayList<String> creditCardDispList;
	private ArrayList<Integer> creditCardLogoList;
	private CreditCardAdapter adapter;
	
	private mTicketInterface mTicket;
	private View activityWheel;
	private View viewContainer;
	private View listContainer;
	
	private WebView dp;	
	/**
	 * Taken from the Application in onCreate, replaced by the server's ticket once the payment
	 * data checks out, and handed back to the Application in onPaymentAccepted.
	 */
	private Ticket buyTicketContext;	
	private EditText inputPassword;
	private EditText inputRepeatPassword;	
	private Button backBtn;
	private Button continueBtn;
	private HeaderController header;
	private CheckBox check;	
	private TextView passwordDescText;
	private TextView repeatPasswordDescText;
	private TextView extraInfoText;
	
	/**
	 * True while the account must set a new password, and also while the has-password query is
	 * pending. It drives both the validation in onContinueClicked and the state of the continue
	 * button.
	 */
	private boolean needsNewPassword;
	
	private Thread workerThread;
	
	/**
	 * The rewritten URL that was last loaded; onPageFinished checks finished page URLs against it
	 * to detect the payment page.
	 */
	private String dibsURL;

	private String merchantId;
	private String orderId;	
	private String getUrl;	
	private String callbackURL;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.save_credit_card_view);
		
		activityWheel = findViewById(R.id.progressBar);
		viewContainer = findViewById(R.id.viewContainer);
		listContainer = findViewById(R.id.creditCardContainer);
		
		dp = (WebView) findViewById(R.id.dibsPayment);
		dp.setBackgroundColor(Color.TRANSPARENT);		
		
		backBtn = (Button) findViewById(R.id.back_button);		
		continueBtn = (Button) findViewById(R.id.continue_button);
		inputPassword = (EditText) findViewById(R.id.password_edit);
		// Both fields share one watcher, so typing in either one re-evaluates the continue button.
		inputPassword.addTextChangedListener(shouldChangeCharacters);
		// The password fields and their labels start hidden and are shown only when the
		// has-password reply says a new password is required.
		inputPassword.setVisibility(View.GONE);
		
		inputRepeatPassword = (EditText) findViewById(R.id.password_repeat_edit);
		inputRepeatPassword.addTextChangedListener(shouldChangeCharacters);
		inputRepeatPassword.setVisibility(View.GONE);
		inputPassword.setOnEditorActionListener(enterPressed);
		
		passwordDescText = (TextView) findViewById(R.id.textView4);
		passwordDescText.setVisibility(View.GONE);
		repeatPasswordDescText = (TextView) findViewById(R.id.textView3);
		repeatPasswordDescText.setVisibility(View.GONE);		
		
		extraInfoText = (TextView) findViewById(R.id.extraInfoText);
		extraInfoText.setVisibility(View.GONE);
		
		check = (CheckBox) findViewById(R.id.checkBox);
		check.setOnCheckedChangeListener(checkBoxChanged);
		
		((TextView)findViewById(R.id.textView5)).setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		((TextView)findViewById(R.id.textView4)).setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		((TextView)findViewById(R.id.textView3)).setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		((CheckBox)findViewById(R.id.checkBox)).setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		
		// Runs before any payment code, so that work on this thread resolves classes through the
		// loader that loaded DibsPayment.
		fixClassLoaderIssue();
		
		// Both values come from the Application; the previous screen must already have set
		// buyTicketContext, since nearly every handler here dereferences it.
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		buyTicketContext = ((MobilbilletterApplication)getApplication()).buyTicketContext;
		
		header = (HeaderController) findViewById(R.id.navigationbar);		
		header.setTitle(getString(R.string.wish_to_save));
		
		// setup list view
		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
					
		// The header is added as not selectable, which shifts adapter positions by one;
		// onListItemClick subtracts that offset.
		View header = inflater.inflate(R.layout.save_credit_card_header, lv, false);
		
		TextView tv = (TextView)header.findViewById(R.id.spaceText);
		tv.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		lv.addHeaderView(header, null, false);
		
		View footer = inflater.inflate(R.layout.space_header, lv, false);
		lv.addFooterView(footer, null, false);
			
		// For example, index 2 lines up "New_Visa_CreditCard" with the name "Visa" and the logo
		// card_logo_visa.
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
		adapter = new CreditCardAdapter(	this, 
											creditCardList,
											creditCardDispList,
											creditCardLogoList);
		
		setListAdapter(adapter);		
	}
	
	
	@Override
	protected void onRestart() 
	{
		Log.d(getClass().getSimpleName(),"paymentState: " + paymentState);
		// While payment is not accepted, returning to the screen clears the local JSON properties,
		// removing the hint that onStop wrote, and stores the ticket again. JSON and IO exceptions
		// are printed and swallowed so the lifecycle call still completes.
		if(paymentState == 0 || paymentState == 1)
		{
			try 
			{					
				buyTicketContext.setLocalJsonProperties("");
				Log.d(getClass().getSimpleName(),"buyTicketContext: " + buyTicketContext);
				mTicket.storeTicket(buyTicketContext);	
			} 
			catch (JsonParseException e) { e.printStackTrace(); } 
			catch (JsonMappingException e) 	{ e.printStackTrace(); } 
			catch (IOException e) { e.printStackTrace(); }
		}		
		
		super.onRestart();
	}

	
	@Override
	protected void onStop() 
	{	
		Log.d(getClass().getSimpleName(),"paymentState: " + paymentState);
		// Leaving the screen before acceptance stores the ticket with a hintPaymentCancelled
		// property.
		if(paymentState == 0 || paymentState == 1)
		{
			String localJsonProperties = buyTicketContext.getLocalJsonProperties();
			
			// If the key is absent, the whole properties string is replaced by a JSON object
			// holding only that key; if it is present, the string is stored unchanged.
			if(!localJsonProperties.contains("hintPaymentCancelled"))
			{
				localJsonProperties = "{ \"hintPaymentCancelled\":\"true\" }";	
			}	
			
			Log.d(getClass().getSimpleName(),"localJsonProperties: " + localJsonProperties);
			
			try 
			{
				buyTicketContext.setLocalJsonProperties(localJsonProperties);	
				Log.d(getClass().getSimpleName(),"buyTicketContext: " + buyTicketContext);
				mTicket.storeTicket(buyTicketContext);	
			} catch (JsonParseException e) { e.printStackTrace(); } 
			catch (JsonMappingException e) 	{ e.printStackTrace(); } 
			catch (IOException e) { e.printStackTrace(); }
		}
		
		super.onStop();
	}
	
	
	@Override
	protected void onDestroy() 
	{
		if(workerThread != null)
		{
			workerThread.interrupt();
		}
		super.onDestroy();
	}
	

	/**
	 * Only afterTextChanged does any work; every edit in either password field recomputes the
	 * button state.
	 */
	TextWatcher shouldChangeCharacters = new TextWatcher() 
	{		
		@Override
		public void afterTextChanged(Editable s) 
		{
			updateStateOnButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
		{
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			
		}		
	};
	
	
	/**
	 * Enables continue only when both fields are non-empty, unless no new password is needed, in
	 * which case continue is always enabled. For example, with needsNewPassword true, "abc" and ""
	 * disable the button; with it false, two empty fields still enable it.
	 */
	private void updateStateOnButton()
	{
		String text1 = inputRepeatPassword.getText().toString();
		String text2 = inputPassword.getText().toString();
		
		if(text1.length() > 0 && text2.length() > 0)
		{
			continueBtn.setEnabled(true);
		}
		else
		{
			continueBtn.setEnabled(false);
		}
		
		// This check runs last, so it overrides the result of the field check above.
		if(!needsNewPassword)
		{			
			continueBtn.setEnabled(true);
		}
	}
	
	
	CompoundButton.OnCheckedChangeListener checkBoxChanged = new CompoundButton.OnCheckedChangeListener() 
	{		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// A tick schedules message 1 to run after 40 ms. An untick clears and hides all
			// password UI, resets needsNewPassword and closes the keyboard.
			check.setSelected(isChecked);
			
			if(isChecked)
			{
				onTriggerFetchHasPass.sendEmptyMessageDelayed(1, 40);
			}
			else
			{
				// Dropping the pending message means a quick tick followed by an untick never
				// starts a query.
				onTriggerFetchHasPass.removeMessages(1);
				inputPassword.setText("");
				inputPassword.setVisibility(View.GONE);
				inputRepeatPassword.setText("");
				inputRepeatPassword.setVisibility(View.GONE);
				
				extraInfoText.setVisibility(View.GONE);				
				passwordDescText.setVisibility(View.GONE);
				repeatPasswordDescText.setVisibility(View.GONE);
				
				needsNewPassword = false;
				updateStateOnButton();				
				inputPassword.clearFocus();
				inputRepeatPassword.clearFocus();
		    	
				// lukker tastaturet
		    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(inputPassword.getWindowToken(), 0);
		    	imm.hideSoftInputFromWindow(inputRepeatPassword.getWindowToken(), 0);
			}
		}
	};
	
	
	Handler onTriggerFetchHasPass = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// The checkbox is checked again because it may have changed during the delay.
			// needsNewPassword is set before the reply arrives, and with both fields empty that
			// keeps continue disabled until hasPassCallback decides.
			if(check.isChecked())
			{
				needsNewPassword = true;
				mTicket.hasPassword(hasPassCallback);
			}
			else
			{
				needsNewPassword = false;
			}
			updateStateOnButton();
		}
	};
	
	
	/**
	 * Receives the mTicketHasPasswordResponse in msg.obj. A default password means new-password
	 * fields must be filled in; otherwise the fields are hidden, the extra info text is shown and
	 * continue is enabled.
	 */
	Handler hasPassCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			mTicketHasPasswordResponse response = (mTicketHasPasswordResponse) msg.obj;
			if(!check.isChecked()) // unticked while the request ran
			{
				return;
			}
			
			if(response.isHasDefaultPass())
			{
				needsNewPassword = true;
				updateStateOnButton();
				
				inputPassword.setVisibility(View.VISIBLE);
				inputRepeatPassword.setVisibility(View.VISIBLE);
				
				extraInfoText.setVisibility(View.GONE);				
				passwordDescText.setVisibility(View.VISIBLE);
				repeatPasswordDescText.setVisibility(View.VISIBLE);
			}
			else
			{
				needsNewPassword = false;
				updateStateOnButton();
				
				inputPassword.setVisibility(View.GONE);
				inputRepeatPassword.setVisibility(View.GONE);
				
				extraInfoText.setVisibility(View.VISIBLE);				
				passwordDescText.setVisibility(View.GONE);
				repeatPasswordDescText.setVisibility(View.GONE);
			}			
		}		
	};	
	
	

	Handler showBackBtn = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Any message makes the back button visible.
			backBtn.setVisibility(View.VISIBLE);			
		}		
	};
	
	
    /**
     * Reply to buyTicket from onListItemClick. There are three outcomes: a service error code, a
     * ticket in error status, or a ticket whose properties carry the payment-page data.
     */
    Handler buyTicketCallbackWhenPayingUsingOtherCard = new Handler() 
    {
		@Override
		public void handleMessage(Message msg) 
		{
			listContainer.setVisibility(View.GONE);
			mTicketBuyTicketResponse response = (mTicketBuyTicketResponse)msg.obj;
			
			// Only a return code of -1 is treated as success here. On any other code the card list
			// is shown again so the user can retry.
			if(response.getReturnCode() != -1) 
    		{
				activityWheel.setVisibility(View.GONE);
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), SaveCreditCardActivity.this);
				listContainer.setVisibility(View.VISIBLE);
    		} 
			else 
			{
    			// The alert text depends on the ticket's own error code: a matching code gets the
    			// long message, and any other code gets the short message.
    			if(response.getTicket().getLastStatus() == MidttrafikConstants.TICKETSTATUS_ERROR) 
        		{
        			activityWheel.setVisibility(View.GONE);
        			
        			if(response.getTicket().getError() == 3672) 
        			{
        				ErrorHandler.launchFancyAlertWithoutErrorCode(	"", getString(R.string.save_credit_card_ticket_error_msg), SaveCreditCardActivity.this);       					
        			} 
        			else 
        			{
        				ErrorHandler.launchFancyAlertWithErrorCode(	3672, "Fejl", getString(R.string.save_credit_card_ticket_error_short_msg), SaveCreditCardActivity.this);        				
        			}
        		} 
        		else 
        		{
        			HashMap<String, String> properties = response.getTicket().getProperties();
        			
        			merchantId = properties.get("Merchant");
        			orderId = properties.get("Orderid");
        			getUrl = properties.get("GetUrl");        			
        			callbackURL =  properties.get("Callbackurl");   			
        			
        			String DIBS_Amount = properties.get("Amount");
        			String DIBS_URL = properties.get("GetUrl");
        			String DIBS_Encoding = properties.get("Encoding");
        			String DIBS_Merchant = properties.get("Merchant");
        			String DIBS_Paytype = properties.get("Paytype");
        			String DIBS_Language = properties.get("Language");
        			String DIBS_Accepturl = properties.get("Accepturl");
        			String DIBS_Orderid = properties.get("Orderid");
        			String DIBS_Currency = properties.get("Currency");
        			String DIBS_Ordertext = properties.get("Ordertext");
        			String DIBS_Callbackurl = properties.get("Callbackurl");
        			
        			Log.d(getClass().getSimpleName(), "DIBS_URL: " + DIBS_URL + " DIBS_Amount: " + DIBS_Amount + 
	                		" DIBS_Encoding: " + DIBS_Encoding + " DIBS_Merchant: " + DIBS_Merchant + 
	                		" DIBS_Paytype: " + DIBS_Paytype + " DIBS_Language: " + DIBS_Language + 
	                		" DIBS_Accepturl: " + DIBS_Accepturl + " DIBS_Orderid: " + DIBS_Orderid + 
	                		" DIBS_Currency: " + DIBS_Currency + " DIBS_Ordertext: " + DIBS_Ordertext + 
	                		" DIBS_Callbackurl: " + DIBS_Callbackurl);
        			
        			// Only these six properties are required. Amount, Encoding, Paytype, Accepturl
        			// and Ordertext may be null, because openPayWin reads only DIBS_URL.
        			boolean dibsDataOk = false;
        			
        			if(	DIBS_URL != null &&
	                	DIBS_Merchant != null &&
	                	DIBS_Language != null &&
	                	DIBS_Orderid != null &&
	                	DIBS_Currency != null &&
	                	DIBS_Callbackurl != null)
        			{
        				dibsDataOk = true;
        			}
        			
        			if(dibsDataOk)
        			{
        				// Copies the save-card choice made in onContinueClicked onto the returned
        				// ticket so that it survives the replacement below.
        				response.getTicket().setSaveCreditcard(buyTicketContext.isSaveCreditcard());        				
        				buyTicketContext = response.getTicket();
        				
            			dp.setVisibility(View.VISIBLE);
            			header.setTitle("Betaling");
            			openPayWin(	dp, DIBS_URL, DIBS_Amount, DIBS_Encoding, DIBS_Merchant, DIBS_Paytype, 
            						DIBS_Language, DIBS_Accepturl, DIBS_Orderid, DIBS_Currency, DIBS_Ordertext, DIBS_Callbackurl);
            			// The list container was already hidden at the top of this handler, so the
            			// WebView is the only visible content.
            			viewContainer.setVisibility(View.GONE);
        			}
        			else
        			{
        				activityWheel.setVisibility(View.GONE);
        				ErrorHandler.launchFancyAlertWithErrorCode(1034, "Fejl", "Ingen info til DIBS", SaveCreditCardActivity.this);
        			}
        		}
    		}			
		}    	
    };
	
	
    Handler onChangedPassword = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		// Reply to changePassword. On success the screen moves to the card list; on failure an
    		// alert is shown and the password form stays up.
    		Log.d(getClass().getSimpleName(), "onChangedPassword");
    		mTicketChangePasswordResponse response = (mTicketChangePasswordResponse)msg.obj;
    		
    		if(response.wentThrough())
    		{
    			showListView();
    		}
    		else
    		{
    			ErrorHandler.launchFancyAlertWithoutErrorCode("", getString(R.string.store_credit_card_fail_password), SaveCreditCardActivity.this); 
    		}
    	}    	
    };
    
    
	TextView.OnEditorActionListener enterPressed = new TextView.OnEditorActionListener() 
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
		   // Only hardware Enter events are handled; IME actions with a null event are ignored.
		   // Returning false lets the default editor handling run as well.
		   if (	event != null && 
	               event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
		   {	
			   if(v == inputPassword)
			   {
				   inputRepeatPassword.requestFocus();			   
			   }
			   else if(v == inputRepeatPassword)
			   {
				   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				   imm.hideSoftInputFromWindow(inputRepeatPassword.getWindowToken(), 0);
			   }
		   }	   
		   return false;
		}
	};
    
    
    /**
     * Of all the parameters only DIBS_URL is used. A "cancelurl=null" parameter is replaced with a
     * fixed encoded cancel address, and an encoded accept address is appended; MyWebClient later
     * compares page loads with these addresses.
     */
    public void openPayWin (WebView dp, String DIBS_URL, String DIBS_Amount, String DIBS_Encoding, String DIBS_Merchant, 
    						String DIBS_Paytype, String DIBS_Language, String DIBS_Accepturl, String DIBS_Orderid, 
    						String DIBS_Currency, String DIBS_Ordertext, String DIBS_Callbackurl) 
    {  
		header.setImage(R.drawable.dibs_logo);
		
		dp.setBackgroundColor(Color.WHITE);
		
		if(mTicketInterface.BASE_URL.indexOf("staging") != -1 || mTicketInterface.BASE_URL.indexOf("qa") != -1)
		{
		}
		
		String modifiedAcceptURL = "";		
		modifiedAcceptURL = DIBS_URL.replaceAll("cancelurl=null", "cancelurl=http%3A%2F%2Fcancel.com");
		modifiedAcceptURL += "&accepturl=http%3A%2F%2Fwww.accept.com";
		
		WebSettings webSettings = dp.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		dp.setWebViewClient(new MyWebClient());
		
		Log.d(getClass().getSimpleName(), "DIBS_URL: " + modifiedAcceptURL);
		
		// paymentState and dibsURL must be set before loadUrl, because the client callbacks
		// compare against both.
		paymentState = 0;
		dibsURL = modifiedAcceptURL;
		dp.loadUrl(dibsURL);
		
		dp.requestFocus(View.FOCUS_DOWN);
		// The WebView takes focus on touch so that the page's input fields can receive keyboard
		// input. Returning false keeps normal touch handling in the WebView.
		dp.setOnTouchListener(new View.OnTouchListener() 
		{
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                switch (event.getAction()) 
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) 
                        {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }
    
    
    private void onCancelPressed()
	{
		// paymentState is still 1 here, so the onStop caused by finish stores the ticket with the
		// cancel hint.
		finish();
	}
	
	
	private void onPaymentAccepted()
	{
		((MobilbilletterApplication)getApplication()).buyTicketContext = buyTicketContext;
		Intent intent = new Intent(this, ShowTicketActivity.class);
		startActivity(intent);
		finish();
	}
    
    
    /**
     * Every navigation stays inside the WebView, because shouldOverrideUrlLoading only logs and
     * returns false. Page start and finish events drive the spinner and paymentState.
     */
    final class MyWebClient extends WebViewClient 
    {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) 
    	{		
    		Log.d(getClass().getSimpleName(), "shouldOverrideUrlLoading: " + url);
    		return false;
    	}
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon)
    	{
    		super.onPageStarted(view, url, favicon);
    		
    		Log.d(getClass().getSimpleName(), "onPageStarted: " + url);
    		
			// While the authorisation page loads, the spinner replaces the WebView; onPageFinished
			// reverses this.
			if(url.indexOf("payment.architrade.com/paymentweb/auth.action") != -1)
			{
				activityWheel.setVisibility(View.VISIBLE);
				dp.setVisibility(View.GONE);
			}
			// The cancel and accept addresses are acted on only in state 1, after the first
			// payment page has finished loading; in state 0 they are ignored.
			if(paymentState == 1)
			{
				if(url.equalsIgnoreCase("http://payportal.example/ump/app/dibs_cancel.pml"))
				{
					onCancelPressed();					
				}
				else if(url.equalsIgnoreCase("http://payportal.example/ump/app/dibs_accept.pml"))	
				{
					view.setVisibility(View.INVISIBLE);
					// State 2 is set before onPaymentAccepted so that the onStop caused by its
					// finish skips storing the cancel hint.
					paymentState = 2;
					onPaymentAccepted();
				}
			}
    	}    	
    	
    	@Override
    	public void onPageFinished(WebView view, String url)
    	{
    		super.onPageFinished(view, url);
    		
    		Log.d(getClass().getSimpleName(), "onPageFinished: " + url);
    		
			if(url.indexOf("payment.architrade.com/paymentweb/auth.action") != -1)
			{
				activityWheel.setVisibility(View.GONE);
				dp.setVisibility(View.VISIBLE);
			}
			// Moves from state 0 to 1 on the first finished page whose URL is on the payment host
			// and contains the whole URL loaded by openPayWin.
			if(paymentState == 0)
			{
				if(	url.indexOf("payment.architrade.com") != -1 &&
					url.indexOf(dibsURL) != -1)
				{
					activityWheel.setVisibility(View.GONE);
					paymentState = 1;
				}
			}
    	}
    	
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
    	{
    		// Any load error hides the spinner. A failure on the accept address gives no alert,
    		// and every other failing URL shows a connection alert.
    		activityWheel.setVisibility(View.GONE);
    		
    		Log.d(getClass().getSimpleName(), "onReceivedError: " + failingUrl);
    		
    		if(!failingUrl.equalsIgnoreCase("http://www.accept.com/"))
    		{
    			ErrorHandler.launchFancyAlertWithErrorCode(404, "Fejl", "Ingen Forbindelse til DIBS.", SaveCreditCardActivity.this);
    		}
    	}
    	
    }
	
    
	public void onBackClicked(View v)
	{
		finish();
	}
	
	
	public void onContinueClicked(View v)
	{
		Log.d(getClass().getSimpleName(), "onContinueClicked");
		
		// The estimated start is the current time in seconds, and the end is that start plus the
		// product duration. For example, a start of 1000 with a duration of 3600 gives an end of
		// 4600.
		buyTicketContext.setEstimatedStart(System.currentTimeMillis()/1000);
		buyTicketContext.setEstimatedEnd( buyTicketContext.getEstimatedStart() + buyTicketContext.getProductDuration() );
		
		int bailOut = 0;
		String bailOutText = "";
	
		// The rules are checked in order and the first failure sets bailOut and its message. For
		// example, matching passwords "abc12" fail the length rule (5 < 6) with bailOut 3, and
		// "abc-123" passes length and match but fails the word-character pattern with bailOut 5.
		if(needsNewPassword)
		{
			buyTicketContext.setSaveCreditcard(true);
			
			Pattern pattern = Pattern.compile("^\\w*$");
			Matcher passwordMatcher = pattern.matcher(inputPassword.getText());
			
			if(inputPassword.getText().length() == 0)
			{
				bailOut = 1;
				bailOutText = "Du mangler at angive kodeord";
			}
			else if(inputRepeatPassword.getText().length() == 0)
			{
				bailOut = 2;
				bailOutText = "Du mangler at gentage kodeord";
			}
			else if(inputPassword.getText().length() < 6)
			{
				bailOut = 3;
				bailOutText = String.format(getString(R.string.stored_credit_card_min_chars), 6);
			}
			else if(inputPassword.getText().length() != inputRepeatPassword.getText().length() || !inputPassword.getText().toString().equals(inputRepeatPassword.getText().toString()))
			{
				bailOut = 4;
				bailOutText = "Kodeord skal gentages korrekt.";
			}
			else if(!passwordMatcher.find()) 
			{
				bailOut = 5;
				bailOutText = "Kodeord må kun være tal og bogstaver";
			}			
		}
		else
		{			
			// With no new password needed, the save flag simply follows the checkbox.
			buyTicketContext.setSaveCreditcard(false);
			if(check.isChecked())
			{
				buyTicketContext.setSaveCreditcard(true);				
			}
		}
		
		Log.d(getClass().getSimpleName(), "bailOut " + bailOut);
		
		if(bailOut != 0)
		{
			ErrorHandler.launchFancyAlertWithoutErrorCode("", bailOutText, this);
		}
		else
		{
			// The product list is updated only after validation passes and before any request is
			// sent.
			buyTicketContext.updateProductList();
			
			if(needsNewPassword)
			{
				
				// The card list is shown only after the onChangedPassword reply reports success.
				mTicket.changePassword(inputPassword.getText().toString(), "", onChangedPassword);
			}
			else
			{
				showListView();
			}
		}
	}
	
	
	private void showListView()
	{
		header.setTitle(getString(R.string.pick_card_type));
		listContainer.setVisibility(View.VISIBLE);
		viewContainer.setVisibility(View.GONE);	
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{		
		super.onListItemClick(l, v, position, id);
		
		// Position 0 is the header view, so adapter items start at list position 1.
		String cardName = (String)adapter.getItem(position - 1); // list has header

		// -99999 stays as the payment value if no key matches.
		buyTicketContext.setPayment(-99999);

		// In every case the payment value equals 1000 plus the payment type; Visa, for example,
		// gets 1005 and type 5.
		if(cardName.equalsIgnoreCase("New_Dankort_CreditCard"))
		{
			buyTicketContext.setPayment(1003);
			buyTicketContext.setPaymentType(3);
		}
		else if(cardName.equalsIgnoreCase("New_Mastercard_CreditCard"))
		{
			buyTicketContext.setPayment(1009);
			buyTicketContext.setPaymentType(9);
		}
		else if(cardName.equalsIgnoreCase("New_Visa_CreditCard"))
		{
			buyTicketContext.setPayment(1005);
			buyTicketContext.setPaymentType(5);
		}
		else if(cardName.equalsIgnoreCase("New_Maestro_CreditCard"))
		{
			buyTicketContext.setPayment(1004);
			buyTicketContext.setPaymentType(4);
		}
		else if(cardName.equalsIgnoreCase("New_AmericanExpress_CreditCard"))
		{
			buyTicketContext.setPayment(1008);
			buyTicketContext.setPaymentType(8);
		}
		else if(cardName.equalsIgnoreCase("New_VisaElectron_CreditCard"))
		{
			buyTicketContext.setPayment(1006);
			buyTicketContext.setPaymentType(6);
		}	
		
		Log.d(getClass().getSimpleName(), "buyTicketContext.getPayment(): " + buyTicketContext.getPayment() + " type: " + buyTicketContext.getPaymentType());
		
		// The spinner stays visible until buyTicketCallbackWhenPayingUsingOtherCard handles the
		// reply.
		activityWheel.setVisibility(View.VISIBLE);
		
		mTicket.buyTicket(buyTicketContext, buyTicketCallbackWhenPayingUsingOtherCard, true);
	}
	
	
	private static void fixClassLoaderIssue() 
	{
	    // Sets the current thread's context class loader to the loader of DibsPayment.
	    ClassLoader myClassLoader = DibsPayment.class.getClassLoader();
	    Thread.currentThread().setContextClassLoader(myClassLoader);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Only delegates, so a configuration change keeps the current views and their state
		// instead of running onCreate again.
		super.onConfigurationChanged(newConfig);
	}

}
