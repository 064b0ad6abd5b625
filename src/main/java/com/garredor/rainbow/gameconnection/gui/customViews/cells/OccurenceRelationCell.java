/*
 * A swipe-style relation row for one occurrence. It shows the start date, plus the duration when
 * it is positive. Its back side holds a reminder button for occurrences that have not started, and
 * for a location either a map button (valid coordinates) or a plain title label. Buttons are told
 * apart by their localized text.
 */
package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_GelocDataMapActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataLocation;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataOccurence;

public class OccurenceRelationCell extends ActionRelationCell {

	RB_DataOccurence _occurence;

	public OccurenceRelationCell(LayoutInflater layoutInflater) {
		super(layoutInflater);
	}

	@Override
	public void displayRelationData(RB_Data data, RB_Element element) {
		// The parent clears old back-side views first, so the buttons added below are the only
		// ones shown.
		super.displayRelationData(data, element);

		_occurence = (RB_DataOccurence) data;

		// A null data casts to null, which leaves the row in its reset, empty state.
		if (_occurence != null) {

			Integer dateFormat = R.string.element_relation_occ_date_format;

			if (_occurence.isWholeDay())
				dateFormat = R.string.element_relation_occ_day_date_format;

			String occurenceDescription = _occurence.getStartDateString(_context.getString(dateFormat));

			// For example, with 90 minutes the label gets ", " plus the duration label, a space
			// and getDuration(). A zero duration adds nothing.
			if (_occurence.getDurationInMinutes() > 0)
				occurenceDescription += ", " + _context.getString(R.string.element_relation_occ_duration) + " " + _occurence.getDuration();

			this.setText(occurenceDescription);

			if (!_occurence.hasStarted())
				this.addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_occ_reminder_add));

			RB_DataLocation loc = _occurence.getLocation();

			if (loc != null) {
				// With valid coordinates the row gets a pin image and a map button. Otherwise only
				// the location title is shown, and it is not clickable.
				if (loc.hasValidCoordinates()) {
					this.setImageResources(R.drawable.pin_black);
					this.addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_occ_map_display));
				} else {
					this.addBackgroundLabelWithText(loc.getTitle());
				}
			}
		}
	}

	@Override
	protected void backgroundButtonPressed(RB_Button pressedButton) {

		if (pressedButton.getText().toString().equals(_context.getString(R.string.element_relation_occ_reminder_add))) {
			// This uses the standard calendar insert intent. beginTime and endTime are in epoch
			// milliseconds from the occurrence's timestamps, and the title comes from the linked
			// element.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime", this._occurence.getStartDateTimestamp().getTime());
			intent.putExtra("endTime", this._occurence.getEndTimestamp().getTime());
			intent.putExtra("title", this._occurence.getLinkedElement().getTitle());
			try {
				_context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// A device without a calendar app shows a short toast instead of crashing.
				Toast.makeText(_context, _context.getString(R.string.error_no_calendar_installed), Toast.LENGTH_SHORT).show();
			}

		} else if (pressedButton.getText().toString().equals(_context.getString(R.string.element_relation_occ_map_display))) {
			final Intent intent = new Intent(this._context, RB_GelocDataMapActivity.class);
			// The location object is passed under the map activity's own key, so it must be
			// Serializable or Parcelable.
			intent.putExtra(RB_GelocDataMapActivity.k_geopoint_key, _occurence.getLocation());
			this._context.startActivity(intent);
		}

	}
}
