/*
 * Shows a list module using only behavior inherited from ListActivity.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import com.garredor.rainbow.gameconnection.gui.section.ListActivity;

public class ListModuleActivity extends ListActivity
{
	// handled by ListActivity
}
