/* Stand-in for io.realm.RealmConfiguration (realm-java); the in-memory store ignores its settings. */
package io.realm;

/**
 * Each builder setting is ignored here; Realm applies them.
 */
public class RealmConfiguration {

    public static class Builder {
        public Builder allowWritesOnUiThread(boolean allow) { return this; }
        public Builder schemaVersion(long version) { return this; }
        public Builder migration(RealmMigration migration) { return this; }
        public Builder deleteRealmIfMigrationNeeded() { return this; }
        public Builder name(String name) { return this; }
        public RealmConfiguration build() { return new RealmConfiguration(); }
    }
}
