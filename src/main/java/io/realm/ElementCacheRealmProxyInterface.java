/*
 * Declares getter and setter pairs for five fields: cacheId, typeName, objectId as an int, date as
 * a long, and jsonData.
 */
package io.realm;

public interface ElementCacheRealmProxyInterface {
    public String realmGet$cacheId();
    public void realmSet$cacheId(String value);
    public String realmGet$typeName();
    public void realmSet$typeName(String value);
    public int realmGet$objectId();
    public void realmSet$objectId(int value);
    public long realmGet$date();
    public void realmSet$date(long value);
    public String realmGet$jsonData();
    public void realmSet$jsonData(String value);
}
