// Stand-in for Realm's Sort (io.realm): Realm's native library cannot load on a JVM.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
