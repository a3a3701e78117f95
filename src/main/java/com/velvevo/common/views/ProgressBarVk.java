/*
 * Shows a frame-by-frame progress animation taken from the view's background, started
 * automatically each time the view is attached to a window.
 */
package com.velvevo.common.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProgressBarVk extends ImageView
{
	Context	mContext;	

	public ProgressBarVk(Context context)
	{
	    super(context);
	    
	    
    }
	
	public ProgressBarVk(Context context, AttributeSet attrs)
	{
	    super(context, attrs);   
    }
	
	 @Override
     protected void onAttachedToWindow()
     {
         super.onAttachedToWindow();
         startProgressAnimation();
     }
	   
    /**
     * Does nothing when the background is null or is not an AnimationDrawable, so calling it on a
     * plain background is harmless.
     */
    public void startProgressAnimation()
    {
    	Drawable frameAnimation=this.getBackground();
        if (frameAnimation instanceof AnimationDrawable)
        {
	    	AnimationDrawable anim = ((AnimationDrawable)frameAnimation);
	        anim.start();
        }
    }
	
}
