// Stand-in for io.realm.RealmSchema (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
package io.realm;

import java.util.List;
import java.util.Map;

public class RealmSchema {

    // Stored class name -> field name -> one value per stored object
    private final Map<String, Map<String, List<Object>>> tables;

    RealmSchema(Map<String, Map<String, List<Object>>> tables) {
        this.tables = tables;
    }

    public RealmObjectSchema get(String className) {
        for (Map.Entry<String, Map<String, List<Object>>> table : tables.entrySet()) {
            String name = table.getKey();
            if (name.substring(name.lastIndexOf('.') + 1).equals(className)) {
                return new RealmObjectSchema(table.getValue());
            }
        }
        return null;
    }
}
