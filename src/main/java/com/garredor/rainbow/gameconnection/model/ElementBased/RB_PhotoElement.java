package com.garredor.rainbow.gameconnection.model.ElementBased;

/**
 * RB_Data object representation of a standard array of type RB_DataTypePhotoElement.
 */
public class RB_PhotoElement extends RB_Element {	
	private static final long serialVersionUID = 1L;
	
	// ********** Constructor **********

	public RB_PhotoElement (Object rawData) {
		super (rawData);
	}
	
	// ********** Accessors **********

	public String getSmallPhotoUrl() {
		// The plain image URL is the small version of the photo.
		return getImageURL();
	}
	
    public String getFullPhotoUrl() {
		// 1) Init
		String finalResult;

		// 2) Insert "_full" before the file extension
		finalResult = getSmallPhotoUrl().replaceAll ("(.*)[.](.*)", "$1_full.$2");
		
		// 3) Done
		return finalResult;
	}
}
