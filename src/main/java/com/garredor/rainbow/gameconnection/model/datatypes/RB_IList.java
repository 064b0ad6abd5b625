/*
 * An indexed list of data that can also gather geolocated points and filter its children by text.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import java.util.ArrayList;

public interface RB_IList {
	RB_Data getAtIndex(int index);

	int getCount();

	ArrayList<RB_GeolocData> getGPS_PointList(boolean includeChildren, boolean onlyWithCoordinates);

	boolean hasMultipleGeolocalizableElements();

	void filterChildrenListWithText(String query);
}
