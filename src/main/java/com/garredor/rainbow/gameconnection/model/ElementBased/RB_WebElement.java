package com.garredor.rainbow.gameconnection.model.ElementBased;

/**
 * RB_Data object representation of a standard array of type RB_DataTypeWeb.
 * The url is read from the description.
 */
public class RB_WebElement extends RB_Element {
	
	// ********** Constructor **********
	
	public RB_WebElement (Object data) {
		super (data);
	}
	
	// ********** Accessors **********
	
	public String getUrl() {
		// The page address is the element's description text.
		return getDescription();
	}
}
