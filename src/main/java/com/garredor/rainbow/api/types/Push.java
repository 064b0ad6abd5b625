/*
 * Holds a push registration to be written: the device type and token, plus the application id and
 * user id it belongs to.
 */
package com.garredor.rainbow.api.types;

import org.json.JSONObject;

public class Push extends DataObject {

	public Push(){
		super();
	}
	
	public Push(int objectId){
		super(objectId);
	}
	
	public Push(JSONObject data){
		super(data);
	}
	
	public void setDeviceType(String deviceType){
		setString("deviceType", deviceType);
	}
	
	public void setDeviceToken(String tokenDevice){
		// The key stored is "tokenDevice", not "deviceToken".
		setString("tokenDevice", tokenDevice);
	}
	
	public void setApplication(int application_id){
		setInt("application_id", application_id);
	}
	
	public void setUserId(int userId){
		setInt("user_id", userId);
	}
}
