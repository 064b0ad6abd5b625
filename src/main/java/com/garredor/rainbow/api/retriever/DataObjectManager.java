/*
 * Process-wide registry that builds DataObject instances by reflection and routes server JSON into
 * them and into an optional CacheManager. findDataOfType creates an object for an id, fills it
 * from the cache when an entry exists and reloads it unless that entry satisfies the delay;
 * DataObjectLoader.success hands each parsed response to handleReceivedRootObjectJsonData, which
 * walks top-level objects and arrays, caches every object with an id and returns the first match
 * for the wanted type and id. Without setCacheManager nothing is cached or read back.
 */
package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.cache.CacheManager;
import com.garredor.rainbow.api.cache.CachedObject;
import com.garredor.rainbow.api.types.DataObject;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataObjectManager {
    static DataObjectManager s_instance;
    public static DataObjectManager GetInstance() {
        if (s_instance == null) { s_instance = new DataObjectManager(); }
        return s_instance;
    }

    private CacheManager _cacheManager;

    /**
     * A delay of 0 accepts any cached entry.
     */
    public <T extends DataObject> T findDataOfType(Class<T> dataType,int object_id,@Nullable DataObjectObserver observer) {
        return findDataOfType(dataType,object_id,observer, 0L);
    }
      public <T extends DataObject> T findDataOfType(Class<T> dataType,int object_id,@Nullable DataObjectObserver observer, long delay) {
        T dataObject = null;

        //create the object and register the observer
        try {
            // Needs a public (int) constructor; if it is missing or throws, the trace is printed
            // and null is returned.
            dataObject = dataType.getConstructor(int.class).newInstance(object_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dataObject != null) {
            if (observer!=null) { dataObject.addObserver(observer); }

            boolean shouldReloadObject = true;
            if ( _cacheManager != null ) {
                // Keyed by the lowercase simple class name, so an entry is found only if the
                // server sent that word as the JSON key, or its plural for arrays.
                CachedObject cachedData = _cacheManager.loadCachedObjectData(dataType.getSimpleName().toLowerCase(),object_id,this);
                if (cachedData != null) {
                    dataObject.setJSONData(cachedData.getJSONObject());
                    long cache_age = cachedData.getCacheDate();
                    System.out.println("CACHE FOUND ELEMENT WITH ID : "+cachedData.getObjectId()+" age:"+cache_age + " / " + delay);
                    // With delay 1000, a stored value of 1500 keeps the cached data and 500 forces
                    // a reload; with no entry or no cache manager the object always reloads.
                    if (delay == 0 || cache_age > delay) {
                        shouldReloadObject =false;
                    }
                }
            }
            if (shouldReloadObject) {
                dataObject.reload();
            }
        }
        return dataObject;
    }

    public <T extends DataObject> T createDataOfType(Class<T> dataType,DataObjectObserver observer) {
        T dataObject = null;
        //create the object and register the observer

        try {
            // Needs a public no-argument constructor; nothing is fetched or saved here.
            dataObject = dataType.getConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dataObject != null) {
            dataObject.addObserver(observer);
        }
        return dataObject;
    }
    public <T extends DataObject> T createDataFromJsonString(Class<T> dataType,String jsonString,DataObjectObserver observer) {
        T dataObject = null;
        //create the object and register the observer
        try {
            JSONObject json_result = new JSONObject(jsonString);
            dataObject = dataType.getConstructor(JSONObject.class).newInstance(json_result);
        } catch (Exception e) {
            // Unparsable JSON or a missing (JSONObject) constructor is logged and null is
            // returned.
            Logger.getLogger("DataObjectManager").log(Level.SEVERE,e.getMessage());
        }
        if (dataObject != null) {
            if (observer!=null) {
                dataObject.addObserver(observer);
                // Told at once, since the data is already present.
                observer.dataObjectWasUpdated(dataObject);
            }
        }
        return dataObject;
    }

    private DataObjectManager() {

    }

    /**
     * All values are visited even after a match, so every object gets cached; scalars are skipped,
     * and the match kept is the first in the JSONObject's key order.
     */
    public JSONObject handleReceivedRootObjectJsonData(JSONObject root_object_data,String key_type_wanted,int object_id_wanted) {
        JSONObject matchingJsonObject = null;
        Iterator<String> keyIterator = root_object_data.keys();
        while (keyIterator.hasNext()) {
            JSONObject matchingSubObject = null;
            String currentKey = keyIterator.next();
            try {
                Object subObject = root_object_data.get(currentKey);
                if (subObject instanceof JSONArray) {
                    matchingSubObject = handleReceivedArrayJsonData((JSONArray)subObject,currentKey,key_type_wanted,object_id_wanted);
                }
                else if (subObject instanceof JSONObject) {
                    matchingSubObject = handleReceivedObjectJsonData((JSONObject)subObject,currentKey,key_type_wanted,object_id_wanted);
                }
                if (matchingJsonObject == null && matchingSubObject != null) {matchingJsonObject = matchingSubObject; }
            } catch (JSONException e) {
            }
        }
        return matchingJsonObject;
    }

    private JSONObject handleReceivedObjectJsonData(JSONObject object_data,String object_data_key,String key_type_wanted,int object_id_wanted) {
        JSONObject matchingObject = null;
        try {
            // An object without an id that getInt can read throws here and is neither matched nor
            // cached.
            int object_id = object_data.getInt("id");
            // Both key and id must match, with -1 as a wildcard id: key "photo" with id 7 matches
            // wanted ("photo", 7) and ("photo", -1).
            if ((object_id == object_id_wanted || object_id_wanted == -1) && object_data_key.equals(key_type_wanted)) {
                matchingObject = object_data;
            }
            if (_cacheManager != null ) {
                // Cached under its key even when it is not the match.
                _cacheManager.cacheObjectData(object_data_key,object_id,object_data,this);
            }
        } catch (JSONException e) {
        }
        return matchingObject;
    }


    private JSONObject handleReceivedArrayJsonData(JSONArray sub_array,String key,String key_type_wanted,int object_id_wanted) {
        JSONObject matchingObject = null;

        // array keys are plural, their elements use the singular type name
        String sub_object_type = key;
        // For example "photos" becomes "photo"; nested arrays receive that singular name and strip
        // a trailing s again.
        if (key.endsWith("s")) {
            sub_object_type = key.substring(0,key.length()-1);
        }

        int sub_array_len = sub_array.length();
        for (int sub_index = 0; sub_index < sub_array_len; sub_index++) {
            Object sub_object = null;
            try {
                sub_object = sub_array.get(sub_index) ;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (sub_object != null) {
                JSONObject newObject = null;
                if (sub_object instanceof JSONArray) {
                    newObject = handleReceivedArrayJsonData((JSONArray)sub_object,sub_object_type,key_type_wanted,object_id_wanted);
                }
                else if (sub_object instanceof JSONObject) {
                    // Elements that are neither arrays nor objects (strings, numbers) are skipped.
                    newObject = handleReceivedObjectJsonData((JSONObject)sub_object,sub_object_type,key_type_wanted,object_id_wanted);
                }
                if (matchingObject == null && newObject != null) { matchingObject = newObject; }
            }
        }
        return matchingObject;
    }

    public void setCacheManager(CacheManager manager) {
        this._cacheManager= manager;
    }
}
