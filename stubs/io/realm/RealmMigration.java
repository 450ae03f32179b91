/* Stand-in for io.realm.RealmMigration (realm-java). Never called: no old file ever exists here. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
