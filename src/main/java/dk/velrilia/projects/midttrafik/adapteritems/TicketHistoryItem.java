/*
 * A list row that shows one ticket: a coloured lamp for its state, its end date, its start and end
 * clock times, and a cell background that depends on where the row sits in a group.
 * onFinishInflate looks up the child views once, so setItem and setBackground work only after the
 * layout has been inflated. setItem stores the ticket, fills the lamp and texts, and tags the row
 * with the ticket serial.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.MidttrafikConstants;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TicketHistoryItem extends RelativeLayout {

	/**
	 * Where the row sits in a run of rows; setBackground turns this into rounded-corner drawables
	 * and vertical padding.
	 */
	public enum BACKGROUND {SINGLE, TOP, MIDDLE, BOTTOM};
	private View container;
	private View fill;
	private TextView typeText;
	private TextView timeText;
	private TextView dateText;
	private ImageView lampView;
	private Ticket item;
	/**
	 * Kept to reach the application object in setItem and to convert dp to pixels in
	 * setBackground.
	 */
	private Context context;
	
	public TicketHistoryItem(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}
	
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation, so the lookups happen here; before this point the
        // view fields are null.
        this.dateText = (TextView)findViewById(R.id.dateText);
        this.timeText = (TextView)findViewById(R.id.timeText);
        this.typeText = (TextView)findViewById(R.id.typeText);
        
        this.lampView = (ImageView) findViewById(R.id.lamp);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);
    }
    
    public void setItem(Ticket item) {
    	this.item = item;
    	Log.d(this.getClass().getSimpleName(),"lastStatus: "+item.getLastStatus()+" error:"+item.getError());
    	// Lamp precedence: a visible error always gives red, an ordered status gives yellow, and
    	// only otherwise is the remaining time checked.
    	if (item.isLastStatusIndicatesSomethingThatShouldBeDisplayedAsVisibleError()) {
    		lampView.setImageResource(R.drawable.buttonred);
    	}
    	else if (item.getLastStatus() == MidttrafikConstants.TICKETSTATUS_ORDERED) {
    		lampView.setImageResource(R.drawable.buttonyellow);
    	}
    	else {
    		// Seconds left until the ticket ends, corrected by the server time offset
    		long validTest = item.getEnd()-(System.currentTimeMillis()/1000)+((MobilbilletterApplication)context.getApplicationContext()).mTicket.getServerTimeOffset();
    		// Green needs positive remaining seconds and a ticket not flagged expired; e.g. end
    		// 1000, now 990, offset 5 gives 1000-990+5 = 15, so green; a result of 0 or less gives
    		// red.
    		if (0<validTest&&!item.isExpired()) {
    			lampView.setImageResource(R.drawable.buttongreen);
    		}
    		else {
    			lampView.setImageResource(R.drawable.buttonred);
    		}
    	}
    	
    	SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");
		
		// End and start are epoch seconds, so they are multiplied by 1000 to get the milliseconds
		// Date expects.
		String dateAndTime = formatter.format(new Date(item.getEnd()*1000L));
		SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
		String endTime = formatterTime.format(new Date(item.getEnd()*1000L));
		String startTime = formatterTime.format(new Date(item.getStart()*1000L));

		this.dateText.setText(dateAndTime);
        dateText.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        // timeText shows the start time and typeText the end time.
        this.timeText.setText(startTime);
        timeText.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        this.typeText.setText(endTime);
        typeText.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        // Tags the row with the ticket serial so the row can be matched to its ticket from the
        // view alone.
        setTag(item.getSerial());
    }
    
    public Ticket getItem() {
    	return this.item;
    }
    
    /**
     * SINGLE pads 1 dp top and bottom, TOP pads 2 dp top and bottom, and MIDDLE and BOTTOM pad 0
     * top and 2 dp bottom; left and right padding are kept, and container and fill get matching
     * drawables.
     */
    public void setBackground(BACKGROUND cellBg) {
    	switch(cellBg) {
    	case SINGLE:
    		container.setPadding(container.getPaddingLeft(), 
    								Math.round(Tools.dipToPx(context,1)),
    								container.getPaddingRight(), 
    								Math.round(Tools.dipToPx(context,1)));
    		container.setBackgroundResource(R.drawable.cell_container_single);
    		fill.setBackgroundResource(R.drawable.cell_fill_single);
    		break;
    	case TOP:
    		container.setPadding(container.getPaddingLeft(), 
    								Math.round(Tools.dipToPx(context,2)),
    								container.getPaddingRight(), 
    								Math.round(Tools.dipToPx(context,2)));	
    		container.setBackgroundResource(R.drawable.cell_container_top);
    		fill.setBackgroundResource(R.drawable.cell_fill_top);
    		break;
    	case MIDDLE:
    		container.setPadding(container.getPaddingLeft(), 
    								0,
    								container.getPaddingRight(), 
    								Math.round(Tools.dipToPx(context,2)));
    		container.setBackgroundResource(R.drawable.cell_container_middle);
    		fill.setBackgroundResource(R.drawable.cell_fill_middle);
    		break;
    	case BOTTOM:
    		container.setPadding(container.getPaddingLeft(), 
    								0, 
    								container.getPaddingRight(), 
    								Math.round(Tools.dipToPx(context,2)));	
    		container.setBackgroundResource(R.drawable.cell_container_bottom);
    		fill.setBackgroundResource(R.drawable.cell_fill_bottom);
    		break;
    	}
    }
}
