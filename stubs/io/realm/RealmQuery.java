/*
 * Stand-in for io.realm.RealmQuery (realm-java). Field names are the models' Java field names;
 * "a.b" follows links, and a condition on a path through a list matches if any element matches.
 * Conditions are ANDed; or() binds looser than AND; beginGroup()/endGroup() bracket.
 */
package io.realm;

import java.util.*;
import java.util.function.*;

public class RealmQuery<E> {

    private static final Object OPEN = new Object(), CLOSE = new Object(), OR = new Object();

    private final Supplier<List<E>> base;
    private final boolean cacheable;
    private final List<Object> tokens = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Supplier<List<E>> base, boolean cacheable) {
        this.base = base;
        this.cacheable = cacheable;
    }

    private RealmQuery<E> cond(String field, Predicate<Object> test) {
        // Field names are checked only when the query runs, and only against objects present at
        // that time; Realm throws IllegalArgumentException as soon as a condition names a field
        // the class does not have.
        String[] path = field.split("\\.");
        return token((Predicate<Object>) o -> Store.values(o, path, 0, new ArrayList<>()).stream().anyMatch(test));
    }

    private RealmQuery<E> token(Object token) {
        tokens.add(token);
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) { return equalTo(field, value, Case.SENSITIVE); }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return cond(field, v -> casing == Case.INSENSITIVE && v != null && value != null
                ? value.equalsIgnoreCase((String) v) : Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) { return cond(field, v -> Store.eq(v, value)); }
    public RealmQuery<E> equalTo(String field, Integer value) { return cond(field, v -> Store.eq(v, value)); }
    public RealmQuery<E> equalTo(String field, Long value) { return cond(field, v -> Store.eq(v, value)); }
    public RealmQuery<E> equalTo(String field, Date value) { return cond(field, v -> Store.eq(v, value)); }
    public RealmQuery<E> notEqualTo(String field, String value) { return cond(field, v -> !Objects.equals(v, value)); }
    public RealmQuery<E> notEqualTo(String field, Boolean value) { return cond(field, v -> !Store.eq(v, value)); }
    public RealmQuery<E> notEqualTo(String field, Integer value) { return cond(field, v -> !Store.eq(v, value)); }

    public RealmQuery<E> in(String field, String[] values) {
        List<String> list = Arrays.asList(values);
        return cond(field, list::contains);
    }

    public RealmQuery<E> contains(String field, String value) { return contains(field, value, Case.SENSITIVE); }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return cond(field, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> isNull(String field) { return cond(field, Objects::isNull); }
    public RealmQuery<E> isNotNull(String field) { return cond(field, Objects::nonNull); }
    public RealmQuery<E> beginGroup() { return token(OPEN); }
    public RealmQuery<E> endGroup() { return token(CLOSE); }
    public RealmQuery<E> or() { return token(OR); }
    public RealmQuery<E> sort(String field) { return sort(field, Sort.ASCENDING); }
    public RealmQuery<E> sort(String field, Sort sortOrder) { return sort(new String[]{field}, new Sort[]{sortOrder}); }

    public RealmQuery<E> sort(String[] fields, Sort[] sortOrders) {
        order = Store.comparator(fields, sortOrders);
        return this;
    }

    public RealmResults<E> findAll() { return results(true); }

    /** Not loaded on return; loads on the main looper, then calls the listeners. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = results(false);
        // The load is posted to the main looper whatever thread calls this; Realm delivers async
        // results on the calling thread's own looper and throws IllegalStateException on a thread
        // without one.
        Store.post(results::finishLoad);
        return results;
    }

    public E findFirst() {
        List<E> found = Store.read(results(true)::fresh);
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmResults<E> results(boolean loaded) {
        int[] pos = {0};
        Predicate<Object> p = expression(new ArrayList<>(tokens), pos);
        Comparator<Object> c = order;
        return new RealmResults<>(() -> Store.filter(base.get(), p, c), cacheable, loaded);
    }

    private static Predicate<Object> expression(List<Object> t, int[] pos) {
        Predicate<Object> p = term(t, pos);
        while (pos[0] < t.size() && t.get(pos[0]) == OR) {
            pos[0]++;
            p = p.or(term(t, pos));
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    private static Predicate<Object> term(List<Object> t, int[] pos) {
        Predicate<Object> p = o -> true;
        while (pos[0] < t.size() && t.get(pos[0]) != OR && t.get(pos[0]) != CLOSE) {
            Object token = t.get(pos[0]++);
            if (token == OPEN) {
                p = p.and(expression(t, pos));
                pos[0]++;
            } else {
                p = p.and((Predicate<Object>) token);
            }
        }
        return p;
    }
}
