// Stand-in for the Realm database, whose native engine does not load on the JVM. Objects live in
// memory, one list per model class, shared by every Realm instance of the process; a write
// transaction holds one lock, and cancelling it undoes the objects it created or deleted. Nothing
// survives the process, so migrations never run and the configuration is not kept.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private Map<Class<?>, List<RealmObject>> undo;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    /**
     * Does nothing in this stub, unlike Realm, whose init must be called with a Context before any
     * instance is obtained.
     */
    public static void init(Context context) {
    }

    public static Realm getInstance(RealmConfiguration configuration) { return new Realm(); }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) { return new RealmQuery<>(this, clazz); }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object;
        try {
            java.lang.reflect.Constructor<E> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            object = c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        synchronized (STORE) {
            List<RealmObject> list = STORE.get(clazz);
            if (list == null) STORE.put(clazz, list = new ArrayList<>());
            list.add(object);
        }
        return object;
    }

    public void beginTransaction() {
        if (undo != null) throw new IllegalStateException("The Realm is already in a write transaction");
        WRITE_LOCK.lock();
        synchronized (STORE) {
            undo = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : STORE.entrySet()) undo.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        undo = null;
        WRITE_LOCK.unlock();
    }

    /**
     * Restores only which objects each class list holds, so field values written during the
     * transaction stay changed, unlike Realm, which reverts every write made in the transaction.
     */
    public void cancelTransaction() {
        checkInTransaction();
        synchronized (STORE) {
            STORE.clear();
            STORE.putAll(undo);
        }
        undo = null;
        WRITE_LOCK.unlock();
    }

    public boolean isInTransaction() { return undo != null; }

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

    /** Deletes every object of every class (in a transaction); handy between tests. */
    public void deleteAll() {
        checkInTransaction();
        synchronized (STORE) {
            STORE.clear();
        }
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> snapshot(Class<E> clazz) {
        synchronized (STORE) {
            List<RealmObject> list = STORE.get(clazz);
            return list == null ? new ArrayList<E>() : new ArrayList<>((List<E>) list);
        }
    }

    void delete(Collection<? extends RealmObject> objects) {
        checkInTransaction();
        synchronized (STORE) {
            for (RealmObject o : objects) {
                List<RealmObject> list = STORE.get(o.getClass());
                if (list == null) continue;
                for (int i = list.size() - 1; i >= 0; i--) if (list.get(i) == o) list.remove(i);
            }
        }
    }

    private void checkInTransaction() {
        if (undo == null) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
    }
}
