/*
 * Persists element JSON in the default Realm and reads it back through the same type-and-id key
 * that ElementCache uses. Writes run in their own transaction, and reads return the stored row
 * directly as the CachedObject.
 */
package com.garredor.rainbow.gameconnection.cache;

import android.util.Log;

import com.garredor.rainbow.api.cache.CacheManager;
import com.garredor.rainbow.api.cache.CachedObject;
import com.garredor.rainbow.api.retriever.DataObjectManager;

import io.realm.Realm;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

public class RealmCacheManager implements CacheManager
{
	private final Realm _realm;

    public RealmCacheManager()
    {
        // One Realm instance is kept for the manager's whole life, and Realm instances are bound
        // to the thread that opened them.
        this._realm = Realm.getDefaultInstance();
    }

	@Override
	public void cacheObjectData(@Nonnull final String objectTypeName, final int objectId, @Nonnull final JSONObject dataToCache, @Nonnull final DataObjectManager dataObjectManager)
    {
		// Divides milliseconds by 1000, so the cache date is in whole seconds; for example, 1500
		// ms becomes 1.
		final ElementCache cachedObject = new ElementCache(objectTypeName, objectId, dataToCache, System.currentTimeMillis() / 1000L);
        Log.e("RealmCacheManager", "cacheObjectData: " + cachedObject.getObjectId());
        this._realm.beginTransaction();
		// Overwrites any existing row with the same primary key, so the latest data for a type and
		// id replaces the older data.
		this._realm.copyToRealmOrUpdate(cachedObject);
		this._realm.commitTransaction();
	}

	@Override
	@Nullable
	public CachedObject loadCachedObjectData(@Nonnull final String objectTypeName, final int objectId, @Nonnull final DataObjectManager dataObjectManager)
    {
		// Returns null when no row has this key.
		return this._realm
			.where(ElementCache.class)
			.equalTo("cacheId", ElementCache.CacheIdFromTypeAndId(objectTypeName, objectId))
			.findFirst();
	}
}
