/*
 * Implements SystemLinkProtocol on Android: it gives the app cache folder, reads and writes string
 * preferences through Tools, and reports whether the app version changed since the last launch.
 * The version check runs once, in the constructor. It compares the installed version code with the
 * code stored under APP_VERSION_CODE and then stores the new code, so appWasJustUpdated keeps one
 * value for the life of the object.
 */
package com.garredor.rainbow.gameconnection;

import android.content.Context;
import android.util.Log;

import com.garredor.rainbow.api.system_interfaces.SystemLinkProtocol;

public class AndroidSystemLink implements SystemLinkProtocol
{
	public final static String APP_VERSION_CODE = "APP_VERSION_CODE";	
	/**
	 * Marks an unknown version code. It is used when the installed code cannot be read and when no
	 * parsable code is stored.
	 */
	private final static int NO_VERSION_CODE = -1;
	
	private Context _applicationContext;
	private boolean _appWasJustUpdated = false;
	
	public AndroidSystemLink(Context applicationContext)
	{
		_applicationContext = applicationContext;
		
		int currentVersionCode = getVersionCode();
		
		// Example: stored "3" and installed 4 gives 3 < 4, so the flag is set and "4" is stored.
		// With nothing parsable stored, the previous code is -1, so the flag is set as well.
		if(getPreviousVersionCode() < currentVersionCode || getPreviousVersionCode() == NO_VERSION_CODE)
		{
			_appWasJustUpdated = true;
			
			// Math.max turns a failed lookup of -1 into a stored 0, so the next launch compares 0
			// with -1 and reports no update.
			savePreferenceValue(APP_VERSION_CODE, "" + Math.max(currentVersionCode, 0));
		}
	}
	
	private int getPreviousVersionCode()
	{
		// A null or unparsable stored value leaves NO_VERSION_CODE, because the parse failure is
		// logged and caught.
		int code = NO_VERSION_CODE;
		
		try
		{
			String codeStr = getPreferenceValue(APP_VERSION_CODE);
			
			if(codeStr != null)
			{
				code = Integer.parseInt(codeStr);
			}
		}
		catch(Exception e)
		{
			Log.e("AndroidSystemLink", e.getLocalizedMessage());
			
			e.printStackTrace();
		}
		
		return code;
	}

	private int getVersionCode()
	{
		int code = NO_VERSION_CODE;
		
		try
		{
			code = _applicationContext.getPackageManager().getPackageInfo(_applicationContext.getPackageName(), 0).versionCode;
		}
		catch(Exception e)
		{
			Log.e("AndroidSystemLink", e.getLocalizedMessage());
			
			e.printStackTrace();
		}
		
		
		
		return code;
	}

	@Override
	public String getCacheFolder() 
	{
		return _applicationContext.getCacheDir().getPath();
	}
	
	@Override
	public void savePreferenceValue(String key, String value) 
	{
		Tools.setPreferenceValue(key, value, _applicationContext);
	}

	@Override
	public String getPreferenceValue(String key) 
	{
		return Tools.getPreferenceValueForKey(key, _applicationContext);
	}
	
	@Override
	public boolean appWasJustUpdated() 
	{
		return _appWasJustUpdated;
	}
}
