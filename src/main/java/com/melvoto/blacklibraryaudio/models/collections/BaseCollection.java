/*
 * BaseCollection is a generic data-access helper for one Realm model class. Each instance opens
 * the default Realm in its constructor and keeps it until close() is called. Reads either return
 * live managed objects or detached copies, depending on the attachToRealm flag or an explicit
 * argument. Writes are wrapped in transactions through executeTransaction, which runs them either
 * on the calling thread or in the background. The subclasses only fix the model class, and they
 * can override lookups that use a key other than "id".
 */
package com.melvoto.blacklibraryaudio.models.collections;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;

import java.util.List;

public class BaseCollection<T extends RealmObject> {

    private static final String TAG = "REALMCollection";

    private Class<T> clazz;
    protected Realm realm;
    /**
     * Default for the overloads that take no flag: true returns live managed objects, false
     * returns copies detached with copyFromRealm.
     */
    boolean attachToRealm;

    BaseCollection(Class<T> clazz) {
        this(clazz, true);
    }

    BaseCollection(Class<T> clazz, boolean attachToRealm) {
        this.clazz = clazz;
        this.attachToRealm = attachToRealm;
        // Opens the Realm instance that every later call uses; it stays open until close() is
        // called.
        this.realm = Realm.getDefaultInstance();
    }

    public List<T> get() {
        return get(attachToRealm);
    }

    /**
     * A detached copy can be changed outside a transaction, but it no longer follows later changes
     * in the database.
     */
    public List<T> get(boolean attachToRealm) {
        RealmResults<T> realmObjects = realm.where(clazz).findAll();
        return (attachToRealm) ? realmObjects : realm.copyFromRealm(realmObjects);
    }

    public T get(String id) {
        return get(id, attachToRealm);
    }

    /**
     * Looks up by a field literally named "id" and returns null when nothing matches; only a found
     * object is copied when a detached copy is asked for.
     */
    public T get(String id, boolean attachToRealm) {
        T result = realm.where(clazz).equalTo("id", id).findFirst();

        if (result != null && !attachToRealm) {
            result = realm.copyFromRealm(result);
        }

        return result;
    }

    /**
     * Returns at once with results that fill in later, so callers must wait for loading or a
     * change listener before reading them.
     */
    public RealmResults<T> getAsync() {
        return realm.where(clazz).findAllAsync();
    }

    public List<T> get(String[] ids) {
        return get(ids, attachToRealm);
    }

    public RealmResults<T> getAsync(String[] ids) {
        return realm.where(clazz).in("id", ids).findAllAsync();
    }

    public List<T> get(String[] ids, boolean attachToRealm) {
        RealmResults<T> realmObjects = realm.where(clazz).in("id", ids).findAll();
        return (attachToRealm) ? realmObjects : realm.copyFromRealm(realmObjects);
    }

    /**
     * Inserts each object, or replaces the stored row with the same primary key, so saving the
     * same list twice leaves one row per key.
     */
    public void put(final List<T> realmObjects, boolean async) {
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(realmObjects);
            }
        }, async);
    }

    public void put(final T realmObject, boolean async) {
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(realmObject);
            }
        }, async);
    }

    /**
     * Removes every row of the class in its own synchronous transaction, without going through
     * executeTransaction.
     */
    public void delete() {
        realm.beginTransaction();
        realm.delete(clazz);
        realm.commitTransaction();
    }

    /**
     * Looks up the model's primary key name in the schema instead of assuming "id". If the schema
     * has no primary key, or no row matches, nothing is deleted.
     */
    public void delete(final String id, boolean async) {
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                String primaryKey = null;
                T realmObject;
                RealmObjectSchema schema = realm.getSchema().get(clazz.getName());
                if (schema != null) {
                    primaryKey = schema.getPrimaryKey();
                }

                if (primaryKey != null) {
                    realmObject = realm.where(clazz).equalTo(primaryKey, id).findFirst();
                } else {
                    realmObject = null;
                }

                if (realmObject != null) {
                    realmObject.deleteFromRealm();
                }
            }
        }, async);
    }

    public void delete(final RealmList<T> realmObjects, boolean async) {
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realmObjects.deleteAllFromRealm();
            }
        }, async);
    }

    public void delete(final T realmObject, boolean async) {
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realmObject.deleteFromRealm();
            }
        }, async);
    }

    public T clone(T result) {
        return realm.copyFromRealm(result);
    }

    public List<T> clone(List<T> results) {
        return realm.copyFromRealm(results);
    }

    /**
     * Sets realm to null after closing, so every other method on this instance fails after
     * close(); create a new collection instead of reusing this one.
     */
    public void close() {
        if (!realm.isClosed()) {
            realm.close();
            realm = null;
        }
    }

    /**
     * An async transaction runs on a background thread with its own Realm instance, which is the
     * one passed to the Transaction's execute method.
     */
    void executeTransaction(final Realm.Transaction transaction, boolean async) {
        if (async) {
            realm.executeTransactionAsync(transaction);
        } else {
            realm.executeTransaction(transaction);
        }
    }

}
