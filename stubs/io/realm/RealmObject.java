// Stand-in for io.realm.RealmObject (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
// Models stay plain Java objects: the store keeps the instances themselves, so their fields are the data.
package io.realm;

public abstract class RealmObject {

    RealmStore store;
    boolean deleted;

    public RealmObject() {
    }

    public boolean isValid() {
        return !deleted;
    }

    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        store.remove(this);
    }
}
