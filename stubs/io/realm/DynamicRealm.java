/* Stand-in for io.realm.DynamicRealm (realm-java); only handed to migrations, which never run here. */
package io.realm;

public class DynamicRealm {
    public RealmSchema getSchema() { return new RealmSchema(); }
}
