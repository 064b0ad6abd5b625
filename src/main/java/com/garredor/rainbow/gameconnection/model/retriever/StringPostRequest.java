/*
 * Volley POST string request whose form fields come from the map given at construction; Volley
 * URL-encodes them as the body.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class StringPostRequest extends StringRequest {

    private final Map<String, String> _postData;

    public StringPostRequest(String url, Map<String, String> postData,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, listener, errorListener);
        this._postData = postData;
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        // The map is returned as passed to the constructor, so changes made to it after
        // construction affect what is sent.
        return _postData;
    }
}
