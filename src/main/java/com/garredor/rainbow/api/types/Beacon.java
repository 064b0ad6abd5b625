/*
 * Wraps a beacon's JSON record, giving its uuid, title, linked element id and two URL fields
 * through DataObject's lenient getters.
 */
package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.tools.StringTools;

import org.json.JSONObject;

public class Beacon extends DataObject {

	public Beacon(JSONObject data) {
		super(data);
	}
	
	public String getUuid()
	{
		return getString("uuid");
	}
	
	public String getTitle()
	{
		return getString("title");
	}
	
	
	public int getLinkedElementId()
	{
		int elemId = StringTools.INVALID_INT;
		
		try
		{
			// A missing key reads as an empty string, which parseInt rejects, so the result stays
			// INVALID_INT.
			String elemIdStr = getString("element_id");
			elemId = Integer.parseInt(elemIdStr);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return elemId ;
	}

	public String getImageUrl()
	{
		return getUrl("image-url",null);
	}
	
	public String getInternalLink()
	{
		return getUrl("internal-link",null);
	}
	

}
