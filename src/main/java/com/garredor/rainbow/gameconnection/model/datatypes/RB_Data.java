/*
 * Wraps decoded JSON whose root is either a list of maps or a single map, and offers typed reads
 * that fall back to 0, '' or false when a value is absent or of another type. A root of any other
 * kind, or a map holding an "error" key, marks the data as an error. getObjectForKey reads a map
 * root directly but a list root through its first element. It also handles the DataHandlerDelegate
 * callbacks for extra downloads: downloadExtendedDetails links a request ID to a string key and
 * that key to a caller delegate, and the callbacks store the result under the key before telling
 * that delegate.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.model.RB_DataFactory;
import com.garredor.rainbow.gameconnection.model.retriever.APIManager;
import com.garredor.rainbow.gameconnection.model.retriever.DataHandlerDelegate;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataManager;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.map.ObjectMapper;

public class RB_Data implements Serializable, DataHandlerDelegate {
	/**
	 * A map root holding this key is treated as error data, with its value as the message.
	 */
	static final String k_ErrorKey = "error";
	private static final long serialVersionUID = 1L;
	protected List<Map<String, Object>> m_RootListObject = null;
	protected Map<String, Object> m_RootMapObject = null;
	boolean isError = false;
	
	
	/**
	 * A List becomes the list root and a Map the map root; anything else, null included, sets the
	 * error flag and stores an error map with a fixed message.
	 */
	@SuppressWarnings("unchecked")
	public RB_Data(Object rawData) {
		if (rawData instanceof List) {
			m_RootListObject = (List<Map<String, Object>>) rawData;
		} else if (rawData instanceof Map) {
			m_RootMapObject = (Map<String, Object>) rawData;
		}
		if ((m_RootListObject == null) && (m_RootMapObject == null)) {
			isError = true;
			m_RootMapObject = makeErrorRootObjectWithMessage("Format de données incorrect");
		} else if (Tools.isDebugBuild(Constantes.context)) {
		}
	}
	
	
	public String getAsJsonString() {
		return RB_DataFactory.JsonFromRootObject(getRootObject());
	}
	
	
	private static Map<String, Object> makeErrorRootObjectWithMessage(String msg) {
		Map<String, Object> err = new TreeMap<String, Object>();
		err.put(k_ErrorKey, msg);
		return err;
	}
	
	
	/**
	 * The error flag stays false here; isError still returns true because the map holds the error
	 * key.
	 */
	public static RB_Data errorDataWithMessage(String msg) {
		return new RB_Data(makeErrorRootObjectWithMessage(msg));
	}
	
	
	
	@SuppressWarnings("unused")
	private static void displayListData(List<Map<String, Object>> data) 
	{
		if (data == null)
		{
			System.out.println("displayData : OBJET NULL");
		}
		else
		{
			System.out.println("Display of list with SIZE = " + data.size());
			for (Map<String, Object> map : data)
			{
				displayMapData(map);
			}
		}
	}
	
	
	/**
	 * Prints every entry with its runtime class and expands ArrayList values one level.
	 */
	private static void displayMapData(Map<String, Object> map) 
	{	
		System.out.println("-> Item :" + map.getClass().getName());
		for (String k : map.keySet())
		{
			Object value = map.get(k);
			System.out.println("   -> " + value.getClass().getName() + ":" + k + "="
					+ value);
			if (value instanceof ArrayList)
			{
				for (Object subObject : (ArrayList<Object>)value)
				{
					System.out.println("     -> " + subObject.getClass().getName() + ":" + subObject);
				}
			}
		}
		
	}
	
	
	public Object getRootObject() 
	{
		// When both roots are set, the list wins.
		return (m_RootListObject != null)?m_RootListObject:m_RootMapObject;
	}
	
	
	@SuppressWarnings("unchecked")
	protected void setRootObject(Object rootObj)
	{
		// The other root is left as it was, so a map set here is returned by getRootObject only
		// while no list root is held.
		if (rootObj instanceof Map)
		{
			m_RootMapObject = (Map<String, Object>)rootObj;
		}
		else if (rootObj instanceof List)
		{
			m_RootListObject = (List<Map<String, Object>>)rootObj;
		}
	}
	
	
	/**
	 * Serializes the root with Jackson and writes it only when the result is non-empty; an
	 * IOException is printed and the method returns false.
	 */
	public boolean writeJsonToFile(File destinationFile)
	{
		boolean fileWriten = false;
			
		try
		{   
			ObjectMapper jacksonObjectMapper = new ObjectMapper();
			String jsonString = jacksonObjectMapper.writeValueAsString(getRootObject());
			if ((jsonString != null) && (jsonString.length() > 0))
			{
				fileWriten = FileTools.writeStringToFile(jsonString, destinationFile);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return fileWriten;
	}
	
	
	public boolean equals(Object o)
	{
		return (o instanceof RB_Data) && getRootObject().equals(((RB_Data)o).getRootObject());
	}
	
	
	public boolean isError()
	{
		// For a list root the error key is looked up in the first element only.
		return isError || getObjectForKey(k_ErrorKey) != null;
	}
	
	
	public String getErrorMessage()
	{
		return (String) getObjectForKey(k_ErrorKey);
	}
	
	
	protected Object getObjectForKey(String key)
	{
		// A list root is read from index 0, so a key held only in later elements is not seen here.
		return rootObjIsMap()?getObjectForKeyFromMap(m_RootMapObject, key):getObjectForKey(key, 0);
	}
	
	
	protected void setIsError(boolean err)
	{
		isError = err;
	}
	
	
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getMapForKey(String key)
	{
		Object mapObj = getObjectForKey(key);
		if (mapObj instanceof Map<?, ?>)
		{
			mapObj = (Map<String, Object>) mapObj;
		}
		else
		{
			mapObj = null;
		}
		return (Map<String, Object>)mapObj;
	}
	
	
	/**
	 * Returns null when the error flag is set or the index is past the end of the list.
	 */
	protected Object getObjectForKey(String key, int index) 
	{
		Object o = null;
		if (isError == false)
		{
			if (m_RootListObject.size() > index)
			{
				Map<String, Object> map = m_RootListObject.get(index);
				o = getObjectForKeyFromMap(map, key);
			}
		}
		
		return o;
	}
	
	
	private Object getObjectForKeyFromMap(Map<String, Object> map, String key)
	{
		return map.get(key);
	}
	
	
	protected Object getObjectAtIndex(int index) 
	{
		Object res = null;
		// A map root gives null.
		if (rootObjIsList())
		{
			res = m_RootListObject.get(index);
		}
		return res;
	}
	
	
	protected boolean rootObjIsMap()
	{
		return m_RootMapObject != null;
	}
	
	
	protected boolean rootObjIsList()
	{
		return m_RootListObject != null;
	}
	
	
	/**
	 * Numbers are converted and strings parsed: "3.5" gives 3.5, while null, other types and text
	 * such as "abc" give 0.0.
	 */
	@SuppressWarnings("unused")
	private Double formatDouble(Object val)
	{
		Double res = 0.0;
		if (val instanceof Number)
		{
			res = ((Number)val).doubleValue();
		}
		else if (val instanceof String)
		{
			try
			{
				res = Double.parseDouble((String)val);
			}
			catch (NumberFormatException e)
			{
				
			}
		}
		return res;
	}
	
	
	/**
	 * Only Integer instances are taken as they are, so Long or Double values give 0; "42" parses
	 * to 42, but "4.2" fails to parse and gives 0.
	 */
	protected Integer formatInteger(Object val)
	{
		Integer res = 0;
		if (val instanceof Integer)
		{
			res = (Integer)val;
		}
		else if (val instanceof String)
		{
			try
			{
				res = Integer.parseInt((String)val);
			}
			catch (NumberFormatException e)
			{
				
			}
		}
		return res;
	}
	
	
	/**
	 * Always false for a list root; a key present with a null value still gives true.
	 */
	protected boolean hasObjectForKey(String key) 
	{
		return rootObjIsMap() && m_RootMapObject.containsKey(key);
	}
	
	
	@SuppressWarnings("unused")
	protected Double getDoubleForKey(String key)
	{
		Object o = getObjectForKey(key);
		return formatDouble(o);
	}
	
	
	@SuppressWarnings("unused")
	protected Double getDoubleForKey(String key, int index)
	{
		Object o = getObjectForKey(key, index);
		return formatDouble(o);
	}
	
	
	protected Integer getIntForKey(String key)
	{
		Object o = getObjectForKey(key);
		return formatInteger(o);
	}
	
	
	protected Integer getIntForKey(String key, int index) 
	{
		Object o = getObjectForKey(key, index);
		return formatInteger(o);
	}
	
	
	private String formatString(Object val)
	{
		// Numbers and other non-string values come back as ''.
		return (val != null && val instanceof String)?(String)val:"";
	}
	
	
	protected String getStringForKey(String key, int index) 
	{
		return formatString(getObjectForKey(key, index));
	}
	
	
	protected String getStringForKey(String key)
	{
		return formatString(getObjectForKey(key));
	}
	
	
	@SuppressWarnings("unused")
	protected String getUrlForKey(String key, int index)
	{
		return formatURL(getStringForKey(key,index), null);
	}
	
	
	/**
	 * Booleans are used as they are, strings follow Boolean.parseBoolean so only 'true' in any
	 * letter case is true, and an Integer is true when non-zero; everything else is false.
	 */
	protected boolean boolValueForObject(Object obj)
	{
		boolean result = false;
		if (obj instanceof Boolean)
		{
			result = (Boolean)obj;
		}
		else if (obj instanceof String)
		{
			result = Boolean.parseBoolean((String)obj);
		}
		else if (obj instanceof Integer)
		{
			result = ((Integer)obj != 0)?true:false;
		}
		return result;
	}
	
	
	protected boolean getBoolForKey(String key)
	{
		return boolValueForObject(getObjectForKey(key));
	}
	
	
	private String formatURL(String url, String baseUrl)
	{
		if (url != null && url.length() > 0 && ! url.startsWith("http"))
		{
			if (baseUrl == null)
			{
				baseUrl = APIManager.getInstance().getBackOfficeRootDataUrl();
			}
			if (url.startsWith("./"))
			{
				url = baseUrl + url.substring(1);
			}
			else if (url.startsWith("/"))
			{
				url = baseUrl + url;
			}
			else
			{
				url = "http://" + url;
			}
		}
		return url;
	}
	
	
	protected String getUrlForKey(String key, int index, String baseUrl)
	{
		return formatURL(getStringForKey(key,index), baseUrl);
	}
	
	
	protected String getUrlForKey(String key)
	{
		return formatURL(getStringForKey(key), null);
	}

	
	protected String getUrlForKey(String key, String base)
	{
		return formatURL(getStringForKey(key), base);
	}
	
	
	/**
	 * Only ArrayList values are returned; any other List type or a missing key gives null.
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<Object> getArrayForKeyFromMap(String arrayKey, Map<String, Object> dic)
	{
		Object o = dic.get(arrayKey);
		if (o instanceof ArrayList<?>)
		{
			o = (ArrayList<Object>)o;
		}
		else
		{
			o = null;
		}
		return (ArrayList<Object>)o;
	}
	

	public void specificInit()
	{
	
	}
	
	
	public boolean shouldBeCached()
	{
		return true;
	}
	
	
	public void logInConsole()
	{
		displayData(getRootObject());
	}
	
	
	private void displayData(Object rootObject) 
	{
		if (rootObjIsMap())
		{
			displayMapData(m_RootMapObject);
		}
		else
		{
			displayListData(m_RootListObject);
		}
		
	}
	
	
	// EXTENDED DETAILS
	private Map<String, RB_Data> m_ExtendedDetails;
	/**
	 * m_ExtendedDetails maps each key to its stored result, and this map links each request ID to
	 * the key it was sent for; both are created together on the first download.
	 */
	private Map<String, String> m_ExtendedDetailsRequests;
	
	public boolean hasExtendedDetails(String key)
	{
		return (m_ExtendedDetails != null && m_ExtendedDetails.get(key) != null);
	}
	
	
	/**
	 * Delegates are transient, so after deserialization this map is null while the other two may
	 * not be; downloadExtendedDetails creates it again.
	 */
	private transient Map<String, RB_ExtraDataDownloadProtocol> m_ExtendedDetailsDelegates;

	
	/**
	 * A new delegate for a key replaces the previous one. When no request can be built, a non-null
	 * delegate is told at once that there is nothing to download.
	 */
	public void downloadExtendedDetails(String key, RB_ExtraDataDownloadProtocol delegate)
	{
		RB_DataRequest request = buildRequestForExtraDownload(key);
		if (request != null)
		{
			// The callbacks rely on all three maps being non-null once any request has been sent;
			// the transient delegate map is null again after deserialization.
			if (m_ExtendedDetails == null)
			{
				m_ExtendedDetails = new TreeMap<String, RB_Data>();
				m_ExtendedDetailsRequests = new TreeMap<String, String>();
			}
			if (m_ExtendedDetailsDelegates == null)
			{
				m_ExtendedDetailsDelegates = new TreeMap<String, RB_ExtraDataDownloadProtocol>();
			}
			m_ExtendedDetailsDelegates.put(key, delegate);
			m_ExtendedDetailsRequests.put(request.getID(), key);
			RB_DataManager.getInstance().findDataForRequest(request, this);
		}
		else if (delegate != null)
		{
			delegate.dataObjectHasFailedDownloadingData(this, key, "Nothing to download");
		}
	}
	
	
	/**
	 * Always null here, so downloads on this class go straight to the failure path.
	 */
	protected RB_DataRequest buildRequestForExtraDownload(String key)
	{
		return null;
	}
	
	
	public void foundLocalCachedData(RB_Data localData, RB_DataRequest dataRequest) 
	{
		// Stores the data first so the delegate receives it from m_ExtendedDetails; error data
		// goes down the failure path instead, and only that.
		this.foundData(localData, dataRequest);
		String key = m_ExtendedDetailsRequests.get(dataRequest.getID());
		if (!localData.isError() && m_ExtendedDetailsDelegates.get(key) != null)
		{
			m_ExtendedDetailsDelegates.get(key).dataObjectHasFoundLocalData(this, key, m_ExtendedDetails.get(key));
		}
	}
	
	@Override
	public void downloadHasStartedForRequest(RB_DataRequest dataRequest) 
	{
		// nothing 
	}
	
	
	/**
	 * Like foundLocalCachedData, but the delegate is told the data was downloaded; error data
	 * reaches it only as a failure.
	 */
	public void downloadHasSucceeded(RB_Data receivedData, RB_DataRequest dataRequest) 
	{
		this.foundData(receivedData, dataRequest);
		String key = m_ExtendedDetailsRequests.get(dataRequest.getID());
		if (!receivedData.isError() && m_ExtendedDetailsDelegates.get(key) != null)
		{
			m_ExtendedDetailsDelegates.get(key).dataObjectHasDownloadedData(this, key, m_ExtendedDetails.get(key));
		}
	}
	
	public void downloadHasFailedWithMessage(String errMsg, RB_DataRequest dataRequest) 
	{
		// The key comes from the request ID recorded when the download was sent.
		String key = m_ExtendedDetailsRequests.get(dataRequest.getID());
		if (m_ExtendedDetailsDelegates.get(key) != null)
		{
			m_ExtendedDetailsDelegates.get(key).dataObjectHasFailedDownloadingData(this, key, errMsg);
		}
	}

	public void downloadProgressChangedTo(float currentProgress, RB_DataRequest dataRequest) 
	{	
		// nothing here
	}

	/**
	 * Error data is routed to the failure callback and never stored; anything else is stored under
	 * the key linked to the request ID.
	 */
	public void foundData(RB_Data data, RB_DataRequest dataRequest) 
	{
		if (data.isError())
		{
			downloadHasFailedWithMessage(data.getErrorMessage(), dataRequest);
		}
		else
		{
			m_ExtendedDetails.put(m_ExtendedDetailsRequests.get(dataRequest.getID()), data);
		}
	}

	public void downloadedDataIsTheSameAsCachedOne(RB_Data receivedData, RB_DataRequest dataRequest) 
	{
		// nothing here
	}
	
	protected Object getExtendedDetails(String key)
	{
		// Null until a download has stored something under the key.
		return (m_ExtendedDetails != null) ? m_ExtendedDetails.get(key) : null;
	}
	
	@Override
	public String toString() {
		// Class name followed by the root's own string form.
		return this.getClass().getName() + " : " + this.getRootObject();
	}

}
