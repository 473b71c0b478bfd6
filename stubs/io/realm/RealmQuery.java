// Stand-in for a Realm query (see Realm): all objects of one class, optionally sorted by the field
// of that name, read by reflection. Nulls come first in ascending order.
package io.realm;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * The results are a copy of the list taken at query time, unlike Realm, whose results update
     * themselves as later writes change the data.
     */
    public RealmResults<E> findAll() { return new RealmResults<>(realm, realm.snapshot(clazz)); }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        List<E> list = realm.snapshot(clazz);
        final Field field = field(clazz, fieldName);
        if (field == null) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getName());
        Comparator<E> order = new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Comparable x = value(a), y = value(b);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            }

            private Comparable<?> value(E o) {
                try {
                    return (Comparable<?>) field.get(o);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        Collections.sort(list, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(order) : order);
        return new RealmResults<>(realm, list);
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
