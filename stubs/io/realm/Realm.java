// Stand-in for io.realm.Realm (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
// One reference-counted instance per thread; all instances share one store per file, kept in memory while any
// instance is open, written to the configuration's file on every commit and read back by the first instance.
package io.realm;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;

public class Realm {

    static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Realm> threadInstance = new ThreadLocal<Realm>();

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private int references;
    private RealmStore.Snapshot transaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and `Realm.setDefaultConfiguration()` first");
        }
        Realm realm = threadInstance.get();
        if (realm == null || realm.references == 0 || !realm.configuration.getPath().equals(configuration.getPath())) {
            realm = new Realm(configuration);
            threadInstance.set(realm);
        }
        realm.references++;
        return realm;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isClosed() {
        return references == 0;
    }

    // Closing an already closed instance does nothing; the last close rolls back an open transaction
    public void close() {
        if (references == 0) {
            return;
        }
        references--;
        if (references == 0) {
            cancelTransaction();
            if (threadInstance.get() == this) {
                threadInstance.remove();
            }
            store.close();
        }
    }

    public void beginTransaction() {
        if (transaction == null) {
            transaction = store.snapshot();
        }
    }

    public void commitTransaction() {
        transaction = null;
        store.save();
    }

    public void cancelTransaction() {
        if (transaction != null) {
            store.restore(transaction);
            transaction = null;
        }
    }

    public boolean isInTransaction() {
        return transaction != null;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(store, clazz);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.clear(clazz);
    }

    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        return store.createOrUpdate(clazz, json);
    }
}
