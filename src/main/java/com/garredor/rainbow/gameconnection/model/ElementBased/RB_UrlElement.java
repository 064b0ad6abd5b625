package com.garredor.rainbow.gameconnection.model.ElementBased;

/**
 * RB_Data object representation of a standard array of type RB_DataTypeUrlElement.
 */
public class RB_UrlElement extends RB_Element {
	private static final long serialVersionUID = 1L;

	// ********** Constructor **********
	
	public RB_UrlElement (Object data) {
		super (data);
	}
	
	// ********** Accessors **********
	
	public String getURLValue() {
		// The URL is read from the description key.
		return getUrlForKey ("description");
	}
}
