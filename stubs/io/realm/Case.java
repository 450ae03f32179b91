/* Stand-in for io.realm.Case (realm-java). */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
