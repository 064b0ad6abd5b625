// Stand-in for Realm (io.realm), the object database, which this build does not ship. It keeps the
// objects in memory, in the store of the default configuration, one object per @PrimaryKey value.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;

public class Realm {

    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void init(Context context) {
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm(defaultConfiguration);
    }

    /**
     * Unlike Realm, writes need no open transaction here; Realm throws IllegalStateException for
     * one made outside.
     */
    public void beginTransaction() {
        // Writes go straight to the in-memory store: there is nothing to open.
    }

    public void commitTransaction() {
        // Writes went straight to the in-memory store: there is nothing to apply.
    }

    /** Stores the object under the value of its @PrimaryKey field, replacing any earlier one. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Object key = null;
        for (Class<?> c = object.getClass(); c != null && key == null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    key = fieldValue(object, field.getName());
                }
            }
        }
        if (key == null) {
            throw new IllegalArgumentException(object.getClass().getName() + " has no primary key value");
        }
        configuration.tableFor(object.getClass()).put(key, object);
        // The argument itself is returned; Realm returns a managed copy.
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> objectClass) {
        return new RealmQuery<E>(objectClass, configuration.tableFor(objectClass).values());
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName());
    }
}
