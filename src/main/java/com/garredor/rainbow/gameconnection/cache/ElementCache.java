/*
 * Stores one element's JSON data as a Realm row, together with its type name, numeric id and a
 * cache timestamp. The row's primary key combines type and id, so caching the same element again
 * replaces its row. getJSONObject rebuilds the JSON from the stored string on every call.
 */
package com.garredor.rainbow.gameconnection.cache;

import com.garredor.rainbow.api.cache.CachedObject;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementCache extends RealmObject implements CachedObject
{
	/**
	 * Built by CacheIdFromTypeAndId in the constructor, so queries must rebuild the key the same
	 * way to find the row.
	 */
	@PrimaryKey
	private String cacheId;
	/**
	 * Unit is whatever the caller passes; RealmCacheManager stores seconds since the epoch.
	 */
	private long   date;
	private String jsonData;
	private int    objectId;
	private String typeName;

	public ElementCache()
	{
		// Empty constructor required by Realm
	}

	public ElementCache(final String elementTypeName, final int elementId, final JSONObject dataToCache, final long cacheDate)
	{
		this.cacheId = CacheIdFromTypeAndId(elementTypeName, elementId);
		this.date = cacheDate;
		this.objectId = elementId;
		this.typeName = elementTypeName;
        this.jsonData = dataToCache.toString();
	}

	@Nonnull
	@Override
	public JSONObject getJSONObject()
	{
        JSONObject json;
        try
        {
            // Re-parses on each call; a string that fails to parse yields an empty object, so the
            // method never returns null.
            json = new JSONObject(this.jsonData);
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

	@Override
	public long getCacheDate()
	{
		return this.date;
	}

	@Override
	public int getObjectId()
	{
		return this.objectId;
	}

	@Override
	public String getObjectTypeName()
	{
		return this.typeName;
	}

    static public String CacheIdFromTypeAndId(final String theType, final int theId)
    {
        // Example: type "event" with id 42 gives the key "event_42".
        return theType + "_" + theId;
    }
}
