/*
 * A row for one leg of a journey: origin and destination names with their times, plus an
 * icon-and-label tile chosen by the leg's transport type and added to a description layout.
 * onFinishInflate finds the views, setItem fills them and appends the tile, and setBackground
 * picks cell drawables and padding by row position. setItem and setBackground must run after
 * inflation, because the view fields are set only there.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSubtrip;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

public class TravelDetailInfoListItem extends RelativeLayout {

	public enum BACKGROUND {SINGLE, TOP, MIDDLE, BOTTOM};
	private View container;
	private View fill;
	private RejseplanenSubtrip item;
	private Context context;
	private TextView locLbl;
	private TextView locTimeLbl;
	private TextView dstLbl;
	private TextView dstTimeLbl;
	
	private LinearLayout descContainer;
	private HorizontalScrollView constrainContainer;
	private TextView dots;
	private final static int SPACE_FOR_DOTS = 15;
	private final static int SPACE_BETWEEN_SUBTRIPVIEWS = 10;
	
	public TravelDetailInfoListItem(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}
	
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container 	= findViewById(R.id.item_container);
        fill		= findViewById(R.id.item_fill);
        locTimeLbl 	= (TextView) findViewById(R.id.locTimeText);
        locLbl 	= (TextView) findViewById(R.id.locDescText);
        dstTimeLbl 	= (TextView) findViewById(R.id.dstTimeText);
        dstLbl 	= (TextView) findViewById(R.id.dstDescText);
        
        // Receives the transport tile built in setItem.
        descContainer = (LinearLayout) findViewById(R.id.descLayout);
    }
    
    public void setItem(RejseplanenSubtrip item) {
    	
    	this.item = item;
    	
    	locTimeLbl.setText(item.getOriginTimeString());
    	locLbl.setText(item.getOriginName());
    	
    	dstTimeLbl.setText(item.getDestinationTimeString());
    	dstLbl.setText(item.getDestinationName());
    	
    	// A new dots view is built on every call; its id is the clock's milliseconds truncated to
    	// int.
    	this.dots = new TextView(this.context);
    	this.dots.setId((int) System.currentTimeMillis());
    	this.dots.setLines(1);
    	this.dots.setText("...");
		
    	View subtripIcon = null;
    	// Type mapping, ignoring case: BUS or EXB gives the bus icon with "Bus " stripped (e.g.
    	// "Bus 2A" becomes "2A"), S gives the S-train icon, TOG or REG gives the private-line icon
    	// when the name contains "Privatbane" and the train icon otherwise, M gives the metro icon
    	// with "Metro " stripped, and WALK gives the walk icon.
    	if (item.getType().equalsIgnoreCase("BUS") || item.getType().equalsIgnoreCase("EXB")) {
    		// replaceAll treats "Bus " as a regular expression; it has no special characters, so
    		// every literal occurrence is removed.
    		subtripIcon = getSubtripViewFromResidAndName(R.drawable.bus, item.getName().replaceAll("Bus ", ""));
    	} else if (item.getType().equalsIgnoreCase("S")) {
    		subtripIcon = getSubtripViewFromResidAndName(R.drawable.s_train, item.getName());
    	} else if (item.getType().equalsIgnoreCase("TOG") || item.getType().equalsIgnoreCase("REG")) {
    		if (item.getName().indexOf("Privatbane")!=-1) {
    			subtripIcon = getSubtripViewFromResidAndName(R.drawable.private_lane_train, item.getName());
    		}
    		else {
    			subtripIcon = getSubtripViewFromResidAndName(R.drawable.ic_oer_train, item.getName());
    		}
    	} else if (item.getType().equalsIgnoreCase("M")){
    		subtripIcon = getSubtripViewFromResidAndName(R.drawable.metro, item.getName().replaceAll("Metro ", ""));
    	} else if (item.getType().equalsIgnoreCase("WALK")){
    		subtripIcon = getSubtripViewFromResidAndName(R.drawable.walk, item.getName());
    	} else if (!item.getType().equalsIgnoreCase("")){
    		Log.d(this.getClass().getSimpleName(), "type: "+item.getType());
    		subtripIcon = getSubtripViewFromResidAndName(R.drawable.walk, item.getName());
    	} else {
    		subtripIcon = null;
    	}
    	
    	// The tile is added only when a type matched, so an empty type leaves the description
    	// layout as it was.
    	if (subtripIcon != null) {
    		this.descContainer.addView(subtripIcon);
    	}

    }
    
    /**
     * This returns a container that has the image and the label inside it (on top of eachother),
     * both centered.
     */
	private View getSubtripViewFromResidAndName(int resid, String name) {
		LinearLayout.LayoutParams marginLps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout returnView = new LinearLayout(this.context);
		returnView.setLayoutParams(marginLps);
		returnView.setOrientation(LinearLayout.VERTICAL);
		returnView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		ImageView img = new ImageView(this.context);
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		// CENTER scale type draws the drawable at its own size, centred, with no scaling.
		img.setScaleType(ImageView.ScaleType.CENTER);
		img.setImageResource(resid);
		TextView label = new TextView(this.context);
		label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		label.setLines(1);
		label.setText(name);
		label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// The label is forced to black from the colour resources.
		label.setTextColor(this.context.getResources().getColor(R.color.black));
		returnView.addView(img);
		returnView.addView(label);
		return returnView;
	}
    
    public RejseplanenSubtrip getItem() {
    	return this.item;
    }
    
    /**
     * Same padding scheme as the other rows: SINGLE uses 1 dp top and bottom, TOP 2 dp, and MIDDLE
     * and BOTTOM 0 top with 2 dp bottom; the container and the fill get matching drawables.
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
