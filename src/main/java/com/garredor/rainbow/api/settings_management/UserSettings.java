package com.garredor.rainbow.api.settings_management;

import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.api.system_interfaces.SystemLinkProtocol;
import com.garredor.rainbow.api.tools.StringTools;
import com.garredor.rainbow.api.types.Push;
import com.google.j2objc.annotations.ObjectiveCName;

import javax.annotation.Nonnull;

/**
 * User settings can be tied to the app but not tied to the back office
 */
public class UserSettings {

    /**
     * Preference keys; renaming any of them loses the values already stored under the old key.
     */
    private static final String CUSTOM_APP_TOKEN = "CustomAppToken";
    private static final String ORIGINAL_APP_TOKEN = "OriginalAppToken";
    private static final String USER_SETTINGS_VERSION = "UserSettingsVersion";

    /**
     * The V2 keys keep these values apart from values stored under other keys.
     */
    private static final String USER_ID_SETTINGS_KEY = "AppUserIdV2";
    private static final String USER_PASSWORD_SETTINGS_KEY = "AppUserPasswordV2";
    private static final String PUSH_DEVICE_TOKEN = "PushDeviceToken";
    private static final String NOTIFIED_OF_BLUETOOTH_NEED = "NotifiedOfBluetoothNeed";
    /**
     * The current master password entered by the user for this app
     */
    public static final String USER_MASTER_PASSWORD = "UserMasterPassword";

    /**
     * Bumping this triggers migrateSettingsFromVersion once, then the new number is saved.
     */
    public static int Version = 1;

    /**
     * Settings Manager
     */
    private final SettingsManager _settingsManager;
    private Push _pushDevice = null;

    /**
     * Preference system link
     */
    private SystemLinkProtocol _systemLink;

    public UserSettings(SettingsManager settingsManager) {
        _settingsManager = settingsManager;
        _systemLink = SystemLink.GetInstance().getSystemLink();
        migrateVersionIfNeeded();
    }

    /**
     * Returns the user settings version currently installed
     *
     * @return
     */
    public int getInstalledVersion() {
        String value = _systemLink.getPreferenceValue(USER_SETTINGS_VERSION);
        // A missing version is converted by StringTools; if that yields a value other than
        // Version, migration runs on first launch.
        return StringTools.getIntFromString(value);
    }

    /**
     * Migrates the user settings if the installed version differs from the current version
     */
    public void migrateVersionIfNeeded() {
        int installedVersion = getInstalledVersion();
        // Any difference, including a downgrade, counts as a migration.
        if (installedVersion != Version) {
            migrateSettingsFromVersion(installedVersion, Version);
            // update the version to the correct one
            _systemLink.savePreferenceValue(USER_SETTINGS_VERSION, "" + Version);
        }
    }

    /**
     * Custom migration from the installed version to the current version
     *
     * @param previousVersion
     * @param currentVersion
     */
    private void migrateSettingsFromVersion(int previousVersion, int currentVersion) {


    }

    /**
     * Stores the main settings token as the original app token if none is stored yet
     */
    private void saveOriginalAppToken() {

        String originalAppToken = _systemLink.getPreferenceValue(ORIGINAL_APP_TOKEN);

        // An empty stored token counts as absent, so the main token is written once and then kept.
        if (originalAppToken == null || !(originalAppToken.length() > 0)) {
            // Needs SettingsManager to have main settings loaded; otherwise getMainSettings
            // returns null and this throws.
            originalAppToken = _settingsManager.getMainSettings().getToken();

            _systemLink.savePreferenceValue(ORIGINAL_APP_TOKEN, originalAppToken);
        }
    }

    /**
     * Once the user selects a custom app this token is stored
     * so that we can get back to the original token if needed
     *
     * @return
     */
    public String getOriginalAppToken() {
        // Lazily records the original token the first time it is requested.
        String originalToken = _systemLink.getPreferenceValue(ORIGINAL_APP_TOKEN);
        if (originalToken == null || !(originalToken.length() > 0)) {
            saveOriginalAppToken();
            originalToken = _systemLink.getPreferenceValue(ORIGINAL_APP_TOKEN);
        }
        return originalToken;
    }

    /**
     * Saves a custom app token for the switcher
     *
     * @param token
     */
    public void setCustomAppToken(String token) {
        _systemLink.savePreferenceValue(CUSTOM_APP_TOKEN, token);
    }

    /**
     * Returns the currently saved Custom app token
     */
    public String getCustomAppToken() {
        return _systemLink.getPreferenceValue(CUSTOM_APP_TOKEN);
    }

    /**
     * Returns the master password entered by the user
     */
    public String getEnteredMasterPassword() {
        return _systemLink.getPreferenceValue(USER_MASTER_PASSWORD);
    }

    /**
     * Save the entered master password
     *
     * @param password
     */
    public void saveEnteredMasterPassword(String password) {
        _systemLink.savePreferenceValue(USER_MASTER_PASSWORD, password);
    }

    /**
     * Save the user id
     *
     * @param userId
     */
    public void setUserId(int userId) {

        // if the userIs > 0 simply save it
        // else it will be an invalid userId
        if (userId > 0) {
            _systemLink.savePreferenceValue(USER_ID_SETTINGS_KEY, "" + userId);
        } else {
            // Stores -1 as invalid userId
            _systemLink.savePreferenceValue(USER_ID_SETTINGS_KEY, "-1");
        }
    }

    /**
     * Returns the user id
     */
    public int getUserId() {
        String stringValue = _systemLink.getPreferenceValue(USER_ID_SETTINGS_KEY);
        return StringTools.getIntFromString(stringValue);
    }


    /**
     * Storage of the device push token and type into the user settings/preferences
     * Sends a push to the back end
     */
    @ObjectiveCName("setPushDeviceToken:forPlatform:")
    public Push setPushDevice(@Nonnull String deviceTokenHexEncoded, @Nonnull String devicePlatform) {

        // store the push device token in the user settings
        _systemLink.savePreferenceValue(PUSH_DEVICE_TOKEN, deviceTokenHexEncoded);

        // sends the token to the back end
        return sendPushDeviceDataToTheBackEnd(deviceTokenHexEncoded, devicePlatform, getUserId());
    }


    /**
     * Launch the transaction to send the push data to the back end
     *
     * @param deviceToken
     * @param devicePlatform
     * @param userId
     * @return
     */
    private Push sendPushDeviceDataToTheBackEnd(String deviceToken, String devicePlatform, int userId) {

        // Created with a null second argument; the fields are filled before save.
        Push push = DataObjectManager.GetInstance().createDataOfType(Push.class, null);

        // Relies on the SettingsManager singleton having current settings; if it has none, this
        // throws.
        push.setApplication(SettingsManager.GetInstance().getCurrentSettings().getAppId());
        push.setDeviceToken(deviceToken);
        push.setDeviceType(devicePlatform);

        // The user id is sent only when a valid positive id is stored.
        if (userId > 0) {
            push.setUserId(userId);
        }
        push.save();

        return push;
    }

    /**
     * Returns the device push token if any
     *
     * @return
     */
    public String getPushDeviceToken() {
        return _systemLink.getPreferenceValue(PUSH_DEVICE_TOKEN);
    }


    /**
     * Removes the user id. (-1)
     */
    public void removeUserId() {
        setUserId(StringTools.INVALID_INT);
    }

    /**
     * Save the MD5 encoder password that the user enters
     * along with his user id
     *
     * @param md5password
     */
    public void setUserMd5Password(String md5password) {
        if (md5password != null) {
            int length = md5password.length();
            // Only an empty string (clearing) or a 32-character MD5 hex digest is stored; other
            // lengths are ignored silently.
            if (length == 0 || length == 32) {
                _systemLink.savePreferenceValue(USER_PASSWORD_SETTINGS_KEY, md5password);
            }
        }
    }

    /**
     * Removes the MD5 user password
     */
    public void removeUserMd5Password() {
        setUserMd5Password("");
    }

    /**
     * Return the MD5 user password
     */
    public String getUserMd5Password() {
        return _systemLink.getPreferenceValue(USER_PASSWORD_SETTINGS_KEY);
    }

    /**
     * checks whether a preference exists for the specified key
     *
     * @param key
     * @return
     */
    private boolean preferenceExistsForKey(String key) {
        String value = _systemLink.getPreferenceValue(key);
        // An empty stored value is treated the same as no value.
        return (value != null && value.length() > 0);
    }

    /**
     * Is the user aware of the need to use Bluetooth
     */
    public boolean isUserAwareOfBluetoothNeed() {
        return preferenceExistsForKey(NOTIFIED_OF_BLUETOOTH_NEED);
    }

    /**
     * Mark that the user is now aware of the need to turn on his bluteooth
     */
    public void madeUserAwareOfBluetoothNeed() {
        // Any non-empty value marks the user as notified; "1" is simply a non-empty marker.
        _systemLink.savePreferenceValue(NOTIFIED_OF_BLUETOOTH_NEED, "1");
    }

    /**
     * Is background beacon check automatically enabled ?
     *
     * @return
     */
    public boolean isBackgroundBeaconCheckAllowed() {
        // Always true; no preference controls it.
        return true;
    }
}
