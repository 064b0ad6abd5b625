/*
 * String helpers for colour conversion, URL handling and lenient integer parsing, each in its own
 * static method.
 */
package com.garredor.rainbow.api.tools;

import javax.annotation.Nonnull;

public class StringTools 
{
	/**
	 * Sentinel returned when a string cannot be parsed; Beacon uses it the same way.
	 */
	public static final int  INVALID_INT =-1;
	
	/**
	 * Reorders an 8-digit KML colour aabbggrr into #aarrggbb, e.g. ff0000ff becomes #ffff0000;
	 * null or any other length gives null.
	 */
	public static String convertKmlABGRtoARGB(String aabbggrr)
	{
		String argb = null;
		if (aabbggrr != null && aabbggrr.length() == 8)
		{
			StringBuilder argbBuilder = new StringBuilder(9);
			argbBuilder.append("#");
			
			// alpha
			argbBuilder.append(aabbggrr.charAt(0));
			argbBuilder.append(aabbggrr.charAt(1));
			
			// red
			argbBuilder.append(aabbggrr.charAt(6));
			argbBuilder.append(aabbggrr.charAt(7));

			// green
			argbBuilder.append(aabbggrr.charAt(4));
			argbBuilder.append(aabbggrr.charAt(5));

			//blue
			argbBuilder.append(aabbggrr.charAt(2));
			argbBuilder.append(aabbggrr.charAt(3));
			
			argb = argbBuilder.toString();
		}
		return argb;
	}
	
	
	public static String getFileNameFromUrl(String urlString)
	{
		return urlString.substring(urlString.lastIndexOf('/') + 1).split("\\?")[0].split("#")[0];
	}
	
	
	public static String fixURL(String url,String baseUrl)
	{
		if (url != null && url.length() > 0)
		{
			if (!url.startsWith("http"))
			{
				if (url.startsWith("./")) // relative to the websiteHost
				{
					url = baseUrl + url.substring(1); // keep the / + remove the .
				}
				else if (url.startsWith("/")) // relative to the websiteHost
				{
					url = baseUrl + url;
				}
				else // do not start with / so add http://
				{
					url = "http://" + url;
				}
			}	
		}
		return url;
	}
	
	
	public static int getIntFromString(@Nonnull String string)
	{
		int intFromString = INVALID_INT;
		try
		{
			intFromString = Integer.parseInt(string);
		}
		catch (NumberFormatException formatException)
		{
		}	
		return intFromString;
	}
	
}
