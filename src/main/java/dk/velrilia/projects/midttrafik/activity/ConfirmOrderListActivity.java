/*
 * Lets the user confirm a ticket purchase. It builds a buy context from the intent's product data
 * or from built-in defaults, fetches payment methods on a worker thread, and shows amount rows and
 * a payment row in a list. It keeps the price text and the buy button in step with each change.
 * Amount buttons, the terms checkbox and payment selection all go through updatePriceAndBuyButton,
 * which may re-fetch payment methods and asks the service for a price; Handler callbacks bring
 * each result back to the UI thread. The buy context and the payment list reach other screens
 * through fields on the application object, and buying branches by payment type.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.model.mTicketPayment;
import com.velrilia.ticketappframework.services.mticket.mTicketChangePasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketGetPriceResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketHasPasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketPaymentMethodsResponse;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.MidttrafikConstants;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.ConfirmOrderPaymentItem;
import dk.velrilia.projects.midttrafik.adapteritems.ConfirmOrderPropertiesItem;
import dk.velrilia.projects.midttrafik.adapters.ConfirmOrderAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.Localizer;
import dk.velrilia.projects.midttrafik.ui.TabController;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ConfirmOrderListActivity extends BaseListActivity {

	private HeaderController headerCon;

	/**
	 * Holds the product, zone count, per-product amounts, chosen payment and estimated price; it
	 * is built anew on each first focus and also stored on the application object, so other
	 * screens see this same instance.
	 */
	private Ticket buyTicketContext;
	
	private TextView leftText;
	private TextView rightText;

	private mTicketInterface mTicket;
	private View activityWheel;
	private Thread workerThread;

	private Button btnConfirm;
	
	private Animation fadeInAnimation;
	
	/**
	 * Set once the payment selector is opened; while true, gaining focus never reloads, and every
	 * focus change takes the branch that interrupts the worker and hides the spinner.
	 */
	private boolean dontRefreshDataWhenAppearing = false;

	private CheckBox check;

	private TabController tabBarController;

	private HeaderController header;

	private View banner;
	
	private TextView priceView;
	
	/**
	 * Set back to true in every onResume so the next window focus rebuilds the whole order;
	 * cleared as soon as that rebuild starts.
	 */
	private boolean firstRun = true;
	
	
	//Properties

	private ArrayList<HashMap<String,String>> propertyList; //These rows will be shown in the UI for the amounts
	/**
	 * Rows as first parsed or set up; setupDefaultProperties copies them into propertyList, which
	 * the adapter shows, and since only the list is copied, both lists share the same row maps.
	 */
	private ArrayList<HashMap<String,String>> propertyListSetAtInitTime; //These rows will be shown in the UI for the amounts
	
	/**
	 * Null until the first payment-methods response picks element 0; later replaced by the
	 * selector's result or by the fallback when a new product list no longer offers it.
	 */
	private mTicketPayment selectedPayment;
	
	// Payment
	private ArrayList<mTicketPayment> productPaymentMethods;

	private ConfirmOrderAdapter adapter;
	
	/**
	 * Marks that an error alert was just shown, so the focus regained when it closes is consumed
	 * instead of treated as a reason to reload.
	 */
	private boolean launchedError = false;

	/**
	 * Password typed in the dialog, kept only between verifyPassword and its callback.
	 */
	private String tmpPass = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.confirm_order_view);
		activityWheel = findViewById(R.id.progressBar);
		
		this.tabBarController = (TabController) findViewById(R.id.navi_tab_view);

		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		
		ListView lv = getListView();
		
		LayoutInflater inflater = getLayoutInflater();
		
		ViewGroup tblHeader = (ViewGroup) inflater.inflate(
				R.layout.confirm_order_header, lv, false);
		// Header and footer are added as non-selectable rows, so tapping them never counts as a
		// list item click.
		lv.addHeaderView(tblHeader, null, false);
		
		ViewGroup tblFooter = (ViewGroup) inflater.inflate(
				R.layout.confirm_order_footer, lv, false);
		lv.addFooterView(tblFooter, null, false);
		
		// The list stays hidden until onPaymentResponse gives it an adapter and fades it in.
		lv.setVisibility(View.GONE);

		((TextView)findViewById(R.id.terms)).setText(Html.fromHtml("Jeg accepterer <u>handelsbetingelserne</u>"));
		
		((TextView)findViewById(R.id.terms)).setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		((TextView)tblHeader.findViewById(R.id.spaceText)).setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		((Button)tblFooter.findViewById(R.id.button_continue)).setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
		
		((Button)tblFooter.findViewById(R.id.button_continue)).setTextSize(getResources().getDimension(R.dimen.global_button_text_size));
		
		priceView = (TextView)findViewById(R.id.priceView);
		priceView.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		((TextView)findViewById(R.id.textView2)).setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		btnConfirm = (Button)findViewById(R.id.button_continue);

		check = (CheckBox)findViewById(R.id.checkBox);
		
		check.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		header = (HeaderController) findViewById(R.id.header);
		header.setTitle(getString(R.string.co_title));
		header.setRightButton("Info", onRightNavBtnPressed);

		banner = findViewById(R.id.banner);
		
		// Service client shared through the application; every request on this screen goes through
		// it.
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		
		btnConfirm.setText(R.string.confirm_buy_ticket);
		// The listener mirrors the checked state into isSelected, which getPriceCallback reads
		// when deciding whether to enable the buy button.
		check.setOnCheckedChangeListener(checkBoxChanged);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		showInfoBarByNight();

		// Activation states 2 and 1 both open registration, state 1 with a reactivate flag;
		// firstRun is still set below, so this screen rebuilds when it later regains focus.
		if (mTicket.getActivationState() == 2) {
			Log.d(getClass().getSimpleName(), "mTicket.getActivationState() == 2");
			Intent intent = new Intent(this, MobileRegPart1Activity.class);
			startActivity(intent);
		} else if (mTicket.getActivationState() == 1) {
			Log.d(getClass().getSimpleName(), "mTicket.getActivationState() == 1");
			Intent intent = new Intent(this, MobileRegPart1Activity.class);
			intent.putExtra("reactivate", true);
			startActivity(intent);
		}
		
		this.firstRun = true;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// launchedError is checked before firstRun in onWindowFocusChanged, so clearing it here
		// keeps a leftover flag from swallowing the reload after the next resume.
		launchedError = false;
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// With focus and no selector pending, a pending error flag is just consumed, a first focus
		// after resume rebuilds the order, and any other focus gain does nothing; every other case
		// hides the spinner and interrupts the worker.
		if (hasFocus && !dontRefreshDataWhenAppearing) {
			if (launchedError) {
				Log.d(getClass().getSimpleName(), "launchedError");
				launchedError = false;
			} else if (firstRun) {
				firstRun = false;
				Log.d(getClass().getSimpleName(), "firstRun launched");
		
				// A product sent by MainActivity replaces the defaults (product 2001 from zone 81).
				Bundle extras = getIntent().getExtras();
				// Product fields come from the extras only when productData is present; productId
				// fills both the to-buy id and the product id.
				boolean productSent = extras != null && extras.containsKey("productData");
				buyTicketContext = new Ticket();
				buyTicketContext.setToBuyProductId(productSent ? extras.getInt("productId") : 2001);
				buyTicketContext.setToBuyFromZone(productSent ? extras.getString("fromZone") : "81");
				buyTicketContext.setToBuyNumberOfZonesToBuy(productSent ? extras.getInt("numZonesToBuy") : 1);
				// payUsingVoucherInvoiceOrSavedCardImpl adds this duration to a start time in
				// whole seconds to get the estimated end.
				buyTicketContext.setProductDuration(1000000000L);
				buyTicketContext.setProductId(productSent ? extras.getInt("productId") : 2001);
				
				((MobilbilletterApplication)getApplication()).buyTicketContext = buyTicketContext;
				
				propertyListSetAtInitTime = new ArrayList<HashMap<String, String>>();
				
				if (productSent) {
					// Replaces the empty list with one map per brace group in productData; each
					// row needs productId, defaultValue and maxValue keys, which
					// setupDefaultProperties and the plus and minus handlers parse as integers.
					propertyListSetAtInitTime = parseProductData(extras.getString("productData"));
				} else {
				// Built-in rows used when no productData arrives: three amount rows followed by a
				// row of type space and a row of type payment.
				propertyListSetAtInitTime.add(mTicket.setupProductProperty("11100", "Voksen", "1", "uint", "OrderOptionTableTop", "8"));
				propertyListSetAtInitTime.add(mTicket.setupProductProperty("11101", "Barn", "0", "uint", "OrderOptionTableMid", "8"));
				propertyListSetAtInitTime.add(mTicket.setupProductProperty("11102", "Pensionist", "0", "uint", "OrderOptionTableLow", "8"));
				propertyListSetAtInitTime.add(mTicket.setupProductProperty("-1337", "", "0", "space", "", "1"));
				propertyListSetAtInitTime.add(mTicket.setupProductProperty("-1337", "", "1", "payment", "", "(null)"));
				}
				
				propertyList = new ArrayList<HashMap<String,String>>();
				
				// reset runs before any key is written; then the zone count goes in under key 4,
				// and updateProductList rebuilds the product list that the service calls take.
				buyTicketContext.reset();
				buyTicketContext.setValueOfKey(4, buyTicketContext.getToBuyNumberOfZonesToBuy());
				buyTicketContext.updateProductList();
				
				// The buy button stays off until a price arrives while the terms box is selected
				// and the price is above zero.
				btnConfirm.setEnabled(false);
			
				// On the very first load selectedPayment is still null, so no request goes out
				// here; the price follows once onPaymentResponse picks a payment.
				updatePriceAndBuyButton(false);
				
				getListView().setVisibility(View.GONE);
				activityWheel.setVisibility(View.VISIBLE);
						
				// Setup default values.
				setupDefaultProperties();
				
				// The payment-methods request runs off the UI thread; its answer arrives through
				// onPaymentResponse, a Handler made on the UI thread, so that callback can touch
				// views.
				workerThread = new Thread(new Runnable() {
					public void run() {
						mTicket.getPaymentMethods(-1, buyTicketContext.getProductList(), onPaymentResponse, ConfirmOrderListActivity.this);
					}
				});
				workerThread.start();
			}
		} else {
			if (workerThread != null) {
				workerThread.interrupt();
			}
			activityWheel.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 7, the payment selector, with a positive result code is acted on; the
		// chosen payment arrives through transferObj, which is cleared after reading.
		if(requestCode == 7)
	    {
			if(resultCode > 0) //Only call callback when we actually selected something
			{
				selectedPayment = (mTicketPayment) ((MobilbilletterApplication)getApplication()).transferObj;
				((MobilbilletterApplication)getApplication()).transferObj = null;
				
				if (adapter != null) {
					adapter.setSelectedPayment(selectedPayment);
				}
				
				// Passing true also re-fetches payment methods for the current product list before
				// the price request.
				updatePriceAndBuyButton(true);
			}
	    }
	}
	
	
	/**
	 * With true it first starts a payment-methods refresh, whose callback may replace the
	 * selection and call back here with false, which keeps the refresh from repeating. Either way
	 * a price request goes out at once for the current selection whenever both the context and a
	 * selection exist, and getPriceCallback then updates the price text and the buy button.
	 */
	private void updatePriceAndBuyButton(boolean doUpdateSelectedPayment) {
		Log.d(getClass().getSimpleName(), "doUpdateSelectedPayment: " + doUpdateSelectedPayment + " selectedPayment: " + selectedPayment);
		if (doUpdateSelectedPayment) {
			updateSelectedPayment();
		}
		
		Log.d(getClass().getSimpleName(), "selectedPayment: " + selectedPayment);
		
		if (buyTicketContext != null && selectedPayment != null) {
			buyTicketContext.setPayment(selectedPayment.getId());
			buyTicketContext.setPaymentType(selectedPayment.getType());
			
			Log.d("HEREE", "buyTicketContext.getProductList(): " + buyTicketContext.getProductList().toString());
			
			mTicket.getPrice(buyTicketContext.getProductList(), selectedPayment.getType(), getPriceCallback);	
		}
	}
	
	
	private void showInfoBarByNight()
	{
		Date today = new Date();
		
		String _hours = new SimpleDateFormat("HH").format(today);
		String _minutes = new SimpleDateFormat("mm").format(today);
		
		int hours = Integer.parseInt(_hours);
		int minutes = Integer.parseInt(_minutes);
		
		// Night runs from 23:30 through 23:59 and from 00:00 through 05:15. At 05:15 hours is 5
		// and minutes is not over 15, so it counts as night; 05:16 does not, and 23:29 does not
		// because its minutes are under 30.
		boolean isNight = false;
		
		if(hours >= 23) {
			if(minutes >= 30) {
				isNight = true;
			}
		} else if(hours <= 5) {
			if(hours == 5 && minutes > 15) {
				isNight = false;
			} else {
				isNight = true;
			}
		}
		
		if(isNight)
		{
			banner.setVisibility(View.VISIBLE);
		}
		else
		{
			banner.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Rebuilds the product list from the current amounts, then asks for the payment methods valid
	 * for it; the answer goes to getPaymentMethodsCallbackWhenUpdatingPaymentMethods.
	 */
	private void updateSelectedPayment() {
		
		buyTicketContext.updateProductList();
		
		mTicket.getPaymentMethods(-1, buyTicketContext.getProductList(), true, true, getPaymentMethodsCallbackWhenUpdatingPaymentMethods, this);	
	}
	
	
	/**
	 * Handles a payment-methods refresh: error and empty responses show an alert and set
	 * launchedError; otherwise the stored list is replaced, and the selection is kept only if an
	 * entry with the same id is still offered.
	 */
	Handler getPaymentMethodsCallbackWhenUpdatingPaymentMethods = new Handler() {
		
		@Override
		public void handleMessage(Message m) {

			mTicketPaymentMethodsResponse response = (mTicketPaymentMethodsResponse) m.obj;
			
			// A true result from handleMTicketResponse means it already dealt with the response;
			// after that, any return code other than -1 is treated as an error.
			if (ErrorHandler.handleMTicketResponse(response, ConfirmOrderListActivity.this, ErrorHandler.HANDLE_ALL)) {
				return;
			} else if (response.getReturnCode() != -1) {
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), ConfirmOrderListActivity.this);
				launchedError = true;
				return;
			} else if (response.getPayments().size() <= 0) {
				ErrorHandler.launchFancyAlertWithoutErrorCode("Ingen betalingsmetoder", "Der er ingen betalingsmetoder.", ConfirmOrderListActivity.this);
				launchedError = true;
				return;
			}
			
			boolean selectedPaymentFound = false;
			
			// Assumes selectedPayment is non-null. The new list is non-empty here, and the
			// fallback takes element 0.
			for (mTicketPayment pay : response.getPayments()) {
				if (pay.getId() == selectedPayment.getId()) {
					selectedPaymentFound = true;
					break;
				}
			}
			
			// The stored list is replaced even when the selection survives, so the next selector
			// opening shows what is now offered.
			productPaymentMethods = new ArrayList<mTicketPayment>(response.getPayments()); // update the view
						
			if (!selectedPaymentFound) {
				// Just take the first one instead
				Log.d(getClass().getSimpleName(), " We changed product list so that we cannot use a selected payment no more");
				
				// The payment cell and the adapter take the new selection, and the price is asked
				// again for it.
				selectedPayment = response.getPayments().get(0);
				ConfirmOrderPaymentItem paymentCell = (ConfirmOrderPaymentItem) findViewById(R.id.paymentItem);
				paymentCell.setPaymentText(Localizer.createLocalizedPaymentMethod(ConfirmOrderListActivity.this, selectedPayment));
				adapter.setSelectedPayment(selectedPayment);
				// false keeps this from starting another payment-methods refresh, which would call
				// back into this handler again.
				updatePriceAndBuyButton(false);
			}
		}
	};
	

	/**
	 * Each row's defaultValue is written into the buy context under its productId; rows whose
	 * productId parses to zero or less, such as the built-in space and payment rows, write
	 * nothing. Both fields must parse as integers.
	 */
	private void setupDefaultProperties() {	
		propertyList = new ArrayList<HashMap<String,String>>(propertyListSetAtInitTime);
			
		if (propertyList != null) {
			for (HashMap<String,String> property : propertyList) {
				String strProductId = property.get("productId");
				String defaultValueAsString = property.get("defaultValue");
				int val = Integer.parseInt(defaultValueAsString);
				int pid = Integer.parseInt(strProductId);
				
				if (pid > 0)
					buyTicketContext.setValueOfKey(pid, val);
			}
		}
		
		// update the buy ticket context
		buyTicketContext.updateProductList();
	}
	
	// Parses a string of "{key=value,key=value}" groups into one map per group
	private ArrayList<HashMap<String,String>> parseProductData(String data) {
		ArrayList<HashMap<String,String>> array = new ArrayList<HashMap<String,String>>();
		
		int hashStart = data.indexOf('{');
		int hashEnd = data.indexOf('}');
		// example: {productId=11100,defaultValue=1,maxValue=8,name=ShowInList,text=Voksen} 	
		
		while (hashStart != -1 && hashEnd != -1) {
			String propertyString = data.substring(hashStart, hashEnd+1); // we add 1 because we substring works from [a,b) interval => where we must subtract 1 to remove }
			
			HashMap<String,String> property = new HashMap<String,String>();
			
			// For {productId=11100,defaultValue=1}: the first '=' at 10 gives key productId and
			// the comma at 16 ends value 11100; the next '=' at 29 gives defaultValue, no comma
			// follows, so index becomes 31, the '}', and the value is 1.
			int index = 0;
			int equalIndex = propertyString.indexOf('=',index);
			
			while (equalIndex != -1) {
				// index points at '{' for the first key and at ',' for later ones, so index+1
				// skips it; a comma or '=' inside a value would split it, since only these
				// characters delimit.
				String key = propertyString.substring(index+1,equalIndex).replaceAll(" ", ""); // addera +1 for att kunna hoppa over foerste {
				index = propertyString.indexOf(',',equalIndex);
				
				// No comma left means this is the last pair, so the value ends just before the
				// closing '}'.
				if (index == -1) {
					index = propertyString.length() - 1;
				}
				String value = propertyString.substring(equalIndex+1,index).replaceAll(" ", ""); // addera +1 for att kunna hoppa over =
				
				property.put(key, value);
				equalIndex = propertyString.indexOf('=',index);
			}
			array.add(property);
			// find next
			
			hashEnd++; // addera +1 for att hoppa over slut grav
			// Both searches start past the '}' just handled, so each group is read once; with no
			// '{' or '}' in data the loop never runs and the result is empty.
			hashStart = data.indexOf('{', hashEnd); // hitta nya poster		
			hashEnd = data.indexOf('}', hashEnd); // hitta nya poster		
		}
		
		Log.d(getClass().getSimpleName(), "parseProductData!! data: " + data + " parsed: " + array.toString());
		
		return array;
	}
	
	
	/**
	 * The clicked view's tag holds its row. At amount 0 nothing is written and minus stays
	 * disabled; from 3 with maxValue 8 the amount becomes 2 and both buttons are enabled; from 1
	 * it becomes 0 and minus is disabled. A price and payment refresh is requested in every case.
	 */
	public void onMinusClicked(View v) {
		Log.d(this.getClass().getSimpleName(), "onMinusClicked ");


		ConfirmOrderPropertiesItem cell = (ConfirmOrderPropertiesItem)v.getTag();
			
		int productId = Integer.parseInt(cell.getItem().get("productId")); // this is also "keyId"
	
		int maxValue = Integer.parseInt(cell.getItem().get("maxValue"));
		
		Log.d(this.getClass().getSimpleName(), "maxValue " + maxValue);
		int newVal = cell.getAmount();
		if (newVal-1 < 0) {
			newVal = 0;
			Log.d(this.getClass().getSimpleName(), "property cant be set to something negative");
		} else {
			cell.setAmountText(""+(newVal-1));
			buyTicketContext.setValueOfKey(productId, newVal - 1);
		}
		
		//Updating button states
		cell.setPlusEnabled( (newVal-1) < maxValue);
		cell.setMinusEnabled( (newVal-1) > 0);
					
		updatePriceAndBuyButton(true);
	}


	/**
	 * The amount is capped at maxValue: with maxValue 8, amount 7 becomes 8, plus is disabled and
	 * a refresh follows; amount 8 stays 8 and is rewritten unchanged, and ignored skips the
	 * refresh.
	 */
	public void onPlusClicked(View v) {
		Log.d(this.getClass().getSimpleName(), "onPlusClicked ");

		ConfirmOrderPropertiesItem cell = (ConfirmOrderPropertiesItem)v.getTag();
		
		int val = cell.getAmount();
		
		int productId = Integer.parseInt(cell.getItem().get("productId")); // this is also "keyId"
		int maxValue = Integer.parseInt(cell.getItem().get("maxValue"));
		Log.d(this.getClass().getSimpleName(), "maxValue " + maxValue);

		boolean ignored = false;
		
		int newVal = val+1;
		
		if(newVal > maxValue) {
			newVal = maxValue;
			ignored = true;
		}
			
		cell.setAmountText(""+newVal);
		buyTicketContext.setValueOfKey(productId, newVal);
		
		//Updating button states
		cell.setPlusEnabled(newVal < maxValue);
		cell.setMinusEnabled(newVal > 0);
				
		if (!ignored) {	
			updatePriceAndBuyButton(true);
		}
	}

	
	/**
	 * Any return code other than -1 shows an alert. Otherwise the price shows as whole klip when
	 * isClips is set, else with two decimals in kr, using the default locale's symbols;
	 * DecimalFormat rounds half-even, so 2.5 klip shows as 2 klip. The price is also stored as the
	 * estimate that onButtonClicked checks against the klip balance.
	 */
	Handler getPriceCallback = new Handler() {
		
		@Override
		public void handleMessage(Message m) {

			mTicketGetPriceResponse response = (mTicketGetPriceResponse) m.obj;
		
			if (ErrorHandler.handleMTicketResponse(response, ConfirmOrderListActivity.this, ErrorHandler.HANDLE_ALL)) {
				return;
			}
			
			if (response.getReturnCode() != -1) {
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), ConfirmOrderListActivity.this);
				launchedError = true;
			} else {
				String currencyDesc = "kr";
				float p = response.getPrice();
				DecimalFormat df;
				if (response.isClips()) {
					currencyDesc = "klip";
					df = new DecimalFormat("#,###,###,##0");
					priceView.setText(df.format(p) + " " + currencyDesc);
				} else {
					df = new DecimalFormat("#,###,###,##0.00");
					priceView.setText(df.format(p) + " " + currencyDesc);
				}
				
				// A price of 0 keeps the button off even when the terms box is ticked.
				boolean sel = check.isSelected();
				boolean enabled = sel && p > 0;
				if (enabled)
					btnConfirm.setEnabled(true);
				else
					btnConfirm.setEnabled(false);
				Log.d(getClass().getSimpleName(),"btnConfirm.enabled: " + enabled + " check.isSelected(): " + check.isSelected());
				// Set the estimated total
				buyTicketContext.setEstimatedPrice(p);	
			}
		}
	};
	
	
	/**
	 * Runs on every tick and untick; the full refresh re-evaluates the buy button through
	 * getPriceCallback.
	 */
	CompoundButton.OnCheckedChangeListener checkBoxChanged = new CompoundButton.OnCheckedChangeListener() {
    	
    	public void onCheckedChanged(CompoundButton buttonView,
    			boolean isChecked) {
        	check.setSelected(isChecked);
        	updatePriceAndBuyButton(true);
    	}
    };
    
    
	/**
	 * The latest payment list goes to PaymentSelectorActivity through transferObj, and the choice
	 * comes back to onActivityResult under request code 7.
	 */
	public void onPaymentCellClicked(View v) {
		Log.d(getClass().getSimpleName(), "onPaymentCellClicked");
		
		Intent intent = new Intent(this, PaymentSelectorActivity.class);
		((MobilbilletterApplication)getApplication()).transferObj = productPaymentMethods;
		startActivityForResult(intent, 7);
		
		// When we go to another activity we dont wanna refresh the data when closing
		// that new activity and then returning only callling onActivityResult
		dontRefreshDataWhenAppearing = true;
	}	
	
	
	/**
	 * Hides the spinner whatever the outcome. On success it copies the list, makes its first entry
	 * the selection, builds the adapter over propertyList with that selection, requests a refresh
	 * and fades the list in; an error or an empty list shows an alert and leaves the list hidden.
	 */
	Handler onPaymentResponse = new Handler() {
		
		@Override
		public void handleMessage(Message m) {
			activityWheel.setVisibility(View.GONE);

			mTicketPaymentMethodsResponse response = (mTicketPaymentMethodsResponse) m.obj;
			
			if (ErrorHandler.handleMTicketResponse(response, ConfirmOrderListActivity.this, ErrorHandler.HANDLE_ALL)) {
				return;
			}
			
			if (response.getReturnCode() != -1) {
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), ConfirmOrderListActivity.this);
				launchedError = true;
			} else if (response.getPayments().size() > 0) {
				productPaymentMethods = new ArrayList<mTicketPayment>(response.getPayments());
				
				selectedPayment = response.getPayments().get(0);
				
				adapter = new ConfirmOrderAdapter(ConfirmOrderListActivity.this, propertyList, selectedPayment);
				setListAdapter(adapter);
				
				Log.d(this.getClass().getSimpleName(), "getCount: " + adapter.getCount());
				
				updatePriceAndBuyButton(true);
				
				getListView().setVisibility(View.VISIBLE);
				getListView().startAnimation(fadeInAnimation);
			} else {
				ErrorHandler.launchFancyAlertWithoutErrorCode("Ingen betalingsmetoder", "Der er ingen betalingsmetoder.", ConfirmOrderListActivity.this);
				launchedError = true;
			}
		}
	};
	
	
	/**
	 * Routes by payment type. Type 10 stops with an alert when its info parses to less than the
	 * estimated price, for example info 5 against an estimate of 6. Types below 0 open the card
	 * screen; type 11 pays without a password; types 3 through 9 first check for a password; any
	 * other type pays at once without one.
	 */
	public void onButtonClicked(View v) {
		Log.d(this.getClass().getSimpleName(), "onButtonClicked");

		boolean payingWithKlippekortOrSavedCard = true;
		boolean payingWithOtherCard = false;
		boolean payingWithFaktura = false;

		//Check if the user has selected klippekort and if so make sure he has klips
		if (selectedPayment.getType() == 10 && selectedPayment.getInfo() != null && buyTicketContext.getEstimatedPrice() > Integer.parseInt(selectedPayment.getInfo())) {
			ErrorHandler.launchFancyAlertWithoutErrorCode("", "Du har ikke klip nok til at betale for billetten.", this);
			launchedError = true;
			return;
		}
		
		boolean payingUsingSavedCard = false;

		//Check if saved credit card was selected
		if (selectedPayment.getType() < 0) {
			payingWithKlippekortOrSavedCard = false;
			payingWithOtherCard = true;
		}
		
		//Check if we're paying with faktura
		if (selectedPayment.getType() == 11) {
			payingWithKlippekortOrSavedCard = false;
			payingWithOtherCard = true;
			payingWithFaktura = true;
		}
	
		int type = selectedPayment.getType();
		if (payingWithKlippekortOrSavedCard && (type >= 3 && type <= 9)) {
			payingUsingSavedCard = true;
		}
		
		Log.d(getClass().getSimpleName(),"Pay using type " + selectedPayment.getType());
		
		if (payingWithKlippekortOrSavedCard || payingWithFaktura) {
			// Faktura, Klippekort or SavedCard
			if (payingUsingSavedCard) {
				payUsingVoucherInvoiceOrSavedCard(true); //buy
			} else if (payingWithFaktura) {
				payUsingVoucherInvoiceOrSavedCard(false); //buy
			} else {
				payUsingVoucherInvoiceOrSavedCard(false); //buy
			}
		} else if (payingWithOtherCard) {
			payUsingOtherCard();
		} else {
			Log.e(getClass().getSimpleName(), "Error unknown paymentType");
		}
	}
	
	private void payUsingOtherCard() {
		Intent intent = new Intent(this, SaveCreditCardActivity.class);
		startActivityForResult(intent, 9);
	}
	
	
	/**
	 * true asks the service whether a default password exists before buying; false buys at once
	 * with no password.
	 */
	private void payUsingVoucherInvoiceOrSavedCard(boolean askForPassword) {
		if (askForPassword) {
			mTicket.hasPassword(hasPassCallback);
		} else {
			payUsingVoucherInvoiceOrSavedCardImpl("");
		}
	}
	

	/**
	 * A default password lets the purchase go on without asking; otherwise the user is prompted.
	 */
	Handler hasPassCallback = new Handler() {
		
		@Override
		public void handleMessage(Message m) {

			mTicketHasPasswordResponse response = (mTicketHasPasswordResponse) m.obj;	
			
			if (response.isHasDefaultPass()) {
				payUsingVoucherInvoiceOrSavedCardImpl("");
			} else {
				showPasswordDialog();
			}
		}
	};
	

	/**
	 * Sets the estimated start to now in whole seconds and the end to start plus the product
	 * duration, rebuilds the product list, and stores the password, an empty string being stored
	 * as null, before leaving for the ticket screen.
	 */
	public void payUsingVoucherInvoiceOrSavedCardImpl(String password) {
		
		buyTicketContext.setEstimatedStart(System.currentTimeMillis()/1000);
		buyTicketContext.setEstimatedEnd(buyTicketContext.getEstimatedStart() + buyTicketContext.getProductDuration());
		
		buyTicketContext.updateProductList();
	
		if (!password.equalsIgnoreCase("")) {
			buyTicketContext.setToBuyWithThisPassword(password);
		} else {
			buyTicketContext.setToBuyWithThisPassword(null);
		}
		showTicket();
	}
	
	
	/**
	 * An empty entry reopens the dialog; a non-empty one is kept in tmpPass and sent to
	 * verifyPassword, whose answer arrives in onPasswordVerified. Cancel does nothing.
	 */
	private void showPasswordDialog() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Kodeord");
		alert.setMessage("Indtast kodeord");
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		alert.setView(input);
		
		alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  
			  String password = input.getText().toString();
			  if (password.length() == 0) {
				  showPasswordDialog();
			  } else {
				  tmpPass = password;
				  mTicket.verifyPassword(password, onPasswordVerified);
			  }
		  }
		});
		
		alert.setNegativeButton(getString(R.string.stored_cards_list_cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
		alert.show();
	}
	

	/**
	 * On success it buys with the password kept in tmpPass and then clears it; on failure it
	 * offers a retry that reopens the dialog, and both failure buttons clear tmpPass.
	 */
	Handler onPasswordVerified = new Handler() {
		
		@Override
		public void handleMessage(Message m) {

			mTicketChangePasswordResponse response = (mTicketChangePasswordResponse) m.obj;	

			if (response.wentThrough()) {
				payUsingVoucherInvoiceOrSavedCardImpl(tmpPass);
				tmpPass = null;
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(ConfirmOrderListActivity.this);
				alert.setTitle("");
				alert.setMessage("Kodeord forkert");
				alert.setPositiveButton(getString(R.string.confirm_order_dialog_try_again_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						tmpPass = null;
						showPasswordDialog();
					}
				});
				
				alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						tmpPass = null;
					}
				});	
				alert.show();
			}
		}
	};
	
	
	/**
	 * Voucher products open VoucherListActivity and all others ShowTicketActivity, each with a
	 * boolean extra set true; finish then removes this screen, so back does not return here.
	 */
	public void showTicket()
	{
		if(buyTicketContext.getProductId() == MidttrafikConstants.PRODUCT_ID_VOUCHER) {
			Intent intent = new Intent(this, VoucherListActivity.class); // show tickets when we buy voucher
			intent.putExtra("buyTheVoucher", true);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ShowTicketActivity.class);
			intent.putExtra("buyTheTicket", true);
			startActivity(intent);
		}
		
		finish();
	}
	
	
	/**
	 * Opens InfoActivity with the order-info raw resource and a title; termsClicked below does the
	 * same for the terms.
	 */
	View.OnClickListener onRightNavBtnPressed = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(this.getClass().getSimpleName(), "onRightNavBtnPressed");
			Intent intent = new Intent(ConfirmOrderListActivity.this, InfoActivity.class);
			intent.putExtra("raw", R.raw.construct_order_info);
			intent.putExtra("title", "Information");
			startActivity(intent);
		}

	};

	
	public void termsClicked(View v) {
		Intent intent = new Intent(this, InfoActivity.class);
		intent.putExtra("raw", R.raw.terms);
		intent.putExtra("title", "Handelsbetingelser");
		startActivity(intent);
	}
}
