/*
 * Platform services the host supplies: preference reading and saving, a cache folder path, and an
 * app-updated flag.
 */
package com.garredor.rainbow.api.system_interfaces;

import javax.annotation.Nonnull;

public interface SystemLinkProtocol 
{
	@Nonnull public String getPreferenceValue(@Nonnull String key);
	public void savePreferenceValue(@Nonnull String key,@Nonnull String value);
	public String getCacheFolder();
	public boolean appWasJustUpdated();
}
