/*
 * Shows the user's vouchers in a list and, when opened with the "buyTheVoucher" extra, first buys
 * the voucher held on the application, then fetches the bought ticket and reloads the list. Each
 * network call runs on a new worker thread, started from onWindowFocusChanged or from a handler.
 * Each result comes back through one of three Handlers, in the order buy, then get-ticket, then
 * vouchers. The fields buyThisVoucher, retriesBeforeFail, runBuy and launchedError carry state
 * between these steps and across focus changes. Losing window focus interrupts the current worker,
 * and gaining it starts a new load unless an error alert was just shown.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketGetTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketVoucherResponse;

import dk.velrilia.projects.midttrafik.MidttrafikConstants;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapters.VoucherListAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.TabController;

public class VoucherListActivity extends BaseListActivity {
	private ViewGroup header;
	private ViewGroup footer;
	private Button footerContinueBtn;
	private Button continueBtn;
	private View activityWheel;
	private TextView noItemsText;
	private VoucherListAdapter adapter;
	private mTicketInterface mTicket;
	private Thread workerThread;
	private TabController naviTabBar;
	/**
	 * Voucher being bought or fetched. The handlers reset it to null when their step ends, and the
	 * worker runnables read it when they run.
	 */
	private Ticket buyThisVoucher = null;
	private boolean runBuy = false;
	/**
	 * Counts get-ticket retries after a null ticket. It is reset to 0 before each buy, so one
	 * purchase allows 1 + 3 = 4 fetches.
	 */
	private int retriesBeforeFail = 0;
	/**
	 * Set when an error alert opens, so the focus gain after the alert closes does not start
	 * another load.
	 */
	private boolean launchedError = false;
	
	/**
	 * Receives the buyTicket result on the looper of the thread that constructed the activity.
	 * When ErrorHandler returns true it has dealt with the response, and nothing more happens
	 * here.
	 */
	Handler onBoughtVoucherResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			activityWheel.setVisibility(View.GONE);
			buyThisVoucher = null;
			mTicketBuyTicketResponse response = (mTicketBuyTicketResponse) msg.obj;

			if(!ErrorHandler.handleMTicketResponse(response, VoucherListActivity.this, ErrorHandler.HANDLE_ALL)) {
				
				// A return code of -1 is the success path in all three handlers; any other code is
				// shown to the user with its number.
				if(response.getReturnCode() != -1) {
					
					// determine exception and show Exception-box
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), VoucherListActivity.this);
					launchedError = true;
					
				}
				else {
					
					// The ticket returned by the buy is kept so the next step can fetch it by
					// serial, with the spinner shown again meanwhile.
					buyThisVoucher = response.getTicket();
					activityWheel.setVisibility(View.VISIBLE);
					workerThread = new Thread(new Runnable() {public void run() { mTicket.getTicket(buyThisVoucher.getSerial(), onGetTicketResponse); }});
					workerThread.start();
				}
			}
		}
	};

	Handler onGetTicketResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			activityWheel.setVisibility(View.GONE);
			mTicketGetTicketResponse response = (mTicketGetTicketResponse) msg.obj;
			
			if(ErrorHandler.handleMTicketResponse(response, VoucherListActivity.this, ErrorHandler.HANDLE_ALL))
				buyThisVoucher = null;
			else if(response.getReturnCode() != -1) {
				
				buyThisVoucher = null;
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), VoucherListActivity.this);
				launchedError = true;
				
			}
			else {
				// A null ticket with code -1 is retried: with retriesBeforeFail at 0, 1 and 2 a
				// new fetch starts, and at 3 the alert is shown instead.
				if(response.getTicket() == null) {
					if(retriesBeforeFail < 3) {
						retriesBeforeFail++;
						workerThread = new Thread(new Runnable() {public void run() { mTicket.getTicket(buyThisVoucher.getSerial(), onGetTicketResponse); }});
						workerThread.start();
					}
					else {
						ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Kunne ikke hente billet udl\u00f8bsdata", VoucherListActivity.this);
						buyThisVoucher = null;
						launchedError = true;
					}
				}
				else {
					// On success the user gets a confirmation, and the voucher list is loaded
					// again in the background.
					AlertDialog dialog = new AlertDialog.Builder(VoucherListActivity.this)
					.setTitle(getString(R.string.voucher_list_bought_title))
					.setMessage(getString(R.string.voucher_list_bought_text))
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					}).create();
					dialog.setOwnerActivity(VoucherListActivity.this);
					dialog.show();
					
					buyThisVoucher = null;
					activityWheel.setVisibility(View.VISIBLE);
					workerThread = new Thread(new Runnable() {public void run() { mTicket.getVouchers(onVouchersResponse); }});
					workerThread.start();
				}
			}
		}
	};
	
	Handler onVouchersResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			activityWheel.setVisibility(View.GONE);
			mTicketVoucherResponse response = (mTicketVoucherResponse) msg.obj;
			
			if(!ErrorHandler.handleMTicketResponse(response, VoucherListActivity.this, ErrorHandler.HANDLE_ALL)) {
				if(response.getReturnCode() != -1) {
					
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), VoucherListActivity.this);
					launchedError = true;
					
				}
				else {
					// With no vouchers the list is made INVISIBLE rather than GONE, so it keeps
					// its place in the layout while the empty text shows.
					if(response.getVouchers().size() <= 0) {
						noItemsText.setVisibility(View.VISIBLE);
						getListView().setVisibility(View.INVISIBLE);
					}
					else {
						noItemsText.setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
						adapter = new VoucherListAdapter(VoucherListActivity.this, response.getVouchers());
						setListAdapter(adapter);
						
						// Show the inline continue button when the whole list fits, otherwise the footer one
						getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		                    @Override
		                    public void onGlobalLayout() {
		                    	// Heights are read only after layout, because before that the
		                    	// child views report zero height. The visible header and footer are
		                    	// children too. Example: header 100 + rows 300 + footer 80 = 480 <
		                    	// list 600, so the inline button is shown.
		                    	float childHeights = 0.0F; 

		                		for (int i = 0; i < getListView().getChildCount(); i++) {
		                			childHeights += (float) getListView().getChildAt(i).getHeight();
		                		}
		                		
		                		Log.d(getClass().getSimpleName(), "childHeights: " + childHeights + " < getListView().getHeight(): " + getListView().getHeight());
		                		if (childHeights < getListView().getHeight()) {
		                			continueBtn.setVisibility(View.VISIBLE);
		                			footerContinueBtn.setVisibility(View.GONE);
		                		}
		                		else
		                		{
		                			footerContinueBtn.setVisibility(View.VISIBLE);
		                			continueBtn.setVisibility(View.GONE);
		                		}
		                		
		                		// Removed after the first pass, so the button choice is made once
		                		// per new adapter and not on every later layout.
		                		getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                    }
		                });
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_list_view);
		activityWheel = findViewById(R.id.progressBar);
		noItemsText = (TextView) findViewById(R.id.noItemsText);
		
		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		// Header and footer are added with null data and as non-selectable items, so they do not
		// act as voucher rows. They still count in the child-height sum that picks the continue
		// button.
		header = (ViewGroup) inflater.inflate(R.layout.voucher_list_header, lv,	false);
		lv.addHeaderView(header, null, false);
		footer = (ViewGroup) inflater.inflate(R.layout.voucher_list_footer, lv,	false);
		lv.addFooterView(footer, null, false);
		
		// Shared service client held by the application; every worker thread here calls through
		// it.
		mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
		footerContinueBtn = (Button) findViewById(R.id.button_continue_1);
		continueBtn = (Button) findViewById(R.id.button_continue_2);
		((HeaderController) findViewById(R.id.voucher_list_header)).setTitle("Klippekort");
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		
		// With no extras, or when recreated (the buy has run), runBuy stays false and only the
		// list is loaded.
		Bundle extras = getIntent().getExtras();
		if(extras != null && savedInstanceState == null) {
			runBuy = extras.getBoolean("buyTheVoucher");
		}
	}
	
	@Override
    public void onPause() {
		super.onPause();
		// Clearing the flag here means a return from another activity always reloads, even if an
		// alert was open when the activity paused.
		launchedError = false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) { 
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// The focus gain that follows closing an error alert only clears the flag, so the
			// failed request is not repeated at once.
			if(launchedError) {
				Log.d(getClass().getSimpleName(), "launchedError");
				launchedError = false;
			}
			else {
				activityWheel.setVisibility(View.VISIBLE);
				
				// runBuy is cleared once the buy starts, so later focus gains only reload the
				// list.
				if(runBuy) {
					buyThisVoucher = ((MobilbilletterApplication) getApplication()).buyTicketContext;
					retriesBeforeFail = 0;
					workerThread = new Thread(new Runnable() {public void run() {mTicket.buyTicket(buyThisVoucher,onBoughtVoucherResponse);}});
					
					workerThread.start();
					runBuy = false;
				}
				else {
					workerThread = new Thread(new Runnable() {public void run() {mTicket.getVouchers(onVouchersResponse);}});
					workerThread.start();
				}
			}
		}
		else {
			// interrupt only sets the thread's interrupt flag; the running call stops only if
			// mTicket checks it. The spinner is hidden either way.
			if(workerThread != null)
				workerThread.interrupt();
			activityWheel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns to MainActivity with the voucher product id. CLEAR_TOP with SINGLE_TOP reuses an
	 * existing MainActivity in the task, closes the activities above it and delivers the intent
	 * through onNewIntent.
	 */
	public void onButtonClicked(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("productId", MidttrafikConstants.PRODUCT_ID_VOUCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |	Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
