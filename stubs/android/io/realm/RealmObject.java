// Stand-in for Realm's RealmObject (io.realm): Realm's native library cannot load on a JVM. Base class of the stored classes.
package io.realm;

public abstract class RealmObject {

    /** Removes this stored object (as handed out by a query) from the store. */
    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
