/*
 * RestApi implementation aimed at a fixed test host; its three transfer methods have empty bodies,
 * so the delegate callbacks are never invoked.
 */
package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.retriever.Callback;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.retriever.RestApi;

public class DebugAPI implements RestApi
{
	@Override
	public String getBaseUrl() 
	{
		return "http://tests.sample-vendor.example";
	}

	@Override
	public void downloadStringFor(NetworkRequest networkRequest, Callback<String> delegate) 
	{
		
	}

	@Override
	public void uploadFileFor(NetworkRequest networkRequest, Callback<String> delegate) 
	{
	}

	@Override
	public void downloadFileFor(NetworkRequest networkRequest, Callback<String> delegate) 
	{
		
	}
}
