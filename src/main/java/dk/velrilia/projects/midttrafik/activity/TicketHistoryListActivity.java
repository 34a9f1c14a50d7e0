/*
 * Shows the user's recent tickets in a list and loads them again from the ticket service each time
 * the window gains focus. A worker thread asks the service for tickets back to a fixed offset
 * before now and passes the onTicketsResponse handler. That handler is created with the activity,
 * so its handleMessage runs on the main thread; it hides the spinner, sends errors to
 * ErrorHandler, gives each ticket a display label and installs a TicketHistoryAdapter. The
 * launchedError flag links the focus callback, the handler and onPause, so that showing an error
 * alert does not start another load by itself. Tapping a ticket row puts its item in the
 * application object and opens ShowTicketActivity.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketTicketsResponse;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.MidttrafikConstants;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.TicketHistoryItem;
import dk.velrilia.projects.midttrafik.adapters.TicketHistoryAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.Localizer;
import dk.velrilia.projects.midttrafik.ui.TabController;
import dk.velrilia.projects.midttrafik.utils.Tools;

import java.util.Date;

public class TicketHistoryListActivity extends BaseListActivity
{
	private TicketHistoryAdapter adapter;
	private mTicketInterface mTicket;
	private TextView noItemsText;
	private TabController naviTabBar;
	/**
	 * Set when an error alert is shown. The next focus gain clears it and skips loading, so the
	 * focus that comes back after the alert does not start a request that could fail and alert
	 * again.
	 */
	private boolean launchedError = false;
	/**
	 * The most recent loading thread, interrupted when focus is lost; each focus gain that loads
	 * replaces it with a new thread.
	 */
	private Thread workerThread;
	private View activityWheel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_history_view);
        activityWheel = findViewById(R.id.progressBar);
        noItemsText = (TextView) findViewById(R.id.noItemsText);
        
        // non-selectable header view
        ListView lv = getListView();
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.ticket_history_header, lv, false);
        // Added before any adapter is set and made non-selectable, so the first list position is
        // this view and not a ticket; onListItemClick checks the view type rather than the
        // position.
        lv.addHeaderView(header, null, false);
        
        // non-selectable footer view
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.ticket_history_footer, lv, false);
        lv.addFooterView(footer, null, false);
        TextView text = (TextView) header.findViewById(R.id.headerText);
        text.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
        
        // navi
        naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
        
        // get mticket object
        mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
        
        HeaderController headerCon = (HeaderController) findViewById(R.id.ticket_history_header);
        headerCon.setTitle("Billetter");
        
        // The info button is built in code and added to the header controller, aligned right and
        // centered vertically with a 20 dp right margin that Tools.dipToPx turns into pixels.
        Button infoBtn = new Button(this);
        infoBtn.setBackgroundResource(R.drawable.i_button);
        infoBtn.setVisibility(View.VISIBLE);
        infoBtn.setText("");
        infoBtn.setTextSize(1);
        infoBtn.setOnClickListener(onRightNavBtnPressed);
        
        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lay.addRule(RelativeLayout.CENTER_VERTICAL);
        lay.setMargins(0, 0, (int) Tools.dipToPx(this, 20), 0);
        infoBtn.setLayoutParams(lay);
        
        headerCon.addView(infoBtn);
	}
	
	/**
	 * Opens InfoActivity and passes the raw resource id under "raw" and the title under "title" as
	 * extras.
	 */
	View.OnClickListener onRightNavBtnPressed = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Log.d(getClass().getSimpleName(), "onRightNavBtnPressed");
			Intent intent = new Intent(TicketHistoryListActivity.this, InfoActivity.class);
			intent.putExtra("raw", R.raw.ticket_history_info);
			intent.putExtra("title", "Information");
			TicketHistoryListActivity.this.startActivity(intent);
		}
	};
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Clearing the flag here means that leaving the screen and coming back always loads the
		// tickets again, even if an alert was the last thing shown.
		launchedError = false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Focus is gained on first display and again whenever a window or screen on top closes, so
		// the list is also reloaded after returning from ShowTicketActivity.
		if(hasFocus)
		{
			if(!launchedError)
			{
				activityWheel.setVisibility(View.VISIBLE);
				workerThread = new Thread(new Runnable()
				{
					public void run()
					{
						// current time minus approx. 14 hours
						mTicket.getTicketsBackToDate(new Date().getTime()-50065408, onTicketsResponse);
					}
				});
				workerThread.start();
			}
			else
			{
				Log.d(getClass().getSimpleName(), "launchedError");
				launchedError = false;
			}
		}
		else
		{
			// Losing focus interrupts the running load; whether the service call stops depends on
			// that call, and the spinner is hidden either way.
			if(workerThread != null)
			{
				workerThread.interrupt();
			}
			activityWheel.setVisibility(View.GONE);
		}
	}
	
	Handler onTicketsResponse = new Handler()
	{
		public void handleMessage(Message msg)
		{
			activityWheel.setVisibility(View.GONE);
			
			mTicketTicketsResponse response = (mTicketTicketsResponse) msg.obj;
			// The shared handler sees the response first, and only when it returns false does this
			// screen handle it. Here a return code of -1 counts as success; any other code opens
			// an alert and sets launchedError.
			if(!ErrorHandler.handleMTicketResponse(response, TicketHistoryListActivity.this, ErrorHandler.HANDLE_ALL))
			{
				if(response.getReturnCode() != -1)
				{
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), TicketHistoryListActivity.this);
					launchedError = true;
				}
				else
				{
					// An empty result shows the no-items text; INVISIBLE hides the list but keeps
					// its space in the layout.
					if(response.getTickets().size() <= 0)
					{
						noItemsText.setVisibility(View.VISIBLE);
						getListView().setVisibility(View.INVISIBLE);
					}
					else
					{
						noItemsText.setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
						
						for(Ticket t : response.getTickets())
						{
							// Labels with a product.id: additional adult or child tickets get the
							// string resource, and others get the localized product name with "9
							// zoner" shown as "Alle zoner". A value that does not parse, or any
							// exception while naming, gives "Billet". Tickets without a product.id
							// go on to the kombi check.
							String pid  = t.getProperties().get("product.id");
							if(pid != null)
							{
								try
								{
									int pInt = Integer.parseInt(pid);
									
									if(pInt == MidttrafikConstants.PRODUCT_ID_ADDITINAL_TICKET_ADULT || pInt == MidttrafikConstants.PRODUCT_ID_ADDITINAL_TICKET_CHILD)
									{
										//general additional zone purchase id
										t.setLabel(getString(R.string.ticket_history_additional_ticket_text));
										continue;
									}
									else if(response.getReturnCode() == 1022)
									{
										t.setLabel("Billet");
										continue;
									}
									else
									{
										t.setLabel(Localizer.getProductNameFromId(TicketHistoryListActivity.this, pInt).replaceAll("9 zoner", "Alle zoner"));
										continue;
									}
								}
								catch(Exception e)
								{
									t.setLabel("Billet");
									continue;
								}
							}
							
							String kombiString = t.getProperties().get("multiple.ticket.parameter");
							// Example: "&adults=1&children=0&bicycles=0" makes the label
							// Kombibillet. The all-zero string in any letter case, or no parameter
							// at all, falls through to Billet.
							if(kombiString != null && !kombiString.equalsIgnoreCase("&adults=0&children=0&bicycles=0"))
							{
								//kombi tickets have this as additional parameter
								t.setLabel("Kombibillet");
								continue;
							}
							
							//fallback label for tickets without product id
							t.setLabel("Billet");
						}
						
						// The adapter gets the same ticket list whose labels were just set, so the
						// rows show those labels.
						adapter = new TicketHistoryAdapter(TicketHistoryListActivity.this, response.getTickets());
						setListAdapter(adapter);
					}
				}
			}
		}
	};
	
	private void showTicket()
	{
		Intent intent = new Intent(this, ShowTicketActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// Header and footer views are not TicketHistoryItem, so only ticket rows react. The chosen
		// item reaches ShowTicketActivity through the application's buyTicketContext field, not
		// the intent, so it must be set before the start.
		if(v instanceof TicketHistoryItem)
		{
			TicketHistoryItem cell = (TicketHistoryItem) v;
			((MobilbilletterApplication) getApplication()).buyTicketContext = cell.getItem();
			
			Intent intent = new Intent(this, ShowTicketActivity.class);
			startActivity(intent);
		}
	}
}
