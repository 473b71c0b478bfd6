// Stand-in for Realm's configuration (see Realm): schema version and migration, kept but unused
// since the in-memory store never needs migrating.
package io.realm;

public final class RealmConfiguration {
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        schemaVersion = b.schemaVersion;
        migration = b.migration;
    }

    public long getSchemaVersion() { return schemaVersion; }

    public RealmMigration getMigration() { return migration; }

    public static class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long version) { schemaVersion = version; return this; }

        public Builder migration(RealmMigration migration) { this.migration = migration; return this; }

        public RealmConfiguration build() { return new RealmConfiguration(this); }
    }
}
