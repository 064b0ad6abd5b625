/*
 * Parses the backofficeapi XML resource once into a list of service descriptions and turns data
 * types into back-office request URLs. The single instance is built on the first getInstance call,
 * reading Resources from Constantes.context and main settings from SettingsManager, so that
 * context must be set first. getPathForDataType picks the service at the data type's XML index,
 * and getBaseUrlFromXML adds the settings token as a query parameter.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import android.content.res.Resources;
import android.util.Log;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class APIManager {

    private Resources m_res;
    private static APIManager instance;
    /**
     * Main settings captured at construction; the root URL and the token both come from this
     * object.
     */
    AppSettings m_AppSettingsDL;


    private APIManager() {
        m_res = Constantes.context.getResources();
        this.m_AppSettingsDL = SettingsManager.GetInstance().getMainSettings();
        loadApiDescription();
    }


    private void restoreBundleAppSettings() {
        File cacheFile = new File(Constantes.context.getCacheDir(), "appsettings.json");
        Log.e("APIManager", "appsettings.json not found, copying default file");
    }

    private File getAppSettingsCacheFile() {
        File cacheFile = new File(Constantes.context.getCacheDir(), "appsettings.json");

        if (!cacheFile.exists() || cacheFile.length() <= 0) {
            restoreBundleAppSettings();
        }
        return cacheFile;
    }


    public static APIManager getInstance() {
        if (instance == null)
            instance = new APIManager();
        return instance;

    }


    /**
     * One map per service element, in document order, so list positions line up with
     * RB_DataType.getIndexInXML; each map goes from a child tag name, such as "path", to its text.
     */
    private ArrayList<HashMap<String, String>> m_ApiDescription;
    private void loadApiDescription() {
        m_ApiDescription = new ArrayList<HashMap<String, String>>();
        XmlPullParser xml = m_res.getXml(R.xml.backofficeapi);
        String key = "";
        try {
            xml.getEventType();
            xml.next();
            xml.next();
            int val = xml.next();
            HashMap<String, String> m = new HashMap<String, String>();
            // Text is stored under the name of the most recent non-service start tag, and a
            // service end tag adds the current map and starts a fresh one. An exception stops the
            // loop, leaving the services already added in the list.
            while (val != XmlPullParser.END_DOCUMENT) {

                if(val == XmlPullParser.START_TAG) {
                    if(!xml.getName().equals("service"))
                        key = xml.getName();
                }
                else if(val == XmlPullParser.TEXT){
                    m.put(key,xml.getText());
                }
                else if(val == XmlPullParser.END_TAG )
                {
                    if(xml.getName().equals("service")) {
                        m_ApiDescription.add(m);
                        m = new HashMap<String, String>();
                    }
                }
                val = xml.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getBackOfficeRootDataUrl() {

        return m_AppSettingsDL.getBackOfficeRootDataUrl();
    }



    public String getBaseUrlFromXML(RB_DataType dataType)
    {
        return getPathForDataType(dataType)+"?token="+m_AppSettingsDL.getToken();
    }

    public String getPathForDataType(RB_DataType dataType)
    {
        String path = null;
        int typeIndex = dataType.getIndexInXML();

        // Out-of-range indexes use the root URL: with five services loaded, index 5 or -1 both
        // give getBackOfficeRootDataUrl().
        if(typeIndex < 0 || typeIndex >= m_ApiDescription.size())
            path = getBackOfficeRootDataUrl();
        else
            path = m_ApiDescription.get(typeIndex).get("path");

        return path;
    }
}
