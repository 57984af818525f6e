// Stand-in for io.realm.RealmResults (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
// Holds the matches found when the query ran; objects deleted since then drop out.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> implements Iterable<E> {

    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Class<E> clazz, List<E> objects) {
        this.clazz = clazz;
        this.objects = objects;
    }

    private List<E> valid() {
        for (Iterator<E> it = objects.iterator(); it.hasNext(); ) {
            if (!it.next().isValid()) {
                it.remove();
            }
        }
        return objects;
    }

    public int size() {
        return valid().size();
    }

    public E get(int location) {
        return valid().get(location);
    }

    // Iterates over a copy, so the loop may delete the objects it visits
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<E>(valid()).iterator();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    // Stable multi-key sort; nulls first when ascending, strings case-insensitive (lowercase first on a tie)
    private RealmResults<E> sort(String[] fieldNames, final Sort[] sortOrders) {
        final Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = RealmStore.field(clazz, fieldNames[i]);
        }
        List<E> sorted = new ArrayList<E>(valid());
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                for (int i = 0; i < fields.length; i++) {
                    int result = compareValues(RealmStore.get(fields[i], a), RealmStore.get(fields[i], b));
                    if (result != 0) {
                        return sortOrders[i] == Sort.DESCENDING ? -result : result;
                    }
                }
                return 0;
            }
        });
        return new RealmResults<E>(clazz, sorted);
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String) {
            int result = String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
            return result != 0 ? result : ((String) b).compareTo((String) a);
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
