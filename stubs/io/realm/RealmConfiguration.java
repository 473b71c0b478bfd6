// Stand-in for Realm's configuration (see Realm). Schema version and migration are accepted but not
// kept, since the in-memory store never needs migrating.
package io.realm;

public final class RealmConfiguration {
    private RealmConfiguration() {
    }

    public static class Builder {
        public Builder schemaVersion(long version) { return this; }

        public Builder migration(RealmMigration migration) { return this; }

        public RealmConfiguration build() { return new RealmConfiguration(); }
    }
}
