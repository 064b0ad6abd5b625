/*
 * Gives read access to a module record: its id, icon, title, type name and root element, plus an
 * "API" block that supplies a URL and the time of the last content update.
 */
package com.garredor.rainbow.api.types;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class Module extends DataObject {

	public Module(JSONObject data) {
		super(data);
	}

	public int getID() {
		return getInt("moduleID");
	}

	public String getIconURL() {
		return getUrl("iconURL", null);
	}

	public String getTitle() {
		return getString("title");
	}
	
	public String getLinkedElementAPI_URL(){
		String url = "";
		
		JSONObject apiDesc = getSubObject("API");
		
		if(apiDesc != null){
			try {
				// Joins the parts as base + path + "?" + params; for example "h/", "a" and "x=1"
				// give "h/a?x=1". If any of the three keys is missing, the error is printed and ""
				// is returned.
				url = apiDesc.getString("URL_Base")
						+ apiDesc.getString("URL_Path")
						+ "?" + apiDesc.getString("URL_Params");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return url;
	}
	
	public long getLastContentUpdate(){
		long lastUpdate = 0;
		
		JSONObject apiDesc = getSubObject("API");
		
		if(apiDesc != null){
			try {
				// A missing or non-numeric LastUpdateDate prints the error and leaves the result
				// at 0.
				lastUpdate = apiDesc.getLong("LastUpdateDate");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return lastUpdate;
	}

	public int getRootElementId() {
		return getInt("rootElementID");
	}

	public @Nonnull ElementType getRootElementType() {
		// Despite @Nonnull, an id outside 0 to 21 makes typeFromID throw.
		return ElementType.typeFromID(getInt("rootElementType"));
	}

	public String getTypeName() {
		return getString("moduleType");
	}

}
