/*
 * Supplies one LocationRelationCell row whose item is the element itself, which the cell reads
 * back as its data.
 */
package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.content.Context;
import android.view.LayoutInflater;

import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;

public class LocationRelationListAdapter extends ElementRelationListAdapter {

	public LocationRelationListAdapter(final RB_Element element, final Context context) {
		super(element, context);
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(final int i) {
		return this.m_Element;
	}

	@Override
	protected ElementRelationCell createConcreteCellObject(final LayoutInflater inflater) {
		return new LocationRelationCell(inflater);
	}
}
