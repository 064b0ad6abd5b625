/*
 * Gives one ContactRelationCell row per contact of the element, passing each index straight to the
 * element.
 */
package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.content.Context;
import android.view.LayoutInflater;

import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;

public class ContactRelationListAdapter extends ElementRelationListAdapter {

	public ContactRelationListAdapter(RB_Element element, Context context) {
		super(element, context);
	}

	@Override
	public int getCount() {
		return this.m_Element.getContactCount();
	}

	@Override
	public Object getItem(int i) {
		return this.m_Element.getContactAtIndex(i);
	}

	@Override
	protected ElementRelationCell createConcreteCellObject(LayoutInflater inflater) {
		return new ContactRelationCell(inflater);
	}
}
