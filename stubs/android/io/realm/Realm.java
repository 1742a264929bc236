// Stand-in for Realm (io.realm): its native library cannot load on a JVM. Objects are kept by class and primary key, saved as JSON under the files folder.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One store per process, shared by every instance. Queries hand out the stored objects (changed in
 * place inside a transaction); copyFromRealm hands out detached deep copies. Linked objects
 * (fields and RealmList elements) are stored in their own class too, by their primary key, so that
 * every parent links the same stored object. A transaction runs at once on the caller's thread and
 * the whole store is written to the file when it ends.
 */
public class Realm {

    private static final Gson GSON = new Gson();
    private static Context context;
    private static RealmConfiguration configuration;
    private static Map<Class<?>, Map<Object, Object>> store; // null until read from the file
    private static int transactions;

    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context ctx) {
        context = ctx;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration config) {
        configuration = config;
        store = null;
    }

    public static Realm getDefaultInstance() {
        if (context == null || configuration == null)
            throw new IllegalStateException("Call Realm.init() and Realm.setDefaultConfiguration() first");
        tables();
        return new Realm();
    }

    public void executeTransactionAsync(Transaction transaction) {
        synchronized (Realm.class) {
            transactions++;
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                store = null; // roll back: read the last committed state again
                throw e;
            } finally {
                transactions--;
            }
            changed();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void insertOrUpdate(RealmObject object) {
        synchronized (Realm.class) {
            put(copy(object));
            changed();
        }
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        synchronized (Realm.class) {
            for (RealmObject o : objects) put(copy(o));
            changed();
        }
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (Realm.class) {
            return copy(object);
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        synchronized (Realm.class) {
            for (E o : objects) copies.add(copy(o));
        }
        return copies;
    }

    public boolean isEmpty() {
        synchronized (Realm.class) {
            for (Map<Object, Object> table : tables().values())
                if (!table.isEmpty()) return false;
            return true;
        }
    }

    public void deleteAll() {
        synchronized (Realm.class) {
            tables().clear();
            changed();
        }
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- the store, shared with RealmQuery, RealmResults and RealmObject ----

    static synchronized Map<Class<?>, Map<Object, Object>> tables() {
        if (store == null) load();
        return store;
    }

    static synchronized Collection<Object> table(Class<?> clazz) {
        Map<Object, Object> table = tables().get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    static synchronized void remove(Object o) {
        Map<Object, Object> table = tables().get(o.getClass());
        if (table != null && table.get(key(o)) == o) table.remove(key(o));
        changed();
    }

    /** Saves the store now, unless a transaction is open (it saves when it ends). */
    static synchronized void changed() {
        if (transactions > 0) return;
        JsonObject data = new JsonObject();
        for (Map.Entry<Class<?>, Map<Object, Object>> e : tables().entrySet()) {
            JsonArray rows = new JsonArray();
            for (Object o : e.getValue().values()) rows.add(GSON.toJsonTree(o));
            data.add(e.getKey().getName(), rows);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", configuration.schemaVersion);
        root.add("data", data);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file()), StandardCharsets.UTF_8)) {
            GSON.toJson(root, w);
        } catch (Exception e) {
            throw new RuntimeException("Cannot write " + file(), e);
        }
    }

    private static void load() {
        store = new LinkedHashMap<>();
        if (!file().exists()) return;
        try (Reader r = new InputStreamReader(new FileInputStream(file()), StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(r, JsonObject.class);
            if (root.get("schemaVersion").getAsLong() != configuration.schemaVersion) {
                if (configuration.deleteIfMigrationNeeded) return; // the store starts empty
                throw new IllegalStateException("Migration needed for " + file());
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("data").entrySet()) {
                Class<?> clazz = Class.forName(e.getKey(), true, Realm.class.getClassLoader());
                for (JsonElement row : e.getValue().getAsJsonArray()) put(GSON.fromJson(row, clazz));
            }
        } catch (Exception e) {
            store = null;
            throw new RuntimeException("Cannot read " + file(), e);
        }
    }

    private static File file() {
        return new File(context.getFilesDir(), configuration.name);
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E o) {
        return (E) GSON.fromJson(GSON.toJsonTree(o), o.getClass());
    }

    /** Stores o (a private copy) and its linked objects; an object already stored under the same key is updated in place. */
    @SuppressWarnings("unchecked")
    private static Object put(Object o) {
        try {
            for (Field f : fields(o.getClass())) {
                Object v = f.get(o);
                if (v instanceof RealmObject) {
                    f.set(o, put(v));
                } else if (v instanceof RealmList) {
                    List<Object> list = (List<Object>) v;
                    for (int i = 0; i < list.size(); i++)
                        if (list.get(i) instanceof RealmObject) list.set(i, put(list.get(i)));
                }
            }
            Map<Object, Object> table = tables().get(o.getClass());
            if (table == null) tables().put(o.getClass(), table = new LinkedHashMap<>());
            Object old = table.get(key(o));
            if (old == null) {
                table.put(key(o), o);
                return o;
            }
            for (Field f : fields(o.getClass())) f.set(old, f.get(o));
            return old;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** The value of the @PrimaryKey field; a class without one keys each object by itself. */
    private static Object key(Object o) {
        try {
            for (Field f : fields(o.getClass()))
                if (f.isAnnotationPresent(PrimaryKey.class)) return f.get(o);
            return o;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    f.setAccessible(true);
                    fields.add(f);
                }
        return fields;
    }

    /** Reads a field, or a path of fields such as "track.id"; null when a link on the way is null. */
    static Object value(Object o, String path) {
        try {
            for (String name : path.split("\\.")) {
                if (o == null) return null;
                Field field = null;
                for (Field f : fields(o.getClass())) if (f.getName().equals(name)) field = f;
                if (field == null)
                    throw new IllegalArgumentException("No field '" + name + "' in " + o.getClass().getName());
                o = field.get(o);
            }
            return o;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
