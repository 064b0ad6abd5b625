/*
 * Holds one statistics request as its URL, a numeric request code, a status string and a separate
 * failed flag. toString keeps only the last URL path segment (the parameters) and the code, joined
 * by ';'. fromString reads that two-field form back, so a restored object's URL is just that
 * segment. getParams feeds the search and edit methods, and changeKeyValue rewrites one key's
 * value in the stored URL.
 */
package com.garredor.rainbow.gameconnection.model.StatsManager;

public class StatsManagerRequestDetails {
    public static final int TYPE_REQUEST_FOR_NEW_USER = 1;
    public static final int TYPE_REQUEST_FOR_NEW_SESSION = 2;
    public static final int TYPE_REQUEST_FOR_NEW_EVENT = 3;
    public static final int TYPE_REQUEST_FOR_NEW_PAGE = 4;
    public static final int TYPE_REQUEST_FOR_PHONE_DATA = 5;
    public static final int TYPE_REQUEST_FOR_LOCATION = 6;
    /**
     * Status values compared by isFail and isInProgress; a status holding any other string makes
     * both return false.
     */
    public static final String REQUEST_STATUT_FAIL = "fail";
    public static final String REQUEST_STATUT_IN_PROGRESS = "inProgress";

    private String url;
    private int requestCode;
    private String statut;
    /**
     * Kept apart from the status; it is false on construction and changes only through
     * setFailedRequest.
     */
    private boolean wasFailedRequest;

    public StatsManagerRequestDetails(String newUrl, int newRequestCode, String newStatut) {
        url = newUrl;
        requestCode = newRequestCode;
        statut = newStatut;
        wasFailedRequest = false;
    }

    public StatsManagerRequestDetails(String newUrl, int newRequestCode) {
        // Requests built without a status start as failed.
        this(newUrl, newRequestCode, REQUEST_STATUT_FAIL);
    }

    public static StatsManagerRequestDetails fromString(String serializedString) {
        String url;
        String requestCode;
        StatsManagerRequestDetails obj = null;
        String[] objDetails = serializedString.split(";");
        // Any other field count returns null. "a=1;4" gives URL "a=1" and code 4, while a
        // non-numeric code makes parseInt throw NumberFormatException.
        if (objDetails.length == 2) {
            String statut = REQUEST_STATUT_FAIL;
            url = objDetails[0];
            requestCode = objDetails[1];
            obj = new StatsManagerRequestDetails(url, Integer.parseInt(requestCode), statut);
        }
        return obj;
    }

    public String toString() {
        return getParams() + ";" + requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getUrl() {
        return url;
    }

    public String getParams() {
        // split drops trailing empty strings, so a URL ending in '/' returns the segment before
        // that slash, and an empty URL returns ''.
        String[] urlSplit = getUrl().split("/");
        return urlSplit[urlSplit.length - 1];
    }

    public String getStatut() {
        return statut;
    }

    public void setStatut(String newStatut) {
        statut = newStatut;
    }

    public boolean isFailedRequest() {
        return wasFailedRequest;
    }

    public void setFailedRequest(boolean failedRequest) {
        wasFailedRequest = failedRequest;
    }

    public boolean isFail() {
        return getStatut().equals(REQUEST_STATUT_FAIL);
    }

    public boolean isInProgress() {
        return getStatut().equals(REQUEST_STATUT_IN_PROGRESS);
    }

    public boolean containValue(String search) {
        return getParams().contains(search);
    }

    public void changeValue(String search, String replace) {
        if (containValue(search)) {
            // String.replace changes every occurrence in the whole URL, not only inside the
            // parameter segment that was searched.
            url = url.replace(search, replace);
        }
    }

    /**
     * Replaces the value of "key=" in the params with newValue; a key absent from the params is
     * left alone and reported as false.
     */
    public boolean changeKeyValue(String key, String newValue) {
        boolean succes = false;
        String params = getParams();
        int keyLength = key.length();
        int keyIndex = params.indexOf(key + "=");
        if (keyIndex < 0)
            return succes;
        // Index of the first '&' after the key, or the end for the last parameter. For "a=1&b=2"
        // with key "a", keyIndex 0 and '&' at 3 give the value "1".
        int nextKeyIndexWithAnd = params.indexOf("&", keyIndex);
        if (nextKeyIndexWithAnd < 0) {
            nextKeyIndexWithAnd = params.length();
        }
        String lastValue = params.substring(keyIndex + keyLength + 1, nextKeyIndexWithAnd);
        // An empty value, as in "a=&b=2", leaves the URL as it is and reports false.
        if (lastValue.length() > 0) {
            changeValue(key + "=" + lastValue, key + "=" + newValue);
            succes = true;
        }
        return succes;
    }
}
