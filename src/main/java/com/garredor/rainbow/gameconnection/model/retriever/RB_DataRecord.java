/*
 * Holds one cached response text and the time it was stored, built from a stored list or directly.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import java.util.ArrayList;
import java.util.Date;

public class RB_DataRecord {
	private String m_data;
	private Date m_TimeStamp;
	
	public RB_DataRecord(ArrayList<Object> data) {
		// The list must hold a String then a Date; a shorter list leaves both fields null.
		if (data.size() >= 2) {
			m_data = (String)data.get(0);
			System.err.println("Extracting : " + m_data);
			
			m_TimeStamp = (Date)data.get(1);
		}

	}
	
	public RB_DataRecord(String data, Date timestamp) {
		m_data = data;
		m_TimeStamp = timestamp;
	}
	
	public long getAge() {
		return m_TimeStamp.getTime()/1000;
	}
	
	public String getData() {
		return m_data;
	}

	public Date getTimeStamp() {
		return m_TimeStamp;
	}
}
