/*
 * Wraps an HTTP status and body: a JSON string body with an error_msg field yields that field as
 * the message, otherwise the body's string form is kept.
 */
package com.garredor.rainbow.api.retriever;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError {
    private int _status;
    private String _body=null;
    public ApiError(Object body,int status) {
        if (body instanceof String) {
            try {
                JSONObject json_result = new JSONObject((String)body);
                if (json_result.has("error_msg")) {
                    _body = json_result.getString("error_msg");
                }
            }
            catch (JSONException e) {
            }
        }
        this._status = status;
        // Reached for non-String bodies, unparsable JSON and JSON lacking error_msg; a null body
        // becomes the text "null".
        if (_body==null) {
            _body = "" + body;
        }
    }

    public int getStatus() { return this._status; }
    public String getBody() { return _body; }

    public String toString() {
        return "API Error : " + getStatus() + " " + getBody();
    }
}
