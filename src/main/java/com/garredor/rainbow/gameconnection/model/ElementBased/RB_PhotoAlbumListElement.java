package com.garredor.rainbow.gameconnection.model.ElementBased;

/**
 * RB_Data object representation of a standard array of type RB_DataTypePhotoAlbumListElement.
 */
public class RB_PhotoAlbumListElement extends RB_ListElement {
	private static final long serialVersionUID = 1L;
	
	// ********** Constructor **********
	
	public RB_PhotoAlbumListElement (Object rawData) {
		super (rawData);
	}
	
	// ********** Override Methods **********
	
	protected RB_Element buildChildFromRootData (Object childData) {
		// Each child of this list is itself a photo album.
		return new RB_PhotoAlbumElement (childData);
	}
}
