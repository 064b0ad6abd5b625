/*
 * Extends the asynchronous image view only to hold a public module wrapper field; image loading
 * and sizing are inherited unchanged.
 */
package com.garredor.rainbow.gameconnection.gui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;

public class ModuleButtonView extends AsynchronousImageView {

	public ModuleWrapper embeddedModuleWrapper;
	
	public ModuleButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ModuleButtonView(Context context) {
		super(context);
	}

}
