/*
 * Supplies exactly one CommentRelationCell row whose item is the localized comments title.
 */
package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.content.Context;
import android.view.LayoutInflater;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;

public class CommentRelationListAdapter extends ElementRelationListAdapter {

	private final Context _context;

	public CommentRelationListAdapter(RB_Element element, Context context) {
		super(element, context);
		this._context = context;
	}

	@Override
	public int getCount() {
		// The adapter always has one row, whatever the element holds.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// The position is ignored. The String item makes ElementRelationCell.displayData set the
		// label directly, without calling displayRelationData.
		return this._context.getString(R.string.comments_button_title);
	}

	@Override
	protected ElementRelationCell createConcreteCellObject(LayoutInflater inflater) {
		return new CommentRelationCell(inflater);
	}
}
