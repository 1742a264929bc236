// Stand-in for Realm's Case (io.realm): Realm's native library cannot load on a JVM.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
