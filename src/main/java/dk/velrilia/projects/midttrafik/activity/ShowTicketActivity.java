/*
 * Shows one ticket and, depending on how it was launched and on the ticket's stored status, either
 * finishes a purchase, waits for an ordered ticket to be issued, or loads a ticket from history,
 * then keeps its remaining time on screen. onCreate takes the shared ticket and mTicket from the
 * application object, picks a state and calls buyTicket or getTicket. Results arrive on Handlers:
 * buyTicketCallback hands over to getTicket, and onGetTicketResponse calls
 * showTicketViewAndDetermineNextAction, which polls through recheckValidity while the ticket is
 * still ordered and otherwise shows it and starts the countdown. The state field is shared by all
 * these callbacks and goes back to the history state once a ticket is shown.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketGetTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.TabController;
import dk.velrilia.projects.midttrafik.ui.TicketView;
import dk.velrilia.projects.midttrafik.utils.Logger;
import dk.velrilia.projects.midttrafik.utils.TicketCountDown;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowTicketActivity extends Activity
{
	/**
	 * This activity has 3 possible scenarios:
	 * 
	 * 1: After a new ticket has been successfully purchased it will tell the dmm level to buy it from the server
	 * 2: Display a specific ticket from the history
	 * 3: Display a new ticket but the ticket has already been issued - so don't buy it
	 */	
	private int state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;
	/**
	 * Possible values of state; every branch that shows a ticket sets it back to this one.
	 */
	public static final int SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY = 0;
	public static final int SHOWTICKET_STATE_FINALIZETICKETBUYING = 1;
	public static final int SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET = 2;
			
	/** This one is used when scenario 1 applies */
	private boolean runBuy = false;
	
	
	private HeaderController header;
	private TicketView ticketView;
	
	/**
	 * Shared singleton from TicketCountDown.getInstance(); this activity registers its listener on
	 * it in onCreate and removes it in onDestroy.
	 */
	private TicketCountDown countdownTimer;

	private mTicketInterface mTicket;
	/**
	 * Starts as the application's buyTicketContext and is replaced by the ticket in each server
	 * response.
	 */
	private Ticket ticket;
	
	private TabController naviTabBar;
	private LinearLayout workingOverlay;
	
	private TextView labelShowingIssueingStatus;
	
	private Logger logger;

	/**
	 * Status codes are distinct powers of two, but the code only compares them with == against
	 * getLastStatus().
	 */
	public static final int TICKETSTATUS_ORDER_REQUEST_RECIEVED = 1;
	public static final int TICKETSTATUS_CONFIRMATION_NEEDED = 2;
	public static final int TICKETSTATUS_CANCELED = 4;
	public static final int TICKETSTATUS_ORDERED = 8;
	public static final int TICKETSTATUS_ERROR = 16;
	public static final int TICKETSTATUS_DELIVERED = 32;
	public static final int TICKETSTATUS_RETURNED = 64;
	public static final int TICKETSTATUS_USED = 128;
		
	// Dummy-stuff for the example-mess
	SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss dd.MM yyyy");


	
	/**
	 * Runs the first step of the flow; onResume runs right after it and calls
	 * showTicketViewAndDetermineNextAction with the same ticket before any server reply arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.show_ticket_view);
	
	
		workingOverlay = (LinearLayout) findViewById(R.id.work_overlay);
		
		Log.d( this.getClass().getSimpleName(), "workingOverlay.setVisibility(View.VISIBLE); 1" );
		Log.d( this.getClass().getSimpleName(), "workingOverlay: " + workingOverlay );
		// The overlay starts hidden and is shown only while waiting for a ticket to be issued.
		workingOverlay.setVisibility(View.GONE);
	
		logger = new Logger(getBaseContext());
		
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		ticket = ((MobilbilletterApplication) getApplication()).buyTicketContext;
		if( ticket != null )
			ticket.updateProductList();
		countdownTimer = TicketCountDown.getInstance();
		// Each countdown change now calls displayExpireTime on this activity.
		countdownTimer.setCountdownListener( countdownListener );
		
		findViews();
		
		state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;
		
		Log.d( this.getClass().getSimpleName(), "state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;" );
		
		Bundle bundle = getIntent().getExtras();
		
		// Only a true "buyTheTicket" extra switches to buying; a missing bundle or a false value
		// keeps the history state.
		if( (bundle != null) && bundle.getBoolean("buyTheTicket") )
		{
			state = SHOWTICKET_STATE_FINALIZETICKETBUYING;
			runBuy = true;

			Log.d( this.getClass().getSimpleName(), "state = SHOWTICKET_STATE_FINALIZETICKETBUYING;" );
		}
		
		
		// With no ticket only the alert is shown; no request is sent and nothing is scheduled.
		if( ticket == null )
		{
			Log.d( this.getClass().getSimpleName(), "2 buyTicketContext: " + ticket );
			ErrorHandler.launchFancyAlertWithoutErrorCode( "Fejl", getString( R.string.show_ticket_error_missing_serial ), this );
		}
		else
		{
			if( state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY )
			{
				Log.d( this.getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY ) " );
				
				// Loads the locally stored copy into ticket by its serial; if this fails, or the
				// status is neither delivered nor ordered, nothing is shown here and the server
				// fetch below fills the view.
				boolean ok = mTicket.getStoredTicket(ticket, ticket.getSerial());
				
				// scenario 2
				
				if(ok && ticket.getLastStatus() == TICKETSTATUS_DELIVERED)
				{
					Log.d( this.getClass().getSimpleName(), "fill ticket with local data" );
					
					
					// A delivered ticket is shown at once from local data, and the fetch below
					// refreshes it afterwards.
					header.setZoneColor(ticket.getNumZones());
					ticketView.showTicket(ticket);
					Log.d( this.getClass().getSimpleName(), "if(ok && ticket.getLastStatus() == 32)" );

					countdownTimer.start();
				}
				else if(ok && ticket.getLastStatus() == TICKETSTATUS_ORDERED)
				{
					// issue remote command to dmm to fetch ticket information from the server again
					// and display the progress indicator to the user
					Log.d( this.getClass().getSimpleName(), "if(ok && ticket.getLastStatus() == 8) - state = SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET;" );
				
					// scenario 3
					state = SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET;
					showIssuingTheTicketView();
				}
			}

			
			else if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )
			{
				Log.d( this.getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )" );

				showIssuingTheTicketView();
			}
			else
			{
				Log.d( this.getClass().getSimpleName(), "huston we got a problem - there is something that we didnt consider going on in ShowTicket" );
			}
			
			// A second dispatch is needed because the first block may have moved the state to
			// waiting, which must also trigger a fetch.
			if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )
			{
				Log.d( this.getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )" );
				
				if( runBuy )
				{
					// Cleared before the call so the purchase is sent only once.
					runBuy = false;
					
					// scenario 1
					
					Log.d( this.getClass().getSimpleName(), "BuyTicket using buyTicketContext: " + ticket );
					mTicket.buyTicket(ticket, buyTicketCallback, true);
				}
			}
			else if( state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY )
			{
				Log.d( this.getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY )" );
				getTicketInfo();
			}
			else if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET )
			{
				Log.d( this.getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET ) " );

				getTicketInfo();
			}				
		}				
	}

	/**
	 * Shows the overlay only; which texts and spinner appear inside it is set by
	 * showTicketViewAndDetermineNextAction and displayTimeoutText.
	 */
	private void showIssuingTheTicketView()
	{
		Log.d( this.getClass().getSimpleName(), "workingOverlay.setVisibility(View.VISIBLE);2" );
		
		workingOverlay.setVisibility(View.VISIBLE);
	}
	

	

	/**
	 * Toggles the zoomed ticket: zooming in slides the header and tab bar out, zooming out brings
	 * them back. The check reads the zoom state before it is flipped below.
	 */
	View.OnClickListener onTicketPressed = new View.OnClickListener()
	{   		
		@Override
		public void onClick(View view)
		{
			if( ticketView.isZoomed() )
			{

				header.setVisibility(View.VISIBLE);
				header.startAnimation(AnimationUtils.loadAnimation(ShowTicketActivity.this, R.anim.header_slide_down));
				naviTabBar.setVisibility(View.VISIBLE);
				naviTabBar.startAnimation(AnimationUtils.loadAnimation(ShowTicketActivity.this, R.anim.tabbar_slide_up));

			}
			else
			{
				header.startAnimation(AnimationUtils.loadAnimation(ShowTicketActivity.this, R.anim.header_slide_up));
				header.setVisibility(View.GONE);
				naviTabBar.startAnimation(AnimationUtils.loadAnimation(ShowTicketActivity.this, R.anim.tabbar_slide_down));
				naviTabBar.setVisibility(View.GONE);

			}
			
			ticketView.setZoomed( !ticketView.isZoomed() );
			ticketView.invalidate();
		}
	};	
	
	private void findViews()
	{
		
		ticketView = (TicketView)findViewById(R.id.ticket_view);
		ticketView.setOnClickListener(onTicketPressed);
		// The ticket view starts hidden until a ticket is passed to showTicket.
		ticketView.setVisibility(View.GONE);
		
		header = (HeaderController) findViewById(R.id.ticket_header);
		header.setTitle("Billet");
		
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
	}
	
	/**
	 * Fetches the ticket from the server by serial; the reply goes to onGetTicketResponse.
	 */
	private void getTicketInfo()
	{
		mTicket.getTicket(ticket.getSerial(), onGetTicketResponse);
	}

	


	private static final int SECONDS_BEFORE_INVALID_APPEARS = 7200;

	/**
	 * Handles the purchase reply when ErrorHandler has not fully dealt with it: a return code
	 * other than -1 raises an alert, yet the response ticket still replaces the current one and is
	 * fetched if it has a serial.
	 */
	Handler buyTicketCallback = new Handler()
	{
		public void handleMessage(Message msg)
		{
			mTicketBuyTicketResponse response = (mTicketBuyTicketResponse)msg.obj;
			Log.d( getClass().getSimpleName(), "response: " + response.toString() );
			
			if (!ErrorHandler.handleMTicketResponse(response, ShowTicketActivity.this, ErrorHandler.HANDLE_ALL))
			{
				if( response.getReturnCode() != -1 )
				{
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(),"Fejl", response.getErrorMsg(), ShowTicketActivity.this);
				}
				
				// Forsøg at hente oplysninger om billetten, som vi allerede har
				ticket = response.getTicket();

				if (ticket.getSerial() != null)
				{
					mTicket.getTicket(ticket.getSerial(), onGetTicketResponse);
				}
			}
		}
	};

	/**
	 * Handles a fetch reply: a return code other than -1 shows that error, -1 with no ticket shows
	 * a missing-serial alert, otherwise the new ticket is shown. An end time of -1 means no expiry
	 * is known, so the ticket is forced into the error state and pending rechecks are cancelled
	 * before it is shown.
	 */
	Handler onGetTicketResponse = new Handler()
	{
		@SuppressWarnings("unused")
		private int retriesBeforeFail;

		public void handleMessage(Message msg)
		{
			mTicketGetTicketResponse response = (mTicketGetTicketResponse)msg.obj;
			if (!ErrorHandler.handleMTicketResponse(response, ShowTicketActivity.this, ErrorHandler.HANDLE_ALL))
			{
				if( response.getReturnCode() != -1 )
				{
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(),"Fejl", response.getErrorMsg(), ShowTicketActivity.this);
				}
				else if (response.getTicket() == null)
				{
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(),"Ingen billet data", getString( R.string.show_ticket_error_missing_serial), ShowTicketActivity.this);
				}
				else
				{
					ticket = response.getTicket();
					
					if((ticket != null) && ticket.getEnd() == -1)
					{
						retriesBeforeFail = 0; // never used;
						
						ticket.setState(TICKETSTATUS_ERROR); // Forces error-text
						
						recheckValidity.removeMessages(1);
						
						ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", getString( R.string.show_ticket_no_expire_time), ShowTicketActivity.this);
						
						showTicketViewAndDetermineNextAction();
						// Called after showTicket so that the forced error state shows in the
						// ticket's texts.
						ticketView.updateTicketTexts();
					}
					else
					{
						showTicketViewAndDetermineNextAction();
					}
				}
			}
		}


	};

	/**
	 * Swaps the waiting text for the timeout text and hides the spinner; the overlay itself stays
	 * visible.
	 */
	private void displayTimeoutText()
	{
		workingOverlay.findViewById(R.id.textView2).setVisibility(View.GONE);
		workingOverlay.findViewById(R.id.textView3).setVisibility(View.VISIBLE);	
		workingOverlay.findViewById(R.id.progressBar).setVisibility(View.GONE);
	}
	
	/**
	 * An ordered ticket keeps the overlay up and schedules one recheck in 5000 ms, removing any
	 * pending one first so only one is ever queued. Any other status hides the overlay, shows the
	 * ticket (fading it in unless a purchase was being finalized), returns to the history state
	 * and starts the countdown.
	 */
	private void showTicketViewAndDetermineNextAction()
	{   
		Log.d( this.getClass().getSimpleName(), "ticket.getLastStatus(): " + ticket.getLastStatus() );
		
		if ( ticket.getLastStatus() == TICKETSTATUS_ORDERED)
		{
			state = SHOWTICKET_STATE_FINALIZETICKETBUYING;
			
			Log.d( this.getClass().getSimpleName(), "workingOverlay.setVisibility(View.VISIBLE);3" );
			workingOverlay.setVisibility(View.VISIBLE);	
			
			workingOverlay.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
			workingOverlay.findViewById(R.id.textView3).setVisibility(View.GONE);
			workingOverlay.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);	
			
			Log.d( this.getClass().getSimpleName(), "ticket.getLastStatus() == DmmConstants.TICKETSTATUS_ORDERED" );
			recheckValidity.removeMessages(1);
			recheckValidity.sendEmptyMessageDelayed(1, 5000);
		}
		else
		{
			// Restarts the 30-second waiting window for the next time a ticket is still ordered.
			waitedSince = -1; // Reset
			
			if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )
			{
				Log.d( this.getClass().getSimpleName(), "workingOverlay.setVisibility(View.GONE);4" );				
				workingOverlay.setVisibility(View.GONE);
				header.setZoneColor(ticket.getNumZones());
				Log.d( this.getClass().getSimpleName(), "1 showTicket: " + ticket );
				ticketView.showTicket(ticket);
				
				state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;
			}
			else if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET )
			{
				Log.d( this.getClass().getSimpleName(), "workingOverlay.setVisibility(View.GONE);5" );
				workingOverlay.setVisibility(View.GONE);
				header.setZoneColor(ticket.getNumZones());
				
				ticketView.startAnimation(AnimationUtils.loadAnimation(ShowTicketActivity.this, R.anim.fadein));

				Log.d( this.getClass().getSimpleName(), "2 showTicket: " + ticket );
				ticketView.showTicket(ticket);

				state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;
			}
			else
			{
				Log.d( this.getClass().getSimpleName(), "workingOverlay.setVisibility(View.GONE);6" );
				workingOverlay.setVisibility(View.GONE);
				header.setZoneColor(ticket.getNumZones());
				
				ticketView.startAnimation(AnimationUtils.loadAnimation(ShowTicketActivity.this, R.anim.fadein));

				Log.d( this.getClass().getSimpleName(), "3 showTicket: " + ticket );
				ticketView.showTicket(ticket);

				state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;
			}
			
			countdownTimer.start();
		}
	}

	
	
	/**
	 * Seconds left are end minus now, both in seconds, plus the server time offset: end 10000, now
	 * 9000, offset 20 gives 1020, shown as 00:17:00. An error state or expiry stops the countdown;
	 * an ordered ticket changes nothing.
	 */
	private void displayExpireTime()
	{
		if( ticket != null );
	
		// Display expire-time

		long secondsLeftForTicket = 0;

		// For offline data secondsLeftForTicket stays 0, so an unexpired ticket shows 00:00:00.
		if (!ticket.isOfflineData())
		{
			Date nowDate = new Date();
			long now = nowDate.getTime() / 1000;
			secondsLeftForTicket = ticket.getEnd() - now + mTicket.getServerTimeOffset();
		}
		
		if( ticket.getLastStatus() != TICKETSTATUS_ORDERED )
		{
			if (ticket.getErrorState() != 0)
			{
				// Display error
				header.setTitle("Fejl");				
				ticketView.setInvalidImage(true);
				ticketView.hideSecondsLeft();
				ticketView.stopFrontCenterAnimation();
				countdownTimer.stop();
			}
			else if (secondsLeftForTicket >= 0 && !ticket.isExpired())
			{
				// Display expire-time
				ticketView.showSecondsLeft();
				ticketView.setSecondsLeft(formatLongTimeToString(secondsLeftForTicket));
			}
			else
			{
				ticketView.setExpiredImage(true);
				ticketView.hideSecondsLeft();
				ticketView.stopFrontCenterAnimation();
				countdownTimer.stop();				
			}
		}
	}
	
	
	/**
	 * Each message (what = 1) refetches the ticket until more than 30000 ms have passed since the
	 * first recheck of this waiting period; after that it shows the timeout text and schedules
	 * nothing more. A reply that is still ordered queues the next recheck.
	 */
	Handler recheckValidity = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.d( this.getClass().getSimpleName(), "state = " + state );
			Log.d( this.getClass().getSimpleName(), "rechecking validity of ticket" );
			
			if( waitedSince == -1 )
				waitedSince = System.currentTimeMillis();
			
			if( System.currentTimeMillis() - waitedSince <= MILISECS_BEFORE_DISPLAYING_ERROR_TEXT )
				mTicket.getTicket(ticket.getSerial(), onGetTicketResponse);
			else{
				displayTimeoutText();
			}
		}
	};

	/**
	 * Milliseconds when the current waiting period began; -1 means no period has started.
	 */
	private long waitedSince = -1;
	
	

	private static final int MILISECS_BEFORE_DISPLAYING_ERROR_TEXT = 30000;

	/**
	 * Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, so "01:02:05". Hours
	 * are not capped, so 360000 gives "100:00:00".
	 */
	private String formatLongTimeToString(long secondsUntilFinished)
	{  
		long sec = 1;  
		long min = sec * 60;  
		long hours = min * 60;  
		long hoursRemaining = secondsUntilFinished / hours;  
		long minRemaining = (secondsUntilFinished - hoursRemaining * hours) / min;  
		long seconds = (secondsUntilFinished - hoursRemaining * hours - minRemaining * min) / sec;  
		String formatedTime = String.format("%1$02d:%2$02d:%3$02d", hoursRemaining, minRemaining, seconds);
		return formatedTime;
	}


	/**
	 * Only changes are handled; the finish callback does nothing.
	 */
	TicketCountDown.CountdownListener countdownListener = new TicketCountDown.CountdownListener()
	{
		@Override
		public void onCountdownFinish()
		{
		}

		@Override
		public void onCountdownChange()
		{
			displayExpireTime();
		}
	};

	/**
	 * The timer is a shared singleton, so it is stopped and its listener cleared to stop calls
	 * into this destroyed activity; pending rechecks are dropped too.
	 */
	@Override
	protected void onDestroy()
	{  
		super.onDestroy();
		if (countdownTimer != null) {
			countdownTimer.stop();
			countdownTimer.setCountdownListener(null);
		}
		recheckValidity.removeMessages(1);  
	}
	
	
	/**
	 * Stops the countdown and polling while in the background; onResume starts them again through
	 * showTicketViewAndDetermineNextAction.
	 */
	@Override
	protected void onPause()
	{  
		super.onPause();
		if (countdownTimer != null)
			countdownTimer.stop();
		recheckValidity.removeMessages(1);  
	}
	
	
	@Override
	protected void onResume()
	{  
		super.onResume();
		if(ticket != null)
			showTicketViewAndDetermineNextAction();
	}
	
	
	
	
	
	/**
	 * True for returned, error or canceled status, or when the "certificate" property is missing
	 * or empty.
	 */
	private boolean isLastStatusIndicatesSomethingThatShouldBeDisplayedAsVisibleError()  
	{
		return (ticket.getLastStatus() == TICKETSTATUS_RETURNED
			|| ticket.getLastStatus() == TICKETSTATUS_ERROR 
				|| ticket.getLastStatus() == TICKETSTATUS_CANCELED
					|| ticket.getProperties().get("certificate") == null
						|| "".equals(ticket.getProperties().get("certificate")));
	}

	/**
	 * Turns the ticket only once it is being shown in the history state, not while a purchase is
	 * still in progress.
	 */
	View.OnClickListener onTurnTicketListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY)
				ticketView.turnTicket();
		}
	};
		
}
