/*
 * Lazily created singleton holding the RestApi that DataObjectLoader sends every request through;
 * setApi must be called before a loader starts a request.
 */
package com.garredor.rainbow.api.retriever;

public class ApiProtocol {
	private static ApiProtocol s_instance;
	public static ApiProtocol GetInstance() {
		if (s_instance == null) {
			s_instance = new ApiProtocol();
		}
		return s_instance;
	}


	private ApiProtocol() { }
	
	RestApi _apiObject;
	public void setApi(RestApi apiObject) {
		this._apiObject = apiObject;
	}
	public RestApi getApi() { return this._apiObject; }
}
