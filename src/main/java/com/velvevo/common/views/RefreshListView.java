/*
 * Listens to its own scroll callbacks to record the first visible item and scroll state, and uses
 * them to lock or unlock a parent TopSlidingDrawer. The drawer is unlocked only when item 0 is
 * shown with its top at 0 and the scroll is idle or flinging; other states lock it. While locked
 * at item 0, a touch-down is consumed. Idle and touch-scroll states are forwarded to an optional
 * listener, and the last BaseAdapter set is kept for notifyDataSetChanged.
 */
package com.velvevo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener
{
	private BaseAdapter		mCurrentAdapter;
	private OnScrollStateListner	mOnScrollStateListner;
	private int				mScrollState;
	private int				mFirstVisibleItem;
	/**
	 * Mirrors the last lock value passed through setSliderLockState; starts false.
	 */
	private boolean			mSliderLock;

	public RefreshListView(Context context)
	{
		super(context);
		setOnScrollListener(this);
	}

	public RefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnScrollListener(this);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	@Override
    public boolean onTouchEvent(MotionEvent ev)
    {
		// Only ACTION_DOWN is consumed here; later events of the gesture still reach the list.
		if (mFirstVisibleItem == 0 && ev.getAction() == MotionEvent.ACTION_DOWN
		        && mSliderLock)
		{
			return true;
		}
		else
		{
			// Any exception from the list's own touch handling is caught and the event is reported
			// as handled.
			try {
				return super.onTouchEvent(ev);
			} catch (Exception e) {
				return true;
			}
		}
    }
	
	public void setOnScrollIdleListner(OnScrollStateListner listner)
	{
		mOnScrollStateListner = listner;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
	        int visibleItemCount, int totalItemCount)
	{
		mFirstVisibleItem = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		mScrollState = scrollState;

		// Example: a fling ends at item 0 with the first child's top at 0, so the lock is
		// released; with its top at -5 the lock stays on.
		if (mFirstVisibleItem == 0)
		{
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
			        || scrollState == OnScrollListener.SCROLL_STATE_FLING)
			{
				try
				{
					View firstChild = getChildAt(0);
					if (mSliderLock && firstChild != null && firstChild.getTop() == 0)
					{
						setSliderLockState(false);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Starting a touch scroll at item 0 locks the drawer.
				if (!mSliderLock)
				{
					setSliderLockState(true);
				}
			}
		}
		else
		{
			if (!mSliderLock)
			{
				setSliderLockState(true);
			}
		}

		// Fling is passed to neither listener method.
		if (mOnScrollStateListner != null)
		{
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
			{
				mOnScrollStateListner.onIdleState();
			}
			else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			{
				mOnScrollStateListner.onScollingState();
			}
		}
	}

	private void setSliderLockState(boolean locked)
	{
		// Without a TopSlidingDrawer parent only the field changes.
		if (getParent() instanceof TopSlidingDrawer)
		{
			((TopSlidingDrawer) getParent()).setLock(locked);
		}
		mSliderLock = locked;
	}

	public boolean isScrolling()
	{
		// True during both touch scroll and fling.
		return (mScrollState != OnScrollListener.SCROLL_STATE_IDLE);
	}

	public interface OnScrollStateListner
	{
		/*on idle state*/
		public void onIdleState();

		/*on scrolling state*/
		public void onScollingState();
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);

		// Only BaseAdapter instances are kept, since notifyDataSetChanged needs that type.
		if (adapter instanceof BaseAdapter)
		{
			mCurrentAdapter = (BaseAdapter) adapter;
		}
	}

	public void notifyDataSetChanged()
	{
		if (mCurrentAdapter != null)
		{
			mCurrentAdapter.notifyDataSetChanged();
		}
	}

}
