/*
 * Provides a three-button tab bar that inflates its own layout, highlights the button matching the
 * view's XML tag, and on a press opens one of three list activities. Order matters: the
 * constructor inflates the layout and wires the buttons, then onFinishInflate checks for the tab
 * container and applies the tag-based highlight and badge counts. Badges on the second and third
 * buttons come from the stored lastTicketCount and lastVoucherCount strings, which the public
 * setters update and updateCounts redraws. onWindowVisibilityChanged reapplies both the highlight
 * and the badges.
 */
package dk.velrilia.projects.midttrafik.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.activity.ConfirmOrderListActivity;
import dk.velrilia.projects.midttrafik.activity.StoredCardsListActivity;
import dk.velrilia.projects.midttrafik.activity.TicketHistoryListActivity;

public class TabController extends LinearLayout implements View.OnTouchListener {
	
    private static final String TAG = "TabController";
    /**
     * Empty initial values keep both badges hidden until a setter supplies a count.
     */
    private String lastTicketCount = "";
    private String lastVoucherCount = "";

    private LinearLayout tabRootView;
    private LayoutInflater mInflater;
    private View tabView;
    private RelativeLayout tabButton1, tabButton2, tabButton3;
    private TextView tabButton2CircleText, tabButton3CircleText;
    private mTicketInterface mTicketInterfaceImpl;
    private Context mContext;

    /**
     * The context must be an Activity whose application is MobilbilletterApplication, because it
     * is cast to both; the isInEditMode check skips that cast when the layout editor renders the
     * view.
     */
    public TabController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        if(!isInEditMode()) {
        	mTicketInterfaceImpl = ((MobilbilletterApplication)((Activity)context).getApplication()).mTicket;
    	} 
        findViewElements();
    	setupViewElements();
    	
    }
    
    private void setupViewElements(){
    	tabButton1.setOnTouchListener(this);
    	// These integer tags identify each button in onTouch and changeState, which throw for
    	// anything outside 1 to 3.
    	tabButton1.setTag(1);
    	tabButton2.setOnTouchListener(this);
    	tabButton2.setTag(2);
    	tabButton3.setOnTouchListener(this);
    	tabButton3.setTag(3);
    }

	private void findViewElements() {
		// Passing this as root attaches the inflated layout to this view, so the returned
		// tabRootView is this TabController itself and the lookups below search its new children.
		tabRootView = (LinearLayout) mInflater.inflate(R.layout.tabmenu, this);
		tabButton1 = (RelativeLayout) tabRootView.findViewById(R.id.navi_tab_button_1);	
		tabButton2 = (RelativeLayout) tabRootView.findViewById(R.id.navi_tab_button_2);
		tabButton3 = (RelativeLayout) tabRootView.findViewById(R.id.navi_tab_button_3);
		tabButton2CircleText = ((TextView) tabRootView.findViewById(R.id.navi_tab_button_2_circel));
		tabButton3CircleText = ((TextView) tabRootView.findViewById(R.id.navi_tab_button_3_circel));
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.d(TAG, "onFinishInflate");
		tabView = findViewById(R.id.navi_tab_view);
		// isShown and toggleShown dereference tabView, so a layout without this id fails here at
		// inflation rather than later.
		if(tabView == null) {
			throw new RuntimeException("Your tabbar must have id attribute as 'navi_tab_view'");
		}
		setButtonState();
		updateCounts();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the press-down event acts. Returning true consumes every event, so the later move
		// and up events still reach this listener but are ignored and cannot trigger a second
		// navigation.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			Log.d(TAG, "View clicked: "+v);
			int key = (Integer)v.getTag();
			changeState(key );
			switch (key) {
	    		case 1:
	    			Intent tab1intent = new Intent(mContext, ConfirmOrderListActivity.class);
	    			// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity
	    			// to the front and removes activities above it instead of stacking a new copy;
	    			// all three tabs use the same flags and fade transition.
	    			tab1intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    			mContext.startActivity(tab1intent);
		   			((Activity) mContext).overridePendingTransition(R.anim.shortfadein, R.anim.shortfadeout);
	    			break;
	    		case 2:
	    			Intent tab2intent = new Intent(mContext, TicketHistoryListActivity.class);
		   			tab2intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		   			mContext.startActivity(tab2intent);
		   			((Activity) mContext).overridePendingTransition(R.anim.shortfadein, R.anim.shortfadeout);
	    			break;
	    		case 3:
	    			Intent tab3intent = new Intent(mContext, StoredCardsListActivity.class);
	    			tab3intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    			mContext.startActivity(tab3intent);
	    			((Activity) mContext).overridePendingTransition(R.anim.shortfadein, R.anim.shortfadeout);
	    			break;
	    		default:
	    			throw new RuntimeException("button not known");
			}
		}
		return true;
	}
	
	@Override
	public boolean isShown(){
		return tabView.getVisibility() == View.VISIBLE; 
	}

	public void toggleShown(){
		if(isShown())
			tabView.setVisibility(View.GONE); 		
		else
			tabView.setVisibility(View.VISIBLE);
	
	}
	
	/**
	 * Unlike setButtonState, this also clears the pressed flag on the two other buttons.
	 */
	private void changeState(int newState) {
		switch (newState) {
		case 1:
			tabButton1.setPressed(true);
			tabButton1.setBackgroundResource(R.drawable.tab_highlight);
			tabButton2.setPressed(false);
			tabButton2.setBackgroundResource(android.R.color.transparent);
			tabButton3.setPressed(false);
			tabButton3.setBackgroundResource(android.R.color.transparent);
			break;
		case 2:	
			tabButton1.setPressed(false);
			tabButton1.setBackgroundResource(android.R.color.transparent);
			tabButton2.setPressed(true);
			tabButton2.setBackgroundResource(R.drawable.tab_highlight);
			tabButton3.setPressed(false);
			tabButton3.setBackgroundResource(android.R.color.transparent);
			break;
		case 3:
			tabButton1.setPressed(false);
			tabButton1.setBackgroundResource(android.R.color.transparent);
			tabButton2.setPressed(false);
			tabButton2.setBackgroundResource(android.R.color.transparent);
			tabButton3.setPressed(true);
			tabButton3.setBackgroundResource(R.drawable.tab_highlight);
			break;
		default:
			throw new RuntimeException("set tag in range 1-3");
			
		}
	}
	
	private void setButtonState(){
		try {
			// The view's tag, set in XML, must be a String holding 1, 2 or 3. A null or
			// non-numeric tag makes parseInt throw NumberFormatException, which is rethrown as a
			// RuntimeException, and a non-String tag fails the cast.
			String tag = (String)getTag();
			switch (Integer.parseInt(tag)) {
			case 1:
				tabButton1.setPressed(true);
				tabButton1.setBackgroundResource(R.drawable.tab_highlight);
				tabButton2.setBackgroundResource(android.R.color.transparent);
				tabButton3.setBackgroundResource(android.R.color.transparent);
				break;
			case 2:	
				tabButton2.setPressed(true);
				tabButton2.setBackgroundResource(R.drawable.tab_highlight);
				tabButton1.setBackgroundResource(android.R.color.transparent);
				tabButton3.setBackgroundResource(android.R.color.transparent);
				break;
			case 3:
				tabButton3.setPressed(true);
				tabButton3.setBackgroundResource(R.drawable.tab_highlight);
				tabButton1.setBackgroundResource(android.R.color.transparent);
				tabButton2.setBackgroundResource(android.R.color.transparent);
				break;
			default:
				throw new RuntimeException("set tag in range 1-3");
					
			}
		} catch (NumberFormatException e) {
			throw new RuntimeException("set tag must be a number between 1-3");
		}
	}
	
	private void updateCounts() {
		// A badge is hidden when its count is null, empty or exactly "0"; any other string, such
		// as "5" or "00", is shown verbatim.
		if (lastTicketCount == null || lastTicketCount.length() <= 0 || "0".equalsIgnoreCase(lastTicketCount)) {
			tabButton2CircleText.setVisibility(View.GONE);
		} else {
			tabButton2CircleText.setText(lastTicketCount);
			tabButton2CircleText.setVisibility(View.VISIBLE);
		}
		if (lastVoucherCount == null || lastVoucherCount.length() <= 0 || "0".equalsIgnoreCase(lastVoucherCount)) {
			tabButton3CircleText.setVisibility(View.GONE);
		} else {
			tabButton3CircleText.setText(lastVoucherCount);
			tabButton3CircleText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		Log.d(TAG, "onWindowVisibilityChanged " + this);
		// This runs on every window visibility change, so the highlight returns to the tag's
		// button even after a touch moved it with changeState.
		setButtonState();
		updateCounts();
	}

	public void setVoucherCount(String newCount){
		lastVoucherCount = newCount;
		updateCounts();
	}
	
	public void setTicketCount(String newCount){
		lastTicketCount = newCount;
		updateCounts();
	}
	
	/**
	 * Both counts are set before a single redraw, so no mixed state appears between two separate
	 * setter calls.
	 */
	public void setCounts(String ticketCount, String voucherCount){
		lastTicketCount = ticketCount;
		lastVoucherCount = voucherCount;
		updateCounts();
	}

}
