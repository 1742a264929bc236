// Stand-in for Realm's RealmList (io.realm): Realm's native library cannot load on a JVM. A plain list; the store keeps its objects by key.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
