/*
 * Collects app usage statistics and reports them to a remote stats service as GET requests built
 * from sorted query params. One shared instance, reached through the static helpers, keeps the
 * user id, session id, last-action time and report flags in preferences keyed per token, and
 * reloads them when it is built. Each report either goes out at once through a Volley queue, with
 * at most three in flight and the rest held in a waiting list, or, when no user or session id
 * exists yet, is parked in a persisted fail queue with placeholder ids. Every response returns
 * through downloadThreadFinished, which stores returned ids, drops or requeues the fail-queue head
 * and then starts the next waiting or failed request.
 */
package com.garredor.rainbow.gameconnection.model.StatsManager;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsManager {
    final private static String FILENAME_SESSION_MANAGEMENT = "SessionManagement.php";
    final private static String FILENAME_UTILISATEUR_MANAGEMENT = "UtilisateurManagement.php";
    final private static String FILENAME_APPLICATION_MANAGEMENT = "ApplicationManagement.php";
    /**
     * Placeholder values written into params when an id is not known yet; launchFailedRequest
     * later passes them to changeValue together with the real id before the parked request is
     * sent.
     */
    final private static String PARAM_TO_CHANGE_LATER_ID_USER = "idUserOPTIONAL";
    final private static String PARAM_TO_CHANGE_LATER_ID_SESSION = "idSessionOPTIONAL";
    final private static String URL_OF_API = "http://stats.example/stats/";
    final private static String PLATFORM = "Android";

    /**
     * Key prefixes for preferences; each getter below appends "_" and the current token, so a
     * different token reads and writes a separate set of values.
     */
    final private static String PREFERENCE_KEY_ASYNCHRONOUS_FAILED_REQUEST = "asynchronousFailedRequest";
    final private static String PREFERENCE_KEY_ID_USER = "savedIdUser";
    final private static String PREFERENCE_KEY_ID_SESSION = "savedIdSession";
    final private static String PREFERENCE_KEY_DATE_FOR_LAST_ACTION = "savedDateForLastAction";
    final private static String PREFERENCE_KEY_PHONE_DATA_HAS_ALREADY_SEND = "haveAlreadyReportPhoneData";
    final private static String PREFERENCE_KEY_SESSION_LOCATION_SEND = "sessionLocationSend";

    /**
     * With three requests in inProgressRequest, the fourth one goes to waitingRequest instead of
     * Volley.
     */
    final private static int LIMIT_REQUEST = 3;
    /**
     * A session counts as active only while its last recorded action is at most 5 minutes old,
     * which is 300 seconds in sessionAlreadyExist.
     */
    final private static int TIME_FOR_INACTIVE_IN_MIN = 5;

    /**
     * Shared instance, created lazily by getStatManager and kept for the life of the process.
     */
    private static StatsManager m_statManager = null;
    private Context mContext;
    private String apiURL;
    private String token;
    /**
     * Ordered queue of parked requests; only its head is ever relaunched, and every change to it
     * is mirrored into preferences by saveAsynchronousFailRequest.
     */
    private ArrayList<StatsManagerRequestDetails> asynchronousFailRequest = new ArrayList<StatsManagerRequestDetails>();
    /**
     * Requests handed to Volley and not yet answered; downloadThreadFinished removes each one as
     * its reply or error arrives.
     */
    private ArrayList<StatsManagerRequestDetails> inProgressRequest = new ArrayList<StatsManagerRequestDetails>();
    private ArrayList<StatsManagerRequestDetails> waitingRequest = new ArrayList<StatsManagerRequestDetails>();
    /**
     * An id counts as known only when it is above 0; 0 means none yet or reset after an invalid-id
     * reply.
     */
    private int idUser = 0;
    private int idSession = 0;
    /**
     * Seconds since the epoch, kept as text and parsed by sessionAlreadyExist; set on each
     * saveData while a session id is positive.
     */
    private String dateForLastAction;
    private int idSessionForLastSaveGeoLoc;
    private boolean haveAlreadyReportPhoneData = false;
    private RequestQueue _volleyRequestQueue;

    /**
     * Saved ids are loaded before the fail queue is restored; both build their preference keys
     * from the token through getToken, which loads it on first use. The Volley queue is created
     * last.
     */
    public StatsManager(Context c)
    {
        mContext = c;
        refreshSavedData();
        restoreAsynchronousFailRequest();
        _volleyRequestQueue = Volley.newRequestQueue(c);
    }


    /**
     * The instance is created with the first context seen, and a later context is stored only when
     * the saved one is null. The method returns null when "canChangeToken" is set in the default
     * preferences or the build is a debug build, which turns every static helper below into a
     * no-op; the instance is still created in that case.
     */
    public static StatsManager getStatManager(Context c) {
        if (m_statManager == null)
            m_statManager = new StatsManager(c);
        if (m_statManager.getContext() == null && c != null)
            m_statManager.setContext(c);
        return (!PreferenceManager.getDefaultSharedPreferences(c).getBoolean("canChangeToken", false) && !Tools.isDebugBuild(c)) ? m_statManager : null;
    }

    /**
     * Like every static helper here, it gets the shared instance and returns false, or does
     * nothing, when getStatManager hands back null.
     */
    public static boolean statsUserAlreadyExist(Context c)
    {
        boolean succes = false;
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null)
            succes = statsManager.userAlreadyExist();
        return succes;
    }


    public static void onNewUser(Context c)
    {
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null) {
            statsManager.createNewUser();
        }
    }

    public static boolean statsSessionAlreadyExist(Context c)
    {
        boolean succes = false;
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null)
            succes = statsManager.sessionAlreadyExist();
        return succes;
    }

    public static void onNewSession(Context c)
    {
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null)
            statsManager.createNewSession();
    }

    public static void onPageView(Context c)
    {
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null)
            statsManager.addPage();
    }

    public static void onEvent(String eventName, Context c)
    {
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null)
            statsManager.addEvent(eventName);
    }

    public static void onSessionEnd(Context c)
    {
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null)
            statsManager.sessionEnd();
    }

    public static boolean statsLocationWasAlreadySend(Context c)
    {
        boolean succes = false;
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null)
            succes = statsManager.locationWasAlreadySend();
        return succes;
    }

    public static void sendLocation(double newLong, double newLat, Context c)
    {
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null)
            statsManager.setLocation(newLong, newLat);
    }

    public static boolean statsPhoneDataWasAlreadySend(Context c)
    {
        boolean succes = false;
        StatsManager statsManager = getStatManager(c);
        if (statsManager != null)
            succes = statsManager.phoneDataHasAlreadySend();
        return succes;
    }



    public Context getContext()
    {
        return mContext;
    }

    public void setContext(Context newContext) {
        mContext = newContext;
    }

    public int getIdUser() {
        return idUser;
    }

    public int getIdSession() {
        return idSession;
    }

    /**
     * Loaded lazily from the main settings when null or empty; every preference key and every
     * request param depends on it.
     */
    private String getToken() {
        if (this.token == null || this.token.equals(""))
            refreshToken();
        return this.token;
    }

    /**
     * Loaded lazily; refreshAPIUrl falls back to the built-in base address when settings give
     * none.
     */
    private String getApiUrl() {
        if (this.apiURL == null || this.apiURL.equals(""))
            refreshAPIUrl();
        return this.apiURL;
    }


    /**
     * Example: with token "abc" the user id is stored under "savedIdUser_abc".
     */
    private String getPreferenceKeyForIdUser() {
        return this.PREFERENCE_KEY_ID_USER + "_" + getToken();
    }
    //Session id and date of last action are stored under each other's key
    private String getPreferenceKeyForIdSession() {
        return this.PREFERENCE_KEY_DATE_FOR_LAST_ACTION + "_" + getToken();
    }
    private String getPreferenceKeyForDateForLastAction() {
        return this.PREFERENCE_KEY_ID_SESSION + "_" + getToken();
    }
    private String getPreferenceKeyPhoneDataHasAlreadySend() {
        return this.PREFERENCE_KEY_PHONE_DATA_HAS_ALREADY_SEND + "_" + getToken();
    }
    private String getPreferenceKeyAsynchronousFailedRequest() {
        return this.PREFERENCE_KEY_ASYNCHRONOUS_FAILED_REQUEST + "_" + getToken();
    }
    private String getPreferenceKeySessionLocationSend() {
        return this.PREFERENCE_KEY_SESSION_LOCATION_SEND + "_" + getToken();
    }


    /**
     * Only a false flag triggers a reload from preferences, so once it is true it is never read
     * again.
     */
    public boolean phoneDataHasAlreadySend() {
        if (!this.haveAlreadyReportPhoneData)
            refreshSavedData(); //Redfresh from preferemce
        return this.haveAlreadyReportPhoneData;
    }


    public void sendPhoneData() {
        // Skipped while a phone-data request is still in flight, so repeated calls do not stack
        // requests.
        if (!phoneDataRequestIsInProgress()) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            String version = android.os.Build.VERSION.RELEASE;
            String company = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // The manufacturer name is removed from the model text; for model "Acme X1" and
            // company "Acme" the result is " X1", keeping the space.
            if (model.contains(company))
                model = model.replace(company, "");
            else if (model.contains(company + " "))
                model = model.replace(company + " ", "");
            TreeMap<String, String> param = new TreeMap<String, String>();
            param.put("token", getToken());
            param.put("action", "changeAppareilData");
            param.put("user", Integer.toString(this.idUser));
            param.put("marque", company);
            param.put("modele", model);
            param.put("resolutionX", Integer.toString(screenWidth));
            param.put("resolutionY", Integer.toString(screenHeight));
            param.put("systemeNum", version);
            param.put("systemeName", "Android");
            // Sent at once with the current user id; newPhoneDataRecieveRequest sets the flag only
            // when the reply holds a positive value.
            request(FILENAME_UTILISATEUR_MANAGEMENT, param, StatsManagerRequestDetails.TYPE_REQUEST_FOR_PHONE_DATA);
        }
    }

    /**
     * Reloads from preferences while the id is not positive, and as a side effect sends phone data
     * once a user exists and it has not been reported yet.
     */
    public boolean userAlreadyExist() {
        if (this.idUser <= 0)
            refreshSavedData(); //Redfresh from preferemce
        boolean userExist = this.idUser > 0 ? true : false;
        if (userExist && !phoneDataHasAlreadySend())
            sendPhoneData();
        // A new-user request at the front of the in-flight list also counts as an existing user,
        // so callers wait for it rather than start a second one.
        return userExist ? true : (newUserRequestIsInProgress() ? true : false); //Only if have already start we have to wait to send request (user will not have this id set for the time)
    }

    public void createNewUser() {
        // canStart is true when a user creation is already queued at the fail-queue head or in
        // flight; only when neither holds and no user exists is a newUser request sent, stamped in
        // seconds and tagged with the display language.
        boolean canStart = firstAsynchronousRequestIsForNewUser() ? true : (newUserRequestIsInProgress() ? true : false); //We stop here we need more complicated code if need suplicated this part
        if (!canStart && !userAlreadyExist()) {
            Long tsLong = System.currentTimeMillis();
            tsLong = tsLong / 1000;
            TreeMap<String, String> param = new TreeMap<String, String>();
            param.put("token", getToken());
            param.put("action", "newUser");
            param.put("platforme", PLATFORM);
            param.put("dateUser", tsLong.toString());
            param.put("langue", Locale.getDefault().getDisplayLanguage());
            request(FILENAME_APPLICATION_MANAGEMENT, param, StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_USER);
        }
    }


    /**
     * Active means a known user, a positive session id and a last action between 0 and 300 seconds
     * ago. Example: last action 1000, now 1250 gives 250, active; now 1400 gives 400, inactive; a
     * last action ahead of now gives a negative gap, inactive.
     */
    public boolean sessionAlreadyExist() {
        boolean sessionExist = false;
        if (userAlreadyExist()) {
            if (this.idSession > 0) {
                long currentDate = System.currentTimeMillis() / 1000;
                long timeForInactive = TIME_FOR_INACTIVE_IN_MIN * 60; //5 inutes in seconds
                long dateForLastActionLong = 0;
                try {
                    // A null or unparsable time leaves 0, so the gap is the whole epoch time and
                    // the session counts as inactive.
                    dateForLastActionLong = Long.parseLong(this.dateForLastAction);
                }catch(NumberFormatException nfe) {

                }
                int timeDif = (int)(currentDate - dateForLastActionLong);
                if (timeDif >= 0 && timeDif <= timeForInactive)
                    sessionExist = true;
            }
        }
        else { //User not exist make action
            // Checking for a session is not read-only: with no user it starts user creation,
            // unless the fail queue already begins with one.
            if (!firstAsynchronousRequestIsForNewUser())
                createNewUser();
        }
        return sessionExist;
    }

    public void createNewSession() {
        // When a session request is already in flight, nothing new is built and only user creation
        // is made sure of.
        if (!newSessionRequestIsInProgress()) {
            Long tsLong = System.currentTimeMillis();
            tsLong = tsLong / 1000;
            TreeMap<String, String> param = new TreeMap<String, String>();
            param.put("token", getToken());
            param.put("action", "addSession");
            param.put("user", Integer.toString(this.idUser));
            param.put("date", tsLong.toString());
            // When the user is not known, sessionAlreadyExist in this condition may itself start
            // user creation before this branch is chosen.
            if (!newUserRequestIsInProgress() && !this.sessionAlreadyExist()) //No user creation pending and no active session
                request(FILENAME_UTILISATEUR_MANAGEMENT, param, StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_SESSION);
            else {
                // A request is parked only when no user id exists; with a known user and a session
                // already active, nothing is sent.
                if (this.idUser <= 0) {  //No user at the time use todo
                    param.put("user", PARAM_TO_CHANGE_LATER_ID_USER);
                    String url = createUrlFromParams(FILENAME_UTILISATEUR_MANAGEMENT, param);
                    StatsManagerRequestDetails requestObj = new StatsManagerRequestDetails(url, StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_SESSION);
                    pushIntoAsynchronousFailRequest(requestObj);
                }
            }
        }
        else {
            if (!userAlreadyExist()) //New user is in progress
                createNewUser();
        }
    }


    /**
     * An empty event name is never reported. With an active session the event goes out at once
     * with the current ids; otherwise it is parked with a placeholder for each id that is not
     * positive. Ids that are still positive but belong to a timed-out session are kept as they
     * are.
     */
    public void addEvent(String eventName) {
        TreeMap<String, String> param = new TreeMap<String, String>();
        param.put("token", getToken());
        param.put("action", "addEvent");
        param.put("user", Integer.toString(this.idUser));
        param.put("session", Integer.toString(this.idSession));
        param.put("eventName", eventName);
        if (this.sessionAlreadyExist() && !"".equals(eventName)) //Session is active
            request(FILENAME_SESSION_MANAGEMENT, param, StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_EVENT);
        else if (!"".equals(eventName)) {
            if (this.idUser <= 0) //No user at the time use todo
                param.put("user", PARAM_TO_CHANGE_LATER_ID_USER);
            if (this.idSession <= 0) //No session at the time use todo
                param.put("session", PARAM_TO_CHANGE_LATER_ID_SESSION);
            String url = createUrlFromParams(FILENAME_SESSION_MANAGEMENT, param);
            StatsManagerRequestDetails requestObj = new StatsManagerRequestDetails(url, StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_EVENT);
            pushIntoAsynchronousFailRequest(requestObj);
        }
    }

    /**
     * Same flow as addEvent without a name check; a page view is sent at once only while a session
     * is active, and is parked otherwise.
     */
    public void addPage() {
        TreeMap<String, String> param = new TreeMap<String, String>();
        param.put("token", getToken());
        param.put("action", "addPage");
        param.put("user", Integer.toString(this.idUser));
        param.put("session", Integer.toString(this.idSession));
        if (this.sessionAlreadyExist()) //Session is active
            request(FILENAME_SESSION_MANAGEMENT, param, StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_PAGE);
        else {
            if (this.idUser <= 0) //No user at the time use todo
                param.put("user", PARAM_TO_CHANGE_LATER_ID_USER);
            if (this.idSession <= 0) //No session at the time use todo
                param.put("session", PARAM_TO_CHANGE_LATER_ID_SESSION);
            String url = createUrlFromParams(FILENAME_SESSION_MANAGEMENT, param);
            StatsManagerRequestDetails requestObj = new StatsManagerRequestDetails(url, StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_PAGE);
            pushIntoAsynchronousFailRequest(requestObj);
        }
    }

    /**
     * True only while the session is active and its id equals the one last confirmed by a location
     * reply.
     */
    public boolean locationWasAlreadySend() {
        boolean alreadySend = false;
        if (this.sessionAlreadyExist() && this.idSession == this.idSessionForLastSaveGeoLoc)
            alreadySend = true;
        return alreadySend;
    }

    /**
     * Sent at once with the current ids, even when they are 0; the positive value in the reply is
     * stored as the session that already has a location.
     */
    public void setLocation(double newLong, double newLat) {
        if (!locationWasAlreadySend()) {
            TreeMap<String, String> param = new TreeMap<String, String>();
            param.put("token", getToken());
            param.put("action", "changeGeoLoc");
            param.put("user", Integer.toString(this.idUser));
            param.put("session", Integer.toString(this.idSession));
            param.put("longitude", Double.toString(newLong));
            param.put("latitude", Double.toString(newLat));
            request(FILENAME_SESSION_MANAGEMENT, param, StatsManagerRequestDetails.TYPE_REQUEST_FOR_LOCATION);
        }
    }

    /**
     * Only the session id is cleared; the user id stays, and saveData persists the 0 and writes
     * "0" as the last-action time.
     */
    public void sessionEnd() {
        this.idSession = 0;
        saveData();
    }

    /**
     * Params come out in TreeMap key order, URL-encoded as UTF-8 and joined by "&" with none
     * trailing. Example: {user=7, action=addPage} gives base +
     * "SessionManagement.php?action=addPage&user=7". A value that fails to encode is sent empty,
     * and null params leave only the "?".
     */
    private String createUrlFromParams(String fileName, TreeMap<String, String> param)
    {
        String url = getApiUrl() + fileName + "?";
        if (param != null) {
            int paramCount = param.size();
            int index = 0;
            Iterator it = param.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String key = (String) pair.getKey();
                String value = (String) pair.getValue();
                String encodeValue = "";
                try {
                    encodeValue = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                }
                url += key + "=" + encodeValue;
                if (index < paramCount - 1)
                    url += "&";
                index++;
            }
        }
        return url;
    }

    /**
     * Used for sending now, as opposed to parking; the request is marked in progress even when
     * launchRequestObj places it in the waiting list.
     */
    private void request(String fileName, TreeMap<String, String> param, int type)
    {
        String url = createUrlFromParams(fileName, param);
        StatsManagerRequestDetails requestObj = new StatsManagerRequestDetails(url, type, StatsManagerRequestDetails.REQUEST_STATUT_IN_PROGRESS);
        launchRequestObj(requestObj);
    }

    /**
     * Once three requests are in flight, this one waits unchanged in waitingRequest. Otherwise it
     * is recorded as in flight before being added to Volley, so checks such as
     * newUserRequestIsInProgress see it at once. With a null body, JsonObjectRequest sends a GET,
     * and both callbacks end in downloadThreadFinished, the error one with a null result.
     */
    private void launchRequestObj(StatsManagerRequestDetails requestObj)
    {
        if(requestInProgressAreFull())
            waitingRequest.add(requestObj);
        else{
            inProgressRequest.add(requestObj);

            JsonObjectRequest statsRequest = new JsonObjectRequest(requestObj.getUrl(),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            downloadThreadFinished(jsonObject, requestObj);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            String errortMsg = volleyError.getLocalizedMessage();
                            if(errortMsg != null && errortMsg.length() > 0) {
                                Log.e("STATS", errortMsg);
                            }else {
                                Log.e("STATS", "Unable to load request " + requestObj.getUrl() + " error : " + volleyError);
                            }
                            // A relaunched failed request goes back to "fail" so it can be retried.
                            if (requestObj.isFailedRequest())
                                requestObj.setStatut(StatsManagerRequestDetails.REQUEST_STATUT_FAIL);
                            downloadThreadFinished(null, requestObj);
                        }
                    }
            );
            _volleyRequestQueue.add(statsRequest);



        }
    }


    /**
     * An error, with its null result, only removes the request and saves; waiting and failed
     * requests move on only after a reply that holds "statut".
     */
    public void downloadThreadFinished(JSONObject result, StatsManagerRequestDetails requestObj) {
        inProgressRequest.remove(requestObj);
        if(result != null) {
            // A relaunched fail-queue head answered with "statut" has gone through and is dropped
            // from the queue.
            if (result.has("statut") && requestObj.isFailedRequest() && requestObj.equals(getFailedRequest()))
                failedRequestSucces();
            // A relaunched request that is no longer the head is parked again; when it is the
            // head, it is removed instead, so an error reply does not loop on it.
            if (result.has("error_msg")) {
                //Launch failed if not ignoe
                if (requestObj.isFailedRequest() && !requestObj.equals(getFailedRequest()))
                    pushIntoAsynchronousFailRequest(requestObj);
                else if (requestObj.isFailedRequest() && requestObj.equals(getFailedRequest()))
                    failedRequestSucces();
                String msg = "";
                try {
                    msg = result.getString("error_msg");
                } catch (JSONException e) {};
                // The message text must match exactly; any other error message only gets the
                // requeue handling above.
                if (msg.equals("Invalid session id")) {
                    // A failed request re-queued above is dropped again, not the one after it.
                    if (requestObj.isFailedRequest()) {
                        asynchronousFailRequest.remove(requestObj);
                        saveAsynchronousFailRequest();
                    }
                    requestObj.changeKeyValue("session", PARAM_TO_CHANGE_LATER_ID_SESSION);
                    this.idSession = 0;
                    saveData();
                }
                else if (msg.equals("Invalid user id")) {
                    // A failed request re-queued above is dropped again, not the one after it.
                    if (requestObj.isFailedRequest()) {
                        asynchronousFailRequest.remove(requestObj);
                        saveAsynchronousFailRequest();
                    }
                    requestObj.changeKeyValue("user", PARAM_TO_CHANGE_LATER_ID_USER);
                    // This runs before idUser is reset because it rewrites the text "user=" plus
                    // the current id in parked requests; once the id is 0 it would look for
                    // "user=0".
                    unsetAllUserIdForFailedRequest();
                    this.idUser = 0;
                    saveData();
                }
            }
            // Ids from a valid reply are stored here, before the next request is launched, so that
            // launch can fill its placeholders with them.
            redirectResultByRequestCode(result, requestObj.getRequestCode());
            // Waiting requests take priority over the fail queue, and each reply starts at most
            // one more request.
            if (result.has("statut")) {
                if (haveWaitingRequest())
                    launchWaitingRequest();
                else if (haveWaitingFailedRequest())
                    launchFailedRequest();
            }
        }
        // Runs on every finish, errors included; with a positive session id it also stamps the
        // last-action time as now.
        saveData();
    }




    /**
     * Only new user, new session, location and phone data replies have handlers; replies to events
     * and pages need no further step, and each handler needs "statut".
     */
    private void redirectResultByRequestCode(JSONObject result, int requestCode) {
        switch (requestCode) {
            case StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_USER: //New user
                if (result.has("statut"))
                    newUserRecieveRequest(result);
                break;
            case StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_SESSION: //New session
                if (result.has("statut"))
                    newSessionRecieveRequest(result);
                break;
            case StatsManagerRequestDetails.TYPE_REQUEST_FOR_LOCATION: //New location
                if (result.has("statut"))
                    newLocationRecieveRequest(result);
                break;
            case StatsManagerRequestDetails.TYPE_REQUEST_FOR_PHONE_DATA: //Phone data
                if (result.has("statut"))
                    newPhoneDataRecieveRequest(result);
                break;
            default: //Nothing
                break;

        }
    }

    /**
     * Returns 0 unless "statut" reads as "OK" and "value" reads as an int; any JSON error leaves
     * the default.
     */
    private int getIdValueFromJsonObject(JSONObject jsonObject) {
        int id = 0;
        //{"statut" : "OK", "value" : 40}
        if (jsonObject.has("statut")) {
            String statut = "";
            try {
                statut = jsonObject.getString("statut");
            } catch (JSONException e) {};
            if (statut.equals("OK") && jsonObject.has("value")) {
                try {
                    id = jsonObject.getInt("value");
                } catch (JSONException e) {};
            }
        }
        return id;
    }

    private void newUserRecieveRequest(JSONObject jsonObject) {
        //{"statut" : "OK", "value" : 40}
        this.idUser = getIdValueFromJsonObject(jsonObject);
        if (this.idUser > 0) {
            saveData();
            // A positive id is saved and then a session is requested at once, so one user reply
            // leads straight into session creation.
            createNewSession();
        }
    }

    private void newSessionRecieveRequest(JSONObject jsonObject) {
        //{"statut" : "OK", "value" : 40}
        this.idSession = getIdValueFromJsonObject(jsonObject);
        if (this.idSession > 0) {
            Long tsLong = System.currentTimeMillis();
            tsLong /= 1000;
            // The session counts as active from this moment; saveData stamps the same time again.
            this.dateForLastAction = tsLong.toString();
            saveData();
        }
    }

    private void newLocationRecieveRequest(JSONObject jsonObject) {
        int session = getIdValueFromJsonObject(jsonObject);
        if (session > 0) {
            // The reply value is taken as the session id that now has a location.
            this.idSessionForLastSaveGeoLoc = session;
            saveData();
        }
    }
    private void newPhoneDataRecieveRequest(JSONObject jsonObject) {
        int user = getIdValueFromJsonObject(jsonObject);
        if (user > 0) {
            // A positive value marks phone data as reported, so sendPhoneData is no longer
            // triggered by userAlreadyExist.
            this.haveAlreadyReportPhoneData = true;
            saveData();
        }
    }

    /**
     * A blank stored value leaves its field as it is, a negative number is ignored, and an
     * unparsable number becomes 0 and overwrites the field. Example: stored "abc" gives idUser 0;
     * stored "-4" leaves idUser unchanged. Boolean.parseBoolean gives true only for "true",
     * ignoring case. The token is reloaded from settings at the end.
     */
    private void refreshSavedData() {
        String preferenceIdUserString = Tools.getPreferenceValueForKey(getPreferenceKeyForIdUser(), getContext());
        if (!preferenceIdUserString.equals("")) {
            int preferenceIdUser = 0;
            try {
                preferenceIdUser = Integer.parseInt(preferenceIdUserString);
            }catch(NumberFormatException nfe) {

            }
            if (preferenceIdUser >= 0)
                this.idUser = preferenceIdUser;
        }

        String preferenceIdSessionString = Tools.getPreferenceValueForKey(getPreferenceKeyForIdSession(), getContext());
        if (!preferenceIdSessionString.equals("")) {
            int preferenceIdSession = 0;
            try {
                preferenceIdSession = Integer.parseInt(preferenceIdSessionString);
            }catch(NumberFormatException nfe) {

            }
            if (preferenceIdSession >= 0)
                this.idSession = preferenceIdSession;
        }

        String preferenceDateForLastActionString = Tools.getPreferenceValueForKey(getPreferenceKeyForDateForLastAction(), getContext());
        if (!preferenceDateForLastActionString.equals("")) {
            this.dateForLastAction = preferenceDateForLastActionString;
        }


        String preferenceHaveAlreadyReportPhoneDataString = Tools.getPreferenceValueForKey(getPreferenceKeyPhoneDataHasAlreadySend(), getContext());
        if (!preferenceHaveAlreadyReportPhoneDataString.equals("")) {
            boolean preferenceHaveAlreadyReportPhoneData = false;
            try {
                preferenceHaveAlreadyReportPhoneData = Boolean.parseBoolean(preferenceHaveAlreadyReportPhoneDataString);
            }catch(NumberFormatException nfe) {

            }
            this.haveAlreadyReportPhoneData = preferenceHaveAlreadyReportPhoneData;
        }

        String preferenceIdSessionForLastSaveGeoLocString = Tools.getPreferenceValueForKey(getPreferenceKeySessionLocationSend(), getContext());
        if (!preferenceIdSessionForLastSaveGeoLocString.equals("")) {
            int preferenceIdSessionForLastSaveGeoLoc = 0;
            try {
                preferenceIdSessionForLastSaveGeoLoc = Integer.parseInt(preferenceIdSessionForLastSaveGeoLocString);
            }catch(NumberFormatException nfe) {

            }
            if (preferenceIdSessionForLastSaveGeoLoc >= 0)
                this.idSessionForLastSaveGeoLoc = preferenceIdSessionForLastSaveGeoLoc;
        }
        refreshToken();
    }

    /**
     * Ids are written only when not negative. With a positive session id, every call stamps the
     * last-action time as now, so any save pushes the 300-second session window forward.
     */
    private void saveData() {
        //Save user Id
        if (this.idUser >= 0) {
            Tools.setPreferenceValue(getPreferenceKeyForIdUser(), Integer.toString(this.idUser), getContext());
            Tools.setPreferenceValue(getPreferenceKeyPhoneDataHasAlreadySend(), Boolean.toString(this.haveAlreadyReportPhoneData), getContext());
        }
        if (this.idSession >= 0) {
            Tools.setPreferenceValue(getPreferenceKeyForIdSession(), Integer.toString(this.idSession), getContext());
            if (this.idSession == 0)
                Tools.setPreferenceValue(getPreferenceKeyForDateForLastAction(), "0", null);
            else {
                Long tsLong = System.currentTimeMillis();
                tsLong /= 1000;
                this.dateForLastAction = tsLong.toString();
                Tools.setPreferenceValue(getPreferenceKeyForDateForLastAction(), this.dateForLastAction, getContext());
            }
            // The location session id is written only when it equals the current session, so the
            // stored value never points at a different session.
            if (this.idSessionForLastSaveGeoLoc == this.idSession)
                Tools.setPreferenceValue(getPreferenceKeySessionLocationSend(), Integer.toString(this.idSessionForLastSaveGeoLoc), getContext());
        }
        // The phone-data flag is written on every save, whatever the ids are.
        Tools.setPreferenceValue(getPreferenceKeyPhoneDataHasAlreadySend(), Boolean.toString(this.haveAlreadyReportPhoneData), getContext());
    }

    private void refreshToken() {
        this.token = SettingsManager.GetInstance().getMainSettings().getToken();
    }

    /**
     * An empty or missing address in settings falls back to the built-in base URL.
     */
    private void refreshAPIUrl() {
        this.apiURL = SettingsManager.GetInstance().getMainSettings().getUrlOfStatManager();
        if (this.apiURL == null || this.apiURL.equals(""))
            this.apiURL = URL_OF_API;
    }

    /**
     * The request is marked FAIL so haveWaitingFailedRequest will accept it as head. A new-user
     * request always goes to the front; any other one goes right behind a new-user head, or at the
     * end otherwise. Example: [U, E1] plus E2 gives [U, E2, E1]. The queue is persisted after
     * every push.
     */
    private void pushIntoAsynchronousFailRequest(StatsManagerRequestDetails requestObj) {
        if (this.asynchronousFailRequest == null)
            this.asynchronousFailRequest = new ArrayList<StatsManagerRequestDetails>();
        requestObj.setStatut(StatsManagerRequestDetails.REQUEST_STATUT_FAIL);
        if (requestObj.getRequestCode() == StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_USER) //New user have always be send first
            this.asynchronousFailRequest.add(0, requestObj);
        else { //Can't add user in first position
            if (firstAsynchronousRequestIsForNewUser())
                this.asynchronousFailRequest.add(1, requestObj);
            else
                this.asynchronousFailRequest.add(requestObj);
        }
        saveAsynchronousFailRequest();
    }


    /**
     * The head is sent but stays in the queue until failedRequestSucces or an invalid-id reply
     * removes it. Marking it in progress makes haveWaitingFailedRequest false meanwhile, so it is
     * not launched twice. Placeholders are replaced only for ids above 0, and when three requests
     * are in flight it lands in the waiting list.
     */
    private void launchFailedRequest() {
        if (haveWaitingFailedRequest()) {
            StatsManagerRequestDetails requestObj = getFailedRequest();
            if (this.idUser > 0)
                requestObj.changeValue(PARAM_TO_CHANGE_LATER_ID_USER, Integer.toString(this.idUser));
            if (this.idSession > 0)
                requestObj.changeValue(PARAM_TO_CHANGE_LATER_ID_SESSION, Integer.toString(this.idSession));
            requestObj.setStatut(StatsManagerRequestDetails.REQUEST_STATUT_IN_PROGRESS);
            requestObj.setFailedRequest(true);
            launchRequestObj(requestObj);
        }
    }

    /**
     * Removes the head, which is the request relaunched by launchFailedRequest.
     */
    private void failedRequestSucces() {
        StatsManagerRequestDetails requestObj = getFailedRequest();
        if (requestObj != null) {
            asynchronousFailRequest.remove(requestObj);
            saveAsynchronousFailRequest();
        }
    }

    /**
     * True only when the head exists and is still marked FAIL, not while it is being relaunched.
     */
    private boolean haveWaitingFailedRequest() {
        boolean haveWaitingFailedRequest = false;
        StatsManagerRequestDetails requestObj = getFailedRequest();
        if (requestObj != null && requestObj.isFail())
            haveWaitingFailedRequest = true;
        return haveWaitingFailedRequest;
    }

    private StatsManagerRequestDetails getFailedRequest() {
        StatsManagerRequestDetails requestObj = null;
        if (this.asynchronousFailRequest.size() > 0)
            requestObj = this.asynchronousFailRequest.get(0);
        return requestObj;
    }

    /**
     * Used to keep a parked new-user request ahead of every other parked request.
     */
    private boolean firstAsynchronousRequestIsForNewUser()
    {
        boolean isForNewUser = false;
        if (this.asynchronousFailRequest.size() > 0) {
            StatsManagerRequestDetails requestObj = this.asynchronousFailRequest.get(0);
            if (requestObj.getRequestCode() == StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_USER)
                isForNewUser = true;
        }
        return isForNewUser;
    }

    /**
     * Rewrites "user=" plus the current id into the placeholder in each parked request; for
     * example "user=7" becomes "user=idUserOPTIONAL" when idUser is 7.
     */
    private void unsetAllUserIdForFailedRequest() {
        for(int i = 0; i < this.asynchronousFailRequest.size(); i++) {
            StatsManagerRequestDetails requestObj = this.asynchronousFailRequest.get(i);
            requestObj.changeValue("user=" + this.idUser, "user=" + PARAM_TO_CHANGE_LATER_ID_USER);
        }
    }

    /**
     * Format is "0;<request>|1;<request>|", one entry per queue slot; the index prefix tells
     * restoreAsynchronousFailRequest where to put each entry back.
     */
    private void saveAsynchronousFailRequest() {
        String asynchronousFailRequestString = "";
        for(int i=0; i<asynchronousFailRequest.size(); i++)
            asynchronousFailRequestString += "" + i + ";" + asynchronousFailRequest.get(i).toString() + "|";
        Tools.setPreferenceValue(getPreferenceKeyAsynchronousFailedRequest(), asynchronousFailRequestString, getContext());
    }

    private void restoreAsynchronousFailRequest() {
        // The current list is replaced by the restored one; an entry that does not split into
        // exactly three parts yields no request.
        final String[] savedRequests = Tools.getPreferenceValueForKey(getPreferenceKeyAsynchronousFailedRequest(), this.mContext).split("\\|");
        if (savedRequests.length > 0)
            this.asynchronousFailRequest = new ArrayList<StatsManagerRequestDetails>();
        for(int i=0; i<savedRequests.length; i++) {
            StatsManagerRequestDetails requestObj = null;
            String[] requestParts = savedRequests[i].split(";");
            if (requestParts.length == 3) {
                // Only the params were saved, so the stats address is put back in front of them.
                String requestObjString = StringUtils.join(new String[]{getApiUrl() + requestParts[1], requestParts[2]}, ";");
                requestObj = StatsManagerRequestDetails.fromString(requestObjString);
            }
            if (requestObj != null)
                this.asynchronousFailRequest.add(Integer.parseInt(requestParts[0]), requestObj);
        }
    }

    /**
     * Takes the oldest waiting request, first in first out, and starts at most one per call.
     */
    private void launchWaitingRequest() {
        if (!requestInProgressAreFull() && this.haveWaitingRequest()) {
            StatsManagerRequestDetails requestObj = this.waitingRequest.get(0);
            this.waitingRequest.remove(0);
            launchRequestObj(requestObj);
        }
    }

    private boolean haveWaitingRequest() {
        boolean haveWaitingRequest = false;
        if (this.waitingRequest == null)
            this.waitingRequest = new ArrayList<StatsManagerRequestDetails>();
        if (this.waitingRequest.size() > 0)
            haveWaitingRequest = true;
        return haveWaitingRequest;
    }

    /**
     * Compares the in-flight count with LIMIT_REQUEST, which is 3.
     */
    private boolean requestInProgressAreFull() {
        if (this.inProgressRequest == null)
            this.inProgressRequest = new ArrayList<StatsManagerRequestDetails>();
        return (this.inProgressRequest.size() >= this.LIMIT_REQUEST);
    }

    /**
     * Looks only at the first in-flight entry, so it is true only when a new-user request is the
     * oldest one still in flight.
     */
    private boolean newUserRequestIsInProgress() {
        boolean newUserRequestIsInProgress = false;
        if (this.inProgressRequest == null)
            this.inProgressRequest = new ArrayList<StatsManagerRequestDetails>();
        if (this.inProgressRequest.size() > 0 && this.inProgressRequest.get(0).getRequestCode() == StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_USER)
            newUserRequestIsInProgress = true;
        return newUserRequestIsInProgress;
    }

    /**
     * Scans every in-flight entry and stops at the first new-session request.
     */
    private boolean newSessionRequestIsInProgress() {
        boolean newSessionRequestIsInProgress = false;
        if (this.inProgressRequest == null)
            this.inProgressRequest = new ArrayList<StatsManagerRequestDetails>();
        for(int i=0; i<this.inProgressRequest.size() && !newSessionRequestIsInProgress; i++) {
            if (this.inProgressRequest.get(i).getRequestCode() == StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_SESSION)
                newSessionRequestIsInProgress = true;
        }
        return newSessionRequestIsInProgress;
    }
    /**
     * Scans every in-flight entry and stops at the first phone-data request.
     */
    private boolean phoneDataRequestIsInProgress() {
        boolean phoneDataRequestIsInProgress = false;
        if (this.inProgressRequest == null)
            this.inProgressRequest = new ArrayList<StatsManagerRequestDetails>();
        for(int i=0; i<this.inProgressRequest.size() && !phoneDataRequestIsInProgress; i++) {
            if (this.inProgressRequest.get(i).getRequestCode() == StatsManagerRequestDetails.TYPE_REQUEST_FOR_PHONE_DATA)
                phoneDataRequestIsInProgress = true;
        }
        return phoneDataRequestIsInProgress;
    }
}
