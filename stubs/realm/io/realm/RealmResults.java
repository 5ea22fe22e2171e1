// Stand-in for io.realm.RealmResults (Realm Java): a list of stored rows of io.realm.Realm with change listeners.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    /**
     * Fixed when queried and refreshed only while listeners exist; Realm's results update after
     * every commit.
     */
    private List<E> rows;
    // set by findAllAsync: the first listener added is called at once with the loaded results
    boolean loading;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

    RealmResults(RealmQuery<E> query, List<E> rows) {
        this.query = query;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(query.clazz, new ArrayList<>(rows));
    }

    public RealmResults<E> sort(String fieldName) {
        return where().sort(fieldName).findAll();
    }

    public void deleteAllFromRealm() {
        Realm.delete(rows);
        rows = new ArrayList<>();
    }

    /** Listeners may remove themselves while being called; they are called again after each commit. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        Realm.watch(this);
        if (loading) {
            loading = false;
            listener.onChange(this);
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /** Re-runs the query after a commit (on the main thread) and tells the listeners. */
    void refresh() {
        if (listeners.isEmpty()) return;
        rows = query.run();
        for (RealmChangeListener<RealmResults<E>> listener : listeners) listener.onChange(this);
    }
}
