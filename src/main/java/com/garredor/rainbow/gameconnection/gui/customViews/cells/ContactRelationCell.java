/*
 * A swipe-style relation row for one contact. It shows the contact value and icon, then adds
 * back-side buttons chosen by contact type. Tapping a button runs the matching SMS, call, email or
 * browser action on the same value.
 */
package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.view.LayoutInflater;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataContact;

public class ContactRelationCell extends ActionRelationCell {

	RB_DataContact _contactData;

	public ContactRelationCell(LayoutInflater layoutInflater) {
		super(layoutInflater);

	}

	@Override
	public void displayRelationData(RB_Data data, RB_Element element) {
		// Must run first, because the parent hides the back side and removes the previous row's
		// buttons before new ones are added.
		super.displayRelationData(data, element);

		// data must be an RB_DataContact, or this cast throws. The reference is kept for the
		// button handler.
		_contactData = (RB_DataContact) data;

		this.setText(_contactData.getValue());
		this.setImageResources(_contactData.getImageID());

		// A CELL contact falls through and gets two buttons, SMS then call. Other types get one
		// button, and unknown types get none.
		switch (_contactData.getContactType()) {
		case CELL:
			this.addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_contact_sms));
			// Cell numbers also get the call button
		case TEL:
			this.addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_contact_tel));
			break;
		case EMAIL:
			this.addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_contact_email));
			break;
		case WEB:
			this.addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_contact_internet));
			break;
		default:
			break;
		}
	}

	/**
	 * Function used to dispatch button presses and execute the relative
	 * function
	 */
	@Override
	protected void backgroundButtonPressed(RB_Button pressedButton) {
		// Buttons are matched by their localized titles, so the four titles must differ from each
		// other. A button with any other text does nothing.
		CharSequence pressedButtonTitle = pressedButton.getText();

		if (pressedButtonTitle.equals(_context.getString(R.string.element_relation_contact_sms)))
			Tools.sendSMS(_context, _contactData.getValue(), null);
		else if (pressedButtonTitle.equals(_context.getString(R.string.element_relation_contact_tel)))
			Tools.callPhoneNumber(_context, _contactData.getValue());
		else if (pressedButtonTitle.equals(_context.getString(R.string.element_relation_contact_email)))
			Tools.sendEmail(_context, _contactData.getValue(), null, null);
		else if (pressedButtonTitle.equals(_context.getString(R.string.element_relation_contact_internet)))
			Tools.openWebPage(_context, _contactData.getValue());

	}
}
