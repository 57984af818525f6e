// Stand-in for io.realm.RealmQuery (Realm Java): a small working replacement of the members this app calls; not the vendor's code.
// Conditions are ANDed; or() starts a new alternative inside the current group; groups nest.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Runs every query by scanning all stored objects of the class in memory and testing their fields
 * by reflection, unlike Realm, which evaluates queries in its native database engine.
 */
public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(RealmObject object);
    }

    private abstract class FieldCondition implements Condition {
        private final Field field;

        FieldCondition(String fieldName) {
            field = RealmStore.field(clazz, fieldName);
        }

        public boolean matches(RealmObject object) {
            return test(RealmStore.get(field, object));
        }

        abstract boolean test(Object value);
    }

    // A list of alternatives, each a list of conditions that must all hold
    private static class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<List<Condition>>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        public boolean matches(RealmObject object) {
            for (List<Condition> alternative : alternatives) {
                boolean all = true;
                for (Condition condition : alternative) {
                    if (!condition.matches(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final RealmStore store;
    private final Class<E> clazz;
    private final LinkedList<Group> groups = new LinkedList<Group>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.push(new Group());
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return add(new FieldCondition(fieldName) {
            boolean test(Object v) {
                return value == null ? v == null : value.equals(v);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(new FieldCondition(fieldName) {
            boolean test(Object v) {
                return value == null ? v == null : value.equals(v);
            }
        });
    }

    // Case.INSENSITIVE is the only case the app asks for
    public RealmQuery<E> equalTo(String fieldName, final String value, Case casing) {
        return add(new FieldCondition(fieldName) {
            boolean test(Object v) {
                return value == null ? v == null : value.equalsIgnoreCase((String) v);
            }
        });
    }

    public RealmQuery<E> notEqualTo(String fieldName, final String value) {
        return add(new FieldCondition(fieldName) {
            boolean test(Object v) {
                return value == null ? v != null : !value.equals(v);
            }
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, final int value) {
        return add(new FieldCondition(fieldName) {
            boolean test(Object v) {
                return ((Number) v).doubleValue() > value;
            }
        });
    }

    /**
     * The casing argument is ignored here and the match is always case-insensitive, unlike Realm,
     * where Case.SENSITIVE makes contains compare exactly.
     */
    public RealmQuery<E> contains(String fieldName, final String value, Case casing) {
        return add(new FieldCondition(fieldName) {
            boolean test(Object v) {
                return v != null && ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
        });
    }

    public RealmQuery<E> isEmpty(String fieldName) {
        return add(new FieldCondition(fieldName) {
            boolean test(Object v) {
                return "".equals(v);
            }
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(new FieldCondition(fieldName) {
            boolean test(Object v) {
                return v == null;
            }
        });
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(groups.pop());
    }

    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<E>();
        for (E object : store.all(clazz)) {
            if (groups.getLast().matches(object)) {
                matches.add(object);
            }
        }
        return new RealmResults<E>(clazz, matches);
    }

    public E findFirst() {
        for (E object : store.all(clazz)) {
            if (groups.getLast().matches(object)) {
                return object;
            }
        }
        return null;
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAll().sort(fieldName, sortOrder);
    }

    public RealmResults<E> findAllSorted(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return findAll().sort(fieldName1, sortOrder1, fieldName2, sortOrder2);
    }
}
