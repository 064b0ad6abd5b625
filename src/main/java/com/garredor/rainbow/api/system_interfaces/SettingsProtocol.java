/*
 * Contract for storing a string preference under a key and reading it back.
 */
package com.garredor.rainbow.api.system_interfaces;

public interface SettingsProtocol {
	public void setPreferenceValue(String key,String value);
	public String getPreferenceValueForKey(String key);
}
