// Stand-in for Realm's RealmSchema (io.realm): Realm's native library cannot load on a JVM. Only what a RealmMigration calls; it changes nothing.
package io.realm;

public final class RealmSchema {

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }
}
