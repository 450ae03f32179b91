/*
 * Stand-in for io.realm.RealmObject (realm-java): base class of stored models. A managed object is
 * the stored instance itself. Its own fields are transient, so Gson neither writes nor reads them.
 */
package io.realm;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class RealmObject {

    transient Object storeKey;
    transient volatile boolean stored;
    private transient Store.Watch watch;

    /** False once deleted and, unlike the engine, for objects that were never stored. */
    public final boolean isValid() { return stored; }
    public final boolean isManaged() { return storeKey != null; }
    public final void deleteFromRealm() { Store.delete(this); }

    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        if (watch == null) watch = new Store.Watch<>(this);
        watch.add(listener);
    }

    public final <E extends RealmObject> void removeChangeListener(RealmChangeListener<E> listener) {
        if (watch != null) watch.remove(listener);
    }

    public final void removeAllChangeListeners() { if (watch != null) watch.removeAll(); }
    public static boolean isValid(RealmObject object) { return object != null && object.isValid(); }
    public static boolean isManaged(RealmObject object) { return object != null && object.isManaged(); }
    public static void deleteFromRealm(RealmObject object) { object.deleteFromRealm(); }
}
