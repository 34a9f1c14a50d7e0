/*
 * Brings the shared tab bar refresh to map screens. It finds the tab bar in onCreate and again on
 * every resume, then requests the voucher total and the active ticket count, and handlers bound to
 * the UI thread write the replies onto the badges. A positive active count that passes the
 * application's name check stores the ticket on the application and opens ticket history with a
 * showTicket flag. It also answers the route question that MapActivity requires.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.maps.MapActivity;
import com.velrilia.ticketappframework.services.model.mTicketVoucher;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketNumActiveTicketsResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketVoucherResponse;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.ui.TabController;

/**
 * A base class for every activity so we do
 * not have to write common code over and over again.
 */
public class BaseMapActivity extends MapActivity
{
	private mTicketInterface mTicket;
	private String activityName = "";

	// Tab controller.
	private TabController naviTabBar;
	/********************************************************************************
	 * HANDLERS
	 *******************************************************************************/

	Handler voucherCount = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The voucher reply is read from msg.obj. On a -1 code the tokens remaining are added
			// up, so 1, 1 and 3 show "5"; other codes leave the badge as it was.
			mTicketVoucherResponse response=((mTicketVoucherResponse)msg.obj);
			int ticketCount = 0;

			// -1 is the success return code
			if (response.getReturnCode() == -1) {
				for (mTicketVoucher voucher : response.getVouchers()) {
					ticketCount += voucher.getTokensRemaining();
					
				}

				if (naviTabBar != null) {
					naviTabBar.setVoucherCount("" + ticketCount);
				}

			}
		}
	};

	Handler activeTickets = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.i("TAG", "Updating ticket count with new info from server");
			mTicketNumActiveTicketsResponse response=((mTicketNumActiveTicketsResponse)msg.obj);
			int activeTickets = 0;

			// The badge is set only when the reply reports success; otherwise the count and the
			// ticket context stay untouched.
			if (response.getReturnCode() == -1) {
				activeTickets = response.getNumTickets();
				if (naviTabBar != null) {
					naviTabBar.setTicketCount("" + activeTickets);
				}
				Log.d("TAG", "ticket: " + response.getTicket());
				// Both conditions must hold before the reported ticket replaces buyTicketContext
				// and history is opened.
				if (activeTickets > 0 && ((MobilbilletterApplication) getApplication()).isSameActivityName(activityName))
				{
					((MobilbilletterApplication) getApplication()).buyTicketContext = response.getTicket();
					displayActiveTicket();
				}
			}
		}
	};

	/********************************************************************************
	 * LIFECYCLE
	 *******************************************************************************/

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// The concrete subclass name is kept for the application's name check.
		activityName = this.getClass().getSimpleName();

		// Local interfaces
		// Grab the application
		mTicket = ((MobilbilletterApplication) getApplication()).mTicket;

		// Tab bar.
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
	}

	@Override
	protected void onResume()
	{
		// The tab bar is looked up again here, so a layout set after this base class's onCreate is
		// picked up; a null result is handled in both handlers.
		super.onResume();

		//  Handle resource initializations here.
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);

		determineNextAction();
	}

	/********************************************************************************
	 * LIFETIME MANAGEMENT
	 *******************************************************************************/

	/**
	 * Is a ticket waiting and should the user be sent to the ShowTicketActivity?
	 */
	private void determineNextAction()
	{
		// Switches the state model to show ticket is it is on the ticketHistory/started from a notification
		if (this.getClass().equals(TicketHistoryListActivity.class))
		{
			Bundle extras = getIntent().getExtras();
			// This branch is taken only in TicketHistoryListActivity itself. Consuming the extra
			// stops the ticket view from reopening on the next resume.
			if (extras != null && extras.getBoolean("showTicket"))
			{
				getIntent().removeExtra("showTicket");
				Intent intent = new Intent(this, ShowTicketActivity.class);
				startActivity(intent);
			}
			getActiveTicketCount();
		}
		else
		{
			getActiveTicketCount();
		}
	}

	/**
	 * Call webservice for Active ticket count
	 */
	private void getActiveTicketCount()
	{
		Log.i("TAG", "Getting new active ticket count from server");
		// Both requests are sent on every resume, each naming the handler that takes its reply.
		mTicket.getVouchers(voucherCount);
		mTicket.getNumActiveTickets(activeTickets);
	}

	private void displayActiveTicket()
	{
		// Setting showTicket makes ticket history open the ticket view when it resumes.
		Intent intent = new Intent(this, TicketHistoryListActivity.class);
		intent.putExtra("showTicket", true);
		startActivity(intent);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; false reports that the map shows no route information.
		return false;
	}

}
