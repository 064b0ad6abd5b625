/*
 * Receiver of a request's outcome; JavaRestApi calls success for 2xx responses and failure for
 * other statuses.
 */
package com.garredor.rainbow.api.retriever;

public interface Callback<T> {
	void success(T result,int statusCode,NetworkRequest originRequest);
	void failure(ApiError error,NetworkRequest originRequest);
	void progressChanged(float progress,NetworkRequest originRequest);
}
