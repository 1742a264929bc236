// Stand-in for Realm's RealmObjectSchema (io.realm): Realm's native library cannot load on a JVM. Fields are read by reflection, so adding one changes nothing.
package io.realm;

public final class RealmObjectSchema {

    RealmObjectSchema() {
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return this;
    }
}
