/*
 * Stand-in for io.realm.RealmChangeListener (realm-java); called on the main looper after a commit
 * that changed what the results, list or object shows.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
