/*
 * Holds one lazily created shared instance that carries the SystemLinkProtocol implementation the
 * host registers, for later lookup.
 */
package com.garredor.rainbow.api.system_interfaces;

public class SystemLink 
{
	static SystemLink s_instance;
	
	public static SystemLink GetInstance()
	{
		if (s_instance == null)
		{
			s_instance = new SystemLink();
		}
		
		return s_instance;
	}
	
	SystemLinkProtocol _systemLinkObject;
	
	public void setSystemLink(SystemLinkProtocol systemLinkObject)
	{
		_systemLinkObject = systemLinkObject;
	}

	/**
	 * Returns null until setSystemLink has been called.
	 */
	public SystemLinkProtocol getSystemLink()
	{
		return _systemLinkObject;
	}	
}
