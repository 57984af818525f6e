// Stand-in for io.realm.internal.RealmObjectProxy (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
// Only generated proxy subclasses implement it; the app's plain model classes never do.
package io.realm.internal;

/**
 * Unlike Realm's interface, no realmGet$proxyState().
 */
public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
