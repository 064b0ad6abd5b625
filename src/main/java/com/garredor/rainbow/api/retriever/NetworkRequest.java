/*
 * Describes one REST call: its action type, the HTTP method that follows from it, type name,
 * object id, optional body, file path and mime type, and URL. The URL is either set directly by
 * the custom and download factories or built by getUrlPath from type name, id, upload suffix and
 * tail, then cached; setters that change those parts discard a cached relative URL so it is
 * rebuilt. Factories set the action type before the data type, which supplies a default lowercase
 * type name.
 */
package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.types.DataObject;

public class NetworkRequest<T> {
	
	enum RequestActionType {
		CREATION,
		UPDATE,
		FETCH,
		DELETE,
        FILE_UPLOAD,
		FILE_DOWNLOAD
	}
	
	private Class<T> _dataType;
	public Class<T> getDataType() { return _dataType; }
	/**
	 * The class only supplies the type name when none is set yet.
	 */
	public void setDataType(Class<T> data_type) {
		if (this._typeName==null) {
			setTypeName(data_type.getSimpleName().toLowerCase());
		}
		this._dataType = data_type;
	}
	
	private String _httpMethod;
	private DataObject _body;
	private String _typeName;
	private String _url;
	private String _urlTail;
	/**
	 * -1 means no id: it is left out of the path and acts as a wildcard when DataObjectManager
	 * matches response objects.
	 */
	private int _objectId = -1;
	private RequestActionType _actionType;
	private String _filePath;
	private String _mimeType;
	
	public String getTypeName() { return this._typeName; }
	public void setTypeName(String typename){
		this._typeName = typename; 
		urlNeedsRefresh();
	}
	
	public int getObjectId() { return this._objectId; }
	private void urlNeedsRefresh() {
		// Absolute URLs are kept: a cached "/photos" becomes "/photos/7" after setObjectId(7),
		// while an http URL stays as it is.
		if ((_url != null) && (_url.startsWith("/"))) { _url = null; }
	}
	public void setObjectId(int id) {
		this._objectId = id;
		urlNeedsRefresh();
	}
	
	public DataObject getBody() { return this._body; }
	public void setBody(DataObject body) {
		this._body = body;
		// Ids of 0 or below are not copied, so a fresh creation keeps -1 and posts to /<type>s.
		if (body.getId() > 0) {
			setObjectId(body.getId());
		}
	}
	
	public RequestActionType getActionType() { return this._actionType; }
	public void setActionType(RequestActionType actionType) {
		this._actionType  = actionType;
		// Needs a non-null action type; FILE_DOWNLOAD falls to the default and uses GET.
		switch (actionType) {
            case CREATION:
            case FILE_UPLOAD:
                _httpMethod = "POST";
                break;
            case FETCH:
                _httpMethod = "GET";
                break;
            case UPDATE:
                _httpMethod = "PUT";
                break;
            case DELETE:
                _httpMethod = "DELETE";
                break;
            default:
                _httpMethod = "GET";
		}
	}
	
	public String getMimeType() { return this._mimeType; }
	public void setMimeType(String fileMimeType) {
		this._mimeType = fileMimeType;
	}
	
	public String getFilePath() { return this._filePath; }
	public void setFilePath(String filePath) {
		this._filePath = filePath;
	}
	
	public static NetworkRequest networkRequestForCustomURL(String url) {
		NetworkRequest req = new NetworkRequest();
		req.setActionType(RequestActionType.FETCH);
		// Set without urlNeedsRefresh; a URL starting with "/" would still be discarded by a later
		// setTypeName or setObjectId.
		req._url = url;
		return req;
	}
	
	public static <T> NetworkRequest networkRequestForObjectFetch(Class<T> type,int id) {
		NetworkRequest<T> req = new NetworkRequest<>();
		req.setActionType(RequestActionType.FETCH);
		req.setDataType(type);
		req.setObjectId(id);
		return req;
	}
	
	public static <T> NetworkRequest networkRequestForObjectDelete(Class<T> type,int id) {
		NetworkRequest<T> req = new NetworkRequest<>();
		req.setActionType(RequestActionType.DELETE);
		req.setDataType(type);
		req.setObjectId(id);
		return req;
	}
	
	public static <T> NetworkRequest networkRequestForObjectCreation(Class<T> data_type) {
		NetworkRequest<T> req = new NetworkRequest<>();
		req.setActionType(RequestActionType.CREATION);
		req.setDataType(data_type);
		return req;
	}
	
	public static <T> NetworkRequest networkRequestForObjectUpdate(Class<T> data_type) {
		NetworkRequest<T> req = new NetworkRequest<>();
		req.setActionType(RequestActionType.UPDATE);
		req.setDataType(data_type);
		return req;
	}
	
	public static <T> NetworkRequest<T> networkRequestForFileUpload(Class<T> type,String filePath,String mimeType) {
		NetworkRequest<T> req = new NetworkRequest<>();
		req.setActionType(RequestActionType.FILE_UPLOAD);
		req.setDataType(type);
		req.setFilePath(filePath);
		req.setMimeType(mimeType);
		return req;
	}

    public static NetworkRequest networkRequestForFileDownload(String urlString,String fileDestination) {
        NetworkRequest req = new NetworkRequest();
        req.setActionType(RequestActionType.FILE_DOWNLOAD);
        req.setFilePath(fileDestination);
        req._url = urlString;
        return req;
    }
	
	public String getHttpMethod() {
		return _httpMethod;
	}
	
	public String getUrlPath() {
		if (_url == null) {
			_url = "/" + _typeName + "s";
			// Zero counts as an id: type "photo", id 7 and FILE_UPLOAD give
			// "/photos/7/uploads/file", while id -1 gives "/photos".
			if (_objectId >= 0) {
				_url = _url +"/"+ _objectId;
			}
			if (_actionType == RequestActionType.FILE_UPLOAD) {
				_url = _url +"/uploads/file";
			}
			if (_urlTail != null) {
				_url = _url + _urlTail;
			}
		}
		return _url;
	}
	
	public void setUrlTail(String url_tail) {
		_urlTail = url_tail;
		urlNeedsRefresh();
	}
	
	public String getBodyAsText() {
		String text_body  = "";
		if (_body != null) {
            // Wraps the body under the type name, e.g. {"photo":{...}}.
            text_body = "{\"" + this.getTypeName() + "\":" + _body.getAsJsonString() + "}";
		}
		return text_body;
	}

    public String toString() {
        // Calls getUrlPath, so logging a request also builds and caches its URL.
        return "NetworkRequest : (" + this.getHttpMethod() + ")" + this.getUrlPath() + " body : " + this.getBodyAsText();
    }
}
