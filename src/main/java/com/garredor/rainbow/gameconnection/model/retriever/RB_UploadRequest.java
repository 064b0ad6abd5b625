package com.garredor.rainbow.gameconnection.model.retriever;

import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

/**
 * Builds an upload by appending query parameters to the URL and collecting POST fields. The method
 * starts as GET and becomes POST once any POST field is added.
 */
public class RB_UploadRequest {
	private StringBuilder _urlBuilder;
	private RB_DataType _responseType;
	private RB_UploadHandlerDelegate _uploadDelegate;
	private StringBuilder _postData;
	private TreeMap<String, String> _getParams;

	public TreeMap<String,String> getPostParams() {
		return _postParams;
	}
	
	private TreeMap<String, String> _postParams;
	
	/**
	 * 0 : GET
	 * 1 : POST
	 * 2 : PUT
	 * 3 : DELETE
	 */
	private int _httpMethod;
	
	/**
	 * Create the basic RB_UploadRequest.
	 * You can add parameters once it has been created.
	 *
	 * @param url The url on which do the upload.
	 * @param responseType The kind of data you'll receive in response.
	 * @param delegate The handler that will be called back when the upload has finished.
	 */
	public RB_UploadRequest(String url, RB_DataType responseType, RB_UploadHandlerDelegate delegate) {
		_urlBuilder = new StringBuilder(url);
		_responseType = responseType;
		_uploadDelegate = delegate;
		_httpMethod = 0;
		_getParams = null;
	}
	
	/**
	 * Url string that will be called when starting the upload.
	 * @return A string to call when starting this upload.
	 */
	public String getUrl() {
		return _urlBuilder.toString();
	}

	/**
	 * The data that will be posted (for POST requests).
	 * @return A formatted string with the parameters and their values.
	 */
	public String getPostData() {
		return _postData != null ? _postData.toString() : null;
	}

	/**
	 * The type that will be returned in the response from the server.
	 * @return The response data type.
	 */
	public RB_DataType getResponseType() {
		return _responseType;
	}
	
	/**
	 * The handler that will notify at the end of the upload.
	 * @return The upload handler.
	 */
	public RB_UploadHandlerDelegate getUploadDelegate() {
		return _uploadDelegate;
	}

	/**
	 * The HTTP method required for this query.
	 * @return An integer that represents the HTTP method.
	 */
	public int getMethod() {
		return _httpMethod;
	}
	
	/**
	 * Add a parameter to the URL of this query. &param=value will be
	 * appended to the target URL.
	 * @param key The query parameter name.
	 * @param value The query parameter value.
	 * @param encodeAutomatically If the string should be URLEncoded in utf-8.
	 */
	public void addGetData(String key, String value, boolean encodeAutomatically) {
		if(_getParams == null) {
			_getParams = new TreeMap<String, String>();
		}
		// The map keeps the unencoded value and only the last value for a key, while the URL gets
		// every pair.
		_getParams.put(key, value);

		if(encodeAutomatically) {
			try {
				// If encoding fails, the raw value is appended.
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {

			}
		}
		// Always prefixed with "&", so the constructor URL must already contain "?" for the result
		// to be a valid query string.
		_urlBuilder.append("&"+key+"="+value);
	}

	/**
	 * Add a parameter to the HTTP POST form to submit.
	 * @param key The POST parameter name.
	 * @param value The POST parameter value.
	 * @param encodeToUtf8 Currently ignored.
	 */
	public void addPostData(String key, String value, boolean encodeToUtf8) {
		setMethodAsPOST();
		if(_postParams == null) {
			_postParams = new TreeMap<String,String>();
			_postData = new StringBuilder();
		}
		_postParams.put(key,value);
		// Each field becomes a "key:value" line with no encoding. Duplicate keys appear as several
		// lines here but only once in _postParams.
		_postData.append(key+":"+value+"\r\n");
	}
	
	private void setMethodAsPOST() {
		_httpMethod = 1;
	}

	/**
	 * Retrieves the value of a given URL parameter. May be null.
	 * @param key The field to retrieve.
	 * @return The value of the field. May be null.
	 */
	public String getUrlParamWithKey(String key) {
		return _getParams != null ? _getParams.get(key) : null;
	}
}
