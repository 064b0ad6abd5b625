/*
 * Pluggable store for object JSON: DataObjectManager writes received objects that carry an id and
 * reads entries back by type name and id before reloading.
 */
package com.garredor.rainbow.api.cache;

import com.garredor.rainbow.api.retriever.DataObjectManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

public interface CacheManager {
	void cacheObjectData(@Nonnull String type_name,int object_id, @Nonnull JSONObject object_data, @Nonnull DataObjectManager dataObjectManager);
    @Nullable
    CachedObject loadCachedObjectData(@Nonnull String type_name, int object_id, @Nonnull DataObjectManager dataObjectManager);
}
