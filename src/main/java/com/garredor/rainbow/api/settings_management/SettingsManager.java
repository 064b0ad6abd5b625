package com.garredor.rainbow.api.settings_management;

import com.garredor.rainbow.api.retriever.ApiError;
import com.garredor.rainbow.api.retriever.ApiProtocol;
import com.garredor.rainbow.api.retriever.Callback;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.retriever.RestApi;
import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.api.tools.FileTools;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.File;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings manager handles the list of "appsettings.json" files
 * to identify the appropriate one for the device's local
 */
public class SettingsManager implements Callback<String> {

    /**
     * Tokens of the apps allowed to switch to a custom app token
     */
    public static final String RAINBOW_SHOW_TOKEN = "YOUR_RAINBOW_SHOW_TOKEN";
    /**
     * Only apps whose original token equals one of these constants may switch to a custom token.
     */
    public static final String TEST_APP_TOKEN = "YOUR_TEST_APP_TOKEN";

    /**
     * Default app settings file name
     */
    public static final String APPSETTINGS_DEFAULT_FILE = "appsettings_default.json";

    /**
     * A pseudo singleton
     */
    private static SettingsManager s_instance;

    /**
     * user settings
     */
    private UserSettings _userSettings;

    /**
     * Device locale
     */
    private String _locale;

    /**
     * All app settings
     */
    private ArrayList<AppSettings> _settingsList;

    /**
     * Observers
     */
    private ArrayList<AppSettingsObserver> _observers;

    /**
     * Main app settings for the application we're building
     */
    private AppSettings _mainAppSettings;


    /**
     * Current AppSettings stored
     */
    private AppSettings _currentAppSettings;


    @Nonnull
    public static SettingsManager GetInstance(){
        if (s_instance == null){
            s_instance = new SettingsManager();
        }
        return s_instance;
    }

    public static void DestroyInstance(){
        s_instance = null;
    }


    /**
     * Constructor.
     * !!! MUST BE PRIVATE SO THAT THIS IS A PSEUDO SINGLETON !!!
     */
    private SettingsManager() {
        _settingsList = new ArrayList<>(3);
        _observers = new ArrayList<>(3);
        _userSettings = new UserSettings(this);

        // do the app settings file checks on launch
        checkAppSettingsCacheFile();

        // Runs after checkAppSettingsCacheFile so that the cache file holds either the cached or
        // the default settings.
        loadSettingsFromFile(getLocalSettingsCacheFile());
    }


    /**
     * Setting the settings local to use for detecting the best appsettings file
     *
     * @param locale
     */
    public void setLocale(String locale){
        // Compared by reference, so an equal string held in a different object still triggers a
        // new selection.
        if (locale != _locale){
            _locale = locale;
            selectBestSettingsForDevice();
        }
    }

    /**
     * Make a request to the back office to fetch the appsettings.json file
     * and asynchronously store it
     */
    public void updateAppSettingsFile() {

        String selfUpdateUrl = getAppSettingsUpdateUrl();
        if (selfUpdateUrl != null) {
            // Download the settings file
            RestApi api = ApiProtocol.GetInstance().getApi();
            String destPath = new File(SystemLink.GetInstance().getSystemLink().getCacheFolder(), "downloaded_appsettings.json").getAbsolutePath();
            NetworkRequest req = NetworkRequest.networkRequestForFileDownload(selfUpdateUrl, destPath);
            api.downloadFileFor(req, this);
        }
    }

    /**
     * Returns the app settings Update URL
     * If there is a custom app token, patches the URL with this custom token
     * Otherwise, use the app token from the main app settings
     *
     * @return
     */
    private String getAppSettingsUpdateUrl() {
        String updateUrl = null;

        if (_mainAppSettings != null) {
            updateUrl = _mainAppSettings.getSelfUpdateUrl();

            // the user already has a custom app token?
            // patch the url
            String customAppToken = getUserSettings().getCustomAppToken();
            if (customAppToken != null && customAppToken.length() > 0) {
                // update the base URL with this token
                updateUrl = updateUrl.replaceAll(_mainAppSettings.getToken(), customAppToken);
            }
        }
        return updateUrl;
    }


    /**
     * load the app settings from the specified appsettings.json File
     * Automatically switches to the best one
     *
     * @param appSettingsFile
     * @return true when the file held settings, which are now loaded
     */
    public boolean loadSettingsFromFile(File appSettingsFile) {

        boolean loaded = false;
        try {
            String json = FileTools.readTextFile(appSettingsFile);

            JSONArray all = new JSONArray(json);

            // An empty array keeps the previously loaded settings untouched.
            if (all.length() > 0) {

                // read into a new list, so an entry that fails leaves the loaded settings whole
                ArrayList<AppSettings> settingsList = new ArrayList<>(all.length());

                for (int index = 0; index < all.length(); index++) {

                    JSONObject jsonSettings = all.getJSONObject(index);
                    AppSettings settings = new AppSettings(jsonSettings);

                    settingsList.add(settings);
                }
                _settingsList = settingsList;

                // The first entry is always the main settings, used as the default and as the
                // source of the token and update URL.
                _mainAppSettings = _settingsList.get(0);
                selectBestSettingsForDevice();
                loaded = true;
            }
        } catch (Exception e) {
            System.out.println("Settings Manager : unable to read settings file " + appSettingsFile.getAbsolutePath());
            System.out.println(e.getLocalizedMessage());
            e.printStackTrace();
        }
        return loaded;
    }


    private void selectBestSettingsForDevice() {
        AppSettings defaultSettings = _mainAppSettings;
        AppSettings bestMatch = defaultSettings;
        // No search when the locale is unknown, only one entry exists, or the main entry already
        // matches the locale.
        if (_locale != null && _settingsList.size() > 1 && !defaultSettings.getLocale().equalsIgnoreCase(_locale)) {

            boolean found = false;
            int i = 0;
            AppSettings current = null;
            AppSettings pickedEnglishSettings = null;
            boolean foundPartialMatch = false;

            // Normalises "fr-FR" to "fr_FR" and stores it back into _locale.
            _locale = _locale.replace('-', '_');
            int index = _locale.indexOf('_');

            String lang;
            // "fr_FR" gives lang "fr"; a bare two-letter code is used as is; anything else falls
            // back to "en".
            if (index > 0) {
                lang = _locale.substring(0, index).toLowerCase();
            } else if (_locale.length() == 2) {
                lang = _locale;
            } else {
                lang = "en";
            }

            // Stops at the first exact match; a later partial match overrides an earlier one, and
            // the first "en" entry is kept as fallback.
            do {
                current = _settingsList.get(i);
                String currentSettingsLocale = current.getLocale();

                if (currentSettingsLocale.equalsIgnoreCase(_locale)) {

                    bestMatch = current;
                    found = true;

                } else if (currentSettingsLocale.toLowerCase().startsWith(lang)) {

                    bestMatch = current;
                    foundPartialMatch = true;

                } else if (pickedEnglishSettings == null && currentSettingsLocale.startsWith("en")) {

                    pickedEnglishSettings = current;
                }
                i++;
            }
            while (!found && i < _settingsList.size());

            // English is used only when neither an exact nor a language match was found; otherwise
            // the main settings remain.
            if (!found && !foundPartialMatch && pickedEnglishSettings != null) {
                bestMatch = pickedEnglishSettings;
            }
        }

        // Observers are notified only when the selected object changes.
        if (bestMatch != _currentAppSettings) {
            _currentAppSettings = bestMatch;
            notifySettingsChanged();
        }
    }

    private void notifySettingsChanged() {
        for (AppSettingsObserver observer : _observers) {
            observer.appSettingsUpdated(this, getCurrentSettings());
        }
    }

    /**
     * Returns the cache file used to store the app settings
     *
     * @return
     */
    private File getLocalSettingsCacheFile() {
        return new File(SystemLink.GetInstance().getSystemLink().getCacheFolder(), "appsettings.json");
    }

    /**
     * Checks appsettings.json is present
     * in the application data folder
     * the first time the app is launched
     */
    private void checkAppSettingsCacheFile() {

        File appSettingsPath = getLocalSettingsCacheFile();

        // After an app update the cached file is dropped so the bundled default replaces it.
        if (SystemLink.GetInstance().getSystemLink().appWasJustUpdated()) {
            // application update : settings file update
            deleteAppSettingsCacheFile();
        }

        // the appsettings.json file exist ?
        if (!FileTools.canReadFile(appSettingsPath, true)) {
            // no appsettings file exist yet
            // so lets copy the default file in the app safe data folder
            deleteAppSettingsCacheFile();

            // app launched for the first time
            // copy the default appsettings.json file
            // from the resource to the app safe cache folder
            try {
                // Copies the bundled default from the class path into the cache folder.
                FileTools.copyStream(getClass().getClassLoader().getResourceAsStream(APPSETTINGS_DEFAULT_FILE), appSettingsPath);
            } catch (Exception e) {
                System.out.println("Error : unable to copy default app settings file");
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the current app file if any.
     */
    private void deleteAppSettingsCacheFile() {
        File appSettingsPath = getLocalSettingsCacheFile();
        if (appSettingsPath.exists()) {
            try {
                appSettingsPath.delete();
            } catch (Exception e) {
                System.out.println("Error : unable to delete cached app settings file");
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * As help to copy the file downloaded when self updating the app settings
     *
     * @param source
     */
    private void copyFileToCache(String source) {
        FileTools.copyFile(new File(source), getLocalSettingsCacheFile());
    }

    @Override
    public void success(String data, int status, NetworkRequest req) {
        // The downloaded file is loaded, then copied to the cache so the next launch starts from
        // it; a file without settings leaves the cached one.
        if (loadSettingsFromFile(new File(data))) {
            copyFileToCache(data);
        }
    }

    @Override
    public void failure(ApiError err, NetworkRequest req) {
        System.out.println("SettingsManager : Request " + req.toString() + " Error : " + err.toString());
    }

    @Override
    public void progressChanged(float progress, NetworkRequest req) {
        // not handled
    }

    /**
     * Adds an observer and notifies it immediately if
     * there is already an setting available.
     *
     * @param observer
     */
    public void addObserver(AppSettingsObserver observer) {
        _observers.add(observer);
        // A late observer receives the current settings immediately instead of waiting for the
        // next change.
        if (_currentAppSettings != null) {
            observer.appSettingsUpdated(this, _currentAppSettings);
        }
    }

    /**
     * Deletes an observer if it exists
     *
     * @param observer
     */
    public void deleteObserver(AppSettingsObserver observer) {
        _observers.remove(observer);
    }

    /**
     * Return current app settings if any
     *
     * @return
     */
    public AppSettings getCurrentSettings() {
        return _currentAppSettings;
    }

    /**
     * Return the main settings
     *
     * @return
     */
    public AppSettings getMainSettings() {
        return _mainAppSettings;
    }


    /**
     * User settings manager
     *
     * @return
     */
    public UserSettings getUserSettings() {
        return _userSettings;
    }


    /**
     * Custom app token
     */
    public boolean canSetCustomAppToken() {
        String originalToken = getUserSettings().getOriginalAppToken();
        // Throws if no original token can be stored, since equals is called on the returned value.
        return (originalToken.equals(
                // Rainbow Token
                RAINBOW_SHOW_TOKEN)
                // or App Test Token
                || originalToken.equals(TEST_APP_TOKEN));
    }

    /**
     * Stores the custom app token
     *
     * @param token
     */
    public void setCustomAppToken(String token) {
        if (token != null) {
            getUserSettings().setCustomAppToken(token);
            // Refetches the settings with the new token patched into the update URL.
            updateAppSettingsFile();
        }
    }

    /**
     * implement this interface to be able to listen
     * to app settings changes and be notified instantly
     * when these settings change
     * for exemple ile the user changes the app language
     */
    public interface AppSettingsObserver {
        @ObjectiveCName("appSettingsUpdatedBy:withSettings:")
        void appSettingsUpdated(@Nonnull SettingsManager manager, @Nonnull AppSettings newSettings);
    }
}
