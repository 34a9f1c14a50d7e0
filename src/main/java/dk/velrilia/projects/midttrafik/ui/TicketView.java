/*
 * Renders a mobile transit ticket as a custom RelativeLayout. It inflates a front layout, which is
 * added as a child, and a back layout that starts hidden. showTicket stores the ticket, fills the
 * front texts through updateTicketTexts, starts a pair of alternating translate animations and
 * makes the view visible. updateTicketTexts fills the zone, price, validity end, passenger counts
 * and certificate lines, and shows an overlay for expired or error-state tickets. onDraw runs
 * every frame: it eases a scale factor toward a zoom target and centers the front layout.
 * turnTicket flips between the two layouts with a FlipAnimator built from both roots.
 */
package dk.velrilia.projects.midttrafik.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.MidttrafikConstants;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class is responsible for drawing and animating a mobile ticket.
 */
public class TicketView extends RelativeLayout {
	private LayoutInflater mInflater;
	private Context mContext;

	private RelativeLayout rootFront;
	private RelativeLayout rootBack;
	
	/**
	 * Stays null until showTicket is called; while it is null, updateTicketTexts does nothing.
	 */
	private Ticket mTicket = null;
	/**
	 * Records which side turnTicket last flipped to; it is toggled before the flip animation
	 * starts.
	 */
	private Boolean frontside = true;	

	private TextView mBackControlCode, mBackMsisdn, mBackType;

	private TextView mFrontFromZoneTitle, mFrontFromZoneText;

	private TextView mFrontLargeNumberCenter, mFrontNumberCenter,
			mFrontNumberRight, mFrontNumberLeft;

	private TextView mFrontDescCenter, mFrontDescRight, mFrontDescLeft;

	private TextView mFrontTimeLeft, mFrontBottomText, mFrontExpireDesc, mFrontType;

	private TextView mBackPrice, mBackFromZoneText,
			mBackValidFromDate, mBackValidToDate;

	private TextView mFrontInmodo1, mFrontInmodo2, mFrontInmodo3, mFrontInmodo4;

	private ImageView mFrontBgImg;
	private ImageView mFrontCenterImg;
	private ImageView mFrontAnimImg;
	
	private ImageView mBackCenterImg;
	private ImageView mBackAnimImg;
	
	private ImageView mFrontInvalidImg;
	private ImageView mFrontExpiredImg;
	
	private View mFrontFadedOverlay;

	/**
	 * SimpleDateFormat uses the device's default locale and time zone and is not thread-safe, so
	 * these shared instances should only be used on the UI thread.
	 */
	SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
	SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yy");
	
	private AnimationDrawable mFrontAnimation, mBackAnimation;
	/**
	 * Gates the restart chain in the anti-cheat animation listener; stopFrontCenterAnimation
	 * clears it so the ping-pong ends after the current run.
	 */
	private boolean runAnimation = false;
	
	//Anti-cheat animation shit
	private Animation mAntiCheatAnimation;
	private Animation mAntiCheatAnimation2;
	private mTicketInterface mTicketInterface;
	
	private boolean isZoomed = false;
	private boolean hasAnimated = false;
	/**
	 * Current drawn zoom factor, where 1 means unzoomed; onDraw moves it toward height divided by
	 * unzoomedHeight while zoomed and back to 1 otherwise.
	 */
	private float scale = 1f;
	/**
	 * Captured by onDraw only on frames where the view is unzoomed and scale has settled at 1, so
	 * it holds the resting height the zoom target is measured against.
	 */
	private float unzoomedHeight;
	private float unzoomedWidth;
	private RelativeLayout.LayoutParams unzoomedLayout;
	/**
	 * Time of the previous onDraw call, used to make the scale speed independent of frame rate.
	 */
	private long lastFrameTimestamp;

	/**
	 * On end, this listener sets hasAnimated and clears whatever animation is attached to this
	 * view; the other two callbacks only log.
	 */
	Animation.AnimationListener onScaleAnimationDone = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			hasAnimated = true;
			TicketView.this.clearAnimation();
			Log.d(getClass().getSimpleName(), "onAnimationEnd");
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			Log.d(getClass().getSimpleName(), "onAnimationRepeat");
		}

		@Override
		public void onAnimationStart(Animation animation) {
			Log.d(getClass().getSimpleName(), "onAnimationStart");
		}
	};
	
	/**
	 * The context must be an Activity whose Application is a MobilbilletterApplication; otherwise
	 * the cast below throws a ClassCastException outside edit mode.
	 */
	public TicketView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		
		//Inflate views
		rootFront = (RelativeLayout)mInflater.inflate(R.layout.ticket_front_view, null);
		// Both layouts are inflated with a null parent, so layout_ attributes on their root
		// elements are not applied.
		rootBack = (RelativeLayout)mInflater.inflate(R.layout.ticket_back_view, null);
		
		//Hide back view
		rootBack.setVisibility(GONE);
		addView(rootFront);
		
		// Must run after both inflations, because it looks up every child view inside rootFront
		// and rootBack.
		findViewElements();
		
		// The layout editor has no real Activity or Application, so the ticket interface is
		// fetched only at runtime.
		if(!isInEditMode()){
			mTicketInterface = ((MobilbilletterApplication)((Activity)mContext).getApplication()).mTicket;	
		}

		//Setup Anti Cheat animation
		mAntiCheatAnimation = AnimationUtils.loadAnimation(mContext, R.anim.translate_right);
		mAntiCheatAnimation2 = AnimationUtils.loadAnimation(mContext, R.anim.translate_from_minus_to_positive_right);
		
		// Seeds the frame clock so the first onDraw delta measures time since construction rather
		// than since the epoch.
		lastFrameTimestamp = System.currentTimeMillis();
		
		// ViewGroups skip onDraw by default; without this the zoom and centering code would never
		// run.
		setWillNotDraw(false);
	}


	/**
	 * Setup up view and fonts and get a reference to all draw able
	 * elements on the ticket
	 */
	private void findViewElements() {
		//Front side
		mFrontBgImg = (ImageView)rootFront.findViewById(R.id.ticket_front_background_image);
		mFrontCenterImg = (ImageView)rootFront.findViewById(R.id.ticket_anticheat_image1);
		mFrontAnimImg = (ImageView)rootFront.findViewById(R.id.ticket_anticheat_image2);
		
		mFrontFromZoneTitle = (TextView)rootFront.findViewById(R.id.ticket_front_from_zone_text_title);
		mFrontFromZoneText = (TextView)rootFront.findViewById(R.id.ticket_front_from_zone_text);
		
		mFrontLargeNumberCenter = (TextView)rootFront.findViewById(R.id.ticket_front_center_count_large);		
		mFrontNumberCenter = (TextView)rootFront.findViewById(R.id.ticket_front_center_count);
		mFrontNumberRight = (TextView)rootFront.findViewById(R.id.ticket_front_right_count);
		mFrontNumberLeft = (TextView)rootFront.findViewById(R.id.ticket_front_left_count);
		
		mFrontDescCenter = (TextView)rootFront.findViewById(R.id.ticket_front_center_desc);
		mFrontDescRight = (TextView)rootFront.findViewById(R.id.ticket_front_right_desc);
		mFrontDescLeft = (TextView)rootFront.findViewById(R.id.ticket_front_left_desc);
		
		mFrontType = (TextView)rootFront.findViewById(R.id.ticket_front_type_text);
		
		mFrontInmodo1 = (TextView)rootFront.findViewById(R.id.ticket_inmodo1);
		mFrontInmodo2 = (TextView)rootFront.findViewById(R.id.ticket_inmodo2);
		mFrontInmodo3 = (TextView)rootFront.findViewById(R.id.ticket_inmodo3);
		mFrontInmodo4 = (TextView)rootFront.findViewById(R.id.ticket_inmodo4);
		
		mFrontInvalidImg = (ImageView)rootFront.findViewById(R.id.ticket_center_image_invalid);
		mFrontExpiredImg = (ImageView)rootFront.findViewById(R.id.ticket_center_image_expired);
		mFrontFadedOverlay = rootFront.findViewById(R.id.ticket_front_fadedown_overlay);
		
		
		mFrontExpireDesc = (TextView)rootFront.findViewById(R.id.ticket_front_expires_in);
		mFrontTimeLeft = (TextView)rootFront.findViewById(R.id.ticket_front_timeleft);
		
		mFrontBottomText = (TextView)rootFront.findViewById(R.id.ticket_front_bottom_text);
		
		// Typefaces come from the shared AppFonts.fonts map by name, so those fonts must be loaded
		// into it before this view is built.
		mFrontFromZoneTitle.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		mFrontFromZoneText.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		mFrontLargeNumberCenter.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		mFrontNumberCenter.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		mFrontNumberRight.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		mFrontNumberLeft.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		mFrontDescCenter.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		mFrontDescRight.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		mFrontDescLeft.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		mFrontType.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		mFrontExpireDesc.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		mFrontTimeLeft.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
		mFrontBottomText.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		
		// The cast requires the layout to give this image an animation-list background; any other
		// drawable type throws a ClassCastException.
		mFrontAnimation = (AnimationDrawable) mFrontAnimImg.getBackground();
		
		//Back side
		mBackCenterImg = (ImageView)rootBack.findViewById(R.id.ticket_anticheat_image2);
		mBackAnimImg = (ImageView)rootBack.findViewById(R.id.ticket_back_anim_image);
		mBackFromZoneText = (TextView)rootBack.findViewById(R.id.ticket_back_from_zone_text);
		mBackType = (TextView)rootBack.findViewById(R.id.ticket_back_type_text);
		mBackPrice = (TextView)rootBack.findViewById(R.id.ticket_back_price);
		mBackMsisdn = (TextView)rootBack.findViewById(R.id.ticket_back_msisdn);
		mBackControlCode = (TextView)rootBack.findViewById(R.id.ticket_back_control_code);
		mBackValidFromDate = (TextView)rootBack.findViewById(R.id.ticket_back_valid_from_date);
		mBackValidToDate = (TextView)rootBack.findViewById(R.id.ticket_back_valid_to_date);
		
		mBackAnimation = (AnimationDrawable) mBackAnimImg.getBackground();
	}
		
	public boolean isZoomed() {
		return isZoomed;
	}

	/**
	 * Resetting hasAnimated lets a new zoom transition be tracked; onDraw picks up the new target
	 * on its next frame because it invalidates itself continuously.
	 */
	public void setZoomed(boolean isZoomed) {
		this.isZoomed = isZoomed;
		this.hasAnimated = false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// When inflated from XML no ticket is set yet, so this does nothing unless a ticket was
		// already supplied.
		updateTicketTexts();
	}

	/**
	 * Moves the zoom scale towards its target each frame and centers the front view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();
		
		long deltaTimestamp = System.currentTimeMillis() - lastFrameTimestamp;
		
		// This fallback applies when the clock did not advance or went backwards, so scale still
		// moves by a tiny step instead of stalling or reversing.
		float deltaSeconds = 0.0001f;
		
		if(deltaTimestamp > 0) {
			deltaSeconds = (float)deltaTimestamp / 1000;
		}
		
		// Copies the canvas's current matrix so the scale and translation compose with any
		// transform already applied.
		Matrix mtrx = new Matrix(canvas.getMatrix());
		
		
		if (isZoomed) {			
					
			// Target is current height over resting height. For example, if the view grows from
			// 400 to 800 px, the target is 2.0. At 1.5 per second and about 16 ms per frame, scale
			// rises by about 0.024 per frame and reaches 2.0 in about 0.67 s.
			if (scale < (float)super.getHeight() / unzoomedHeight) {
				scale += 1.5f * deltaSeconds;
			
			} else {
				// Snaps to the exact target so the last step does not overshoot; this also follows
				// the target if the view height changes while zoomed.
				scale = (float)super.getHeight() / unzoomedHeight;
			}
			
			
				
		} else {
			if (scale > 1f) {
				scale -= 1.5f * deltaSeconds;
			
			} else { 
				// Clamps to 1 so shrinking never goes below the resting size; the current size is
				// then recorded as the new baseline.
				scale = 1f;
				
				unzoomedHeight = super.getHeight();
				unzoomedWidth = super.getWidth();
			}
		}
		
		// postScale pivots on the view's center, so zooming keeps that point fixed on screen.
		mtrx.postScale(scale, scale,super.getWidth() * 0.5f, super.getHeight() * 0.5f);
		
		// preTranslate is applied before the scale and shifts drawing so rootFront sits centered
		// in this view. For example, a 1080 px wide view holding a 900 px wide front is offset by
		// 90 px.
		mtrx.preTranslate((super.getWidth() - rootFront.getWidth()) * 0.5f, (super.getHeight() - rootFront.getHeight()) * 0.5f);
		// View.draw calls onDraw before dispatching to children, so this matrix also transforms
		// the child layouts.
		canvas.setMatrix(mtrx);
		
		lastFrameTimestamp = System.currentTimeMillis();
		
		// Requests another frame immediately, so onDraw keeps running every frame while the view
		// is shown.
		invalidate();
	}	

	public void showTicket(Ticket ticket) {		
		mTicket = ticket;

		Log.i("TICKET!!!!!", "" + ticket);

		//Update ticket texts etc.
		updateTicketTexts();
		startFrontCenterAnimation();
		setVisibility(VISIBLE);
	}

	/**
	 * Both overlays are hidden first so a ticket shown earlier cannot leave its state on this one.
	 * If a ticket is both in error and expired, the expired image wins: setExpiredImage(true)
	 * hides the invalid image and then shows the overlay again.
	 */
	public void updateTicketTexts() {
		if (mTicket != null) {			
			//Hide images
			setInvalidImage(false);			
			setExpiredImage(false);
			setCenterImg();

			fillTravelInformations();
			fillProperties();
			fillInmodoCodes();
			fillWithDataForError();			

			if (mTicket.isExpired()) {
				setExpiredImage(true);
				stopFrontCenterAnimation();
			}

		}
	}

	protected void fillWithDataForError() {
		if (mTicket.getErrorState() != 0) {
			setInvalidImage(true);
			stopFrontCenterAnimation();
		}
	}

	private void fillTravelInformations() {
		mFrontFromZoneText.setText(mTicket.getFromZone());
		mFrontType.setText("Pris: " + mTicket.getPriceAsStringWithCurrencyVersion2());
		// getEnd is a Unix time in seconds; multiplying by 1000L gives the milliseconds Date
		// expects, using long arithmetic.
		mFrontBottomText.setText("Gyldig til " + formatDate.format(new Date(mTicket.getEnd()*1000L)) + " kl. " + formatTime.format(new Date(mTicket.getEnd()*1000L)));
	}


	public String getPriceWithCurrency() {
		String s = "";
		double newPrice;
	
		// Payment type 1 shows the raw price with the klip string. Any other type divides by 100,
		// so a price of 2400 becomes 24.0 in the dkk string.
		if (mTicket.getPayment() == 1)
			s = String.format(mContext.getString(R.string.ticket_back_price_klip,
					mTicket.getPrice()));
		else {
			newPrice = ((double) mTicket.getPrice() / 100);
			s = String
					.format(mContext.getString(
							R.string.ticket_back_price_dkk, newPrice));
		}

		return s;
	}

	private void fillProperties() {
		// Replaces the zone text just set by fillTravelInformations with a fixed label.
		mFrontFromZoneText.setText("Zone 80+81");
		
		int numAdults = 0;
		int numChildren = 0;
		int numOldPeople = 0;
		int totalNum = 0;
		int dominating_proudct_id = 0;
		
		ArrayList<String> productList = mTicket.getSpecialProductList();
		Log.d("TicketView", "productList.size(): "+productList.size());
		
		for (String p : productList) {
			Log.d("TicketView", "p: "+p);
			// Entries must be numeric, or parseInt throws NumberFormatException; numbers matching
			// none of the three product ids are skipped and not counted.
			int value = Integer.parseInt(p);
			
			if(value == MidttrafikConstants.PID_MIDTTRAFIK_ADULT){
				// Each recognised entry overwrites this, so it ends up as the id of the last
				// recognised product in the list.
				dominating_proudct_id = MidttrafikConstants.PID_MIDTTRAFIK_ADULT;
				numAdults++;
				totalNum++;
			}else if(value == MidttrafikConstants.PID_MIDTTRAFIK_CHILD){
				dominating_proudct_id = MidttrafikConstants.PID_MIDTTRAFIK_CHILD;
				numChildren++;
				totalNum++;
			}
			else if(value == MidttrafikConstants.PID_MIDTTRAFIK_PENSIONER){
				dominating_proudct_id = MidttrafikConstants.PID_MIDTTRAFIK_PENSIONER;
				numOldPeople++;
				totalNum++;
			}
				
		}
		
		//Find out how many different product types there is
		int numTypes = 0;
		if(numAdults > 0) numTypes++;
		if(numChildren > 0) numTypes++;
		if(numOldPeople > 0) numTypes++;
					
		//Set default properties
		mFrontDescCenter.setVisibility(View.VISIBLE);
		mFrontDescRight.setVisibility(View.VISIBLE);
		mFrontDescLeft.setVisibility(View.VISIBLE);
		
		// These defaults are reset on every call because the same views are reused when another
		// ticket is shown.
		mFrontLargeNumberCenter.setVisibility(View.GONE);
		mFrontNumberCenter.setVisibility(View.VISIBLE);
		mFrontNumberRight.setVisibility(View.VISIBLE);
		mFrontNumberLeft.setVisibility(View.VISIBLE);
		
		Log.d("TicketView", "numTypes: "+numTypes+" numAdults: "+numAdults+" numChildren: "+numChildren+" numOldPeople: "+numOldPeople);		
		
		// This also covers the case of no recognised products. Then the large number shows 0 and
		// the center description keeps its earlier text. Example: two adult entries show a large
		// "2" over "voksne".
		if(numTypes <= 1){	
			Log.d("TicketView", "center_number_large_size");			
			
			mFrontLargeNumberCenter.setVisibility(View.VISIBLE);
			mFrontNumberCenter.setVisibility(View.GONE);
			
			mFrontLargeNumberCenter.setText(totalNum+"");
						
			if(dominating_proudct_id == MidttrafikConstants.PID_MIDTTRAFIK_ADULT)
				mFrontDescCenter.setText((totalNum >= 2 ? "voksne" : "voksen"));
			else if(dominating_proudct_id == MidttrafikConstants.PID_MIDTTRAFIK_CHILD)
				mFrontDescCenter.setText((totalNum >= 2 ? mContext.getString(R.string.children) : "barn"));
			else if(dominating_proudct_id == MidttrafikConstants.PID_MIDTTRAFIK_PENSIONER)
				mFrontDescCenter.setText((totalNum >= 2 ? "pensionister" : "pensionist"));
			
			
			mFrontDescRight.setVisibility(View.GONE);
			mFrontDescLeft.setVisibility(View.GONE);
			mFrontNumberRight.setVisibility(View.GONE);
			mFrontNumberLeft.setVisibility(View.GONE);
					
			
		} else {
			Log.d("TicketView", "R.dimen.center_number_small_size");			
			// With two types, adults go left if present, and pensioners take the right when paired
			// with adults; children take the left when there are no adults. Example: 1 adult and 3
			// children shows "1 voksen" on the left and the children count on the right.
			if(numTypes == 2){
				mFrontDescCenter.setVisibility(View.GONE);
				mFrontNumberCenter.setVisibility(View.GONE);
				
				if(numAdults > 0){
					mFrontNumberLeft.setText(numAdults+"");
					mFrontDescLeft.setText((numAdults >= 2 ? "voksne" : "voksen"));
					
					if(numOldPeople > 0){
						mFrontNumberRight.setText(numOldPeople+"");
						mFrontDescRight.setText((numOldPeople >= 2 ? "pensionister" : "pensionist"));
					} else {
						mFrontNumberRight.setText(numChildren+"");
						mFrontDescRight.setText((numChildren >= 2 ? mContext.getString(R.string.children) : "barn"));
					}
				} else if(numChildren > 0){
					mFrontNumberLeft.setText(numChildren+"");
					mFrontDescLeft.setText((numChildren >= 2 ? mContext.getString(R.string.children) : "barn"));
					
					mFrontNumberRight.setText(numOldPeople+"");
					mFrontDescRight.setText((numOldPeople >= 2 ? "pensionister" : "pensionist"));
				} 
			} else if(numTypes == 3){
				// All three types use the small numbers: adults left, children center, pensioners
				// right; the large center number stays hidden from the defaults above.
				mFrontNumberLeft.setText(numAdults+"");
				mFrontDescLeft.setText((numAdults >= 2 ? "voksne" : "voksen"));
				mFrontNumberCenter.setText(numChildren+"");
				mFrontDescCenter.setText((numChildren >= 2 ? mContext.getString(R.string.children) : "barn"));
				mFrontNumberRight.setText(numOldPeople+"");
				mFrontDescRight.setText((numOldPeople >= 2 ? "pensionister" : "pensionist"));
			}
		}
	}
	
	private void fillInmodoCodes() {		

		String cert = mTicket.getProperties().get("certificate");
		
		if(cert != null){
			// Only the first four certificate lines are shown, and extra lines are ignored. With
			// fewer lines, the remaining text views keep whatever text they had before.
			String[] codes = cert.split("\\n");
			
			if(codes.length > 0){
				for (int i = 0; i < codes.length; i++) {
	
					switch (i) {
					case 0:
						mFrontInmodo1.setText(codes[i]);
						break;
					case 1:
						mFrontInmodo2.setText(codes[i]);
						break;
					case 2:
						mFrontInmodo3.setText(codes[i]);
						break;
					case 3:
						mFrontInmodo4.setText(codes[i]);
						break;
					}
				}						
			}
		}
	}
	
	private void setCenterImg() {		
	}	

	/**
	 * The expired and invalid images are mutually exclusive and share one overlay. Hiding either
	 * image also hides the overlay, whatever the state of the other image.
	 */
	public void setExpiredImage(boolean show) {
		if(show){			
			if(mFrontInvalidImg.getVisibility() == View.VISIBLE) setInvalidImage(false);
			mFrontFadedOverlay.setVisibility(View.VISIBLE);
			mFrontExpiredImg.setVisibility(View.VISIBLE);
		} else {
			mFrontFadedOverlay.setVisibility(View.GONE);
			mFrontExpiredImg.setVisibility(View.GONE);
		}
	}

	public void setInvalidImage(boolean show) {
		if(show){	
			if(mFrontExpiredImg.getVisibility() == View.VISIBLE) setExpiredImage(false);
			mFrontFadedOverlay.setVisibility(View.VISIBLE);
			mFrontInvalidImg.setVisibility(View.VISIBLE);
		} else {
			mFrontFadedOverlay.setVisibility(View.GONE);
			mFrontInvalidImg.setVisibility(View.GONE);
		}
	}

	public void turnTicket() {
		// The flip pivots on the front layout's center, which is 0,0 if called before layout.
		FlipAnimator flipAnimation = new FlipAnimator(rootFront, rootBack, rootFront.getWidth()/2,  rootFront.getHeight()/2);

		if (!frontside) {
			// Flipping back from the back side runs the same animation reversed.
			flipAnimation.reverse();
		}
		
		frontside = frontside ? false : true;
		
		startAnimation(flipAnimation);
	}

	/**
	 * Each call replaces the listener on mAntiCheatAnimation. Only that animation drives the
	 * ping-pong: when it ends on one image, the two images swap animations and start again, as
	 * long as runAnimation is still set.
	 */
	public void startFrontCenterAnimation() {
		runAnimation = true;
		
		mAntiCheatAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(runAnimation){
					if(mFrontCenterImg.getAnimation().equals(animation)) {
						mFrontCenterImg.startAnimation(mAntiCheatAnimation2);
						mFrontAnimImg.startAnimation(mAntiCheatAnimation);
					} else {
						mFrontCenterImg.startAnimation(mAntiCheatAnimation);
						mFrontAnimImg.startAnimation(mAntiCheatAnimation2);
					}
				}
			}
		});
		
		mFrontCenterImg.startAnimation(mAntiCheatAnimation);
		mFrontAnimImg.startAnimation(mAntiCheatAnimation2);	

	}

	public void startBackCenterAnimation() {		
		if (!mBackAnimation.isRunning()) {
			// The start is posted to the view's message queue, so it runs later on the UI thread
			// after the current work finishes. bringToFront then raises the image above its
			// siblings.
			mBackAnimImg.post(new Runnable() {
				@Override
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) mBackAnimImg.getBackground();
					mBackAnimImg.bringToFront();
					frameAnimation.start();
				}
			});
		}
	}

	public void stopCenterAnimation() {
		stopFrontCenterAnimation();
		stopBackCenterAnimation();
	}

	public void stopFrontCenterAnimation() {
		runAnimation = false;
		mFrontCenterImg.clearAnimation();
		mFrontAnimImg.clearAnimation();
	}

	private void stopBackCenterAnimation() {
	}

	public void setSecondsLeft(String formatLongTimeToString) {
		mFrontTimeLeft.setText(formatLongTimeToString);
	}

	public void showSecondsLeft() {
		mFrontExpireDesc.setVisibility(View.VISIBLE);
		mFrontTimeLeft.setVisibility(View.VISIBLE);
	}

	public void hideSecondsLeft() {
		// INVISIBLE keeps the views' layout space, so the surrounding front layout does not shift
		// when the countdown is hidden.
		mFrontExpireDesc.setVisibility(View.INVISIBLE);
		mFrontTimeLeft.setVisibility(View.INVISIBLE);
	}

}
