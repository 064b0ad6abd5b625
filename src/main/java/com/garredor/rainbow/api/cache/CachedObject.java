/*
 * Cache entry whose getCacheDate value findDataOfType compares with its delay to decide whether to
 * skip a reload.
 */
package com.garredor.rainbow.api.cache;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public interface CachedObject {
    int getObjectId();
    String getObjectTypeName();
    @Nonnull
    JSONObject getJSONObject();
    long getCacheDate();
}
