/*
 * A ViewGroup with two children named by XML attributes, a handle and a content view, where
 * dragging the handle downward reveals the content drawn just above it and drives a
 * pull-to-refresh header found inside the content. Touches are intercepted once a press on the
 * handle moves more than 5 px down; moveHandle then shifts the handle and compares the handle's
 * top with the header height to switch the header between pull and release states. On release past
 * the header a refresh starts: the handle flings up to rest at the header height and the refresh
 * listener is called. Otherwise the handle flings back to the top. Flings run as MSG_ANIMATE
 * messages on an internal Handler that step mAnimationPosition at a constant speed, while
 * dispatchDraw repaints every frame and pins the handle according to mState. Callers end a refresh
 * with onRefreshCompleted, or trigger one without a drag through performRefresh.
 */
package com.velvevo.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevo.vkmessager.R;

public class TopSlidingDrawer extends ViewGroup {
    	
    /**
     * Sentinel position for moveHandle meaning snap the handle to mTopOffset rather than move it
     * to a coordinate.
     */
    private static final int COLLAPSED_FULL_CLOSED = -10002;

	private static final String TAG = "TopSlidingDrawer";
    public static final String LOG_TAG = "Sliding";
    /**
     * Shared by every drawer instance: FLIP turns the header arrow half a turn when the pull
     * passes the release point, and the reverse one turns it back.
     */
    private static final RotateAnimation FLIP_ANIMATION;
    private static final RotateAnimation REVERS_FLIP_ANIMATION;
    
    static {
		// The pivot is the image centre (0.5 of its own size on both axes), so the arrow turns in
		// place.
		FLIP_ANIMATION = new RotateAnimation(0, -180,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		FLIP_ANIMATION.setInterpolator(new LinearInterpolator());
		FLIP_ANIMATION.setDuration(250);
		// fillAfter keeps the arrow at -180 degrees after the 250 ms run instead of snapping back
		// to 0.
		FLIP_ANIMATION.setFillAfter(true);
		
		REVERS_FLIP_ANIMATION = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		REVERS_FLIP_ANIMATION.setInterpolator(new LinearInterpolator());
		REVERS_FLIP_ANIMATION.setDuration(250);
		REVERS_FLIP_ANIMATION.setFillAfter(true);
	}
    
    // * TIMING CONSTANTS 
    private static final int ANIMATION_FRAME_DURATION = 1000 / 60;
    /**
     * Fling speeds in dp per second, scaled by screen density in the constructor: 600 for the
     * fling to the refreshing position, 200 for closing.
     */
    private static final int VELOCITY_UNITS = 600;
    private static final int VELOCITY_UNITS_CLOSING = 200;
	/**
	 * Message what-code handled by SlidingHandler; removeMessages uses it to cancel a pending
	 * animation step.
	 */
	private static final int MSG_ANIMATE = 1000;
	
	/**
	 * mState starts at PULL_TO_REFRESH and moveHandle switches between PULL and RELEASE. Releasing
	 * in RELEASE enters REFRESHING, and performRefresh sets REFRESH_ON_SHOW for dispatchDraw to
	 * pick up.
	 */
	private static final int STATE_PULL_TO_REFRESH = 2;
	private static final int STATE_RELEASE_TO_REFRESH = 3;
	private static final int STATE_REFRESHING = 4;
	private static final int STATE_REFRESH_ON_SHOW = 5;
    
    // * LAYOUT *
    private final int mVelocityUnits;
    private final int mVelocityUnitsClosing;
    /**
     * Top inset used by onMeasure, onLayout and moveHandle; the COLLAPSED_FULL_CLOSED sentinel
     * snaps the handle to it.
     */
    private int mTopOffset;
    /**
     * Where a fling stops and where dispatchDraw pins the handle while refreshing: the header
     * height during a refresh, and 0 once onRefreshCompleted starts the close.
     */
    private int mTopOffsetContent;
    private final int mHandleId;
    private final int mContentId;
    private View mHandle;
    private View mContent;
    /**
     * Scratch rectangles reused for hit tests and invalidation, so touch and move handling
     * allocate nothing per event.
     */
    private final Rect mFrame = new Rect();
    private final Rect mInvalidate = new Rect();
    private boolean mTracking;
    private boolean mLocked;
    private boolean mDisabled;
    /**
     * Set when a close finishes at the top; the next idle dispatchDraw in PULL_TO_REFRESH consumes
     * it once to redraw and re-lay out the handle.
     */
    private boolean mNeedRedrawHandle;
    
    // * ANIMATING PROPERTIES * 
    private boolean mAnimating;
    /**
     * Uptime in ms at which the next MSG_ANIMATE is due; it is advanced by whole frames so steps
     * keep a fixed schedule.
     */
    private long mCurrentAnimationTime;
    /**
     * Current handle top during a fling, kept as a float so sub-pixel steps accumulate instead of
     * being truncated each frame.
     */
    private float mAnimationPosition;
    private long mAnimationLastTime;
    /**
     * Pixels per second and never positive, since performFling clamps positive values to 0, so a
     * fling only moves the handle up or holds it.
     */
    private float mAnimatedVelocity;
    
    // * CALLBACKS *    
    private OnDrawerScrollListener mOnDrawerScrollListener;
    
    // * HANDLE MSGS *
    private final Handler mHandler = new SlidingHandler();
    
    // * TOUCH PROPERTIES *
    private boolean mEventDown;
    /**
     * Y of the ACTION_DOWN on the handle; both touch methods measure the 5 px drag threshold from
     * it.
     */
    private int mYDown;
    /**
     * Distance from the finger to the handle top when the drag starts. It is subtracted on each
     * move so the handle keeps that offset instead of jumping to the finger.
     */
    private int mTouchDelta;
    private Context mContext;
	private int mScreenHeight;
	
	private int mState = STATE_PULL_TO_REFRESH;
	private ImageView mContentRefreshImage;
	private TextView mContentRefreshText;
	/**
	 * Views inside the content's pull_to_refresh_header, looked up in onFinishInflate; the
	 * header's measured height is the drag distance that separates pull from release.
	 */
	private View mContentRefreshHeader;
	private View mContentRefreshProcess;
	private OnRefreshListener mRefreshListener;
    
    /**
     * Callback invoked when the drawer is opened.
     */
    public static interface OnDrawerOpenListener {
        public void onDrawerOpened();
    }
    
    /**
     * Called when a refresh begins in setContentRefreshing, and by the public onRefresh.
     */
    public static interface OnRefreshListener {
    	public void onRefresh();
    }

    /**
     * Callback invoked when the drawer is closed.
     */
    public static interface OnDrawerCloseListener {
        public void onDrawerClosed();
    }

    /**
     * Callback invoked when the drawer is scrolled.
     */
    public static interface OnDrawerScrollListener {
        public void onScrollStarted();
        public void onScrollEnded();
    }

    /**
     * Creates a new SlidingDrawer from a specified set of attributes defined in XML.
     *
     * @param context The application's environment.
     * @param attrs The attributes defined in XML.
     */
    public TopSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Both ids come from the MultiDirectionSlidingDrawer styleable; a missing attribute reads
        // as 0 and is rejected, and the finally block recycles the TypedArray even when an
        // exception is thrown.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer, defStyle, 0);

        try {
            mHandleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
            if (mHandleId == 0) {
                throw new IllegalArgumentException("The handle attribute is required and must refer " + "to a valid child.");
            }

            mContentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
            if (mContentId == 0) {
                throw new IllegalArgumentException("The content attribute is required and must refer " + "to a valid child.");
            }
        } finally {
            a.recycle();
        }

        if (mHandleId == mContentId) {
            throw new IllegalArgumentException("The content and handle attributes must refer " + "to different children.");
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        
        // onMeasure and prepareContent size the content from the screen height.
        mScreenHeight = metrics.heightPixels;
        final float density = metrics.density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5 the closing
        // speed is 200*1.5+0.5 = 300.5, giving 300 px/s.
        mVelocityUnits = (int) (VELOCITY_UNITS * density + 0.5f);
        mVelocityUnitsClosing = (int) (VELOCITY_UNITS_CLOSING * density + 0.5f);
        

        // Children are not drawn from their caches as a rule; dispatchDraw enables the handle's
        // drawing cache on its own while it moves.
        setAlwaysDrawnWithCacheEnabled(false);
    }

    public TopSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        // Children exist only after inflation, so ids are resolved here rather than in the
        // constructor, and a missing child throws.
        mHandle = findViewById(mHandleId);
        if (mHandle == null) {
            throw new IllegalArgumentException("The handle attribute is must refer to an" + " existing child.");
        }

        mContent = findViewById(mContentId);
        if (mContent == null) {
            throw new IllegalArgumentException("The content attribute is must refer to an" + " existing child.");
        }
        
        // The header and its image, text and progress views are looked up inside the content, so
        // the content layout must include them.
        mContentRefreshHeader = mContent.findViewById(R.id.pull_to_refresh_header);
		mContentRefreshImage = (ImageView) mContentRefreshHeader
				.findViewById(R.id.pull_to_refresh_image);
		mContentRefreshText = (TextView) mContentRefreshHeader
				.findViewById(R.id.pull_to_refresh_text);
		mContentRefreshProcess = mContentRefreshHeader
				.findViewById(R.id.pull_to_refresh_progress);
		// The label uses a font loaded from the app's assets, in bold style.
		mContentRefreshText.setTypeface(
				Typeface.createFromAsset(mContext.getAssets(), "fonts/MyriadPro_Bold.ttf"),
				Typeface.BOLD);
												
        // Content starts hidden; prepareContent and both close paths also set it GONE.
        mContent.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // The content height is derived from the given height, so an unbounded spec is refused.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
        }

        final View handle = mHandle;
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // The handle is not re-measured while a fling runs, which keeps its size steady between
        // steps.
        if (!mAnimating) {
        	measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        }
        	
        
    	// Content gets the height the handle leaves. With an 800 px spec, mTopOffset 0 and a 120
    	// px handle it is measured 680 px tall; a ListView handle makes it screen height instead.
    	int height = heightSpecSize - mTopOffset - handle.getMeasuredHeight();
        if (handle instanceof ListView) {
        	height = mScreenHeight;
        }
        

        mContent.measure(
                MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final long drawingTime = getDrawingTime();
        final View handle = mHandle;
        
        // In a refresh fling the handle follows mAnimationPosition, and after the fling it is
        // pinned at mTopOffsetContent (the header height). A REFRESH_ON_SHOW set by performRefresh
        // starts the refresh here and jumps the handle to the header height.
        if (mAnimating && mState == STATE_REFRESHING) {
        	
        	moveHandle((int) mAnimationPosition);
        	
        } else if (mState == STATE_REFRESHING) {
        
        	moveHandle(mTopOffsetContent);
        
        } else if (mState == STATE_REFRESH_ON_SHOW) {
        
        	setContentRefreshing();
        	moveHandle(mTopOffsetContent);
        	redraw(canvas, drawingTime);
        } 
        
        // While the handle moves it is drawn from its drawing cache; the first frame has no cache
        // yet, so it enables caching and draws the view directly.
        if (mAnimating || mTracking) {
            final Bitmap cache = mHandle.getDrawingCache();
            if (cache != null) {
                canvas.save();
                canvas.drawBitmap(cache, handle.getLeft(), handle.getTop(), null);
                canvas.restore();
            } else {
                mHandle.setDrawingCacheEnabled(true);
                drawChild(canvas, handle, drawingTime);
            }
        } else {        	
        	// After a close reaches the top, a single redraw re-measures and re-lays out the
        	// handle; otherwise the handle is drawn normally.
        	if (mNeedRedrawHandle && !mAnimating 
        			&& mState == STATE_PULL_TO_REFRESH) {
        		mNeedRedrawHandle = false;
        		redraw(canvas, drawingTime);
        	} else {
        		drawChild(canvas, handle, drawingTime);
        	}
        }
        
        canvas.save();
        // Shifts the canvas so the content's bottom edge sits on the handle's top. With mTopOffset
        // 0, the handle at 100 and a 680 px content, drawing starts at -580, so only its last 100
        // px show.
        canvas.translate(0, handle.getTop() - mContent.getMeasuredHeight());
        drawChild(canvas, mContent, drawingTime);
        canvas.restore();

        // Invalidating on every pass keeps dispatchDraw running each frame, which the mState
        // branches above rely on to pin the handle and start a pending refresh.
        invalidate();
    }
    
    /**
     * Draws the handle, then re-measures it and requests layout on both children so the next pass
     * places them from fresh sizes.
     */
    private void redraw(Canvas canvas, final long drawingTime) {
        drawChild(canvas, mHandle, drawingTime);
        measureChild(mHandle, MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
        mHandle.requestLayout();
        mContent.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout is skipped during a drag so a layout pass does not pull the handle away from the
        // finger.
        if (mTracking) {
            return;
        }
        
        final int width = mHandle.getMeasuredWidth();
        final int height = mHandle.getMeasuredHeight();
        // The handle is centred horizontally: a 480 px wide drawer and a 400 px handle give a left
        // of 40.
        final int handleLeft = (r - l - width) / 2;
        final int handleTop = mTopOffset;
        mContent.layout(0, mTopOffset, 
            				mContent.getMeasuredWidth(), mTopOffset + mContent.getMeasuredHeight());
        // A handle mid-fling stays where moveHandle put it; only the content is re-laid out.
        if (!mAnimating) {
        	mHandle.layout(handleLeft, mTopOffset + handleTop, handleLeft + width, mTopOffset + handleTop + height);
        }
    }

    /**
     * Locking drops the drag and fling flags. A queued MSG_ANIMATE still arrives, but it then
     * takes doAnimation's idle branch.
     */
    void setLock(boolean lock) {
    	Log.w(TAG, "setLock " + lock);
    	mLocked = lock;
    	
    	if (mLocked) {
    		mAnimating = false;
    		mTracking = false;
    	}
    }
    
	/**
	 * When disabled or locked, both touch methods return false at once, so the drawer ignores
	 * gestures.
	 */
	public void setDisable(boolean disable) {
		Log.w(TAG, "setDisable " + disable);
		mDisabled = disable;
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mLocked || mDisabled) {
            return false;
        }
        
        final int action = event.getAction();

        final float x = event.getX();
        final float y = event.getY();

        // Until a drag starts, only touches inside the handle's current hit rect are considered.
        mHandle.getHitRect(mFrame);
        if (!mTracking && !mFrame.contains((int) x, (int) y)) {
            return false;
        }
        
        // A press only records its position; returning false leaves the event with the children,
        // so taps on the handle still reach them.
        if (action == MotionEvent.ACTION_DOWN) {
        	mEventDown = true;
        	mYDown = (int) y;
        	return false;
        } else if (action == MotionEvent.ACTION_MOVE) {
        	// A drag starts only when the finger moves more than 5 px down after a press seen
        	// here, for example from 200 to 206. The content is then cached, the scroll listener
        	// told, and the gesture taken over by returning true.
        	if ((int) y - mYDown > 5) {
	        	if (!mEventDown || (int) y - mYDown <= 0) {
	        		mEventDown = false;
	        		return false;
	        	}
	        	
	        	mEventDown = false;
        		
	        	 mTracking = true;
	         	prepareContent();
	         	
             	if (mOnDrawerScrollListener != null) {
                     mOnDrawerScrollListener.onScrollStarted();
                }
                
                final int top = mHandle.getTop();
                mTouchDelta = (int) y - top;
                prepareTracking(top);

                return true;
        	} 
        	return false;
        } else if (action == MotionEvent.ACTION_UP) {
        	mEventDown = false;
        }
        
        // Other actions are claimed only while a drag or fling is in progress.
        return mTracking || mAnimating;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (mLocked || mDisabled) {
            return false;
        }
    	
        // Only a drag begun in onInterceptTouchEvent moves the handle here.
        if (mTracking) {
            final int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
	                // Moving back to within 5 px of the press point cancels the pull: the handle
	                // flings back up and the header returns to pull state.
	                if (y <= mYDown + 5) {
	                	onRefreshCompleted();
	                	return super.onTouchEvent(event);
	                }	
		
                	moveHandle(y - mTouchDelta);
	                break;
	            case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                	// Releasing past the header places the handle at the finger and starts a
                	// refresh; below that point the handle flings back up at the closing speed.
                	if (mState == STATE_RELEASE_TO_REFRESH) {
                		moveHandle(y - mTouchDelta);
                		setContentRefreshing();
                		
                	} else {
	                	final int top = mHandle.getTop();
	                	performFling(top, -mVelocityUnitsClosing);
                	}
                    
                    break;
            }
        }
        return mTracking || mAnimating || super.onTouchEvent(event);
    }

    /**
     * Starts a fling from position. It records the start and speed, drops any pending step,
     * schedules the first step one frame ahead (16 ms, from integer 1000/60) and ends the drag.
     */
    private void performFling(int position, float velocity) {
        mAnimationPosition = position;
       
        mAnimatedVelocity = velocity;

        // Positive speeds are clamped to 0, so the handle can only move up or stay.
        if (velocity > 0) {
        	mAnimatedVelocity = 0;
        }
        
        final long now = SystemClock.uptimeMillis();
        mAnimationLastTime = now;
        mCurrentAnimationTime = now + ANIMATION_FRAME_DURATION;
        mAnimating = true;
        mHandler.removeMessages(MSG_ANIMATE);
        mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), mCurrentAnimationTime);
        stopTracking();
    }
        
    /**
     * Begins a drag at position and cancels any running fling so its steps do not fight the
     * finger.
     */
    private void prepareTracking(int position) {
        mTracking = true;
            if (mAnimating) {
                mAnimating = false;
                mHandler.removeMessages(MSG_ANIMATE);
            }
            moveHandle(position);
    }

    /**
     * Moves the handle top to position and updates the header state from where the handle was
     * before this move.
     */
    private void moveHandle(int position) {
        // The sentinel snaps the handle straight to mTopOffset and invalidates the whole view.
        if (position == COLLAPSED_FULL_CLOSED) {
            mHandle.offsetTopAndBottom(mTopOffset - mHandle.getTop());
            invalidate();
        } else {
        	
        	final int top = mHandle.getTop();
        	
        	// Outside a refresh, the handle's top against the header height picks the state. With
        	// a 100 px header, a top of 120 shows release-to-refresh and 80 shows pull-to-refresh;
        	// each setter does nothing if the state already matches.
        	if (mState != STATE_REFRESHING) {
        		if (top > mContentRefreshHeader.getMeasuredHeight()) {
	        		setContentReleaseToRefresh();	        		
	        	} else {
	        		setContentPullToRefresh();
	        	}
        	} 
        	
            // Only the changed area is invalidated: the handle's new and old frames plus a
            // full-width band from the old handle bottom, as tall as the content's bottom
            // coordinate.
            if (top != position) {
                final int deltaY = position - top;
                mHandle.offsetTopAndBottom(deltaY);
                final Rect frame = mFrame;
                final Rect region = mInvalidate;

                mHandle.getHitRect(frame);
                region.set(frame);

                region.union(frame.left, frame.top - deltaY, frame.right, frame.bottom - deltaY);
                region.union(0, frame.bottom - deltaY, getWidth(), frame.bottom - deltaY + mContent.getBottom());
                invalidate(region);
            }
        }
    }

    /**
     * Gets the content ready before a drag and does nothing while a fling runs.
     */
    private void prepareContent() {
        if (mAnimating) {
            return;
        }

        // Something changed in the content, we need to honor the layout request before creating the cached bitmap
        final View content = mContent;
        if (content.isLayoutRequested()) {
            // The same height as onMeasure gives: what the handle leaves, or for a ListView handle
            // the screen height.
            final int childHeight = mHandle instanceof ListView ? mScreenHeight
                    : getBottom() - getTop() - mHandle.getMeasuredHeight() - mTopOffset;
            content.measure(MeasureSpec.makeMeasureSpec(getRight() - getLeft(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                childHeight, MeasureSpec.EXACTLY));
            
            content.layout(0, mTopOffset, content.getMeasuredWidth(), mTopOffset + content.getMeasuredHeight());
        }
        
        // Dispatch the pre-draw pass once before building the cache.
        final ViewTreeObserver observer = content.getViewTreeObserver();
        observer.dispatchOnPreDraw();
        
        // The cache is built while the layout is current, and then the view is set GONE.
        content.buildDrawingCache();
        content.setVisibility(View.GONE);
    }

    /**
     * Ends the drag and tells the scroll listener; performFling calls it too, so a fling start
     * also reports a scroll end.
     */
    private void stopTracking() {
        mTracking = false;
        if (mOnDrawerScrollListener != null) {
            mOnDrawerScrollListener.onScrollEnded();
        }
    }

    /**
     * One fling step per MSG_ANIMATE: advance the position by elapsed time, move the handle and
     * schedule the next step, until the position reaches mTopOffsetContent.
     */
    private void doAnimation() {
        if (mAnimating) {
            incrementAnimation();
            
            // Example: refreshing with a 100 px header, the handle at 180 and -1200 px/s, each 16
            // ms step moves it about 19 px. It stops after 5 steps at about 84, and the REFRESHING
            // branch of dispatchDraw then pins it at 100.
            if (mAnimationPosition <= mTopOffsetContent) {
                mAnimating = false;
                
                // A position at or below 0, which a close fling reaches, is replaced by
                // mTopOffsetContent instead of moving the handle above the top.
                if (mAnimationPosition > 0) {
                	moveHandle((int)mAnimationPosition);
                } else {
                	moveHandle(mTopOffsetContent);
                }
                // A final message two frames later reaches the idle branch below, which finishes a
                // close.
                mCurrentAnimationTime += ANIMATION_FRAME_DURATION * 2;
                mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), mCurrentAnimationTime);
            } else {            	
                moveHandle((int) mAnimationPosition);
                mCurrentAnimationTime += ANIMATION_FRAME_DURATION;
                mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), mCurrentAnimationTime);
            }
        } else {
            // With mAnimating false, a target of 0 means a close: the handle is set to 0, a handle
            // redraw is flagged and the content is hidden.
            if (mTopOffsetContent == 0) {
	    		closeDrawerTopOffset();
            }
        }
    }

    
    /**
     * Euler step at constant speed: 16 ms after the last step at -1200 px/s, t is 0.016 and the
     * position drops 19.2 px.
     */
    private void incrementAnimation() {
        long now = SystemClock.uptimeMillis();
        float t = ((float) (now - mAnimationLastTime)) / 1000; // ms -> s
        mAnimationPosition = mAnimationPosition + t * mAnimatedVelocity;
        mAnimationLastTime = now;
    }

    /**
     * Ends any drag and snaps the handle to mTopOffset, hiding the content and freeing its drawing
     * cache.
     */
    public void close() {
    	stopTracking();
    	closeDrawer();
    }
    
    private void closeDrawer() {    	
    	moveHandle(COLLAPSED_FULL_CLOSED);
        mContent.setVisibility(View.GONE);
        mContent.destroyDrawingCache();
    }
    
    /**
     * Called from doAnimation's idle step; the content is hidden only when the target is the top.
     */
    private void closeDrawerTopOffset() {
    	moveHandle(mTopOffsetContent);
        if (mTopOffsetContent == 0) {
        	mNeedRedrawHandle = true;        
        	mContent.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the listener that receives a notification when the drawer starts or ends a scroll.
     * A fling is considered as a scroll.
     *
     * @param onDrawerScrollListener The listener to be notified when scrolling
     *        starts or stops.
     */
    public void setOnDrawerScrollListener(OnDrawerScrollListener onDrawerScrollListener) {    	
    	mOnDrawerScrollListener = onDrawerScrollListener;
    }

    /**
     * Returns the handle of the drawer.
     *
     * @return The View reprenseting the handle of the drawer, identified by
     *         the "handle" id in XML.
     */
    public View getHandle() {
        return mHandle;
    }

    /**
     * Returns the content of the drawer.
     *
     * @return The View reprenseting the content of the drawer, identified by
     *         the "content" id in XML.
     */
    public View getContent() {
        return mContent;
    }
    
    public boolean isMoving() {
    	return mTracking || mAnimating;
 
    }


    /**
     * Created with the view, so it runs on the constructing thread's Looper and calls doAnimation
     * for each MSG_ANIMATE.
     */
    private class SlidingHandler extends Handler {
        public void handleMessage(Message m) {
            switch (m.what) {
            case MSG_ANIMATE:
            	doAnimation();
                break;
            }
        }
    }
    
    /**
     * Sets the listener to be invoked when a refresh starts.
     * 
     * @param onRefreshListener The listener to be invoked.
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
    	mRefreshListener = onRefreshListener;
    }
    
    /**
     * Invoke the onRefresh callback.
     */
    public void onRefresh() {
        // Calls the refresh listener directly, without changing mState or moving the handle.
        if (null != mRefreshListener) {        	
        	mRefreshListener.onRefresh();	
        }
        
    }
    
    /**
     * Returns the header to pull state. Coming from release, the arrow turns back with the reverse
     * flip; otherwise clearAnimation leaves it unrotated.
     */
    private void setContentPullToRefresh() {        
		if (mState != STATE_PULL_TO_REFRESH) {
			int prevState = mState;
			mState = STATE_PULL_TO_REFRESH;
			mContentRefreshImage.setVisibility(View.VISIBLE);
	        mContentRefreshImage.clearAnimation();
	        
	        if (prevState == STATE_RELEASE_TO_REFRESH) {
	        	mContentRefreshImage.startAnimation(REVERS_FLIP_ANIMATION);
	        }
	        mContentRefreshImage.postInvalidate();
	        
			mContentRefreshProcess.setVisibility(View.GONE);	        
	        mContentRefreshText.setText(R.string.pull_to_refresh_pull_label);						
		}
    }
    
    /**
     * Switches the header to release state once per entry, flipping the arrow and changing the
     * label.
     */
    private void setContentReleaseToRefresh() {
		if (mState != STATE_RELEASE_TO_REFRESH) {			
			mState = STATE_RELEASE_TO_REFRESH;
			mContentRefreshImage.setVisibility(View.VISIBLE);
	        mContentRefreshImage.clearAnimation();
	        mContentRefreshImage.startAnimation(FLIP_ANIMATION);
	        mContentRefreshImage.postInvalidate();
	        
			mContentRefreshProcess.setVisibility(View.GONE);
			mContentRefreshText.setText(R.string.pull_to_refresh_release_label);			
		}
    }
    
    /**
     * prevState is read before mState changes, so a refresh coming from REFRESH_ON_SHOW skips the
     * fling because dispatchDraw places the handle. With a listener the handle rests at the header
     * height and the listener is called; without one the refresh ends at once through
     * onRefreshCompleted.
     */
    private void setContentRefreshing() {
    	int prevState = mState;
		if (mState != STATE_REFRESHING) {
			mState = STATE_REFRESHING;
			mContentRefreshImage.clearAnimation();			
	        mContentRefreshImage.setVisibility(View.INVISIBLE);
	        mContentRefreshProcess.setVisibility(View.VISIBLE);
	        mContentRefreshText.setText(R.string.pull_to_refresh_refreshing_label);
	        
	        if (null != mRefreshListener) {
	        	mTopOffsetContent = mContentRefreshHeader.getMeasuredHeight();
	        	if (prevState != STATE_REFRESH_ON_SHOW) {
	        		performFling(mHandle.getTop(), -mVelocityUnits);
	        	}
	        	mRefreshListener.onRefresh();
	        } else {
	        	onRefreshCompleted();
	        }
		}
    }
    
    /**
     * Ends a refresh. Unless the handle is already at 0, the target becomes 0 and the handle
     * flings up at the closing speed; the header then returns to pull state, so moveHandle updates
     * it again.
     */
    public void onRefreshCompleted() {
    	if (mHandle.getTop() != 0) {
    		mTopOffsetContent = 0;
    		performFling(mHandle.getTop(), -mVelocityUnitsClosing);
    	}
    	
    	setContentPullToRefresh();
    }
    
    /**
     * Only marks the state; the next dispatchDraw, which runs every frame, starts the refresh and
     * shows the header. Without a listener nothing changes.
     */
    public void performRefresh() {
    	if (null != mRefreshListener) {
    		mState = STATE_REFRESH_ON_SHOW;
	    }
    }
    
    /**
     * True while a refresh runs or is pending from performRefresh.
     */
    public boolean isSlidingShow() {
    	return (mState == STATE_REFRESHING || mState == STATE_REFRESH_ON_SHOW);
    }
}
