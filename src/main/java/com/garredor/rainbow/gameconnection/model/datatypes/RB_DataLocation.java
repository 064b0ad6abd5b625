/*
 * Wraps one location record, read from its raw data by the latitude, longitude and name keys,
 * together with the object the place belongs to. That linked object supplies the fallback title,
 * the subtitle, the detail-button flag and the data returned by getLinkedObject. Map code reads
 * the location through RB_GeolocData. getType marks the point as in progress while a linked
 * occurrence is running. Equality and hashing use only the title and subtitle, ignoring case, so
 * two records with different coordinates but the same text count as equal.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_GeolocDataType;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Locale;

public class RB_DataLocation extends RB_Data implements RB_GeolocData, Serializable {
	private static final long serialVersionUID = 2L;

	protected final String LOCATION_LATITUDE_KEY = "latitude";
	protected final String LOCATION_LONGITUDE_KEY = "longitude";
	protected final String LOCATION_TITLE_KEY = "name";

	/**
	 * Set once in the constructor. getLinkedObject, getSubtitle and shouldDisplayDetailButton
	 * always dereference it, and getTitle does so whenever the name is missing.
	 */
	private RB_DataLocationLinkedObject _linkedObject;

	public RB_DataLocation(Object rawData, RB_DataLocationLinkedObject linkedObject) {
		super(rawData);
		this._linkedObject = linkedObject;
	}

	public RB_Data getLinkedObject() {
		return this._linkedObject.getData();
	}

	public boolean hasValidCoordinates() {
		return Tools.isValidCoordinates(getGeoPoint());
	}

	public double getLongitude() {
		return getDoubleForKey(LOCATION_LONGITUDE_KEY);
	}

	public double getLatitude() {
		return getDoubleForKey(LOCATION_LATITUDE_KEY);
	}
	public LatLng getGeoPoint() {
		return new LatLng(getLatitude(), getLongitude());
	}
	public String getTitle() {
		String title = getStringForKey(LOCATION_TITLE_KEY);
		// The linked object's title is used when the name key gives null or an empty string; an
		// occurrence, for example, gives its element's title.
		if(title == null || title.length() <= 0)
			title = this._linkedObject.getTitle();
		return title;
	}

	public String getSubtitle() {
		String subtitle = this._linkedObject.getSubtitle();
		// A place with an empty linked subtitle gets the linked title as its subtitle, but only
		// when its own title differs from it. With the name "Hall A" and a linked title "Concert",
		// the subtitle is "Concert". With no name, the title already is "Concert", so the subtitle
		// stays empty.
		if(subtitle.length() == 0 && !getTitle().equalsIgnoreCase(this._linkedObject.getTitle())) {
			subtitle = this._linkedObject.getTitle();
		}
		return subtitle;
	}

	/**
	 * Locations carry no image, so callers always get null here.
	 */
	public String getImageUrl() {
		return null;
	}

	public String getExtraMessage() {
		return "";
	}

	public RB_GeolocDataType getType() {
		// The place of a date that is under way shows as such on maps.
		if (this._linkedObject instanceof RB_DataOccurence && ((RB_DataOccurence) this._linkedObject).isInProgress()) {
			return RB_GeolocDataType.RB_GeolocDataTypeOccurenceInProgress;
		}
		return RB_GeolocDataType.RB_GeolocDataTypeElement;
	}
	public boolean shouldDisplayDetailButton() {
		return this._linkedObject.hasMoreDataToDisplay();
	}
	

	/**
	 * Equality compares title and subtitle without case; any argument that is not an RB_GeolocData
	 * is not equal.
	 */
	@Override
	public boolean equals(Object o) {
	    if (!(o instanceof RB_GeolocData))
	        return false;
	    RB_GeolocData otherLocation = (RB_GeolocData)o;
	    boolean isEqual = false;
	    // Any RB_GeolocData can match, not only another RB_DataLocation, as long as both texts
	    // match ignoring case.
	    if(getTitle().equalsIgnoreCase(otherLocation.getTitle()) && getSubtitle().equalsIgnoreCase(otherLocation.getSubtitle()) )
	        isEqual = true;
	    return isEqual;
	}

	/**
	 * The newline separator keeps title "ab" with subtitle "c" from hashing as title "a" with
	 * subtitle "bc".
	 */
	@Override
	public int hashCode() {
	    // Case is folded as equalsIgnoreCase does, so equal locations hash alike.
	    return (getTitle().toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT) + "\n" + getSubtitle().toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT)).hashCode();
	}

}
