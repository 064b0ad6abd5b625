package com.garredor.rainbow.gameconnection.gui.customViews;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;

public class RB_ProgressBar extends ProgressBar {

	public RB_ProgressBar(Context context) {
		super(context);
	}

	public RB_ProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RB_ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Customizes the progress drawable each time the view is attached
	 * to a window.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The bar always uses a 0 to 100 scale.
		setMax(100);
		// In edit mode, the resources from settings manager cannot be
		// accessed, so we must not try to customize anything.
		if ( ! isInEditMode() )
		{
			AppSettings appsettings = SettingsManager.GetInstance().getCurrentSettings();
			int[] colors = { appsettings.getElementsColor(), appsettings.getElementsColor() };
			GradientDrawable pgDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
			pgDrawable.setCornerRadius(7F);
			// Clipping horizontally from the left reveals the gradient in proportion to the
			// progress.
			ClipDrawable progress = new ClipDrawable(pgDrawable,Gravity.LEFT,ClipDrawable.HORIZONTAL);
			setProgressDrawable(progress);
			setBackgroundDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
			// Progress is reset to 0 each time the bar is attached.
			setProgress(0);
		}
	}
}
