package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;

/**
 * Base adapter of the element screen's relation lists: subclasses give the rows (getCount,
 * getItem) and the cell class; each row view is owned by an ElementRelationCell, reused through
 * the view's tag.
 */
public abstract class ElementRelationListAdapter extends BaseAdapter {

	/**
	 * Height of one row in dip; ElementActivity sizes the list as this times the row count.
	 */
	private static final int ROW_HEIGHT_DIP = 48;

	/**
	 * Protected so subclasses can return it from getItem; the same element goes to every cell.
	 */
	protected RB_Element m_Element;
	private final LayoutInflater _inflater;

	public ElementRelationListAdapter(RB_Element element, Context context) {
		this.m_Element = element;
		this._inflater = LayoutInflater.from(context);
	}

	public int getRowHeight() {
		return ROW_HEIGHT_DIP;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow row order rather than content.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ElementRelationCell cell;
		// A recycled view must come from this adapter, since its tag has to be the cell set below.
		if (convertView == null) {
			cell = createConcreteCellObject(this._inflater);
			cell.getView().setTag(cell);
		} else {
			cell = (ElementRelationCell) convertView.getTag();
		}

		// Rebinds on every call, new or recycled, so a cell never shows a previous row's data.
		cell.displayData(getItem(position), this.m_Element);
		return cell.getView();
	}

	protected abstract ElementRelationCell createConcreteCellObject(LayoutInflater inflater);
}
