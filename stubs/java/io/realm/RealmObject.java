package io.realm;

/**
 * Stands in for Realm's io.realm.RealmObject: the base of the stored model classes.
 */
public abstract class RealmObject {

    /**
     * Removes the object without checking for a write transaction or that it is stored, unlike
     * Realm, which throws in either case.
     */
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
