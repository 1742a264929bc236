// Stand-in for Realm's RealmObjectProxy (io.realm.internal): Realm's native library cannot load on a JVM. No class implements it here: objects are never proxies.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
