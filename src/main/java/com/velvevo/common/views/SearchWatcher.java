/*
 * Debounces a search callback on an EditText and manages a clear icon on its right edge.
 * setWatcher creates one instance and registers it as both text watcher and touch listener. Each
 * text change cancels the pending search and reposts it, delayed when text is present and
 * immediate when empty. mIsClearVisible tracks whether the clear icon is shown; touching it
 * empties the field, which again passes through afterTextChanged.
 */
package com.velvevo.common.views;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velvevo.vkmessager.R;

public class SearchWatcher implements TextWatcher, View.OnTouchListener
{
	private EditText	mSearchView;
	private Runnable	mSearchFilter;
	private int			mSearchDelay;
	private boolean		mIsClearVisible;

	public SearchWatcher(EditText searchView, Runnable searchFilter, int delay)
	{
		mSearchView = searchView;
		mSearchFilter = searchFilter;
		mSearchDelay = delay;
		mSearchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_icon, 0, 0, 0);
		mSearchView.invalidate();
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Cancelling first means only the latest edit runs: with delay 300, typing "a" then "ab"
		// 100 ms apart runs the filter once, 300 ms after "ab".
		mSearchView.removeCallbacks(mSearchFilter);

		boolean haveText = !TextUtils.isEmpty(s);
		setClearButton(haveText);

		if (haveText)
		{
			mSearchView.postDelayed(mSearchFilter, mSearchDelay);
		}
		else
		{
			// Empty text runs the filter on the next message-loop pass, without the delay.
			mSearchView.post(mSearchFilter);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	private void setClearButton(boolean isVisible)
	{
		// Starts false, matching the icon-only drawables set in the constructor, so unchanged
		// visibility skips resetting drawables.
		if (mIsClearVisible == isVisible)
		{
			return;
		}

		mIsClearVisible = isVisible;
		int drawableId = isVisible ? R.drawable.ic_search_clear : 0;

		mSearchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_icon, 0,
		        drawableId, 0);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Index 2 is the right drawable; it is null while the clear icon is hidden. Example:
			// width 400, right padding 10, icon width 32 means a touch at x > 358 hits it.
			Drawable clearTextButton = mSearchView.getCompoundDrawables()[2];
			if (clearTextButton != null && event.getX() > mSearchView.getMeasuredWidth()
			        - mSearchView.getPaddingRight() - clearTextButton.getIntrinsicWidth())
			{
				// Emptying the text triggers afterTextChanged, which hides the icon and posts the
				// filter.
				mSearchView.setText("");
				mSearchView.invalidate();
				return true;
			}
		}
		return false;
	}

	public static void setWatcher(EditText searchView, Runnable searchFilter, int delay)
	{
		SearchWatcher textWatcher = new SearchWatcher(searchView, searchFilter, delay);
		searchView.addTextChangedListener(textWatcher);
		searchView.setOnTouchListener(textWatcher);

	}
}
