/*
 * Stand-in for io.realm.internal.RealmObjectProxy (realm-java): implemented by the engine's
 * generated proxies. The stand-in has none, so no model instance ever implements it.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
