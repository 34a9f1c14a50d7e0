/*
 * A row for one trip suggestion: a zone count and a horizontal strip of transport tiles, cut in
 * onLayout to what fits and followed by "..." when tiles were dropped. setItem tags several views
 * with the trip, builds one tile per leg with spacing, and appends the dots view last. onLayout
 * then measures against the scroll view's width, removes tiles that do not fit, and drops the dots
 * when every tile fits. Touches on the strip are forwarded to the hosting TravelplanListActivity
 * as row clicks.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSubtrip;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.activity.TravelplanListActivity;
import dk.velrilia.projects.midttrafik.utils.Tools;

public class TravelplanListItem extends RelativeLayout {
	
	public enum BACKGROUND {SINGLE, TOP, MIDDLE, BOTTOM};
	private View container;
	private View fill;
	private RejseplanenTrip item;
	private Context context;
	private TextView zoneText;
	private LinearLayout descContainer;
	private ImageView detailBtn;
	/**
	 * The view with id relativeLayout, tagged with the trip in setItem.
	 */
	private View trigger;
	
	/**
	 * Its width is the space onLayout allows for the tiles.
	 */
	private HorizontalScrollView constrainContainer;
	private TextView dots;
	/**
	 * Dots reserve 15 dp at the end of the strip; tiles after the first get 10 dp of left padding.
	 */
	private final static int SPACE_FOR_DOTS = 15;
	private final static int SPACE_BETWEEN_SUBTRIPVIEWS = 10;
	
	public TravelplanListItem(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}
	
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.zoneText 	= (TextView) 	findViewById(R.id.zoneText);
        this.descContainer = (LinearLayout) findViewById(R.id.descLayout);
        this.detailBtn 	= (ImageView) 	findViewById(R.id.detailButton);
        this.container 	= 				findViewById(R.id.item_container);
        this.fill 		= 				findViewById(R.id.item_fill);
        this.trigger	=				findViewById(R.id.relativeLayout);
        
        this.constrainContainer		=				(HorizontalScrollView)findViewById(R.id.scrollView);
        // Returning true consumes every touch, so the strip never scrolls, and the up event that
        // ends a tap reports a row click. The context must be a TravelplanListActivity or the
        // cast throws ClassCastException.
        this.constrainContainer.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The tag is set on every touch, so onRowClicked gets the current trip through the
				// view even if setItem has replaced it.
				v.setTag(item);
				if (event.getAction() == MotionEvent.ACTION_UP)
					((TravelplanListActivity)context).onRowClicked(v);
		    	return true;
			}
		});
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
    	Log.d(this.getClass().getSimpleName(),"onLayout");
    	
    	// The superclass lays out the children first, so the strip's width read below reflects the
    	// current layout.
    	super.onLayout(changed, l, t, r, b);
    	
    	// Remove the subtrip views that don't fit, keeping room for the dots
    	boolean overflow = false;
    	float measuredWidth = 0;
    	for (int i = 0; i < descContainer.getChildCount(); i++) {
			View child = descContainer.getChildAt(i);

			// Example at 1 px per dp: strip 300, tiles 120, 120 and 80, then dots; 300 < 135 is
			// false (total 120), 180 < 135 is false (240), 60 < 95 is true so the third tile is
			// removed, and the dots stay as the trailing marker. Once overflow is set, every later
			// tile is removed.
			if ( constrainContainer.getWidth()- measuredWidth < child.getMeasuredWidth()+Math.round(Tools.dipToPx(context, SPACE_FOR_DOTS))
		    	|| overflow) {
				Log.d(this.getClass().getSimpleName(),"DAMN!! "+(constrainContainer.getWidth()-measuredWidth));
		    	overflow = true;
		    	
		    	if (child != dots) {
		    		descContainer.removeView(child);
		    		i--; // the next child has moved into this index
		    	}
			}
			measuredWidth+=child.getMeasuredWidth();
    	}
    	
    	// With no overflow every tile fits, so the dots are taken out.
    	if (!overflow) {
    		Log.d(this.getClass().getSimpleName(),"removeView");
    		descContainer.removeView(dots);
    	}
    }
    
    public void setItem(RejseplanenTrip item) {
    	this.item = item;
    	// The trip is stored as the tag of the detail button, the strip and the trigger, so
    	// handlers can read it from whichever view they receive.
    	detailBtn.setTag(item);
    	constrainContainer.setTag(item);
    	trigger.setTag(item);
    	// Shows the zone count followed by " Zoner".
    	this.zoneText.setText(item.getTicketZones()+" Zoner");
		
    	// The dots are rebuilt on every call; the id is the clock's milliseconds truncated to int.
    	this.dots = new TextView(this.context);
    	this.dots.setId((int) System.currentTimeMillis());
    	this.dots.setLines(1);
    	this.dots.setText("...");
		
        for (RejseplanenSubtrip st : this.item.getSubtrips()) {
        	// Walking legs are skipped unless the trip has exactly one leg, so a walk-only trip
        	// still shows a tile.
        	if (st.getType().equalsIgnoreCase("WALK")) {
        		if (this.item.getSubtrips().size() != 1){
        			continue;
        		}
        	}
        	
        	View subtripIcon = null;
        	// Same type mapping as the journey-detail row, but an empty type skips the leg instead
        	// of adding nothing.
        	if (st.getType().equalsIgnoreCase("BUS") || st.getType().equalsIgnoreCase("EXB")) {
        		subtripIcon = getSubtripViewFromResidAndName(R.drawable.bus, st.getName().replaceAll("Bus ", ""));
        	} else if (st.getType().equalsIgnoreCase("S")) {
        		subtripIcon = getSubtripViewFromResidAndName(R.drawable.s_train, st.getName());
        	} else if (st.getType().equalsIgnoreCase("TOG") || st.getType().equalsIgnoreCase("REG")) {
        		if (st.getName().indexOf("Privatbane")!=-1) {
        			subtripIcon = getSubtripViewFromResidAndName(R.drawable.private_lane_train, st.getName());
        		}
        		else {
        			subtripIcon = getSubtripViewFromResidAndName(R.drawable.ic_oer_train, st.getName());
        		}
        	} else if (st.getType().equalsIgnoreCase("M")){
        		subtripIcon = getSubtripViewFromResidAndName(R.drawable.metro, st.getName().replaceAll("Metro ", ""));
        	} else if (st.getType().equalsIgnoreCase("WALK")){
        		subtripIcon = getSubtripViewFromResidAndName(R.drawable.walk, st.getName());
        	} else if (!st.getType().equalsIgnoreCase("")){
        		Log.d(this.getClass().getSimpleName(), "type: "+st.getType());
        		subtripIcon = getSubtripViewFromResidAndName(R.drawable.walk, st.getName());
        	} else {
        		continue;
        	}
        	
        	// Every tile after the first gets 10 dp of left padding, and the first stays flush
        	// with the strip edge.
        	if (descContainer.getChildCount() > 0) {
        		int pad = Math.round(Tools.dipToPx(context, SPACE_BETWEEN_SUBTRIPVIEWS));
        		subtripIcon.setPadding(pad, 
										0,
										0,
										0);
        	}
        	
        	this.descContainer.addView(subtripIcon);
		}
        
    	Log.d(this.getClass().getSimpleName(),"hey jeg blir kaldt nu!");
    	// The dots go last so onLayout can keep them as the trailing marker after it drops tiles.
    	descContainer.addView(dots);
    	
    }
    
    /**
     * This returns a container that has the image and the label inside it (next to eachother),
     * both vertically centered.
     */
	private View getSubtripViewFromResidAndName(int resid, String name) {
		LinearLayout.LayoutParams marginLps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout returnView = new LinearLayout(this.context);
		returnView.setLayoutParams(marginLps);
		returnView.setGravity(Gravity.CENTER_VERTICAL);
		ImageView img = new ImageView(this.context);
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
		img.setScaleType(ImageView.ScaleType.CENTER);
		img.setImageResource(resid);
		TextView label = new TextView(this.context);
		label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
		label.setLines(1);
		label.setText(name);
		label.setGravity(Gravity.CENTER_VERTICAL);
		returnView.addView(img);
		returnView.addView(label);
		return returnView;
	}
	
    public RejseplanenTrip getItem() {
    	return this.item;
    }
    
    /**
     * SINGLE pads 1 dp top and bottom, TOP 2 dp top and bottom, and MIDDLE and BOTTOM 0 top with 2
     * dp bottom; the left and right padding is kept.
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
