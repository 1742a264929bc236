// Stand-in for Realm's DynamicRealm (io.realm): Realm's native library cannot load on a JVM. Only what a RealmMigration calls; it changes nothing.
package io.realm;

public final class DynamicRealm {

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
