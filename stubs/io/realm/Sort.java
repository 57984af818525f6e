// Stand-in for io.realm.Sort (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
package io.realm;

/**
 * Unlike Realm's Sort, no getValue().
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
