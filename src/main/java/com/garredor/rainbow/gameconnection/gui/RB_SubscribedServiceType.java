/*
 * Pairs each service type with a numeric id; typeFromID finds a type by its declaration position,
 * which matches because each id equals its ordinal.
 */
package com.garredor.rainbow.gameconnection.gui;

/** Type of Service, identified by a numeric id. */
public enum RB_SubscribedServiceType 
{
	Description(0), Information(1), Map(2), NewsFeed(3), Schedule(4), Register(5), Photos(6), DescriptionList(7), LAST(8);
	
	private int m_id;
	
	RB_SubscribedServiceType(int id)
	{
		m_id = id;
	}
	
	public static RB_SubscribedServiceType typeFromID(int id)
	{
		// An id outside 0 to 8 throws ArrayIndexOutOfBoundsException, with LAST at 8.
		return values()[id];
	}
	
	public int getID()
	{
		return m_id;
	}
}
