/*
 * A relation row that shows a disclosure indicator and, when tapped, opens the comment screen for
 * its element.
 */
package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.content.Intent;
import android.view.LayoutInflater;

import com.garredor.rainbow.gameconnection.gui.customActivities.ElementCommentActivity;

public class CommentRelationCell extends ElementRelationCell {

	public CommentRelationCell(LayoutInflater inflater) {
		super(inflater);
	}

	@Override
	protected boolean shouldDisplayDisclosureIndicator() {
		return true;
	}

	@Override
	protected boolean canBeSelected() {
		return true;
	}

	@Override
	protected void cellWasSelected() {
		// putExtra with an RB_Element compiles only because the element is Serializable or
		// Parcelable, so the activity receives it under the "ELEMENT" key.
		Intent commentIntent = new Intent(this._context, ElementCommentActivity.class);
		commentIntent.putExtra("ELEMENT", this._element);
		this._context.startActivity(commentIntent);
	}

}
