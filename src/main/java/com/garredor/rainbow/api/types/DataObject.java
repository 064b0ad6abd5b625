package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.retriever.DataObjectLoader;
import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.api.tools.StringTools;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSON object and tracks its sync state, LOCAL, SYNCED or DIRTY. Linked objects that are
 * not yet created are saved before this one.
 */
public class DataObject implements DataObjectObserver, Serializable 	
{
	private JSONObject _data;
	private DataObjectLoader _dataLoader;
	private ObjectStatus _currentStatus = ObjectStatus.LOCAL;
	
	private TreeMap<String,DataObject> _attachedObjects;
	private TreeMap<String,DataObject> _objectWaitingForCreation;
	private boolean _isWaitingForAttachedObjectsToSave = false;
	
	
	
	
	public DataObject(JSONObject data)
	{
		if (data == null)
		{
			try {
				data = new JSONObject("{}");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// data is never null after construction unless parsing "{}" throws.
		_data = data;
	}

	public DataObject()
	{
		this(null);
	}	
	
	public DataObject(int objectId)
	{
		this();
		setId(objectId);
	}
	
	
	
	
	

	@Override
	public boolean equals(Object obj) 
	{
		boolean eq = false;
		try
		{
			DataObject otherObject = (DataObject)obj;
			// Equality compares serialized JSON text, so key order matters. hashCode is not
			// overridden to match.
			eq = otherObject.equalsJson(_data);
		}
		catch (Exception e)
		{
		}
		
		return eq;
	}

	
	public boolean equalsJson(JSONObject json)
	{
		return  _data == json || (_data != null && json != null && _data.toString().equals(json.toString()));
	}	
	
	
	public boolean existsOnlyLocally()
	{
		// The id reads as 0 when absent, so a new object counts as local until the server assigns
		// an id.
		return getId() <= 0;
	}
	
	public int getId()
	{
		return getInt("id");
	}
	
	public void setId(int newId)
	{
		setInt("id", newId);
	}
	
	public String getIdAsString()
	{
		return "" + getId();
	}
	
	

	/**
	 * You should probably not call that function : this is only to be used
	 * when storing an objet.
	 */
	public void setJSONData(JSONObject data)
	{
		_data = data;
		// The loader notifies observers only if nothing is still dirty afterwards.
		wasModified(ObjectStatus.SYNCED);
	}
	
	
	/**
	 * @return the data loader associated to the object.
	 * the data loader does fetch/save/delete etc...
	 */
	public DataObjectLoader getDataLoader() 
	{	
		if (_dataLoader == null)
		{
			_dataLoader = new DataObjectLoader(getClass());
			_dataLoader.setDataObject(this);
		}
		
		return _dataLoader;
	}

	
	public void setDataLoader(DataObjectLoader dataLoader) 
	{	
		_dataLoader = dataLoader;
	}
	
	
	
	/**
	 * Moving to SYNCED is rejected, and becomes DIRTY, while requests are pending or any attached
	 * object is dirty. Only a real sync notifies observers.
	 */
	protected void wasModified(ObjectStatus newStatus)
	{
		if (newStatus != _currentStatus)
		{
			_currentStatus = newStatus;
			
			// If we notify that the data is now in sync, then we check if it is really and notify our observers
			if (newStatus == ObjectStatus.SYNCED)
			{	
				if (isDirty())
				{
					_currentStatus = ObjectStatus.DIRTY;// Not really in sync : do not notify we have a modification
				}
				else
				{
					getDataLoader().notifyObserversOfUpdate();
				}
			}
		}
	}
	
	
	protected int getInt(String key)
	{
		// A missing or non-integer key reads as 0.
		int value = 0;
		try {
			value = _data.getInt(key);
		} catch (JSONException e) {
		}
		
		return value;
	}
	
	
	protected void setInt(String key,int value)
	{
		// Writes only on change, so the status is not dirtied needlessly.
		if (getInt(key) != value)// can actually change
		{
			try {
				_data.put(key, value);
			
				wasModified(ObjectStatus.DIRTY);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	protected void setDouble(String key,double value)
	{
		// Writes only on change, so the status is not dirtied needlessly; a missing key reads as
		// NaN, which differs from any value.
		if (_data.optDouble(key) != value)// can actually change
		{
			try {
				_data.put(key, value);
			
				wasModified(ObjectStatus.DIRTY);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	protected String getString(String key)
	{
		// A missing key reads as "", never null.
		String value = "";
		try {
			value = _data.getString(key);
		} catch (JSONException e) {
		}
		
		return value;
	}

	protected JSONObject getSubObject(String key)
	{
		JSONObject object = null;
		
		if (_data.has(key))
		{
			try {
				object = _data.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return object;
	}
	
	protected JSONArray getSubArray(String key)
	{
		JSONArray subArray = null;
		
		try {
			// Returns null when the key is absent; the exception is printed.
			subArray = _data.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return subArray;
	}
	
	protected String getUrl(String key,String baseUrl)
	{
		String url =  getString(key);
		if (url != null)
		{
			url = StringTools.fixURL(url, baseUrl);
		}
		
		return url;
	}

	
	@SuppressWarnings("unchecked")
	protected <T extends DataObject > T getLinkedObject(String key,Class<T> objectClass)
	{
		// In case the object was attached	
		T linkedObject = null;
		if (_attachedObjects != null && _attachedObjects.containsKey(key))
		{
			linkedObject = (T) _attachedObjects.get(key);
		}
		
		// Else, returns the object implied by the object id
		if (linkedObject == null)
		{
			int objectId = getInt(key);
			if (objectId > 0)
			{
				 // Not yet attached; the object is looked up through the manager by the stored id.
				 linkedObject = DataObjectManager.GetInstance().findDataOfType(objectClass, objectId,null); 
			}
		}
		
		
		return linkedObject;	
	}
	
	/********************************
	* Setters
	*******************************/

	protected void setUrl(String key,String url)
	{
		try 
		{
			// only store the value if it is a valid URL
			new URL(url);
			setString(key, url);
		} 
		catch (MalformedURLException e) 
		{

		}
	}
	
	protected void setString(String key,String value)
	{
		String existingValue = getString(key);
		// Writes only on change, so an unchanged value leaves the status untouched.
		if (existingValue == null || existingValue.equals(value) == false)
		{
			try 
			{
				_data.put(key, value);
				
				wasModified(ObjectStatus.DIRTY);
			}
			catch (JSONException exp)
			{
			}
		}
	}
	
	
	
	/********************************
	* Remote file support
	*******************************/
	
	
	public File getRemoteFile(String key)
	{
		File foundFile = null;
		
		String url = getString(key);
		if (url != null && url.length() > 0)
		{
			String filePath = getCachePathForFileAtUrl(url);
			foundFile = new File(filePath);
			// When the file is not cached yet, this returns null and starts a download. A later
			// call finds the file.
			if (foundFile.exists() == false) // optional : check if we can really read the file
			{
				foundFile = null;
				startDownloadingFileAtUrl(url, key);
			}
		}
		
		return foundFile;
	}
	

	
	public byte[] getRemoteFileData(String key)
	{
		byte[] fileData = null;
		
		File foundFile = getRemoteFile(key);
		if (foundFile != null && foundFile.exists())
		{
			try
			{
				fileData = FileTools.readFile(foundFile);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return fileData;
	}

	
	public void processSuccessfullyDownloadedFile(NetworkRequest networkRequest)
	{
		String filename = networkRequest.getFilePath();
		if (filename != null && filename.length() > 0)
		{
			// The extension is whatever follows the last '.'; kmz and zip archives are extracted
			// next to the downloaded file.
			String extension = filename.substring(filename.lastIndexOf(".")+1, filename.length());
			if (extension.equalsIgnoreCase("kmz") || extension.equalsIgnoreCase("zip"))
			{
				FileTools.unZipFile(filename, getCachePathForExtractedFileWithUrl(networkRequest.getUrlPath()));
			}
		}
	}
	
	
	private String getCacheFolder()
	{
		// Fails with a NullPointerException if no SystemLink was registered. Files are grouped per
		// object id.
		return SystemLink.GetInstance().getSystemLink().getCacheFolder() + "/element/" + getId();
	}
	
	protected String getCachePathForExtractedFileWithUrl(String archiveUrl)
	{
		String archiveFilepath = getCachePathForFileAtUrl(archiveUrl);
		// Strips the extension, e.g. ".../a.kmz" becomes folder ".../a". This throws if the name
		// has no '.'.
		return archiveFilepath.substring(0,archiveFilepath.lastIndexOf("."));
	}
	
	
	
	protected String getCachePathForFileAtUrl(String url)
	{
		return getCacheFolder() + "/" + StringTools.getFileNameFromUrl(url);
	}
	
	
	protected void startDownloadingFileAtUrl(String url,String key)
	{
		getDataLoader().downloadFileAtUrl(url, getCachePathForFileAtUrl(url));
	}
	
	
	
	/*******************************
	 * Save support
	 * ****************************/
	enum ObjectStatus
	{
		LOCAL,
		SYNCED,
		DIRTY
	}
	
	
	
	
	/**
	 * Set the value for a linked object with the given key.
	 * This will be used when the object will be saved, 
	 * unless the object has to be created first (in that case 
	 * the link will be created after it is).
	 * @param key the key for this remote object.
	 * @param object the remote object
	 */
	protected void setLinkedObject(String key, DataObject object)
	{
		attachDataObject(key,object);
	}
	
	
	
	
	
	public void aNetworkOperationWasSuccessfull()
	{
		getDataLoader().notifyObserversOfUpdate();
	}
	
	
	
	public String getAsJsonString()
	{		
		return _data.toString();
	}
	
	public ObjectStatus getObjectStatus() {
		return _currentStatus;
	}
	
	
	public boolean isDirty()
	{
		return _currentStatus == ObjectStatus.LOCAL || _currentStatus == ObjectStatus.DIRTY || getDataLoader().hasRequestsWaiting() || hasDirtyAttachedObject();
	}
	
	private boolean hasDirtyAttachedObject()
	{
		boolean isDirty = false;
		if (_attachedObjects != null)
		{
			// just check if one of our attached objects is dirty
			for (Map.Entry<String, DataObject> entry : _attachedObjects.entrySet())
			{
				if (entry.getValue().isDirty())
				{
					isDirty = true;
				}
			}
		}
		return isDirty;
	}
	
	
	public void delete()
	{
		getDataLoader().delete();
	}
	
	public  synchronized void reload()
	{
		// Forced to DIRTY so that the fetched data's SYNCED update is delivered.
		_currentStatus = ObjectStatus.DIRTY;
		getDataLoader().fetch();
	}
	
	
	/**
	 * Store the data to the server.
	 */
	public synchronized void save()
	{
		// Dirty attached objects are saved first, with this object observing them. Once none is
		// dirty any more, save() is called again; a failed one ends the wait with its error.
		if (isDirty()) // modified => we have to save
		{	
			// detect if we have to save attached objects before the current one
			boolean waitForAttachedObjectBeforeSaving = false;
			if (_attachedObjects != null)
			{	
				for (Map.Entry<String, DataObject> entry : _attachedObjects.entrySet())
				{
					DataObject attachedObject = entry.getValue();
					if (attachedObject.isDirty())
					{
						waitForAttachedObjectBeforeSaving = true;
						attachedObject.addObserver(this);
						attachedObject.save();
					}
				}
				
			}
			
			if (waitForAttachedObjectBeforeSaving == false)
			{
				_isWaitingForAttachedObjectsToSave = false;
				getDataLoader().save();
			}
			else
			{
				_isWaitingForAttachedObjectsToSave = true;
			}
		}
	}
	
	
	private void scheduleObjectForCreation(String key, DataObject object)
	{
		if (_objectWaitingForCreation == null)
		{
			_objectWaitingForCreation = new TreeMap<String, DataObject>();
		}
		_objectWaitingForCreation.put(key, object);
		
		object.getDataLoader().addObserver(this);
	}
	
	
	private synchronized void checkForObjectsWaitingForCreation() 
	{
		if (_objectWaitingForCreation != null && _objectWaitingForCreation.isEmpty() == false)
		{
			// Keys are collected first and removed afterwards, because removing while iterating
			// the TreeMap would throw.
			ArrayList<String> keysToRemove = new ArrayList<String>(_objectWaitingForCreation.size());
			
			for (Map.Entry<String, DataObject> entry : _objectWaitingForCreation.entrySet())
			{
				DataObject objectWaiting = entry.getValue();
				if (objectWaiting.existsOnlyLocally() == false)
				{
					attachDataObject(entry.getKey(), objectWaiting);
					keysToRemove.add(entry.getKey());
				}
			}
			
			
			for (String key:keysToRemove)
			{
				_objectWaitingForCreation.remove(key);
			}
		}	
	}

	
	
	private void attachDataObject(String key,DataObject object)
	{
		if (_attachedObjects == null)
		{
			_attachedObjects = new TreeMap<String, DataObject>();
		}
		
		
		_attachedObjects.put(key, object);
		
		// A linked object that already has an id is stored right away. One that exists only
		// locally is linked once its creation is reported.
		if (object.existsOnlyLocally() == false)// if the object was already created, handle it
		{
			setInt(key, object.getId());
		}
		else
		{
			scheduleObjectForCreation(key,object);// put the object in the waiting queue and get back to it once it's created
		}
		
	}
	
	
	
	
	
	//
	// DataObjectObserver
	//
	@Override
	public void dataObjectStartedNetworkOperation(DataObject dataObject) {// not implemented
	}

	@Override
	public void dataObjectNetworkProgressChanged(DataObject dataObject,
			float progress) {// not implemented
	}
	
	@Override
	public void dataObjectWasUpdated(DataObject object) 
	{
		// One of the object we are waiting for was created i.e was saved 
		checkForObjectsWaitingForCreation();
		
		finishedNetworkOperationForAttachedObject(object);
	}
	@Override
	public void dataObjectDoesNotExist(DataObject object) 
	{
		dataObjectDataCouldNotBeLoaded(object, HttpURLConnection.HTTP_NOT_FOUND, null);
	}
	@Override
	public void dataObjectDataCouldNotBeLoaded(DataObject dataObject,int errorCode, String errorMessage) 
	{
		// A failed attached object is not saved again: this save ends with its error.
		boolean wasWaiting = _isWaitingForAttachedObjectsToSave;
		_isWaitingForAttachedObjectsToSave = false;
		finishedNetworkOperationForAttachedObject(dataObject);
		if (wasWaiting)
		{
			getDataLoader().notifyObserversOfError(errorCode, errorMessage);
		}
	}
	
	private void finishedNetworkOperationForAttachedObject(DataObject attachedObject)
	{
		if (attachedObject != null)// check not needed but overly cautious
		{
			// This object stays registered while the attached object is still dirty, so it keeps
			// getting that object's updates.
			if (attachedObject.isDirty() == false)
			{
				attachedObject.removeObserver(this);
			}
			
			if (_isWaitingForAttachedObjectsToSave)
			{
				// Saved again only once no attached object is still saving, so none is sent twice.
				if (!hasDirtyAttachedObject())
				{
					save();
				}
			}
		}
	}
	
	
	// Helpers to setup the data loader
	public void addObserver(DataObjectObserver observer) {
		getDataLoader().addObserver(observer);
	}

	public void removeObserver(DataObjectObserver observer) {
		getDataLoader().removeObserver(observer);
	}

}
