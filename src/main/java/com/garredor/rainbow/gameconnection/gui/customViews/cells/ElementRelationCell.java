/*
 * A reusable list row, not itself a View. The constructor inflates the layout returned by
 * getCellLayoutID and keeps the label, image and indicator widgets. Each displayData call resets
 * the row, refreshes the indicator and click state, then either shows a String as the label or
 * passes RB_Data to displayRelationData for subclasses. Taps reach cellWasSelected only when
 * canBeSelected returned true at reset time.
 */
package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;

public abstract class ElementRelationCell implements OnClickListener {

	protected Context _context;
	protected RB_Element _element;

	// Main view of the cell
	private View ui_view;

	// Main view of the cell content
	private TextView ui_mainLabel;

	// Img View for cell
	private ImageView ui_image;

	// whether an image is set for the cell
	private boolean _hasImage;

	// Indicate if a cell is pointing to a detail controller
	private ImageView ui_disclosureIndicator;

	public ElementRelationCell(LayoutInflater layoutInflater) {

		// init cell and get widgets
		this.ui_view = layoutInflater.inflate(this.getCellLayoutID(), null);
		this._context = layoutInflater.getContext();

		this.ui_mainLabel = (TextView) this.ui_view.findViewById(R.id.relation_cell_main_text);
		this.ui_mainLabel.setTextColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
		this.ui_image = (ImageView) this.ui_view.findViewById(R.id.relation_cell_image);
		this.ui_disclosureIndicator = (ImageView) this.ui_view.findViewById(R.id.relation_cell_disclosure_indicator);

		this.ui_view.setBackgroundColor(this.getViewBackgroundColor());
	}

	public View getView() {
		return this.ui_view;
	}

	public int getViewBackgroundColor() {
		return Color.rgb(237, 237, 237);
	}

	protected void setText(final String text) {
		if (this.ui_mainLabel != null) {
			this.ui_mainLabel.setText(text);
		}
	}

	protected void setImageResources(final int imageResourceID) {
		if (this.ui_image != null) {
			if (imageResourceID >= 0) {
				// _hasImage records whether an image was set, so restoreImageView can re-show the
				// image after removeImageView hid it. Any negative ID, such as the -1 used on
				// reset, hides the image.
				this._hasImage = true;
				this.ui_image.setImageResource(imageResourceID);
				this.ui_image.setVisibility(View.VISIBLE);
			} else {
				this._hasImage = false;
				this.ui_image.setVisibility(View.GONE);
			}
		}
	}

	private void updateDisclosureIndicatorVisibility() {
		if (this.ui_disclosureIndicator != null) {
			if (this.shouldDisplayDisclosureIndicator()) {
				this.ui_disclosureIndicator.setVisibility(View.VISIBLE);
			} else {
				this.ui_disclosureIndicator.setVisibility(View.GONE);
			}
		}
	}

	protected boolean shouldDisplayDisclosureIndicator() {
		// By default the indicator shows whenever the layout contains one. Subclasses return true
		// to force it.
		return this.ui_disclosureIndicator != null;
	}

	protected void removeImageView() {
		if (this.ui_image != null) {
			this.ui_image.setVisibility(View.GONE);
		}
	}

	protected void restoreImageView() {
		if (this.ui_image != null && this._hasImage) {
			this.ui_image.setVisibility(View.VISIBLE);
		}
	}

	// Generic init to reinit default parameters before assigning new values
	private void initCellForReuse(final RB_Element element) {
		this._element = element;

		// Reset image and text
		this.setImageResources(-1);
		this.setText("");

		// Update indicator visibility to remove previous indicator state
		this.updateDisclosureIndicatorVisibility();

		// Setup cell tap event
		if (this.canBeSelected()) {
			this.ui_view.setOnClickListener(this);
		} else {
			this.ui_view.setOnClickListener(null);
			// Clearing the listener does not undo the clickable flag that an earlier
			// setOnClickListener call set, so it is cleared explicitly.
			this.ui_view.setClickable(false);
		}
	}

	public void displayData(final Object objectData, final RB_Element element) {
		this.initCellForReuse(element);

		if (objectData instanceof String) {

			this.setText((String) objectData);

		} else if (objectData instanceof RB_Data) {

			final RB_Data relationData = (RB_Data) objectData;
			this.displayRelationData(relationData, element);
		}
	}

	public void displayRelationData(final RB_Data data, final RB_Element element) {

	}

	protected int getCellLayoutID() {
		return R.layout.element_relation_cell;
	}

	@Override
	public void onClick(final View view) {
		this.cellWasSelected();
	}

	protected boolean canBeSelected() {
		return false;
	}

	protected void cellWasSelected() {
		// Subclass
	}
}
