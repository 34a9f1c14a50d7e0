package dk.velrilia.projects.midttrafik.utils;

import android.os.CountDownTimer;

import com.velrilia.ticketappframework.services.model.Ticket;

/**
 * Countdown timer that notifies a listener every second, used for rendering
 * countdown to an active ticket in a view.
 * 
 */
public class TicketCountDown
{

	private static final int COUNTDOWN_INTERVAL = 1000;

	private CountDownTimer currentTimer;

	private CountdownListener countdownListener;

	private boolean started = false;

	private Ticket currentTicket = null;

	/**
	 * Created eagerly, so one timer, listener and started flag are shared by every caller.
	 */
	private static final TicketCountDown instance = new TicketCountDown();

	/**
	 * Get the instance of TicketCountDown
	 * 
	 * @return the shared instance
	 */
	public static TicketCountDown getInstance()
	{
		return instance;
	}

	public void setCountdownListener(CountdownListener countdownListener)
	{
		this.countdownListener = countdownListener;
	}

	public boolean isStarted()
	{
		return started;
	}

	/**
	 * Start the countdown timer
	 * 
	 * @return true if the timer was started, false if it was already running
	 */
	public boolean start()
	{
		if (started)
		{
			return false;
		}
		started = true;
		// A Long.MAX_VALUE duration means ticks continue until stop() cancels the timer; onFinish
		// is not reached in practice.
		currentTimer = new CountDownTimer(Long.MAX_VALUE, COUNTDOWN_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished)
			{
				// Notify the listener on every tick
				if (countdownListener != null)
				{
					countdownListener.onCountdownChange();
				}

			}

			@Override
			public void onFinish()
			{
				countdownListener.onCountdownFinish();
				started = false;
			}
		}.start();
		return true;
	}

	public boolean stop()
	{
		// Calling stop when not started does nothing and returns false. A successful stop also
		// clears currentTicket.
		if (started && currentTimer != null)
		{
			currentTimer.cancel();
			currentTicket = null;
			started = false;
			return true;
		}
		else
		{
			return false;
		}
	}

	public interface CountdownListener
	{
		/**
		 * Called when the countdown has change
		 */
		public void onCountdownChange();

		/**
		 * Called when the countdown has finished
		 */
		public void onCountdownFinish();
	}
}
