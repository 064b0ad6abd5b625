/*
 * What map code needs from a point: coordinates and their validity, title, subtitle, image, extra
 * text, marker type and the detail-button flag.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_GeolocDataType;
import com.google.android.gms.maps.model.LatLng;

public interface RB_GeolocData {
	boolean hasValidCoordinates();
	LatLng getGeoPoint();
	String getTitle();
	String getSubtitle();
	String getImageUrl();
	String getExtraMessage();

	RB_GeolocDataType getType();
	boolean shouldDisplayDetailButton();
}
