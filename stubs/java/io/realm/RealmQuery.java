package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Stands in for Realm's io.realm.RealmQuery, over the rows stored when the query was made.
 */
public class RealmQuery<E extends RealmObject> {
    private final List<E> found;

    RealmQuery(List<E> found) {
        this.found = found;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        Iterator<E> it = found.iterator();
        while (it.hasNext()) {
            // A null value throws here, unlike Realm, which matches fields that hold null.
            if (!value.equals(Realm.value(it.next(), fieldName))) {
                it.remove();
            }
        }
        return this;
    }

    public RealmQuery<E> sort(final String fieldName, final Sort sortOrder) {
        Collections.sort(found, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                int order = ((Comparable<Object>) Realm.value(a, fieldName)).compareTo(Realm.value(b, fieldName));
                return sortOrder == Sort.DESCENDING ? -order : order;
            }
        });
        return this;
    }

    public E findFirst() {
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Returns a copy of the rows matched when where() ran, which later writes never update, unlike
     * Realm's live results.
     */
    public List<E> findAll() {
        return new ArrayList<>(found);
    }

    /** null when nothing is stored. */
    public Number max(String fieldName) {
        return extreme(fieldName, 1);
    }

    /** null when nothing is stored. */
    public Number min(String fieldName) {
        return extreme(fieldName, -1);
    }

    private Number extreme(String fieldName, int sign) {
        Number best = null;
        for (E row : found) {
            Number value = (Number) Realm.value(row, fieldName);
            if (best == null || Double.compare(value.doubleValue(), best.doubleValue()) * sign > 0) {
                best = value;
            }
        }
        return best;
    }
}
