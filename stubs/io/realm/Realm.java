/*
 * Stand-in for io.realm.Realm (realm-java). The real engine's native library only runs on Android,
 * so this is a small in-memory store (Store.java) doing real storage, queries and change
 * notifications, shared by every Realm instance on every thread and guarded by one lock, which a
 * write transaction holds from begin to commit. Managed objects are the stored instances
 * themselves. NOT emulated: persistence across process restarts (Realm.init starts an empty
 * store), schema migrations on an old file (none ever exists, so the migration never runs), and
 * rollback (cancelTransaction keeps the changes made so far).
 *
 * Members provided (io.realm):
 *   Realm: init(Context), setDefaultConfiguration, getDefaultInstance, where(Class),
 *     createObject(Class), createObject(Class, primaryKey), copyToRealm(obj),
 *     copyToRealmOrUpdate(obj | Iterable), copyFromRealm(obj | Iterable), delete(Class),
 *     beginTransaction, commitTransaction, cancelTransaction, isInTransaction,
 *     executeTransaction(Transaction), executeTransactionAsync(Transaction[, OnSuccess]),
 *     getSchema, isClosed, close; Realm.Transaction { execute(Realm) },
 *     Realm.Transaction.OnSuccess { onSuccess() }
 *   RealmQuery: equalTo(field, String [, Case] | Boolean | Integer | Long | Date),
 *     notEqualTo(field, String | Boolean | Integer), in(field, String[]), contains(field, String
 *     [, Case]), isNull, isNotNull, beginGroup, endGroup, or, sort(field [, Sort]),
 *     sort(String[], Sort[]), findAll, findFirst, findAllAsync
 *   RealmResults (read-only live List): where, sort(...), first, last, isLoaded, load, isValid,
 *     deleteAllFromRealm, addChangeListener, removeChangeListener, removeAllChangeListeners
 *   RealmList (ArrayList): RealmList(), RealmList(E...), where, sort(field [, Sort]),
 *     deleteAllFromRealm, isManaged, isValid, add/remove/removeAllChangeListeners
 *   RealmObject: isValid, isManaged, deleteFromRealm, add/remove/removeAllChangeListeners;
 *     static isValid(obj), isManaged(obj), deleteFromRealm(obj)
 *   RealmChangeListener, Sort, Case, RealmConfiguration(.Builder: allowWritesOnUiThread,
 *     schemaVersion, migration, deleteRealmIfMigrationNeeded, name, build), RealmMigration,
 *     DynamicRealm, DynamicRealmObject, RealmSchema, RealmObjectSchema (+ Function),
 *     RealmFieldType, annotations PrimaryKey/Ignore/Index, internal.RealmObjectProxy, and the
 *     generated Promo/Series/SeriesProduct proxy interfaces.
 * Listeners run on the main looper after a commit that changed what they see. Async transactions
 * run one at a time on a background thread; OnSuccess runs on the main looper.
 */
package io.realm;

import android.content.Context;
import android.util.Log;

import java.util.*;
import java.util.concurrent.*;

public class Realm {

    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async");
        t.setDaemon(true);
        return t;
    });
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    /** Starts with an empty store. */
    public static void init(Context context) { Store.reset(); }

    /** The store has no settings to take from it. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static Realm getDefaultInstance() { return new Realm(); }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(() -> Store.all(clazz), true);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) { return Store.create(clazz, false, null); }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return Store.create(clazz, true, primaryKeyValue);
    }

    /** Unlike the engine, an existing primary key is updated, not refused. */
    public <E extends RealmObject> E copyToRealm(E object) { return copyToRealmOrUpdate(object); }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Store.checkWrite();
        return (E) Store.store(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        Store.checkWrite();
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> result = new ArrayList<>();
        for (E e : objects) result.add((E) Store.store(e, done));
        return result;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        return Store.read(() -> (E) Store.detach(object, new IdentityHashMap<>()));
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        return Store.read(() -> {
            Map<Object, Object> done = new IdentityHashMap<>();
            List<E> result = new ArrayList<>();
            for (E e : objects) result.add((E) Store.detach(e, done));
            return result;
        });
    }

    public void delete(Class<? extends RealmObject> clazz) {
        Store.checkWrite();
        for (RealmObject o : Store.all(clazz)) o.deleteFromRealm();
    }
    public void beginTransaction() { Store.begin(); }
    public void commitTransaction() { Store.commit(); }
    public void cancelTransaction() { Store.end(); }
    public boolean isInTransaction() { return Store.inTransaction(); }

    /** Commits, or cancels and rethrows if the transaction throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public void executeTransactionAsync(Transaction transaction) { executeTransactionAsync(transaction, null); }

    /** A failure is rethrown on the main looper, as the engine does without an OnError. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        ASYNC.execute(() -> {
            try {
                getDefaultInstance().executeTransaction(transaction);
            } catch (RuntimeException | Error e) {
                Log.e("Realm", "Async transaction failed", e);
                Store.post(() -> {
                    throw new RuntimeException("Async transaction failed", e);
                });
                return;
            }
            if (onSuccess != null) Store.post(onSuccess::onSuccess);
        });
    }

    public RealmSchema getSchema() { return new RealmSchema(); }
    public boolean isClosed() { return closed; }
    public void close() { closed = true; }
}
