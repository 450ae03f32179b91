/* Stand-in for io.realm.RealmSchema (realm-java): classes are named by simple name, as in the engine. */
package io.realm;

public class RealmSchema {

    /** The schema of a class that has a table in the store, or null. */
    public RealmObjectSchema get(String className) {
        return Store.read(() -> {
            for (Class<?> clazz : Store.TABLES.keySet()) {
                if (clazz.getSimpleName().equals(className)) return new RealmObjectSchema(clazz);
            }
            return null;
        });
    }
}
