/*
 * Paints a button's background as a flat rounded rectangle, rebuilt at construction, on each
 * custom color set and on each real enabled-state change. A custom color wins; otherwise the
 * settings' elements color is used when enabled and light gray when disabled.
 */
package com.garredor.rainbow.gameconnection.gui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;

public class RB_Button extends Button {
	/**
	 * -1 means no custom color, so passing -1 (opaque white in ARGB) to setCustomColor also counts
	 * as unset.
	 */
	private int _customColor = -1;
	
	public RB_Button(Context context) {
		super(context);
		sharedInit();
	}

	public RB_Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedInit();
	}

	public RB_Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedInit();
	}
	
	/**
	 * Re-applies the background whenever the enabled state actually changes,
	 * so that the disabled color is shown when needed.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if ( enabled != isEnabled() )
		{
			super.setEnabled(enabled);
			customizeButtonDrawable();
		}
	}
	
	private void sharedInit() {
		// Skipped in edit mode so the settings manager is not consulted there.
		if ( ! isInEditMode() )
		{
			customizeButtonDrawable();			
		}
	}
	
	public void setCustomColor(int c)
	{
		_customColor = c;
		customizeButtonDrawable();
	}
	
	private void customizeButtonDrawable() {
		AppSettings appsettings = SettingsManager.GetInstance().getCurrentSettings();
		int color;
		if ( _customColor != -1 )
		{
			color = _customColor;
		}
		else if ( isEnabled() ) 
		{
			color = appsettings.getElementsColor();
		}
		else {
			color = Color.LTGRAY;
		}
		// Both gradient stops share one color, giving a flat fill.
		int[] colors = { color, color };
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
		g.setCornerRadius(5F);
		setBackgroundDrawable(g);
	}
}
