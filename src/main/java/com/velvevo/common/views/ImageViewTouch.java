/*
 * Draws a bitmap through two matrices: a base matrix that fits it centred into the view, and a
 * supplementary matrix holding the user's zoom and pan on top of it. Zoom and pan changes end in
 * apply, which combines the two, shifts the supplementary matrix so the image stays over the view,
 * and sets the result as the image matrix. Double taps are found by the time between downs and
 * zoom with an animation, pinches go through a ScaleGestureDetector, and moves pan while zoomed.
 * Apart from the second down of a double tap, touches are consumed only while zoomed or pinching.
 */
package com.velvevo.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted to the view. A double tap zooms in or back out; while zoomed in, a drag
 * pans and a pinch zooms. Touches at the fitted size are left to the parent, e.g. a gallery.
 */
public class ImageViewTouch extends ImageView implements IDisposable
{
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2.5f;
	private static final int DOUBLE_TAP_TIME = 300;
	private static final float ZOOM_DURATION = 200f;
	private static final int FRAME_TIME = 16;

	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * User zoom and pan, applied after the base; its x scale is what getScale reports.
	 */
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private Bitmap mBitmap;
	private long mLastDownTime;
	private float mLastX, mLastY;

	public ImageViewTouch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		setImageBitmapReset(bitmap, true);
	}

	/**
	 * @param reset brings the zoom and pan back to the fitted, centred image
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset)
	{
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		// With reset false the zoom and pan are kept while the base refits to the new bitmap.
		if (reset)
		{
			mSuppMatrix.reset();
		}
		fit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Before the first layout the width is 0 and fit does nothing, so the fit happens here.
		fit();
	}

	/** The zoom over the fitted size, 1 when not zoomed. */
	public float getScale()
	{
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private void fit()
	{
		if (mBitmap != null && getWidth() > 0)
		{
			mBaseMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
			        new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			apply();
		}
	}

	private void zoomTo(float scale, float centerX, float centerY)
	{
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		// At zoom 2 a request for 5 is clamped to 4 and the matrix is scaled by 4 / 2 = 2 about
		// the given point.
		mSuppMatrix.postScale(scale / getScale(), scale / getScale(), centerX, centerY);
		apply();
	}

	/** Keeps the image over the view, or centred where it is smaller than the view. */
	private void apply()
	{
		if (mBitmap == null)
		{
			return;
		}
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mDisplayMatrix.mapRect(rect);
		// A narrower image is centred; otherwise a gap on one side is closed. With a view 1080
		// wide, width 800 at left 100 gives dx = 140 - 100 = 40, and width 2000 at left 50 gives
		// dx = -50.
		float dx = rect.width() < getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
		        : rect.left > 0 ? -rect.left : rect.right < getWidth() ? getWidth() - rect.right : 0;
		float dy = rect.height() < getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
		        : rect.top > 0 ? -rect.top : rect.bottom < getHeight() ? getHeight() - rect.bottom : 0;
		// The correction is kept in the supplementary matrix so the next pan or zoom starts from
		// it.
		mSuppMatrix.postTranslate(dx, dy);
		mDisplayMatrix.postTranslate(dx, dy);
		setImageMatrix(mDisplayMatrix);
	}

	private void zoomAnimated(final float target, final float centerX, final float centerY)
	{
		final float start = getScale();
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable()
		{
			public void run()
			{
				// Capping the time makes the last frame use the full duration and ends the chain
				// of posts.
				float time = Math.min(ZOOM_DURATION, SystemClock.uptimeMillis() - startTime);
				zoomTo(Cubic.easeOut(time, start, target - start, ZOOM_DURATION), centerX, centerY);
				if (time < ZOOM_DURATION)
				{
					postDelayed(this, FRAME_TIME);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			long now = SystemClock.uptimeMillis();
			// Downs at 1000 and 1250 ms make a double tap; clearing the time keeps a third quick
			// down from making another.
			if (now - mLastDownTime < DOUBLE_TAP_TIME)
			{
				mLastDownTime = 0;
				zoomAnimated(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, event.getX(), event.getY());
				return true;
			}
			mLastDownTime = now;
		}
		mScaleDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress() && getScale() > 1f)
		{
			mSuppMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
			apply();
		}
		mLastX = event.getX();
		mLastY = event.getY();
		// Returning false at the fitted size lets the parent take the gesture, e.g. a swipe to the
		// next item.
		return getScale() > 1f || mScaleDetector.isInProgress();
	}

	@Override
	public void dispose()
	{
		// The drawable is dropped first so the view stops drawing the bitmap before it is
		// recycled.
		setImageDrawable(null);
		if (mBitmap != null && !mBitmap.isRecycled())
		{
			mBitmap.recycle();
		}
		mBitmap = null;
	}
}
