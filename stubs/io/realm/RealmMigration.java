// Stand-in for Realm's schema migration hook (see Realm; never called by the in-memory store).
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
