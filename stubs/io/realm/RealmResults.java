/*
 * Stand-in for io.realm.RealmResults (realm-java): a read-only live list; its query is evaluated
 * again, on access, after every write.
 */
package io.realm;

import java.util.*;
import java.util.function.*;

public class RealmResults<E> extends AbstractList<E> {

    private final Supplier<List<E>> source;
    private final boolean cacheable;
    private volatile boolean loaded;
    private List<E> cache;
    private long cacheVersion;
    private Store.Watch<RealmResults<E>> watch;

    RealmResults(Supplier<List<E>> source, boolean cacheable, boolean loaded) {
        this.source = source;
        this.cacheable = cacheable;
        this.loaded = loaded;
    }

    /** Evaluates the query now; the caller holds the store lock. */
    List<E> fresh() { return source.get(); }

    private List<E> data() {
        if (!loaded) return Collections.emptyList();
        return Store.read(() -> {
            // Any thread sees the latest commit on its next access here, while Realm updates
            // results on a looper thread only at a later loop, and on other threads only after
            // refresh().
            if (cache == null || !cacheable || cacheVersion != Store.version || Store.inTransaction()) {
                cacheVersion = Store.version;
                cache = source.get();
            }
            return cache;
        });
    }

    void finishLoad() {
        loaded = true;
        if (watch != null) {
            watch.last = Store.read(() -> Store.snapshot(this));
            watch.fire();
        }
    }

    @Override public E get(int index) { return data().get(index); }
    @Override public int size() { return data().size(); }
    @Override public Iterator<E> iterator() { return Collections.unmodifiableList(data()).iterator(); }

    /** A copy, not a view. */
    @Override public List<E> subList(int from, int to) { return new ArrayList<>(data().subList(from, to)); }

    public E first() { return get(0); }
    public E last() { return get(size() - 1); }
    public RealmQuery<E> where() { return new RealmQuery<>(source, cacheable); }
    public RealmResults<E> sort(String field) { return where().sort(field).findAll(); }
    public RealmResults<E> sort(String field, Sort sortOrder) { return where().sort(field, sortOrder).findAll(); }
    public RealmResults<E> sort(String[] fields, Sort[] orders) { return where().sort(fields, orders).findAll(); }

    public boolean isLoaded() { return loaded; }
    public boolean load() { return loaded = true; }
    /**
     * Fixed true here; Realm's results report false once their Realm is closed.
     */
    public boolean isValid() { return true; }

    public boolean deleteAllFromRealm() {
        List<E> items = data();
        for (E e : items) ((RealmObject) e).deleteFromRealm();
        return !items.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (watch == null) watch = new Store.Watch<>(this);
        watch.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (watch != null) watch.remove(listener);
    }

    public void removeAllChangeListeners() { if (watch != null) watch.removeAll(); }
}
