package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.gameconnection.AppHarness;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The plain-Java back-office client against the stand-in back office, and its response reading. */
public class JavaRestApiTest extends AppHarness {

    /** What a call told its callback: "success <status> <body>" or "failure <status>". */
    private static List<String> call(NetworkRequest request, boolean upload) {
        // The tests read this list right after the call returns, so they rely on the callback
        // having run by then.
        final List<String> told = new ArrayList<>();
        Callback<String> callback = new Callback<String>() {
            public void success(String result, int status, NetworkRequest req) { told.add("success " + status + " " + result); }
            public void failure(ApiError error, NetworkRequest req) { told.add("failure " + error.getStatus()); }
            public void progressChanged(float progress, NetworkRequest req) { }
        };
        // Points the client at this class's back office, whose port is set when the class starts.
        JavaRestApi.API_BASE_URL = backOffice.baseUrl();
        if (upload) {
            new JavaRestApi().uploadFileFor(request, callback);
        } else {
            new JavaRestApi().downloadStringFor(request, callback);
        }
        return told;
    }

    @Test
    public void refusedRequestsReachTheFailureCallback() throws Exception {
        NetworkRequest fetch = NetworkRequest.networkRequestForObjectFetch(User.class, 999);
        // Object 999 is unknown to the back office, so both the fetch and the upload must reach
        // failure with status 404.
        assertEquals("[failure 404]", call(fetch, false).toString());
        NetworkRequest upload = NetworkRequest.networkRequestForFileUpload(User.class, "photo.jpg", "image/jpeg");
        upload.setObjectId(999);
        assertEquals("[failure 404]", call(upload, true).toString());
    }

    @Test
    public void sentTextKeepsItsAccents() throws Exception {
        NetworkRequest create = NetworkRequest.networkRequestForObjectCreation(User.class);
        create.setBody(new DataObject(new JSONObject().put("firstname", "Léa")));
        String told = call(create, true).get(0);
        // The reply is read from its first brace, past the "success <status> " prefix; the name
        // must come back with its accent.
        assertEquals("Léa", new JSONObject(told.substring(told.indexOf('{'))).getJSONObject("user").getString("firstname"));
    }

    @Test
    public void responseWithAnArrayOfTextsStillYieldsItsObject() throws Exception {
        // The array mixes a text and a number; reading the response must still yield the note
        // object by its key and id 5.
        JSONObject response = new JSONObject("{\"tags\":[\"salon\",2024],\"note\":{\"id\":5,\"text\":\"Léa\"}}");
        assertEquals("Léa", DataObjectManager.GetInstance().handleReceivedRootObjectJsonData(response, "note", 5).getString("text"));
    }
}
