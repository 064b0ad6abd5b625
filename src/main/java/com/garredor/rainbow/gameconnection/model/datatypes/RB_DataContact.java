/*
 * Wraps one contact map with a "type" and a "value" entry, turning the type string into an
 * RB_ContactType that picks the icon and the accessibility hint from app resources.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;

public class RB_DataContact extends RB_Data {
	private static final long serialVersionUID = 1L;
	private final String CONTACT_TYPE_KEY = "type";
	private final String CONTACT_VALUE_KEY = "value";
	private final String CONTACT_TYPE_TEL = "TEL_FIXE";
	private final String CONTACT_TYPE_CELL = "TEL_MOB";
	private final String CONTACT_TYPE_EMAIL = "EMAIL";
	private final String CONTACT_TYPE_WEB = "WEBSITE";
	
	public RB_DataContact(Object rawData) {
		super(rawData);
	}
	
	public RB_ContactType getContactType()
	{
		String typeName = this.getStringForKey(CONTACT_TYPE_KEY); 
		// Matches are exact and case-sensitive; a missing type reads as '' and so gives UNKNOWN.
		return (typeName.equals(CONTACT_TYPE_TEL))?RB_ContactType.TEL:
			(typeName.equals(CONTACT_TYPE_CELL))?RB_ContactType.CELL:
				(typeName.equals(CONTACT_TYPE_EMAIL))?RB_ContactType.EMAIL:
					(typeName.equals(CONTACT_TYPE_WEB))?RB_ContactType.WEB:RB_ContactType.UNKNOWN;
	}
	
	public int getImageID()
	{
		// The web icon is the default, so WEB and UNKNOWN both keep it.
		int imageId = R.drawable.icone_web;
		RB_ContactType type = getContactType();
		switch (type)
		{
		case CELL:
			imageId = R.drawable.icone_telport;
			break;
		case TEL:
			imageId = R.drawable.icone_telfixe;
			break;
		case EMAIL:
			// EMAIL sets its icon, then falls into the empty default, which leaves it unchanged.
			imageId = R.drawable.icone_email;
		default:
		}
		return imageId;
	}
	
	public String getValue()
	{
		return getStringForKey(CONTACT_VALUE_KEY);
	}
	
	public String getAccessibilityHint()
	{
		RB_ContactType type = getContactType();
		// UNKNOWN gets no hint and returns ''.
		String hint = "";
		switch (type)
		{
		case CELL:
		case TEL:
		case EMAIL:
			hint = Constantes.context.getString(R.string.element_contact_cell_hint_contact);
			break;
		case WEB:
			hint = Constantes.context.getString(R.string.element_contact_cell_hint_web);
			break;
		default:
		}
		return hint;
	}
}
