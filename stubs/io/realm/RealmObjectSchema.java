// Stand-in for io.realm.RealmObjectSchema (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    private final Map<String, List<Object>> columns;

    RealmObjectSchema(Map<String, List<Object>> columns) {
        this.columns = columns;
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<String>(columns.keySet());
    }

    public boolean hasField(String fieldName) {
        return columns.containsKey(fieldName);
    }

    // The new column holds nulls; a primitive field then keeps its constructor value when loaded
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        int rows = columns.isEmpty() ? 0 : columns.values().iterator().next().size();
        columns.put(fieldName, new ArrayList<Object>(Collections.nCopies(rows, null)));
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        columns.remove(fieldName);
        return this;
    }
}
