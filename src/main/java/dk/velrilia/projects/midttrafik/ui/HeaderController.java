/*
 * Navigation bar view that inflates its layout into itself and shows a title, or an image, between
 * two optional buttons. The child views are looked up once in the constructor; after inflation the
 * buttons and image are hidden and the stored title is shown. A zone number picks the bar and
 * button backgrounds by index from two resource arrays. They are applied at setup, except in the
 * layout editor preview, and again on each setZoneColor call.
 */
package dk.velrilia.projects.midttrafik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.R;

public class HeaderController extends RelativeLayout {
	
	private TextView titleView;
	private RelativeLayout background;
	
	private Button rightBtn;
	private Button leftBtn;
	
  
	private Context mContext;
	
	private Drawable backgroundDrawable;
	private Drawable buttonDrawable;
	
	private String mTitle = "";
	
	/**
	 * Index into both background arrays; a value outside an array keeps the drawable already
	 * loaded.
	 */
	private int mZoneNr = 0;
	
	private ImageView imageView;
	
	private LayoutInflater mInflater;
	
	public HeaderController(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		mInflater = LayoutInflater.from(context);
		mContext = context;
		findViewElements();
	}

	@Override
    protected void onFinishInflate() {
       super.onFinishInflate();
       
       setupDefaultView();
    }
	
	private void findViewElements() {
		
		// Inflating with this view as root attaches the layout's children to it and returns this
		// view, so the lookups below search it.
		RelativeLayout v = ( RelativeLayout ) mInflater.inflate( R.layout.navigationbar, this );
		
		titleView = (TextView) v.findViewById(R.id.titleView);
		rightBtn = (Button) v.findViewById(R.id.rbutton);
		leftBtn = (Button) v.findViewById(R.id.lbutton);
		background = (RelativeLayout) v.findViewById(R.id.logo_header);
		titleView.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		
		imageView = (ImageView) v.findViewById(R.id.imageView);
		
	}
	
	private void setupDefaultView() {
		this.rightBtn.setVisibility( Button.INVISIBLE );
		this.leftBtn.setVisibility( Button.INVISIBLE );
		
		this.imageView.setVisibility(View.GONE);
		
		titleView.setText( mTitle );
		
		if (!isInEditMode()) {
			setBarBackground();	
		}
		
	}
	
	private void setBarBackground() {
		getBackgroundFromSystem();
		getButtonBackgroundFromSystem();
		setBackground();
	}
	
	private void getBackgroundFromSystem() {
		TypedArray images = mContext.getResources().obtainTypedArray(R.array.header_background_img);		
		
		// Out-of-range zones leave the field untouched, for example zone 5 with a 4-entry array.
		if (images.length() > mZoneNr && mZoneNr >= 0) {
			Log.d("HEADER","Getting background image for zone "+mZoneNr);
			backgroundDrawable = images.getDrawable(mZoneNr);
			
		}
		// A TypedArray must be recycled after use; the drawable already taken from it stays
		// usable.
		images.recycle();
		
	}
	
	private void getButtonBackgroundFromSystem() {
		TypedArray images = mContext.getResources().obtainTypedArray(R.array.header_button_background_img);		
		
		if (images.length() > mZoneNr && mZoneNr >= 0) {
			Log.d("HEADER","Getting button image for zone "+mZoneNr);
			buttonDrawable = images.getDrawable(mZoneNr);
			
		}
		images.recycle();
	}
	
	
	/**
	 * Shows a drawable resource in place of the title text. A later setTitle brings the text view
	 * to the front but does not make it visible again.
	 */
	public void setImage(int resTag) {
		
		this.imageView.setImageResource( resTag );
		this.imageView.setVisibility(View.VISIBLE);
		
		titleView.setVisibility( View.GONE );
	}		
	
	/**
	 * Takes no argument, so it does not override View.setBackground(Drawable). It reloads both
	 * drawables itself and then applies them to the bar and both buttons.
	 */
	private void setBackground() {
		
		getBackgroundFromSystem();
		getButtonBackgroundFromSystem();
		
		background.setBackgroundDrawable( backgroundDrawable );

		rightBtn.setBackgroundDrawable(buttonDrawable);
		leftBtn.setBackgroundDrawable(buttonDrawable);
	}
	
	/**
	 * Applies the new zone's backgrounds at once; unlike setup, this call has no edit-mode check.
	 */
	public void setZoneColor(int newZoneNr) {
		
		mZoneNr = newZoneNr;		
		setBarBackground();
	}
	
	public void setTitle(String title) {
		
		mTitle = title;
		this.titleView.setText(mTitle);
		this.titleView.bringToFront();
		
	}
	
	/**
	 * Replaces any earlier listener and shows the button, which setup leaves invisible.
	 */
	public void setRightButton(String title, OnClickListener onRightBtnPressed) {
		
		this.rightBtn.setText( title );
		this.rightBtn.setOnClickListener( onRightBtnPressed );
		this.rightBtn.setVisibility( Button.VISIBLE );
	}
	
	/**
	 * Takes a View visibility constant such as View.GONE or View.INVISIBLE.
	 */
	public void setRightButtonVisibility(int visibility) {
		
		this.rightBtn.setVisibility( visibility );
	}
	
	public void setLeftButton(String title, OnClickListener onLeftBtnPressed) {
		
		this.leftBtn.setText( title );
		this.leftBtn.setOnClickListener( onLeftBtnPressed );
		this.leftBtn.setVisibility( Button.VISIBLE );
	}
	
	public void setLeftButtonVisibility(int visibility) {
		this.leftBtn.setVisibility( visibility );
	}
}
