// Stand-in for io.realm.RealmMigration (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
