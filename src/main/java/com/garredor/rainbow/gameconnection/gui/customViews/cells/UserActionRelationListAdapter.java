package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.ShareItem;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;

/**
 * Actions the user can take on the element; ElementActivity shows this list when the element can
 * be shared, so its single row shares the element's web link.
 */
public class UserActionRelationListAdapter extends ElementRelationListAdapter {

	public UserActionRelationListAdapter(RB_Element element, Context context) {
		super(element, context);
	}

	@Override
	public int getCount() {
		// Always exactly one row: the share action.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// The row's data is the element itself, whatever the position.
		return this.m_Element;
	}

	@Override
	protected ElementRelationCell createConcreteCellObject(LayoutInflater inflater) {
		return new ShareActionCell(inflater);
	}

	/**
	 * Shows the element's share link; its back button opens the system share chooser, as
	 * AbstractRemoteActivity.shareButtonClicked does for a page.
	 */
	private static class ShareActionCell extends ActionRelationCell {

		ShareActionCell(LayoutInflater layoutInflater) {
			super(layoutInflater);
		}

		@Override
		public void displayRelationData(RB_Data data, RB_Element element) {
			// The base display runs first; the text is then overwritten with the link.
			super.displayRelationData(data, element);

			// Shows the link that will be shared rather than the title.
			this.setText(element.getShareURL());
			this.addBackgroundButtonWithTitle(_context.getString(R.string.share_via));
		}

		@Override
		protected void backgroundButtonPressed(RB_Button pressedButton) {
			final ShareItem itemToShare = new ShareItem(_element.getTitle(), "", _element.getShareURL());

			final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			// The MIME type from ShareItem decides which apps the chooser offers.
			sharingIntent.setType(itemToShare.getMimeType());
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, itemToShare.getTitle());
			sharingIntent.putExtra(Intent.EXTRA_TEXT, itemToShare.getExtraText());
			// createChooser shows the picker every time instead of using a remembered default app.
			_context.startActivity(Intent.createChooser(sharingIntent, _context.getString(R.string.share_via)));
		}
	}
}
