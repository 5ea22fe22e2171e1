// Stand-in for io.realm.Realm (Realm Java): an in-memory store, because the real library needs native code
// and a bytecode transformer. One canonical object per stored row (keyed by class and @PrimaryKey),
// one global lock for write transactions and queries.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {
    static final ReentrantLock LOCK = new ReentrantLock();
    private static final Realm INSTANCE = new Realm();
    // rows per model class in insertion order; guarded by LOCK
    private static final Map<Class<?>, Map<Object, RealmModel>> TABLES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    // results that have change listeners (weak, as Realm does)
    private static final List<WeakReference<RealmResults<?>>> WATCHED = new ArrayList<>();

    private Realm() {
    }

    /** The store lives in memory only, so it starts empty, as the database of a new installation does. */
    public static void init(Context context) {
        LOCK.lock();
        try {
            TABLES.clear();
            WATCHED.clear();
        } finally {
            LOCK.unlock();
        }
    }

    public static Realm getDefaultInstance() {
        // One instance for every thread; Realm gives each thread its own and throws when one is
        // used on another thread.
        return INSTANCE;
    }

    /** Only discards an open write transaction of this thread (its writes are kept, not rolled back). */
    public void close() {
        if (LOCK.isHeldByCurrentThread()) LOCK.unlock();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, null);
    }

    public void beginTransaction() {
        if (LOCK.isHeldByCurrentThread()) throw new IllegalStateException("The Realm is already in a write transaction");
        LOCK.lock();
    }

    /** Ends the write and re-runs every result that still has listeners, on the main thread. */
    public void commitTransaction() {
        LOCK.unlock();
        List<RealmResults<?>> live = new ArrayList<>();
        synchronized (WATCHED) {
            for (Iterator<WeakReference<RealmResults<?>>> it = WATCHED.iterator(); it.hasNext(); ) {
                RealmResults<?> r = it.next().get();
                if (r != null && r.hasListeners()) live.add(r);
                else it.remove();
            }
        }
        for (RealmResults<?> r : live) {
            if (Looper.myLooper() == Looper.getMainLooper()) r.refresh();
            else new Handler(Looper.getMainLooper()).post(r::refresh);
        }
    }

    /** Copies an unmanaged object (and the objects it links to) into the stored rows. */
    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        upsert(object);
    }

    static void watch(RealmResults<?> results) {
        synchronized (WATCHED) {
            WATCHED.removeIf(w -> w.get() == null || w.get() == results);
            WATCHED.add(new WeakReference<>(results));
        }
    }

    static void checkInTransaction() {
        if (!LOCK.isHeldByCurrentThread())
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    static Collection<RealmModel> rows(Class<?> clazz) {
        return TABLES.computeIfAbsent(clazz, c -> new LinkedHashMap<>()).values();
    }

    private static RealmModel upsert(RealmModel src) {
        Class<?> clazz = src.getClass();
        Map<Object, RealmModel> table = TABLES.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
        // A class with no @PrimaryKey throws here; Realm's insertOrUpdate would just add such an
        // object.
        Object key = get(primaryKey(clazz), src);
        RealmModel row = table.get(key);
        if (row == src) return row;
        if (row == null) {
            try {
                // Rows are plain objects, so setting a field of one outside a transaction goes
                // unchecked, where Realm throws.
                row = (RealmModel) clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            table.put(key, row);
        }
        for (Field f : fields(clazz)) {
            Object v = get(f, src);
            if (f.isAnnotationPresent(Ignore.class)) {
                // not persisted: like a freshly loaded Realm object, the row starts without the cached value
                if (!f.getType().isPrimitive()) set(f, row, null);
                continue;
            }
            if (v instanceof RealmModel) {
                v = upsert((RealmModel) v);
            } else if (v instanceof RealmList) {
                boolean models = RealmModel.class.isAssignableFrom(elementType(f));
                RealmList<Object> copy = new RealmList<>();
                for (Object e : (RealmList<?>) v)
                    copy.add(models ? upsert((RealmModel) Objects.requireNonNull(e, "null object in RealmList " + f.getName())) : e);
                v = copy;
            }
            set(f, row, v);
        }
        return row;
    }

    /** Deletes stored rows; like Realm, links to them become null and list entries pointing at them go away. */
    static void delete(Collection<?> objects) {
        checkInTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : objects) {
            Map<Object, RealmModel> table = TABLES.get(o.getClass());
            Object key = get(primaryKey(o.getClass()), o);
            if (table != null && table.get(key) == o) gone.add(table.remove(key));
        }
        if (gone.isEmpty()) return;
        for (Map<Object, RealmModel> table : TABLES.values())
            for (RealmModel row : table.values())
                for (Field f : fields(row.getClass())) {
                    Object v = get(f, row);
                    if (gone.contains(v)) set(f, row, null);
                    else if (v instanceof RealmList) ((RealmList<?>) v).removeIf(gone::contains);
                }
    }

    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> list = new ArrayList<>();
            for (; c != RealmObject.class && c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        list.add(f);
                    }
            return list;
        });
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz.getName());
    }

    /** Resolves a (dotted) field path like "session.day.date" through links and RealmLists. */
    static Field[] path(Class<?> clazz, String path) {
        String[] names = path.split("\\.");
        Field[] chain = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            for (Field f : fields(clazz)) if (f.getName().equals(names[i])) chain[i] = f;
            if (chain[i] == null)
                throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' not found in class '" + clazz.getSimpleName() + "'.");
            clazz = RealmList.class.isAssignableFrom(chain[i].getType()) ? elementType(chain[i]) : chain[i].getType();
        }
        return chain;
    }

    /** The values at the end of the path: one per RealmList element passed, null if a link is null. */
    static List<Object> values(Object row, Field[] chain) {
        List<Object> out = new ArrayList<>();
        collect(row, chain, 0, out);
        return out;
    }

    private static void collect(Object o, Field[] chain, int i, List<Object> out) {
        if (o == null || i == chain.length) {
            out.add(o);
            return;
        }
        Object v = get(chain[i], o);
        if (v instanceof RealmList && i + 1 < chain.length) for (Object e : (RealmList<?>) v) collect(e, chain, i + 1, out);
        else collect(v, chain, i + 1, out);
    }

    private static Class<?> elementType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
