package com.velvevo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

/**
 * A Gallery of full-screen items that can be told which item to show first and that frees the
 * images of its items.
 */
public class InfiniteGallery extends Gallery
{
	public InfiniteGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Items fill the gallery. */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		// MATCH_PARENT in both directions makes every item fill the gallery.
		return new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Makes the item at position the one shown, also before the first layout.
	 */
	public void setSelectedPositionInt(int position)
	{
		setSelection(position);
	}

	/**
	 * Disposes every IDisposable view among the items.
	 */
	public void clearCache()
	{
		dispose(this);
	}

	private static void dispose(View view)
	{
		// The recursion stops at an IDisposable view, so its own children are not visited.
		if (view instanceof IDisposable)
		{
			((IDisposable) view).dispose();
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				dispose(group.getChildAt(i));
			}
		}
	}
}
