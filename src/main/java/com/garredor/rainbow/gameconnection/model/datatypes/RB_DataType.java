/*
 * Enumerates data kinds, each with a number. Element kinds are numbered 1000 plus the element type
 * index, and the two -1 kinds report having no XML description. Lookup scans the values in
 * declaration order, returns the first match and falls back to RB_DataTypeUnknown.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import com.garredor.rainbow.api.types.ElementType;

public enum RB_DataType {
	
	RB_DataTypeMailSend(0),
	RB_DataTypePushRegister(1),
	RB_DataTypeRequestCode(2),
	RB_DataUploadResult(3),
	RB_DataUploadResultIdCreated(4),

	RB_DataTypeElement(1000),
	
	RB_DataTypeScheduleElement(1002),
	RB_DataTypeInfoElement(1004),
	RB_DataTypeNewsListElement(1005),
	RB_DataTypePhotoAlbumListElement(1007),
	RB_DataTypePhotoAlbumElement(1008),
	RB_DataTypeRssListElement(1009),
	RB_DataTypeMapElement(1010),
	RB_DataTypeWebElement(1012),
	RB_DataTypeTextElement(1013),
	RB_DataTypeMultiListElement(1014),
	RB_DataTypeListElement(1015),
	
	RB_DataTypeMapKmlElement(1020),
	
	
	RB_DataTypeElementCommentList(-1),
	/**
	 * Because both use -1, looking up -1 always returns RB_DataTypeElementCommentList, which is
	 * declared first.
	 */
	RB_DataTypeUnknown(-1);

	private final int indexInXML;
	
	private RB_DataType(int value) {
		this.indexInXML = value;
	}

	public boolean hasXMLDescription()
	{
		return (this.getIndexInXML() >= 0);
	}
	
	public int getIndexInXML() {
		return this.indexInXML;
	}
	


	public static RB_DataType GetDataTypeFromNumber(int _id) {
		RB_DataType[] allTypes = RB_DataType.values();
		for(int i=0; i < allTypes.length; i++){
			if(allTypes[i].getIndexInXML() ==  _id){
				return allTypes[i];
			}
		}
		return RB_DataTypeUnknown;
	}
	
	
	
	public static RB_DataType GetElementDataTypeFromNumber(int _id) {
		// Adds the 1000 offset: 4 gives 1004, RB_DataTypeInfoElement, while 3 gives 1003, which
		// matches nothing and returns RB_DataTypeUnknown.
		return GetDataTypeFromNumber(_id + RB_DataTypeElement.getIndexInXML());
	}
	

	public static RB_DataType GetDataTypeFromElementType(ElementType elementType) {
		return GetDataTypeFromNumber(elementType.getTypeIndex() + RB_DataTypeElement.getIndexInXML());
	}
	
}
