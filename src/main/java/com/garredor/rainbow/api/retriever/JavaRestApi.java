/*
 * Blocking RestApi on HttpURLConnection: each call opens a connection on the calling thread, reads
 * the whole response as text and reports it to the callback, 2xx as success and other statuses as
 * failure. Paths starting with "/" are prefixed with API_BASE_URL. Any exception is printed and
 * neither callback is called.
 */
package com.garredor.rainbow.api.retriever;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JavaRestApi implements RestApi {
	/**
	 * Read on every connection, so changing it redirects later relative requests.
	 */
	public static String API_BASE_URL = "http://api.backend.example";
	
	@Override
	public String getBaseUrl() {
		return API_BASE_URL;
	}
	@Override
	public void downloadStringFor(NetworkRequest networkRequest, Callback<String> delegate) {
		try {
			HttpURLConnection con = prepareConnectionForRequest(networkRequest);
			// getResponseCode sends the request and blocks until the status line arrives.
			int responseCode = con.getResponseCode();
			System.out.println("\nSending '" + networkRequest.getHttpMethod() + "' request to URL : " + networkRequest.getUrlPath());
			System.out.println("Response Code : " + responseCode);

			// For 4xx and 5xx the body is read from the error stream, and failure() is called.
			final String downloadedData = readInputFromConnection(con);
			handleResponseCallBack(responseCode, downloadedData, networkRequest, delegate);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void uploadFileFor(NetworkRequest networkRequest, Callback<String> delegate) {
		try {
			HttpURLConnection con = prepareConnectionForRequest(networkRequest);
			// Empty when the request has no body; getBodyAsText wraps the body under the type
			// name.
			String postData = networkRequest.getBodyAsText();

			// Send post request
			con.setDoOutput(true);
			// setDoOutput must come before getOutputStream, and the stream is closed before
			// getResponseCode so the full body is sent first.
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// The body is sent as UTF-8, so non-ASCII characters arrive whole.
			wr.write(postData.getBytes("UTF-8"));
			wr.flush();
			wr.close();

			int responseCode = con.getResponseCode();
			System.out.println("\nSending '" + networkRequest.getHttpMethod() + "' request to URL : " + networkRequest.getUrlPath());
			System.out.println("Data : " + postData);
			System.out.println("Response Code : " + responseCode);

			final String serverResponse = readInputFromConnection(con);
			handleResponseCallBack(responseCode, serverResponse, networkRequest, delegate);
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
	
	@Override
	public void downloadFileFor(NetworkRequest networkRequest, Callback<String> callback) {
        //todo download binary file
		
	}
	
	private HttpURLConnection prepareConnectionForRequest(NetworkRequest networkRequest) throws Exception {
		String url = networkRequest.getUrlPath();
		// For example "/photos/7" becomes API_BASE_URL + "/photos/7"; absolute URLs are used as
		// given.
		if (url.startsWith("/")) { url = getBaseUrl() + url; }
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

		con.setRequestMethod(networkRequest.getHttpMethod());
		return con;
	}
	
	private String readInputFromConnection(HttpURLConnection con) throws IOException {
		// getInputStream throws on error statuses, whose body is in the error stream (null if none).
		InputStream body = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
		if (body == null) { return ""; }
		// Decodes with the platform default charset, and readLine drops line breaks, so a
		// multi-line body is joined without separators.
		BufferedReader in = new BufferedReader(new InputStreamReader(body));
		StringBuilder response = new StringBuilder();
		String inputLine;
		while ((inputLine = in.readLine()) != null) { response.append(inputLine); }
		in.close();
		
		return response.toString();
	}
	
	private void handleResponseCallBack(int responseCode, final String downloadedData,final NetworkRequest networkRequest,final Callback<String> delegate) {
		// Strips the last two digits: 204 gives 200 and succeeds, 301 gives 300 and fails.
		if (responseCode - (responseCode%100) == 200) {
			delegate.success(downloadedData, responseCode, networkRequest);
		}
		else {
			delegate.failure(new ApiError(downloadedData,responseCode),networkRequest);
		}
	}
}
