// Stand-in for Realm's RealmConfiguration (io.realm), which this build does not ship. Each
// configuration owns one in-memory store, shared by the Realm instances opened with it.
package io.realm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealmConfiguration {

    // Stored objects by class, then by primary key value.
    final Map<Class<?>, Map<Object, RealmObject>> store = new HashMap<Class<?>, Map<Object, RealmObject>>();

    private RealmConfiguration() {
    }

    Map<Object, RealmObject> tableFor(Class<?> objectClass) {
        Map<Object, RealmObject> table = store.get(objectClass);
        if (table == null) {
            table = new LinkedHashMap<Object, RealmObject>();
            store.put(objectClass, table);
        }
        return table;
    }

    public static class Builder {

        public Builder deleteRealmIfMigrationNeeded() {
            // An in-memory store never has to migrate.
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
