// Stand-in for io.realm.RealmQuery (Realm Java): filters and sorts the in-memory rows of io.realm.Realm.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    final Class<E> clazz;
    private final Collection<E> base;
    // conditions in OR-groups of AND-ed conditions: a.or().b.c = a OR (b AND c)
    private final List<List<Predicate<Object>>> groups = new ArrayList<>(List.of(new ArrayList<>()));
    private Comparator<Object> order;

    /** base == null: all rows of the class; otherwise only the given rows (RealmResults.where()). */
    RealmQuery(Class<E> clazz, Collection<E> base) {
        this.clazz = clazz;
        this.base = base;
    }

    /** A row matches if any value on the path (through links and RealmLists) passes the test; null matches null. */
    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field[] chain = Realm.path(clazz, fieldName);
        groups.get(groups.size() - 1).add(row -> Realm.values(row, chain).stream().anyMatch(test));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    /** An empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, Integer[] values) {
        if (values.length == 0) {
            groups.get(groups.size() - 1).add(row -> false);
            return this;
        }
        List<Integer> list = Arrays.asList(values);
        return add(fieldName, list::contains);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v instanceof String && (casing == Case.INSENSITIVE
                ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : ((String) v).contains(value)));
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /** Nulls come first when ascending; ties keep the stored order. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        order = null;
        // Extra sort orders are ignored here; Realm throws when the two arrays differ in length.
        for (int i = 0; i < fieldNames.length; i++) {
            Field[] chain = Realm.path(clazz, fieldNames[i]);
            Comparator<Object> c = Comparator.comparing(row -> (Comparable<Object>) Realm.values(row, chain).get(0),
                    Comparator.nullsFirst(Comparator.<Comparable<Object>>naturalOrder()));
            if (sortOrders[i] == Sort.DESCENDING) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        return this;
    }

    List<E> run() {
        Realm.LOCK.lock();
        try {
            List<E> rows = new ArrayList<>();
            for (Object row : base != null ? base : Realm.rows(clazz))
                if (groups.stream().anyMatch(g -> g.stream().allMatch(p -> p.test(row)))) rows.add(clazz.cast(row));
            if (order != null) rows.sort(order);
            return rows;
        } finally {
            Realm.LOCK.unlock();
        }
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, run());
    }

    /** Evaluated at once; the first change listener added gets the results (see RealmResults). */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = findAll();
        results.loading = true;
        return results;
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run().size();
    }
}
