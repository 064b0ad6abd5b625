/*
 * A list view that differs from the platform one only by reporting black as its solid color, a
 * hint the framework may use when drawing the view's edges.
 */
package com.garredor.rainbow.gameconnection.gui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ListView;

public class RB_ListView extends ListView {

	public RB_ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RB_ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RB_ListView(Context context) {
		super(context);
	}

	/**
	 * See android.view.View#onSetAlpha on why this must be overridden.
	 */
	@Override
	public int getSolidColor() {
		return Color.BLACK;
	}
}
