// Stand-in for Realm (its engine is native Android code): one in-memory store per process, transactions run synchronously.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored objects are plain Java instances, so one returned by copyToRealm or a query can be
 * changed outside a write transaction without error, unlike Realm's managed objects, which throw.
 */
public class Realm {

    private static final Object LOCK = new Object();
    private static final Realm INSTANCE = new Realm();
    private static final Map<Class<?>, List<Object>> store = new LinkedHashMap<>();
    private static Map<Class<?>, List<Object>> rollback;
    private static Thread writer;
    private static volatile boolean initialised;

    private Realm() {
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        initialised = true;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return INSTANCE;
    }

    /** Empties the store and drops any open write transaction (for tests). */
    public static void reset() {
        synchronized (LOCK) {
            store.clear();
            rollback = null;
            writer = null;
            LOCK.notifyAll();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        synchronized (LOCK) {
            Thread current = Thread.currentThread();
            if (writer == current) {
                throw new IllegalStateException("The Realm is already in a write transaction.");
            }
            while (writer != null) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for the write transaction", e);
                }
            }
            writer = current;
            rollback = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> entry : store.entrySet()) {
                rollback.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
    }

    public void commitTransaction() {
        synchronized (LOCK) {
            checkInTransaction();
            endTransaction();
        }
    }

    /**
     * Fields are copied one level deep and primary keys go unchecked, so duplicates are both kept;
     * Realm also copies linked objects and throws on a duplicate primary key.
     */
    public <E extends RealmModel> E copyToRealm(E object, ImportFlag... flags) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        synchronized (LOCK) {
            checkInTransaction();
            List<Object> objects = objectsFor(object.getClass());
            if (indexOf(objects, object) >= 0) return object;
            E copy = copyOf(object);
            objects.add(copy);
            return copy;
        }
    }

    /**
     * Runs and calls back on the calling thread before returning, whereas Realm runs the
     * transaction on a background thread and calls back later.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable error) {
            synchronized (LOCK) {
                if (writer == Thread.currentThread()) {
                    if (rollback != null) {
                        // Only the lists are restored, so field changes made to stored objects
                        // inside the failed transaction remain, unlike Realm, which undoes them.
                        store.clear();
                        store.putAll(rollback);
                    }
                    endTransaction();
                }
            }
            if (onError != null) onError.onError(error);
            return;
        }
        if (onSuccess != null) onSuccess.onSuccess();
    }

    static boolean isInitialised() {
        return initialised;
    }

    static void checkInTransaction() {
        synchronized (LOCK) {
            if (writer != Thread.currentThread()) {
                throw new IllegalStateException("Changes can only be made inside a write transaction.");
            }
        }
    }

    static void delete(RealmObject object) {
        synchronized (LOCK) {
            checkInTransaction();
            if (!remove(object)) {
                throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
            }
        }
    }

    static boolean remove(Object object) {
        synchronized (LOCK) {
            List<Object> objects = store.get(object.getClass());
            if (objects == null) return false;
            int index = indexOf(objects, object);
            if (index < 0) return false;
            objects.remove(index);
            return true;
        }
    }

    static <E> List<E> objectsOf(Class<E> clazz) {
        synchronized (LOCK) {
            List<E> result = new ArrayList<>();
            List<Object> objects = store.get(clazz);
            if (objects != null) {
                for (Object object : objects) result.add(clazz.cast(object));
            }
            return result;
        }
    }

    private static void endTransaction() {
        writer = null;
        rollback = null;
        LOCK.notifyAll();
    }

    private static List<Object> objectsFor(Class<?> clazz) {
        List<Object> objects = store.get(clazz);
        if (objects == null) {
            objects = new ArrayList<>();
            store.put(clazz, objects);
        }
        return objects;
    }

    private static int indexOf(List<Object> objects, Object object) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) return i;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copyOf(E source) {
        Class<?> type = source.getClass();
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object copy = constructor.newInstance();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    field.set(copy, field.get(source));
                }
            }
            return (E) copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor to be stored in Realm", e);
        }
    }
}
