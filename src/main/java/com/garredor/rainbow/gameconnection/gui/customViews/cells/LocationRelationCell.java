/*
 * A single row labelled with the map text. When an element is present, tapping it opens the
 * element map screen for that element.
 */
package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.content.Intent;
import android.view.LayoutInflater;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_ElementMapActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;

public class LocationRelationCell extends ElementRelationCell {

	public LocationRelationCell(final LayoutInflater layoutInflater) {
		super(layoutInflater);
	}

	@Override
	protected boolean shouldDisplayDisclosureIndicator() {
		return true;
	}

	@Override
	public void displayRelationData(final RB_Data data, final RB_Element element) {
		// The data object itself is stored as the element, so the data must be an RB_Element.
		this._element = (RB_Element) data;
		super.displayRelationData(data, element);
		this.setText(this._context.getString(R.string.element_relation_map_display));
	}

	@Override
	protected boolean canBeSelected() {
		// It is checked during the reset in displayData, before displayRelationData runs, so it
		// reflects the element passed to displayData.
		return this._element != null;
	}

	@Override
	protected void cellWasSelected() {
		if (this._element != null) {
			final Intent intent = new Intent(this._context, RB_ElementMapActivity.class);
			intent.putExtra("AvailableObject", this._element);
			this._context.startActivity(intent);
		}
	}
}
