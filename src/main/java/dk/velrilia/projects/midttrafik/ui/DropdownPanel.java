/*
 * Collapsible panel whose handle opens and closes one of two stacked content views, a ticket view
 * or a map view, by sliding it with a TranslateAnimation. Touches on the handle pass through
 * touchListener into a GestureDetector. A tap, or a release the detector leaves unhandled, posts
 * the startAnimation runnable, which reads the shared fields mState, mIsShrinking, mTrackX/Y and
 * the measured sizes to choose offsets and a duration. setOpen and setMapOpen drive the same
 * runnable from code. animationListener ends each run by hiding the views when closing and calling
 * postProcess, which informs the OnPanelListener.
 */
package dk.velrilia.projects.midttrafik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import dk.velrilia.projects.midttrafik.R;

public class DropdownPanel extends LinearLayout
{
  /**
   * mPosition is final and only ever set to TOP in the constructor, which also fixes the
   * orientation to vertical.
   */
  public static final int BOTTOM = 1;
  public static final int LEFT = 2;
  public static final int RIGHT = 3;
  public static final int TOP = 0;
  private static final String TAG = "DropdownPanel";
  private View mContent;
  /**
   * Sizes are captured in onLayout and used as slide distances by startAnimation and dispatchDraw,
   * so they are zero until the first layout pass.
   */
  private int mContentHeight;
  private int mContentWidth;
  private View mHandle;
  private Interpolator mInterpolator;
  /**
   * True when the pending or running slide closes the panel. It is set by setOpen, setMapOpen,
   * onDown or the fling direction, and read at the animation end and in postProcess.
   */
  private boolean mIsShrinking;
  /**
   * Drag offset in pixels. It is applied to the canvas while TRACKING or FLYING, serves as the
   * start of horizontal slides, and is reset to zero each time startAnimation runs.
   */
  private float mTrackX;
  private float mTrackY;
  /**
   * Its sign decides open or close in FLYING state, and with linear flying it also sets the
   * horizontal duration.
   */
  private float mVelocity;
  private final Drawable mClosedHandle;
  /**
   * Time in ms for a slide across the full content size; shorter slides get a proportional share
   * of it.
   */
  private final int mDuration;
  private final GestureDetector mGestureDetector;
  private final PanelOnGestureListener mGestureListener;
  private final boolean mLinearFlying;
  private final Drawable mOpenedHandle;
  private final int mOrientation;
  private final int mPosition;
  private OnPanelListener panelListener;
  /**
   * Defaults to false, so the handle ignores touches and taps until setEnabled(true) is called.
   */
  private boolean enabled;
  private View mMapContent;
  private int mMapContentHeight;
  private int mMapContentWidth;
  private State mState;

  /**
   * Both returns give false, so the handle view's own touch handling still runs after the gesture
   * detector has seen the event.
   */
  View.OnTouchListener touchListener = new View.OnTouchListener() {
	  
	  // Offset added to each event after ACTION_DOWN within one gesture: first a direction sign,
	  // then that sign scaled to pixels by the content size.
	  int initX;
	  int initY;
	  boolean setInitialPosition;
	  
	  @Override
	  public boolean onTouch(View v, MotionEvent event) {
		  if (!enabled) {
			  return false;
		  }
		  
		  int action = event.getAction();
		  
		  if (action == MotionEvent.ACTION_DOWN) {
			  initX = 0;
			  initY = 0;
			  
			  // Only a closed ticket view sets a start offset; for the TOP panel initY becomes -1,
			  // pointing toward the hidden side.
			  if (mContent.getVisibility() == View.GONE) {
                  if (mOrientation == VERTICAL) {
                	  initY = mPosition != TOP ? 1 : -1;
                  }
                  else {
                	  initX = mPosition != LEFT ? 1 : -1;
                  }
			  }
			  
			  setInitialPosition = true;
		  } else {
			  // On the first event after the press, the sign becomes pixels: -1 with a content
			  // height of 300 gives -300, which is handed to the gesture listener and then flipped
			  // to +300 for the offsets that follow.
			  if (setInitialPosition) {
				  initX = initX * mContentWidth;
				  initY = initY * mContentHeight;
				  
				  mGestureListener.setScroll(initX, initY);
				  
				  setInitialPosition = false;
				  initX = -initX;
				  initY = -initY;
			  }
			  
			  // The ACTION_DOWN event itself is not shifted; only the events after it are.
			  event.offsetLocation(initX, initY);
		  }
		  
		  // A release the detector does not report as handled still starts the snap animation from
		  // here.
		  if (!mGestureDetector.onTouchEvent(event)) {
			  if (action == MotionEvent.ACTION_UP) {
				  post(startAnimation);
			  }
		  }
		  return false;
	  }
	  
  };
  
  /**
   * Works out the slide for the current state and starts it on this view, or finishes at once when
   * the duration is zero. It is posted, so it runs on a later turn of the UI thread after the
   * caller's visibility changes.
   */
  Runnable startAnimation = new Runnable() {

    public void run()
    {
      TranslateAnimation animation;
      int fromXDelta = 0;
      int toXDelta = 0;
      int fromYDelta = 0;
      int toYDelta = 0;
      int duration;
      
      
      // In FLYING state the fling direction overrides mIsShrinking: for a TOP or LEFT panel a
      // positive velocity opens it, while zero or a negative one closes it.
      if (mState == State.FLYING) {
        if (mPosition == TOP || mPosition == LEFT) {
        	
        	mIsShrinking = mVelocity > 0 ? false : true;
        } else {
        	mIsShrinking = mVelocity > 0 ? true : false;
        }
      }
      
      if (mOrientation == VERTICAL) {
    	  
    	// The distance is the ticket height, or the map height when the map is the open view.
    	int delta = mContentHeight;
    	
    	if (isMapContentOpen()) {
    		delta = mMapContentHeight;
    	}
    	
        // Closing moves from 0 to -delta (upward for TOP); opening moves from -delta to 0, so the
        // content ends at its laid-out place.
        if (mIsShrinking) {
          if (mPosition == TOP) {
            toYDelta = -delta;
          } else {
        	  toYDelta = delta;
          }
        } else {
            if (mPosition == TOP) {
                fromYDelta = -delta;
              } else {
            	  fromYDelta = delta;
              }
            
            // Opening the map while the ticket view is hidden starts partway: with a map height of
            // 500 and a content height of 300, fromYDelta is -500 + 300 = -200, so only the extra
            // 200 px slide in.
            if (!isContentOpen()) {
            	if (mPosition == TOP) {
            		fromYDelta += mContentHeight;
            	} else {
            		fromYDelta = mContentHeight;
            	}
            }
          
        }
        // Duration scales with the distance: the example above gives 1000 * 200 / 500 = 400 ms,
        // while a full open of the ticket view takes the whole mDuration.
        duration = mDuration * Math.abs(toYDelta - fromYDelta) / delta;
      } else {// HORIZONTAL mOrientation
    	int delta = mContentWidth;
    	if (mIsShrinking) {
    		
    		if (mPosition == LEFT) {
    			toXDelta = -delta;
    		} else {
    			toXDelta = delta;
    		}
        } else {
        	if (mPosition == LEFT) {
        		fromXDelta = -delta;
        	} else {
        		fromXDelta = delta;
        	}
        }
    	
        // While tracking a drag, the slide starts from the current drag offset and heads for
        // whichever end is nearer; choosing the start end reverses mIsShrinking.
        if (mState == State.TRACKING) {
        	
          if (Math.abs(mTrackX - fromXDelta) < Math.abs(mTrackX - toXDelta)) {
            toXDelta = fromXDelta;
            mIsShrinking = !mIsShrinking;
          }
          fromXDelta = (int) mTrackX;
        } else if (mState == State.FLYING) {
        	
        	fromXDelta = (int) mTrackX;
        }
        
        // Linear flying takes its time from the fling speed, for example 300 px at 1500 px/s gives
        // 200 ms, and never less than 20 ms.
        if (mState != State.FLYING || !mLinearFlying) {
        	duration = mDuration * Math.abs(toXDelta - fromXDelta) / mContentWidth;
        } else {
        	duration = Math.max((int) (1000 * Math.abs((toXDelta - fromXDelta) / mVelocity)), 20);
        }
      }
      
      // The drag offset is now carried by the animation's start point, so it is cleared here.
      mTrackX = mTrackY = 0.0F;
      
      // A zero duration completes the same way as an animation end: READY state, both views hidden
      // when closing, then postProcess.
      if (duration == 0) {
    	  Log.d(getClass().getSimpleName(), "calculatedDuration == 0");
          mState = State.READY;
          if (mIsShrinking) {
            mContent.setVisibility(View.GONE);
            mMapContent.setVisibility(View.GONE);
          }
          postProcess();
        
      } else {
    	  Log.d(TAG, "fromXDelta: " + fromXDelta + " toXDelta: "+toXDelta+" fromYDelta: "+fromYDelta+" toYDelta: "+toYDelta);
    	  animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
    	  animation.setDuration(duration);
    	  animation.setAnimationListener(animationListener);
        
        if (mState == State.FLYING && mLinearFlying) {
          animation.setInterpolator(new LinearInterpolator());
        }
        else if (mInterpolator != null) {
          animation.setInterpolator(mInterpolator);
        }
        
        // This resolves to View.startAnimation(Animation) on the panel, not to the Runnable field
        // of the same name; animationListener takes over from here.
        startAnimation(animation);
      }
      
    }
  };

  /**
   * Position, duration and linear flying are fixed here and not read from the XML attributes. Long
   * press is turned off so that holding the handle is not reported as a separate gesture.
   */
  public DropdownPanel(Context context, AttributeSet attrs)
  {
    
	super(context, attrs);
    
    mDuration = 1000;
    mPosition = TOP;
    mLinearFlying = true;
    
    mOpenedHandle = null;
    mClosedHandle = null;
    
    mOrientation = mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL;
    
    setOrientation(mOrientation);
    mState = State.READY;
    mGestureListener = new PanelOnGestureListener();
    
    mGestureDetector = new GestureDetector(mGestureListener);
    mGestureDetector.setIsLongpressEnabled(false);
  }
  
  public boolean isEnabled() {
	  return enabled;
  }
  
  /**
   * Only the panel's own flag changes. super.setEnabled is not called, so View's enabled state is
   * left as it was.
   */
  public void setEnabled(boolean enabled) {
	  this.enabled = enabled;
  }

  public void setOnPanelListener(OnPanelListener onPanelListener) {
    panelListener = onPanelListener;
  }

  public View getHandle() {
    return mHandle;
  }

  public View getContent() {
    return mContent;
  }

  public void setInterpolator(Interpolator interpolator) {
    mInterpolator = interpolator;
  }

  /**
   * Acts only when the map's visibility differs from the request, so repeat calls fire no
   * callback. An animated open hides the ticket view and shows the map first, while an animated
   * close leaves the map visible until the animation ends.
   */
  public void setMapOpen(boolean open, boolean animate) {
	  if (isMapContentOpen() ^ open) {
		  mIsShrinking = open ? false : true;
		  
		  if (animate) {
			  mState = State.ABOUT_TO_ANIMATE;
			  
			  if (!mIsShrinking) {
				  mContent.setVisibility(View.GONE);
				  mMapContent.setVisibility(View.VISIBLE);
			  }
			  
			  post(startAnimation);
		  } else {
			  // Without animation the ticket view is always hidden, and the listener is told at
			  // once through postProcess.
			  mContent.setVisibility(View.GONE);
			  mMapContent.setVisibility(open ? View.VISIBLE : View.GONE);
			  postProcess();
		  }
	  }
  }
  
  /**
   * Works on the panel as a whole: isOpen counts either view, so setOpen(false) also closes an
   * open map view. Opening always shows the ticket view, and without animation the map view is
   * hidden.
   */
  public void setOpen(boolean open, boolean animate) {
	  
	  Log.d(getClass().getSimpleName(), "setOpen");
	  
	  if (isOpen() ^ open) {
		  Log.d(getClass().getSimpleName(), "isOpen() ^ open");
		  
		  mIsShrinking = open ? false : true;
		  
		  if (animate) {
			  Log.d(getClass().getSimpleName(), "animate");
			  mState = State.ABOUT_TO_ANIMATE;
			  if (!mIsShrinking) {
				  Log.d(getClass().getSimpleName(), "!mIsShrinking");
				  mContent.setVisibility(View.VISIBLE);
			  }
			  
			  post(startAnimation);
		  } else {
			  Log.d(getClass().getSimpleName(), "!animate");
			  mContent.setVisibility(open ? View.VISIBLE : View.GONE);
			  mMapContent.setVisibility(View.GONE);
			  
			  postProcess();
		  }
	  }
  }
  
  public boolean isContentOpen() {
	  return mContent.getVisibility() == View.VISIBLE;
  }
  
  public boolean isMapContentOpen() {
	  return mMapContent.getVisibility() == View.VISIBLE;
  }
  
  public boolean isOpen() {
	  return mContent.getVisibility() == View.VISIBLE || mMapContent.getVisibility() == View.VISIBLE;
  }
  
  /**
   * Requires children with the ids panelHandle, panelTicketContent and panelMapContent, and throws
   * if one is missing. They are re-added so the handle sits on the side away from the anchor; for
   * TOP the order is map, ticket, handle. Both content views start hidden, so the panel starts
   * closed.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    
    mHandle = findViewById(R.id.panelHandle);
    if (mHandle == null) {
      throw new RuntimeException("Your Panel must have a View whose id attribute is 'R.id.panelHandle'");
    }
    mHandle.setOnTouchListener(touchListener);
    
    mContent = findViewById(R.id.panelTicketContent);
    if (mContent == null) {
      throw new RuntimeException("Your Panel must have a View whose id attribute is 'R.id.panelTicketContent'");
    }
    
    mMapContent = findViewById(R.id.panelMapContent);
    if (mMapContent == null) {
        throw new RuntimeException("Your Panel must have a View whose id attribute is 'R.id.panelMapContent'");
      }
    
    removeView(mHandle);
    removeView(mContent);
    removeView(mMapContent);
    
    if (mPosition == TOP || mPosition == LEFT) {
    	addView(mMapContent);
      addView(mContent);
      addView(mHandle);
    } else {
      addView(mHandle);
      addView(mContent);
      addView(mMapContent);
    }
    
    if (mClosedHandle != null) {
      mHandle.setBackgroundDrawable(mClosedHandle);
    }
    mContent.setVisibility(View.GONE);
    mMapContent.setVisibility(View.GONE);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    mContentWidth = mContent.getWidth();
    mContentHeight = mContent.getHeight();
    mMapContentWidth = mMapContent.getWidth();
    mMapContentHeight = mMapContent.getHeight();
  }

  /**
   * Before an opening slide starts, the content is drawn shifted by its own size toward the
   * anchored side, so it stays hidden rather than showing fully open for a frame. During tracking
   * or flying the drag offset is applied instead.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
	  
    if (mState == State.ABOUT_TO_ANIMATE && !mIsShrinking) {
      int delta = mOrientation == VERTICAL ? mContentHeight : mContentWidth;
      
      if (!isContentOpen()) {
    	  delta = mOrientation == VERTICAL ? this.mMapContentHeight : this.mMapContentWidth;
      }
      if (mPosition == LEFT || mPosition == TOP) {
    	  delta = -delta;
      }
      
      if (mOrientation == VERTICAL) {
        canvas.translate(0.0F, delta);
      } else {
        canvas.translate(delta, 0.0F);
      }
    }
    
    if (mState == State.TRACKING || mState == State.FLYING) {
      canvas.translate(mTrackX, mTrackY);
    }
    
    super.dispatchDraw(canvas);
  }

  /**
   * Runs after each finished or instant change. It sets the handle drawable for the new state when
   * one is given, then calls onPanelClosed or onPanelOpened according to mIsShrinking.
   */
  private void postProcess() {
    if (mIsShrinking && mClosedHandle != null) {
      mHandle.setBackgroundDrawable(mClosedHandle);
    } else if (!mIsShrinking && mOpenedHandle != null) {
      mHandle.setBackgroundDrawable(mOpenedHandle);
    }
    
    if (panelListener != null) {
    	if (mIsShrinking) {
    		panelListener.onPanelClosed(this);
    	} else {
    		panelListener.onPanelOpened(this);
    	}
    }
  }
  
  /**
   * Start marks the panel ANIMATING. End returns it to READY, hides both views if the slide closed
   * the panel, and reports through postProcess.
   */
  private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    public void onAnimationEnd(Animation animation) {
      mState = State.READY;
      if (mIsShrinking) {
        mContent.setVisibility(View.GONE);
        mMapContent.setVisibility(View.GONE);
      }
      postProcess();
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
      mState = State.ANIMATING;
    }
  };
  
  class PanelOnGestureListener implements GestureDetector.OnGestureListener
  {
	float scrollX;

	float scrollY;

	/**
	 * Called from touchListener with the pixel start offset of a drag on a closed panel.
	 */
	public void setScroll(int initScrollX, int initScrollY)
	{
		this.scrollX = initScrollX;
		this.scrollY = initScrollY;
	}

	/**
	 * Accepts a press only in READY, which also blocks new presses while a slide is pending or
	 * running. The press fixes the direction: closing if either view is visible, otherwise the
	 * ticket view is made visible so the tap that follows opens it.
	 */
	public boolean onDown(MotionEvent event)
	{
		boolean result = false;

		this.scrollY = 0.0F;
		this.scrollX = 0.0F;

		if (mState == State.READY) {
			mState = State.ABOUT_TO_ANIMATE;
			mIsShrinking = mContent.getVisibility() == View.VISIBLE || mMapContent.getVisibility() == View.VISIBLE;

			if (!mIsShrinking) {
				Log.d("DropdownPanel", "SHOULD NOT BE RUNNED");
				if (isContentOpen()) {
					mContent.setVisibility(View.GONE);
					mMapContent.setVisibility(INVISIBLE);
				} else {
					mContent.setVisibility(View.VISIBLE);
					mMapContent.setVisibility(View.GONE);

				}
			}

			result = true;
		}
		return result;
	}

	public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY)
	{
		return true;
	}

	public void onLongPress(MotionEvent event)
	{
	}

	public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX, float distanceY)
	{
		return true;
	}

	public void onShowPress(MotionEvent event)
	{
	}

	/**
	 * A tap on an enabled panel posts the toggle; onDown has already chosen its direction.
	 */
	public boolean onSingleTapUp(MotionEvent event)
	{
		boolean result = false;

		if (!enabled) {
			return result;
		}
		
		post(startAnimation);
		result = true;

		return result;
	}

  }
  
  /**
   * Told after each finished open or close, whether animated or not.
   */
  public interface OnPanelListener
  {
    public void onPanelClosed(DropdownPanel panel);
    
    public void onPanelOpened(DropdownPanel panel);
  }
  
  /**
   * ABOUT_TO_ANIMATE means a toggle is requested but not started. READY is the only state that
   * accepts a press. TRACKING and FLYING add the drag offset when drawing.
   */
  private static enum State
  {
	ABOUT_TO_ANIMATE,
    ANIMATING,
    READY,
    TRACKING,
    FLYING;
  }
}
