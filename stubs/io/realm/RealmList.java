/*
 * Stand-in for io.realm.RealmList (realm-java): a plain mutable list, managed once its owner is
 * stored; unmanaged elements added to it are stored when the transaction commits. Its own fields
 * are transient; Gson treats it as an ordinary collection.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {

    transient RealmObject owner;
    private transient Store.Watch<RealmList<E>> watch;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    public RealmQuery<E> where() { return new RealmQuery<>(() -> new ArrayList<>(this), false); }
    public RealmResults<E> sort(String field) { return where().sort(field).findAll(); }
    public RealmResults<E> sort(String field, Sort sortOrder) { return where().sort(field, sortOrder).findAll(); }

    /** Deletes the stored elements and empties the list. */
    public boolean deleteAllFromRealm() {
        Store.checkWrite();
        for (E e : this) {
            if (e instanceof RealmObject && ((RealmObject) e).isValid()) ((RealmObject) e).deleteFromRealm();
        }
        boolean any = !isEmpty();
        clear();
        return any;
    }

    public boolean isManaged() { return owner != null; }
    public boolean isValid() { return owner == null || owner.isValid(); }

    public void addChangeListener(RealmChangeListener<RealmList<E>> listener) {
        if (watch == null) watch = new Store.Watch<>(this);
        watch.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmList<E>> listener) {
        if (watch != null) watch.remove(listener);
    }

    public void removeAllChangeListeners() { if (watch != null) watch.removeAll(); }
}
