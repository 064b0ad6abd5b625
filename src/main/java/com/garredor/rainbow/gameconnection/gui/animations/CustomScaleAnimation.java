/*
 * Animates a view's layout size from its size at construction to the given target width and height
 * by rewriting its layout params on each frame and requesting a new layout.
 */
package com.garredor.rainbow.gameconnection.gui.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CustomScaleAnimation extends Animation
{
	private View _view;
	private int _originalWidth, _originalHeight;
	private int _deltaWidth;
	private int _deltaHeight;
	private ViewGroup.LayoutParams _layoutParams;
	
	private boolean _animationIsOver;
	
	public CustomScaleAnimation(View view, int newWidth, int newHeight) 
    {
		_view = view;
		// The start size is read when the animation is built, so the view should already be laid
		// out, or it grows from 0 by 0.
		_originalWidth = _view.getWidth();
		_originalHeight = _view.getHeight();
		_deltaWidth = newWidth - _view.getWidth();
		_deltaHeight = newHeight - _view.getHeight();
    	_layoutParams = _view.getLayoutParams();
    	
    	_animationIsOver = false;
    }
 
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) 
    {
        super.applyTransformation(interpolatedTime, t);
        
        // Frames before the end always resize; the first frame at time 1.0 applies the exact
        // target and sets the flag, so later end frames change nothing.
        if(interpolatedTime<1.0f || ! _animationIsOver)
        {
        	// Example: width 100 to 300 gives delta 200, so at time 0.5 the width is 100 + 100 =
        	// 200; the cast truncates fractions.
        	_layoutParams.width = (int) (_originalWidth+ _deltaWidth*interpolatedTime);
	        _layoutParams.height =  (int) (_originalHeight+ _deltaHeight*interpolatedTime);
	        _view.requestLayout();
        }
        
        if(interpolatedTime == 1.0f)
        	_animationIsOver = true;
      
    }
}
