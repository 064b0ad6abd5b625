package com.garredor.rainbow.gameconnection.model.datatypes;

/**
 * Each constant's index equals its position in declaration order, which typeFromID relies on.
 */
public enum RB_ElementType {
    
    RB_ElementTypeBase(0),
	RB_ElementTypeTextData(1),
	RB_ElementTypeSchedule(2),
	RB_ElementTypeScheduleActivity(3),
	RB_ElementTypeInfo(4),
	RB_ElementTypeNewsList(5),
	RB_ElementTypeNewsElement(6),
	RB_ElementTypePhotoAlbumList(7),
	RB_ElementTypePhotoAlbum(8),
	RB_ElementTypeRSS(9),
	RB_ElementTypeMap(10),
	RB_ElementTypeTextInfo(11),
	RB_ElementTypeWebUrl(12),
	RB_ElementTypeListDescription(13),
	RB_ElementTypeMultiList(14),
	RB_ElementTypeListBasic(15),
	RB_ElementTypeUrlList(16),
	RB_ElementTypePhoto(17),
	RB_ElementTypeAlphabeticList(18),
	RB_ElementTypeGeolocList(19),
	RB_ElementTypeKmlMap(20),
	RB_ElementTypeUnknown(21);

	private int tabIndex;

	RB_ElementType(int val) {
		tabIndex = val;
	}

    /**
     * Indexes into values() directly, so an id below 0 or above 21 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static RB_ElementType typeFromID(int id) {
        return RB_ElementType.values()[id];
    }

    /**
     * Type index in XML.
     * @return Index (relative to other types).
     */
    public int getTypeIndex() {
		return tabIndex;
	}

	/**
     * Used to count the total number of registered data types.
	 * @return Total number of types. Retrieved values are from 0 to this value (excluded).
	 */
	public static int getTypeCount() {
		// Relies on Unknown being declared last, so the count is 21.
		return RB_ElementTypeUnknown.getTypeIndex();
	}

	/**
	 * Get equivalent basic data type
	 * @return The matching data type.
	 */
	public RB_DataType getAsBasicDataType() {
		// Element types with no matching constant, such as 3, map to RB_DataTypeUnknown.
		return RB_DataType.GetElementDataTypeFromNumber(tabIndex);
	}
}
