/*
 * Stand-in for the Realm engine (realm-java): the process-wide in-memory store behind every Realm
 * instance (see Realm.java for what is and is not emulated).
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.*;
import java.util.function.*;

/** Tables by class; one lock guards every read and is held by the writer for a whole transaction. */
@SuppressWarnings({"unchecked", "rawtypes"})
final class Store {

    static final ReentrantLock LOCK = new ReentrantLock();
    static final Map<Class<?>, LinkedHashMap<Object, RealmObject>> TABLES = new HashMap<>();
    private static final Set<Watch<?>> WATCHED = new LinkedHashSet<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    static volatile long version;
    private static volatile Thread writer;

    static <T> T read(Supplier<T> reader) {
        // Every read waits here while another thread holds a write transaction open; in Realm,
        // readers never wait for a writer and see the last committed version instead.
        LOCK.lock();
        try {
            return reader.get();
        } finally {
            LOCK.unlock();
        }
    }

    // Change listeners always run on the main looper, whatever thread registered them; Realm calls
    // each listener on the looper of the thread that added it.
    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
    static boolean inTransaction() { return writer == Thread.currentThread(); }

    static void checkWrite() {
        if (!inTransaction()) throw new IllegalStateException("Not in a write transaction.");
    }

    static void begin() {
        if (inTransaction()) throw new IllegalStateException("The Realm is already in a write transaction.");
        LOCK.lock();
        writer = Thread.currentThread();
    }

    /** Stores what stored objects newly link to, drops links to deleted ones, then notifies. */
    static void commit() {
        checkWrite();
        boolean notify;
        try {
            Map<Object, Object> done = new IdentityHashMap<>();
            for (LinkedHashMap<Object, RealmObject> table : new ArrayList<>(TABLES.values())) {
                for (RealmObject o : new ArrayList<>(table.values())) store(o, done);
            }
        } finally {
            notify = !WATCHED.isEmpty();
            end();
        }
        if (notify) post(Store::notifyWatchers);
    }

    /** Ends the transaction without undoing what it changed. */
    static void end() {
        checkWrite();
        version++;
        writer = null;
        LOCK.unlock();
    }

    static void reset() {
        read(() -> {
            for (LinkedHashMap<Object, RealmObject> table : TABLES.values()) {
                for (RealmObject o : table.values()) o.stored = false;
            }
            TABLES.clear();
            WATCHED.clear();
            return version++;
        });
    }

    static <E> List<E> all(Class<E> clazz) {
        return new ArrayList<>((Collection<E>) (Collection<?>) table(clazz).values());
    }

    private static LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        return TABLES.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    static <E> E create(Class<E> clazz, boolean withKey, Object key) {
        checkWrite();
        Field pk = primaryKey(clazz);
        // All three cases throw IllegalArgumentException here, whereas Realm throws
        // RealmPrimaryKeyConstraintException for a duplicate primary key.
        if ((pk != null) != withKey || pk != null && table(clazz).containsKey(key)) {
            throw new IllegalArgumentException("Missing, extra or duplicate primary key: " + key);
        }
        RealmObject o = (RealmObject) newInstance(clazz);
        if (pk != null) write(pk, o, key);
        insert(o, pk == null ? new Object() : key);
        return clazz.cast(store(o, new IdentityHashMap<>()));
    }

    private static void insert(RealmObject o, Object key) {
        o.storeKey = key;
        o.stored = true;
        table(o.getClass()).put(key, o);
        version++;
    }

    static void delete(RealmObject o) {
        checkWrite();
        if (!o.stored) throw new IllegalStateException("Object is not managed by Realm or was already deleted.");
        table(o.getClass()).remove(o.storeKey);
        o.stored = false;
        version++;
    }

    /**
     * copyToRealmOrUpdate of one object graph. An unmanaged object's values are copied into the
     * stored object with its primary key (or a new one), which is returned. Linked objects and list
     * elements are stored the same way; links to deleted objects are dropped; null lists become
     * empty ones.
     */
    static RealmObject store(RealmObject src, Map<Object, Object> done) {
        if (src == null) return null;
        RealmObject dst = (RealmObject) done.get(src);
        if (dst != null) return dst;
        Class<?> clazz = src.getClass();
        Field pk = primaryKey(clazz);
        dst = src.stored ? src : pk == null ? null : table(clazz).get(read(pk, src));
        if (dst == null) {
            dst = (RealmObject) newInstance(clazz);
            insert(dst, pk == null ? new Object() : read(pk, src));
        }
        done.put(src, dst);
        for (Field f : fields(clazz)) {
            Object v = read(f, src);
            if (List.class.isAssignableFrom(f.getType())) {
                Object current = read(f, dst);
                RealmList<Object> list = current instanceof RealmList ? (RealmList<Object>) current : new RealmList<>();
                List<Object> items = new ArrayList<>();
                for (Object e : v == null ? Collections.emptyList() : (List<?>) v) {
                    if (!(e instanceof RealmObject)) items.add(e);
                    else if (!isDeleted(e)) items.add(store((RealmObject) e, done));
                }
                if (!sameItems(list, items)) {
                    list.clear();
                    list.addAll(items);
                }
                list.owner = dst;
                v = list;
            } else if (v instanceof RealmObject) {
                v = isDeleted(v) ? null : store((RealmObject) v, done);
            }
            write(f, dst, v);
        }
        return dst;
    }

    private static boolean isDeleted(Object o) {
        return ((RealmObject) o).storeKey != null && !((RealmObject) o).stored;
    }

    private static boolean sameItems(List<?> a, List<?> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i), y = b.get(i);
            if (x != y && (x instanceof RealmObject || !Objects.equals(x, y))) return false;
        }
        return true;
    }

    /** copyFromRealm: a detached deep copy. */
    static Object detach(Object o, Map<Object, Object> done) {
        if (o instanceof Date) return new Date(((Date) o).getTime());
        if (!(o instanceof RealmObject) || done.containsKey(o)) return o instanceof RealmObject ? done.get(o) : o;
        Object copy = newInstance(o.getClass());
        done.put(o, copy);
        for (Field f : fields(o.getClass())) {
            Object v = read(f, o);
            if (v instanceof List) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (List<?>) v) list.add(detach(e, done));
                write(f, copy, list);
            } else {
                write(f, copy, detach(v, done));
            }
        }
        return copy;
    }

    /** Persisted fields: not static, transient or @Ignore, declared below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> result = new ArrayList<>();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    result.add(f);
                }
            }
            return result;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Field '" + name + "' not found in " + clazz.getSimpleName());
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    interface Reflective<T> {
        T run() throws ReflectiveOperationException;
    }

    static <T> T reflect(Reflective<T> action) {
        try {
            return action.run();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object read(Field f, Object o) { return reflect(() -> f.get(o)); }
    private static void write(Field f, Object o, Object v) { reflect(() -> { f.set(o, v); return null; }); }

    /** Models need a no-arg constructor. */
    private static Object newInstance(Class<?> clazz) {
        return reflect(() -> {
            Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        });
    }

    /** The values a dotted path reaches: a list on the way fans out, a null link gives null. */
    static List<Object> values(Object o, String[] path, int i, List<Object> out) {
        Object v = o == null ? null : read(field(o.getClass(), path[i]), o);
        if (o == null || i == path.length - 1) out.add(v);
        else if (v instanceof List) for (Object e : (List<?>) v) values(e, path, i + 1, out);
        else values(v, path, i + 1, out);
        return out;
    }

    static boolean eq(Object a, Object b) {
        if (!(a instanceof Number && b instanceof Number)) return Objects.equals(a, b);
        Number x = (Number) a, y = (Number) b;
        boolean real = x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float;
        return real ? x.doubleValue() == y.doubleValue() : x.longValue() == y.longValue();
    }

    /** Ascending order puts null first; strings ignore case, then break ties by case. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        int c = a instanceof String ? String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b) : 0;
        return c != 0 ? c : ((Comparable<Object>) a).compareTo(b);
    }

    static Comparator<Object> comparator(String[] fields, Sort[] orders) {
        Comparator<Object> result = (a, b) -> 0;
        for (int i = 0; i < fields.length; i++) {
            String[] path = fields[i].split("\\.");
            Comparator<Object> c = (a, b) -> compare(first(a, path), first(b, path));
            result = result.thenComparing(orders[i] == Sort.DESCENDING ? c.reversed() : c);
        }
        return result;
    }

    private static Object first(Object o, String[] path) {
        List<Object> vs = values(o, path, 0, new ArrayList<>());
        return vs.isEmpty() ? null : vs.get(0);
    }

    static <E> List<E> filter(List<E> items, Predicate<Object> p, Comparator<Object> order) {
        List<E> result = new ArrayList<>();
        for (E e : items) {
            if (p.test(e)) result.add(e);
        }
        if (order != null) result.sort(order);
        return result;
    }

    /** What a watcher sees, flattened: identities, validity and field values. */
    static List<Object> snapshot(Object owner) {
        if (owner instanceof RealmResults && !((RealmResults<?>) owner).isLoaded()) return null;
        List<?> items = owner instanceof RealmResults ? ((RealmResults<?>) owner).fresh()
                : owner instanceof List ? (List<?>) owner : Collections.singletonList(owner);
        List<Object> snap = new ArrayList<>();
        for (Object o : items) {
            snap.add(flat(o));
            if (o instanceof RealmObject) {
                snap.add(((RealmObject) o).stored);
                for (Field f : fields(o.getClass())) snap.add(flat(read(f, o)));
            }
        }
        return snap;
    }

    private static Object flat(Object v) {
        if (v instanceof RealmObject) return System.identityHashCode(v);
        if (v instanceof Date) return ((Date) v).getTime();
        if (!(v instanceof List)) return v;
        List<Object> l = new ArrayList<>();
        for (Object e : (List<?>) v) l.add(flat(e));
        return l;
    }

    static void notifyWatchers() {
        for (Watch<?> w : read(() -> new ArrayList<>(WATCHED))) {
            List<Object> snap = read(() -> snapshot(w.owner));
            if (snap != null && !snap.equals(w.last)) {
                w.last = snap;
                w.fire();
            }
        }
    }

    /** The change listeners of one results, list or object. */
    static final class Watch<T> {
        final T owner;
        final List<RealmChangeListener<T>> listeners = new CopyOnWriteArrayList<>();
        List<Object> last;

        Watch(T owner) { this.owner = owner; }

        void add(RealmChangeListener<T> listener) {
            read(() -> {
                if (WATCHED.add(this)) last = snapshot(owner);
                return listeners.add(listener);
            });
        }

        void remove(RealmChangeListener<T> listener) {
            listeners.remove(listener);
            if (listeners.isEmpty()) read(() -> WATCHED.remove(this));
        }

        void removeAll() {
            listeners.clear();
            read(() -> WATCHED.remove(this));
        }

        void fire() {
            for (RealmChangeListener<T> l : listeners) {
                if (listeners.contains(l)) l.onChange(owner);
            }
        }
    }
}
