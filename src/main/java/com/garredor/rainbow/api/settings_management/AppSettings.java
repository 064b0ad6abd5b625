package com.garredor.rainbow.api.settings_management;

import com.garredor.rainbow.api.types.Beacon;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.MainMenuStyle;
import com.garredor.rainbow.api.types.Module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings extends DataObject {
    /**
     * Constructor from a JSON Object
     *
     * @param jsonObject
     */
    public AppSettings(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Backoffice URL
     *
     * @return
     */
    public String getBackofficeUrl() {
        return getString("BaseURL");
    }

    public String getSelfUpdateUrl() {
        return getUrl("SettingsURL");
    }

    public String getToken() {
        return getString("Token");
    }

    public String getLocale() {
        return getString("locale");
    }

    public  int getFeedStyle(){
        return getInt("FeedStyle");
    }

    /**
     * Main menu style
     *
     * @return
     */
    public MainMenuStyle getMainMenuStyle() {
        Object menustyle_obj = getOptionValue("MainMenuStyle");
        // IconGrid is the style used when the option is absent or of another type.
        MainMenuStyle menuType = MainMenuStyle.IconGrid;
        if (menustyle_obj != null) {
            if (menustyle_obj instanceof String) {
                // A string value must hold an integer, otherwise parseInt throws
                // NumberFormatException to the caller.
                menuType = MainMenuStyle.typeFromID(Integer.parseInt((String) menustyle_obj));
            } else if (menustyle_obj instanceof Integer) {
                menuType = MainMenuStyle.typeFromID((int) menustyle_obj);
            }
        }
        return menuType;
    }

    /**
     * Number of modules
     *
     * @return
     */
    public int getModuleCount() {
        return getModuleList().length();
    }

    public Module getModuleAtIndex(int index) {
        // Returns null when the index is out of range or the entry is not an object.
        Module m = null;
        try {
            JSONObject modObject = getModuleList().getJSONObject(index);
            m = new Module(modObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

    private JSONArray getModuleList() {
        return getSubArray("ModuleList");
    }

    /**
     * Number of feeds
     *
     * @return
     */
    public int getFeedCount() {
        return getFeedList().length();
    }

    public Module getFeedAtIndex(int index) {
        Module m = null;
        try {
            JSONObject modObject = getFeedList().getJSONObject(index);
            m = new Module(modObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

    private JSONArray getFeedList() {
        return getSubArray("FeedList");
    }

    /**
     * Does the user need to be registered to view confidential information ?
     * Defined by the option OPTION_REGISTERED_USERS_ONLY
     *
     * @return
     */
    public boolean registeredUserRequired() {
        return isOptionEnabled("OPTION_REGISTERED_USERS_ONLY");
    }

    /**
     * Returns true if the QR code reader option is enabled
     *
     * @return
     */
    public boolean hasQrCodeOption() {
        return isOptionEnabled("OPTION_QRCODE_READER");
    }

    /**
     * Returns true if the passed option is enabled
     *
     * @param optionKey
     * @return
     */
    private boolean isOptionEnabled(String optionKey) {
        Object ret = getOptionValue(optionKey);
        // A missing option is treated as disabled.
        return (ret != null) && boolValueForObject(ret);
    }

    /**
     * Returns a value for the passed option key
     *
     * @param optionKey
     * @return
     */
    private Object getOptionValue(String optionKey) {
        Object o = null;
        JSONObject options = getSubObject("Options");
        if (options != null && options.has(optionKey)) {
            try {
                o = options.get(optionKey);
            } catch (JSONException e) {
                // no blocking error
            }
        }
        return o;
    }


    /**
     * Sent by the back office as a boolean, an integer or a string
     *
     * @return
     */
    protected boolean boolValueForObject(Object o) {
        boolean val = false;
        if (o instanceof Boolean) {
            val = (boolean) o;
        } else if (o instanceof String) {
            // Accepts "true" in any case or the literal "1"; every other string counts as false.
            val = Boolean.parseBoolean((String) o) || "1".equals(o);
        } else if (o instanceof Integer) {
            // Any nonzero integer is true; types other than Boolean, String and Integer are false.
            val = ((int) o != 0);
        }
        return val;
    }

    /**
     * Background image
     *
     * @return
     */
    public String getMainBackgroundImageUrl() {
        return getUrl("MainBackgroundUrl");
    }

    private String getUrl(String urlkey) {
        // Relative URLs are resolved against the back office base URL of these same settings.
        return getUrl(urlkey, getBackofficeUrl());
    }

    /**
     * Main appication color
     *
     * @return
     */
    public int getElementsColor() {
        return getColor("UIElementsColor");

    }

    /**
     * Color of elements in the main screen
     *
     * @return
     */
    public int getMainScreenElementsColor() {
        return getColor("UIMainScreenElementsColor");
    }


    /**
     * Background color
     *
     * @return
     */
    public int getBackgroundColor() {
        return getColor("UIBackgroundColor");
    }

    public String getElementHTMLColor() {
        return getHTMLColorForKey("UIElementsColor");
    }

    /**
     * RGB String for CSS
     *
     * @return
     */
    private String getHTMLColorForKey(String key) {
        JSONObject o = getSubObject(key);
        int r;
        int g;
        int b;
        // Stays black when any channel is missing or unreadable.
        String rgb = "rgb(0,0,0)";

        try {
            // The green channel is read from key "V", not "G", here and in getColor.
            r = o.getInt("R");
            g = o.getInt("V");
            b = o.getInt("B");
            rgb = "rgb(" + r + "," + g + "," + b + ")";
        } catch (JSONException e) {
        }

        return rgb;
    }


    /**
     * ARGB color as an int for android
     *
     * @param key
     * @return
     */
    private int getColor(String key) {

        JSONObject o = getSubObject(key);
        int argb = 0;

        try {
            // Channels are packed as A<<24 | R<<16 | V<<8 | B, so A=255, R=16, V=32, B=64 gives
            // 0xFF102040; a missing channel leaves 0.
            argb = o.getInt("A") << 24 | o.getInt("R") << 16 | o.getInt("V") << 8 | o.getInt("B");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return argb;
    }


    /**
     * Are there any beacons?
     *
     * @return
     */
    public boolean hasBeacons() {
        return getBeaconCount() > 0;
    }

    /**
     * Beacon count
     *
     * @return
     */
    public int getBeaconCount() {
        return getBeaconList().length();
    }

    /**
     * Beacon at index
     *
     * @return
     */
    public Beacon getBeaconAtIndex(int index) {
        Beacon b = null;
        try {
            JSONObject beaconObject = getBeaconList().getJSONObject(index);
            b = new Beacon(beaconObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    private JSONArray getBeaconList() {
        return getSubArray("BeaconList");
    }

    /**
     * Splashscreen image url
     *
     * @return
     */
    public String getSplashscreenImageUrl() {
        return getUrl("SplashscreenUrl");
    }

    /**
     * Application ID
     *
     * @return
     */
    public int getAppId() {
        return getInt("ApplicationId");
    }

    /**
     * Is there a admin password?
     *
     * @return
     */
    public boolean hasMasterPassword() {
        // Fails with a NullPointerException if getString returns null for a missing key.
        return (getMasterPassword().length() > 0);
    }

    /**
     * Admin password
     *
     * @return
     */
    public String getMasterPassword() {
        return getString("MasterPassword");
    }

    /**
     * PushDataRetrievalUrl
     *
     * @return
     */
    public String getPushDataRetrievalUrl() {
        return getUrl("PushDataRetrievalUrl");
    }

    /**
     * Default Element Image
     *
     * @return
     */
    public String getElementDefaultImage() {
        return getUrl("ElementDefaultImage");
    }

    /**
     * Event name
     */
    public String getEventName() {
        return getString("EventTitle");
    }

    /**
     * Credits URL
     */
    public String getCreditsUrl() {
        return getUrl("CreditsUrl");
    }

    /**
     * urlSiteWeb
     */
    public String getUrlSiteWeb() {
        return getUrl("urlSiteWeb");
    }

    public String getUrlOfStatManager() {
        return getUrl("StatsManagerUrl");
    }

    public String getBackOfficeRootDataUrl() {
        return getUrl("DataBaseURL");
    }
}
