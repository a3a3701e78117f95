/*
 * Turns on a low-quality drawing cache for this linear layout and for each child passed through
 * its addView overloads. Both constructors call init to configure the layout itself. Each addView
 * override lets the superclass attach the child first, then calls initViewOnAdd to configure it.
 * The drawing and measuring overrides only delegate, and finalize drops the cache when the object
 * is collected.
 */
package com.velvevo.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CacheLinearLayout extends LinearLayout
{

	private static final String TAG = CacheLinearLayout.class.getSimpleName();

	public CacheLinearLayout(Context context)
	{
		super(context);
		init();
	}

	public CacheLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors call this after super, so the cache settings are in place before any child
	 * is added.
	 */
	private void init()
	{
		setDrawingCacheEnabled(true);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}

	
	@Override
	protected void finalize() throws Throwable
	{
		destroyDrawingCache();
	}

	@Override
	public void addView(View child)
	{
		super.addView(child);
		initViewOnAdd(child);
	}

	@Override
	public void addView(View child, int index)
	{
		super.addView(child, index);
		initViewOnAdd(child);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		super.addView(child, params);
		initViewOnAdd(child);
	}

	@Override
	public void addView(View child, int width, int height)
	{
		super.addView(child, width, height);
		initViewOnAdd(child);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);
		initViewOnAdd(child);
	}

	/**
	 * Only the added child is configured, not its descendants; a ViewGroup child is also told to
	 * draw its own children from cache.
	 */
	private void initViewOnAdd(View child)
	{
		child.setDrawingCacheEnabled(true);
		child.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);

		if (child instanceof ViewGroup)
		{
			ViewGroup childGroup = (ViewGroup) child;
			childGroup.setAlwaysDrawnWithCacheEnabled(true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
