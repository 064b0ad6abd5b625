package com.garredor.rainbow.api.types;

import org.json.JSONObject;

/**
 * A named place; its REST type is "location" (the lower-cased class name).
 */
public class Location extends DataObject {

	public Location(){
		super();
	}
	
	public Location(int objectId){
		super(objectId);
	}
	
	public Location(JSONObject data){
		super(data);
	}
	
	/**
	 * Each setter writes under a fixed key, so changing a key string changes which field is
	 * written.
	 */
	public void setName(String name){
		setString("name", name);
	}
	
	public void setLatitude(double latitude){
		setDouble("latitude", latitude);
	}
	
	public void setLongitude(double longitude){
		setDouble("longitude", longitude);
	}
}
