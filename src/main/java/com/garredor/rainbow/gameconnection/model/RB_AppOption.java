/*
 * Lists app-level options, each carrying the string key it is stored under, exposed by getKey.
 */
package com.garredor.rainbow.gameconnection.model;

public enum RB_AppOption {
    QrCodeScanner("OPTION_QRCODE_READER"),
    MasterCode("OPTION_MASTER_CODE"),
    MainMenuStyle("MainMenuStyle"),
    RequireRegisteredUsers("OPTION_REGISTERED_USERS_ONLY");



    String _key;

    RB_AppOption(String key) {
        _key = key;
    }

    public String getKey() {
        return _key;
    }
}
