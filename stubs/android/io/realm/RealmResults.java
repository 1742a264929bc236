// Stand-in for Realm's RealmResults (io.realm): Realm's native library cannot load on a JVM. A list of the stored objects a query found.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults() {
    }

    public boolean deleteAllFromRealm() {
        synchronized (Realm.class) {
            for (E o : this) Realm.remove(o);
        }
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}
