// Stand-in for Realm's RealmQuery (io.realm), which this build does not ship: filters the objects of
// one class held by the in-memory stand-in Realm.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private List<E> matches = new ArrayList<E>();

    RealmQuery(Class<E> objectClass, Collection<RealmObject> objects) {
        for (RealmObject object : objects) {
            matches.add(objectClass.cast(object));
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> kept = new ArrayList<E>();
        for (E object : matches) {
            Object fieldValue = Realm.fieldValue(object, fieldName);
            if (value == null ? fieldValue == null : value.equals(fieldValue)) {
                kept.add(object);
            }
        }
        matches = kept;
        return this;
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }
}
