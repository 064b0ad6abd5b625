/*
 * Models a photo album as a list whose children are built as photo elements. It describes itself
 * by photo count with a localized word, takes its image from the first photo, reports no multiple
 * geolocated elements, and for uploads asks for an image but no title.
 */
package com.garredor.rainbow.gameconnection.model.ElementBased;

import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;

/**
 * RB_Data object representation of a standard array of type RB_DataTypePhotoAlbumElement.
 */
public class RB_PhotoAlbumElement extends RB_ListElement {
	private static final long serialVersionUID = 1L;
	
	// ********** Constructor **********
	
	public RB_PhotoAlbumElement (Object rawData) {
		super (rawData);
	}
	
	// ********** Override Methods **********
	
	protected RB_Element buildChildFromRootData (Object childData) {
		return new RB_PhotoElement (childData);
	}
	
	public String getDescription () {
		// 1) Init
		String desc;
		int photoCount = getChildrenCount();
		
		// 2) Build the string
		if (photoCount > 1) {
			// Only counts above one get the plural, so 0 and 1 both take the singular.
			desc = photoCount + " " + Constantes.context.getString (R.string.photos);
		} else {
			desc = photoCount + " " + Constantes.context.getString (R.string.photo);
		}
		
		// 3) Done
		return desc;
	}
	
	public String getImageURL() {
		return (getChildrenCount() > 0) ? getChildAtIndex(0).getImageURL() : "";
	}
	
	public boolean hasMultipleGeolocalizableElements() {
		return false;
	}
	
	public boolean userUploadNeedsImage() {
		return true;
	}
	
	public boolean userUploadNeedsTitle() {
		return false;
	}
}
