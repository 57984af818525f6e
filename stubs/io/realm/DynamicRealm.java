// Stand-in for io.realm.DynamicRealm (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
// Handed to the RealmMigration when the stored file has a lower schema version; it sees the stored columns.
package io.realm;

import java.util.List;
import java.util.Map;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(Map<String, Map<String, List<Object>>> tables) {
        this.schema = new RealmSchema(tables);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
