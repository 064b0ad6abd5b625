/*
 * Shared values: validity intervals in seconds (172800 and 2700), intent extra key names, and a
 * static Context that C2DMReceiver fills in when it is empty.
 */
package com.garredor.rainbow.gameconnection;

import android.content.Context;

public class Constantes 
{	
	public static final long IMAGE_VALIDITY_INTERVAL = 60 * 60 * 48;//2 jours
	public static final long DATA_VALIDITY_INTERVAL = 60 * 45;//45 Min
	
	public static Context context;
	
	public static String kPageTitleExtraKey = "kPageTitleExtraKey";
	public static String kForceDataRefresh = "kForceDataRefresh";
	
}
