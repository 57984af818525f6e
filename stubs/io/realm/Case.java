// Stand-in for io.realm.Case (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
package io.realm;

public enum Case {
    INSENSITIVE
}
