/*
 * Lists the element kinds, each kept as a numeric type id, and converts in both directions between
 * id and constant.
 */
package com.garredor.rainbow.api.types;

public enum ElementType {
	Base(0), TextData(1), Schedule(2), ScheduleActivity(3), Info(4), NewsList(
			5), NewsElement(6), PhotoAlbumList(7), PhotoAlbum(8), RSS(9), Map(
			10), TextInfo(11), WebUrl(12), ListDescription(13), MultiList(14), ListBasic(
			15), UrlList(16), Photo(17), AlphabeticList(18), GeolocList(19), KmlMap(
			20), Unknown(21);

	private int tabIndex;

	ElementType(int val) {
		this.tabIndex = val;
	}

	static public ElementType typeFromID(int id) {
		// Indexes by declaration position. This equals each stored id because the ids run from 0
		// to 21 in order; an id outside that range throws ArrayIndexOutOfBoundsException.
		return values()[id];
	}

	public int getTypeIndex() {
		return this.tabIndex;
	}

}
