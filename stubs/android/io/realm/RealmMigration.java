// Stand-in for Realm's RealmMigration (io.realm): Realm's native library cannot load on a JVM. Never called: the app drops a store of another version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
