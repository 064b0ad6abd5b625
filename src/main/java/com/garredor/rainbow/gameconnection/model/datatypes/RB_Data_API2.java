/*
 * Adds status handling to RB_Data for raw replies. Unless the base already flags an error, it
 * reads "extra_msg". A "status" other than OK stores "error_msg" and marks the reply as an error;
 * otherwise "value" goes to setRootObject for subclasses. The list and map constructors skip these
 * steps.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import java.util.List;
import java.util.Map;

public class RB_Data_API2 extends RB_Data {
	private static final long serialVersionUID = 1L;
	String m_errorMessage = null;
	String m_extraMessage = null;

	public RB_Data_API2(Object rawData) {
		super(rawData);

		//check for basic error
		if(!super.isError()) {
			m_extraMessage = getStringForKey("extra_msg");
			// A missing "status" counts as success.
			if(hasObjectForKey("status") && !getStringForKey("status").equalsIgnoreCase("OK")) {
				m_errorMessage = getStringForKey("error_msg");
				setIsError(true);
			}
			else {
				setRootObject(getObjectForKey("value"));
			}
		}
	}
	
	public RB_Data_API2(List<Map<String, Object>> listObject) {
		super(listObject);
	}	

	public RB_Data_API2(Map<String, Object> mapObject) {
		super(mapObject);
	}

	@Override
	public boolean isError() {
		// A reply is also an error whenever "error_msg" is present, even when its status is OK.
		return super.isError() || hasObjectForKey("error_msg");
	}
	
	@Override
	public String getErrorMessage() {
		// Without a KO status the message is the "error_msg" value, else the "error" one.
		return (m_errorMessage != null) ? m_errorMessage : hasObjectForKey("error_msg") ? getStringForKey("error_msg") : super.getErrorMessage();
	}


	public String getExtraMessage() {
		return m_extraMessage;
	}
}
