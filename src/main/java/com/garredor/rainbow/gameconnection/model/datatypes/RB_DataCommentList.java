/*
 * Reads comments from a list root whose elements are maps keyed "pseudo", "texte", "date",
 * "utilisateur" and "type". The filter method does nothing, and the element and GPS methods return
 * null.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RB_DataCommentList extends RB_Data_API2 implements RB_IList {

	public RB_DataCommentList(List<Map<String, Object>> listObject) {
		super(listObject);
	}

	public RB_DataCommentList(Map<String, Object> mapObject) {
		super(mapObject);
	}
	
	public RB_DataCommentList(Object rawData) {
		super(rawData);
	}
	
	public boolean hasMultipleGeolocalizableElements() {
		return false;
	}
	
	@Override
	public void filterChildrenListWithText(String text) 
	{
		
		
	}

	@SuppressWarnings("unchecked")
	public int getCount() 
	{
		// A map root, for example an error response, holds no comments.
		return rootObjIsList() ? ((List<Map<String, Object>>)getRootObject()).size() : 0;
	}
	
	@Override
	public RB_Data getAtIndex(int position) 
	{
		return null;
	}
	
	@Override
	public ArrayList<RB_GeolocData> getGPS_PointList(boolean clustering,
			boolean merge) {
		return null;
	}
	
	public String getCommenterNameAtIndex(int index)
	{
		return getStringForKey("pseudo", index);
	}

	public String getCommentTextAtIndex(int index) 
	{
		return getStringForKey("texte", index);
	}
	
	public Date getCommentDateAtIndex(int index)
	{
		// the date is stored in seconds
		long dateLong = getIntForKey("date",index);
		// dateLong is a long, so the multiply cannot overflow int. A stored 1000 gives 1,000,000
		// ms, and a missing date gives 0, the epoch.
		return new Date(dateLong*1000);
	}
	
	public String getCommenterIdAtIndex(int index)
	{
		return getStringForKey("utilisateur", index);
	}
	
	public boolean isCommentFromAdminAtIndex(int index)
	{
		// A missing or non-numeric type reads as 0, so only type 1 counts as admin.
		return (getIntForKey("type", index) == 1);
	}
}
