// Stand-in for Realm's RealmObject (io.realm), which this build does not ship: the base class of the
// objects the in-memory stand-in Realm stores.
package io.realm;

public abstract class RealmObject {
}
