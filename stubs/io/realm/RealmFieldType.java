/* Stand-in for io.realm.RealmFieldType (realm-java). */
package io.realm;

public enum RealmFieldType {
    INTEGER,
    BOOLEAN,
    STRING,
    DATE,
    OBJECT,
    LIST
}
