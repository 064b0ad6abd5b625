/*
 * Describes one data fetch: its type, its query parameters, the URL they build and whether a
 * cached answer must be refreshed. setDataTypeAndParameters takes the base URL from a URLSupplyer
 * or the API description and appends the parameters. The finished URL also serves as the request's
 * ID and cache key. shouldUpdateCachedResult compares a cached record's stamp with a content
 * update date or a validity interval.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

public class RB_DataRequest {
	private String m_url;
	private TreeMap<String, String> m_Parameters;
	private boolean shouldAlwaysUpdateCachedResults;
	public URLSupplyer optionalUrlSupplyer = null;
	private long _contentLastUpdate = 0;
	private RB_DataType m_DataType =  RB_DataType.RB_DataTypeUnknown;
	
	public String toString() {
		return this.getClass().getName() + " : " + this.getID(); 
	}
	
	public RB_DataType getDataType() {
		return m_DataType;
	}
		
	public boolean shouldAlwaysUpdateCachedResults() {
	    return shouldAlwaysUpdateCachedResults;
	}
	
	public void alwaysUpdateCachedResults() {
		shouldAlwaysUpdateCachedResults = true;
	}

	/**
	 * Example outside a debug build with no content date: a record stamped at 1000 s, checked at
	 * 4000 s, is 3000 s old and updates only if that exceeds DATA_VALIDITY_INTERVAL.
	 */
	public boolean shouldUpdateCachedResult(long cachedResultTimeStamp) {
        // Debug builds always update.
        //
        // 1. if the content supplier has given us a last update date (> 0), we update
        // only when that date is greater than the cached result stamp
        //
        // 2. otherwise we update when the cached result is older than 45min
        boolean shouldUpdate = true;
        if (!Tools.isDebugBuild(Constantes.context)) {
        
       	if (_contentLastUpdate > 0) {
	        	// Both values are seconds since the epoch, as getAge supplies them, so the content
	        	// date must use the same unit.
	        	if (_contentLastUpdate > cachedResultTimeStamp) {
	        		shouldUpdate = true;
        	} else {
        		shouldUpdate = false;
        	}
        } else {
	        // on voit si l'on a vieilli de plus de 45min
	        long now = new Date().getTime()/1000;
	        if ((now - cachedResultTimeStamp) > Constantes.DATA_VALIDITY_INTERVAL) {
	        	shouldUpdate = true;
	        } else {
	        	shouldUpdate = false;
	        }
        }
        }
        return shouldUpdate;
	}
	
	public boolean hasParameter(String param) {
		boolean result = false;
		if (m_Parameters != null) {
			result = m_Parameters.containsKey(param);
		}
		return result;
	}
	
	public String getUrl() {
		return m_url;
	}
	
	public String getID() {
		// The URL, parameters included, is the key under which results are cached.
		return getUrl();
	}
	
	// métier
	private void buildUrlFromTypesAndParams() {
		// The URL is built only once; after setUrl or an earlier build, later calls keep the
		// existing URL and append nothing.
		if (m_url == null) {
			if (optionalUrlSupplyer != null) {
				m_url = optionalUrlSupplyer.supplyURLForDataType(m_DataType);		
			} else {
				if (m_DataType.hasXMLDescription()) {
					m_url = APIManager.getInstance().getBaseUrlFromXML(m_DataType);
				}
			}
			appendParametersToURL();
		}
	}

	private void appendParametersToURL() {
        StringBuilder dataId = new StringBuilder();
        
        if (m_Parameters != null) {
        	// A supplier can refuse the parameters, in which case the URL stays as supplied.
        	if (optionalUrlSupplyer == null || optionalUrlSupplyer.acceptParametersToBeAddedAfter()) {
        		if (m_url == null || !m_url.contains("?")) {
					dataId.append("?");
				}
        		Iterator<String> it = m_Parameters.keySet().iterator();
        		while (it.hasNext()) {
        			String key = it.next();
        			try {
        				// A parameter whose value fails to encode, such as a null value, is left
        				// out without notice.
        				dataId.append("&" + key + "=" + URLEncoder.encode(m_Parameters.get(key), "UTF-8"));
        			} catch (Exception e) {
        				
        			}
        		}
        	}
        }
		m_url += dataId.toString();
	}
	
	// MARK: configurations

	public void setDataTypeAndParameters(RB_DataType dt, TreeMap<String, String> params) {
		m_DataType = dt;
		m_Parameters = params;
		
		// These three types always go to the network; every other type resets the flag to false,
		// overriding an earlier alwaysUpdateCachedResults call.
		if (m_DataType == RB_DataType.RB_DataTypePushRegister || m_DataType == RB_DataType.RB_DataTypeMailSend || m_DataType == RB_DataType.RB_DataTypeRequestCode) {
			shouldAlwaysUpdateCachedResults = true;
		} else {
			shouldAlwaysUpdateCachedResults = false;
		}
		
		// optionalUrlSupplyer or setUrl must be in place before this call, since the URL is built
		// here.
		buildUrlFromTypesAndParams();
	}
	
	public void configurePushDataRetrievalOfType(RB_DataType dt, TreeMap<String, String> params) {
		m_DataType = dt;
		m_Parameters = params;
		// Replaces any existing URL and leaves the always-update flag as it was.
		m_url = SettingsManager.GetInstance().getCurrentSettings().getPushDataRetrievalUrl();
		appendParametersToURL();
	}
	
	@SuppressWarnings("unused")
	private TreeMap<String, String> getParameters() {
		if (m_Parameters == null ) {
			m_Parameters = new TreeMap<String, String>();
		}
		return m_Parameters;
	}
	
	public boolean isValid() {
		return m_url != null && m_url.length() > 0;
	}

	public void setUrl(String url) {
		m_url = url;
	}

	public void setContentLastUpdate(long contentLastUpdate) {
		_contentLastUpdate = contentLastUpdate;
	}
}
