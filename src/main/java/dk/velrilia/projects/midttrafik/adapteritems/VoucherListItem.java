/*
 * Shows one ticket voucher as a list row: its expiry date and time, tokens remaining against the
 * initial count, and a coloured lamp for its state. Child views are looked up once in
 * onFinishInflate, so setItem and setBackground work only after the row has been inflated from
 * layout. setItem reads the server clock offset from the application object, and setBackground
 * picks drawables and vertical padding by the row's place in a grouped list.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketVoucher;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VoucherListItem extends RelativeLayout {

	/**
	 * Length of the warning window before expiry, in seconds: 60*60*24 = 86400, one day.
	 */
	private static final int TURN_ORANGE_SECONDS_LEFT = 60*60*24;
	private Context context;
	
	private mTicketVoucher item;
	private TextView dateText;
	private TextView timeText;
	private TextView balanceText;
	private TextView amountText;
	private ImageView lampView;
	private View container;
	private View fill;
	
	public VoucherListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Views are cached here rather than in the constructor because the children exist only
		// after inflation finishes; until then every view field is null.
		this.dateText = (TextView) findViewById(R.id.dateText);
		this.timeText = (TextView) findViewById(R.id.timeText);
		this.balanceText = (TextView) findViewById(R.id.balanceText);
		this.amountText = (TextView) findViewById(R.id.amountText);
		this.lampView = (ImageView) findViewById(R.id.lamp);
		this.container = findViewById(R.id.item_container);
		this.fill = findViewById(R.id.item_fill);		 
		
	}
	
	public void setItem(mTicketVoucher item) {
		this.item = item;
		
		// Current time in seconds on the server's clock: device epoch seconds plus the offset held
		// by the application's mTicket object. The application context must be a
		// MobilbilletterApplication or the cast fails.
		long now = (System.currentTimeMillis() / 1000) + ((MobilbilletterApplication)context.getApplicationContext()).mTicket.getServerTimeOffset();
		long secondsLeft = item.getExpireDate() - (System.currentTimeMillis() / 1000) + ((MobilbilletterApplication)context.getApplicationContext()).mTicket.getServerTimeOffset();
		
		// Expiry dates are epoch seconds. Example: an expiry 3600 s away gives expiry-86400 < now
		// < expiry, so the yellow branch; an expiry two days away falls to green; now equal to or
		// past expiry falls to red. In the first two branches a voucher with no tokens left is
		// shown red anyway.
		if((item.getExpireDate() - TURN_ORANGE_SECONDS_LEFT) < now && now < item.getExpireDate()) {
			//yellow
			if(item.getTokensRemaining() > 0)  
				lampView.setImageResource(R.drawable.buttonyellow);
			else
				lampView.setImageResource(R.drawable.buttonred); 
		} else if (now < item.getExpireDate()) {
			//green
			if(item.getTokensRemaining() > 0) 
				lampView.setImageResource(R.drawable.buttongreen);
			else
				lampView.setImageResource(R.drawable.buttonred);
		} else {
			//red
			lampView.setImageResource(R.drawable.buttonred);
		}
		
		// Seconds are widened to milliseconds with 1000L so the product is a long; both formats
		// use the device's default time zone.
		String currentDateString = new SimpleDateFormat("dd.MM.yy").format(new Date(item.getExpireDate()*1000L));
		String currentTimeString = new SimpleDateFormat("HH:mm").format(new Date(item.getExpireDate()*1000L));
		
		dateText.setText(currentDateString);
		timeText.setText(currentTimeString);
		balanceText.setText(item.getTokensRemaining()+"");
		amountText.setText(item.getInitialTokens()+"");
	}
	
	public mTicketVoucher getItem() {
		return item;
	}
	
	/**
	 * Sets frame and fill drawables and top/bottom padding for the row's place in a grouped list,
	 * keeping the current left and right padding. SINGLE pads 1 dp above and below, TOP 2 dp on
	 * both, and the middle and bottom cases 0 dp above and 2 dp below; the _BLUE cases reuse the
	 * MIDDLE and BOTTOM frames with a blue fill.
	 */
	public void setBackground(BACKGROUND background) {
		switch (background) {
			case SINGLE:
				container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 1)));
				container.setBackgroundResource(R.drawable.cell_container_single);
				fill.setBackgroundResource(R.drawable.cell_fill_single);
				break;
			case TOP:
				container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 2)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_top);
				fill.setBackgroundResource(R.drawable.cell_fill_top);
				break;
			case MIDDLE:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_middle);
				fill.setBackgroundResource(R.drawable.cell_fill_middle);
				break;
			case BOTTOM:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_bottom);
				fill.setBackgroundResource(R.drawable.cell_fill_bottom);
				break;
			case MIDDLE_BLUE:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_middle);
				fill.setBackgroundResource(R.drawable.cell_blue_fill_middle);
				break;
			case BOTTOM_BLUE:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_bottom);
				fill.setBackgroundResource(R.drawable.cell_blue_fill_bottom);
				break;
		}
	}
	
	/**
	 * Row positions accepted by setBackground; each constant has its own case there.
	 */
	public enum BACKGROUND {
		SINGLE, TOP, MIDDLE, BOTTOM, MIDDLE_BLUE, BOTTOM_BLUE
	}
}
