/*
 * Adapts a map held in indexed rows to the Java Set and Collection interfaces, with column 0 of a
 * row as the key and column 1 as the value. Subclasses supply the row operations through the
 * abstract methods. KeySet, ValuesView and EntrySet each hold a MapStorage and send every read and
 * removal to it, so changes made through a view reach the backing rows. Their iterators walk rows
 * by index and, on remove, step the index and bound back by one, which relies on removeAt shifting
 * later rows down. KeySet and ValuesView refuse add and addAll, since a key alone or a value alone
 * is not a complete entry.
 */
package app.call;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class MapCollections<K, V> {
    MapCollections<K, V>.EntrySet entrySet;
    MapCollections<K, V>.KeySet keySet;
    MapCollections<K, V>.ValuesView valuesCollection;

    public final Object[] copyColumn(int column) {

        // Example: with 3 entries and column 1, the result holds the three values in row order.
        int count = this.entryCount();
        Object[] table = new Object[count];

        for (int i = 0; i < count; ++i) {
            table[i] = this.getValueAt(i, column);
        }

        return table;
    }
    public final <T> T[] copyColumn(T[] array, int column) {

        int count = this.entryCount();

        var i = 0;

        // As in Collection.toArray(T[]), an array that is too short is replaced by a new one of
        // the same component type and exactly entryCount long.
        if (array.length < count) {
            array = (T[]) Array.newInstance(array.getClass().getComponentType(), count);
        }

        while (i < count) {
            array[i] = (T) this.getValueAt(i, column);
            i++;
        }

        // A larger array gets null right after the last copied item: with length 5 and 3 entries,
        // slots 0 to 2 are filled, slot 3 is set to null and slot 4 is left as it was.
        if (array.length > count) {
            array[count] = null;
        }

        return array;
    }
    /**
     * Set equality as the Set contract defines it: same size and every element of obj contained in
     * set; a NullPointerException or ClassCastException from containsAll counts as not equal.
     */
    public static <T> boolean setEquals(Set<T> set, Object obj) {

        boolean equals = true;

        if (set == obj) {
            // the same instance is always equal
        }
        else if (obj instanceof Set) {

            Set<T> s = (Set<T>) obj;

            try {
                if (set.size() != s.size() ||
                        !set.containsAll(s)) {

                    equals = false;

                }
            } catch (NullPointerException e) { equals = false;
            } catch (ClassCastException e0) { equals = false;
            }
        }
        else {
            equals = false;
        }

        return equals;
    }

    protected abstract int entryCount();
    protected abstract int indexOfKey(Object key);
    /**
     * Column 0 reads the key of row index and column 1 its value; the views and iterators here use
     * only these two columns.
     */
    protected abstract Object getValueAt(int index, int column);
    protected abstract V setValueAt(int index, V value);
    /**
     * The removal loops and iterators below expect later rows to move down one index after this
     * call.
     */
    protected abstract void removeAt(int index);
    protected abstract void putEntry(K key, V value);
    protected abstract int indexOfValue(Object value);
    /**
     * KeySet uses the result as a java.util.Map for containsKey, remove and keySet.
     */
    protected abstract MapSnapshot getMap();
    protected abstract void clearMap();

    final class ValuesView implements Collection<V> {

        private MapStorage storage;

        ValuesView(MapStorage storage) {

            this.storage = storage;
        }

        @Override
        public final boolean add(V element) {
            throw new UnsupportedOperationException();
        }
        @Override
        public final boolean addAll(Collection<? extends V> collection) {
            throw new UnsupportedOperationException();
        }
        @Override
        public final void clear() {

            this.storage.clearMap();
        }
        @Override
        public final boolean contains(Object object) {

            boolean result = false;
            // Any row holding the value, found by indexOfValue, makes this true.
            int index = this.storage.indexOfValue(object);

            result = index >= 0;

            return result;
        }
        @Override
        public final boolean containsAll(Collection<?> collection) {

            boolean result = true;
            Iterator<?> i = collection.iterator();

            while (i.hasNext()) {
                Object obj = i.next();
                if (!this.contains(obj)) {
                    result = false;
                    break;
                }
            }

            return result;

        }
        @Override
        public final boolean isEmpty() {
            return this.storage.entryCount() == 0;
        }
        @Override
        public final Iterator<V> iterator() {
            return new ArrayIterator<V>(this.storage, 1);
        }
        @Override
        public final boolean remove(Object object) {

            boolean result = false;

            int index = this.storage.indexOfValue(object);

            // Removes only the row that indexOfValue returns, so each call takes out one copy of a
            // duplicated value.
            if (index >= 0) {
                this.storage.removeAt(index);

                result = true;
            }

            return result;
        }
        @Override
        public final boolean removeAll(Collection<?> collection) {

            boolean result = false;

            int count = this.storage.entryCount();

            // Example: with values [a, b, c] and collection {a, b}, a is removed at index 0, the
            // loop checks index 0 again and removes b, then count is 1 and c stays.
            for (int index = 0; index < count; index++) {

                Object value = this.storage.getValueAt(index, 1);

                if (collection.contains(value)) {

                    this.storage.removeAt(index);

                    // the following entries shifted down by one
                    index--;
                    count--;
                    result = true;
                }
            }

            return result;
        }
        @Override
        public final boolean retainAll(Collection<?> collection) {

            boolean result = false;

            int count = this.storage.entryCount();

            for (int index = 0; index < count; index++) {

                Object value = this.storage.getValueAt(index, 1);

                // Same index stepping as removeAll with the test inverted: rows whose value is not
                // in the collection are removed.
                if (!collection.contains(value)) {

                    this.storage.removeAt(index);

                    // the following entries shifted down by one
                    index--;
                    count--;
                    result = true;
                }
            }

            return result;
        }
        @Override
        public final int size() {
            return this.storage.entryCount();
        }
        @Override
        public final Object[] toArray() {

            return this.storage.copyColumn(1);
        }
        @Override
        public final <T> T[] toArray(T[] array) {
            return this.storage.copyColumn(array, 1);
        }
    }

    final class KeySet implements Set<K> {

        private MapStorage storage;

        KeySet(MapStorage storage) {

            this.storage = storage;
        }

        @Override
        public final boolean add(K k) {
            throw new UnsupportedOperationException();
        }
        @Override
        public final boolean addAll(Collection<? extends K> collection) {
            throw new UnsupportedOperationException();
        }
        @Override
        public final void clear() {

            this.storage.clearMap();
        }
        @Override
        public final boolean contains(Object object) {

            boolean result = false;

            if (this.storage.indexOfKey(object) < 0) {
                result = false;

            } else {
                result = true;
            }

            return result;
        }
        @Override
        public final boolean containsAll(Collection<?> collection) {

            boolean result = true;

            // Key checks here go through the Map from getMap rather than indexOfKey, which
            // contains uses.
            Map m = this.storage.getMap();

            Iterator i = collection.iterator();

            while (i.hasNext()) {

                Object value = i.next();

                if(!m.containsKey(value)) {
                    result = false;
                    break;
                }
            }

            return result;
        }
        @Override
        public final boolean isEmpty() {

            return this.storage.entryCount() == 0;
        }
        @Override
        public final Iterator<K> iterator() {

            return new ArrayIterator<K>(this.storage, 0);
        }
        @Override
        public final boolean remove(Object object) {

            boolean result = false;

            int j = this.storage.indexOfKey(object);

            if (j >= 0) {

                this.storage.removeAt(j);
                result = true;

            }

            return result;
        }
        @Override
        public final boolean removeAll(Collection<?> collection) {

            Map m = this.storage.getMap();

            // Returns true when the map shrank, judged by comparing sizes before and after; keys
            // not in the map change nothing.
            int i = m.size();

            Iterator j = collection.iterator();

            while (j.hasNext()) {

                Object key = j.next();
                m.remove(key);
            }

            return i != m.size() ? true : false;
        }
        @Override
        public final boolean retainAll(Collection<?> collection) {

            Map m = this.storage.getMap();

            int i = m.size();

            // Removal goes through the map's own key-set iterator, so this loop needs none of the
            // index stepping the values view uses.
            Iterator j = m.keySet().iterator();

            while (j.hasNext()) {
                var index = j.next();
                if (!collection.contains(index)) {
                    j.remove();
                }
            }

            return i != m.size() ? true : false;
        }
        @Override
        public final int size() {
            return this.storage.entryCount();
        }
        @Override
        public final Object[] toArray() {
            return this.storage.copyColumn(0);
        }
        @Override
        public final <T> T[] toArray(T[] array) {

            return this.storage.copyColumn(array, 0);

        }

        @Override
        public final boolean equals(Object obj) {
            return MapCollections.setEquals(this, obj);
        }
        @Override
        public final int hashCode() {

            // Sums the key hash codes, with null as 0, as the Set contract requires, so the result
            // equals the hash of any other set holding the same keys.
            var result = 0;

            var count = this.storage.entryCount();

            while ((--count) >= 0) {

                int index = count;

                var key = this.storage.getValueAt(index, 0);
                var keyHash = 0;

                if (key != null) {
                    keyHash = key.hashCode();
                }

                result += keyHash;
            }

            return result;
        }
    }

    final class EntrySet implements Set {
        private MapStorage storage;

        EntrySet(MapStorage storage) {
            this.storage = storage;
        }

        @Override
        public final boolean add(Object object) {
            throw new UnsupportedOperationException();
        }
        @Override
        public final boolean addAll(Collection collection) {

            // Each entry goes through putEntry, and the result compares entry counts, so an entry
            // that only replaces the value of an existing key does not count: with 2 entries,
            // adding one new key and one existing key gives 3 and true.
            int i = storage.entryCount();

            Iterator<Map.Entry> iterator = collection.iterator();
            while(iterator.hasNext()) {
                var entry = iterator.next();
                storage.putEntry(entry.getKey(), entry.getValue());
            }

            return i != storage.entryCount() ? true : false;
        }
        @Override
        public final void clear() {

            storage.clearMap();
        }
        @Override
        public final boolean contains(Object o) {

            // A non-entry or an absent key gives false; otherwise the stored value is compared
            // with ObjectUtils.equal.
            if (!(o instanceof Map.Entry)) {
                return false;
            }

            Map.Entry entry = (Map.Entry)o;

            Object key = entry.getKey();
            int j = this.storage.indexOfKey(key);

            if (j < 0) {
                return false;
            }

            Object value = this.storage.getValueAt(j, 1);

            Object obj = entry.getValue();
            if (!ObjectUtils.equal(value, obj)) {
                return false;
            }

            return true;
        }
        @Override
        public final boolean containsAll(Collection collection) {

            boolean b = true;
            Iterator iterator = collection.iterator();

            while(iterator.hasNext()) {
                if(!this.contains(iterator.next())) {
                    b = false;
                    break;
                }
            }

            return b;
        }
        @Override
        public final boolean isEmpty() {
            return storage.entryCount() == 0;
        }
        @Override
        public final Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator(this.storage);
        }
        @Override
        public final boolean remove(Object object) {
            throw new UnsupportedOperationException();
        }
        @Override
        public final boolean removeAll(Collection collection) {
            throw new UnsupportedOperationException();
        }
        @Override
        public final boolean retainAll(Collection collection) {
            throw new UnsupportedOperationException();
        }
        @Override
        public final int size() {
            return this.storage.entryCount();
        }
        @Override
        public final Object[] toArray() {
            throw new UnsupportedOperationException();
        }
        @Override
        public final Object[] toArray(Object[] array) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean equals(Object object) {
            return MapCollections.setEquals(this, object);
        }
        @Override
        public final int hashCode() {
            // Each row adds keyHash ^ valueHash, with null as 0, which is the Map.Entry hash, so
            // the total follows the Set contract for a set of entries.
            int hashCode = 0;

            for(int i = this.storage.entryCount() - 1; i >= 0; i--) {
                Object key = this.storage.getValueAt(i, 0);
                Object value = this.storage.getValueAt(i, 1);

                int keyHash = 0;
                if (key != null) {
                    keyHash = key.hashCode();
                }

                int valueHash = 0;
                if (value != null) {
                    valueHash = value.hashCode();
                }

                hashCode += keyHash ^ valueHash;
            }

            return hashCode;
        }
    }

    /**
     * The iterator is also the Map.Entry that next returns, so that entry shows whatever row the
     * cursor is on and changes when next is called again; canRemove marks that the cursor is on a
     * row.
     */
    final class EntryIterator implements Iterator, Map.Entry<K,V> {
        private MapStorage storage;
        private int cursor;
        private int end;
        private boolean canRemove;

        @Override
        public final Object next() {
            cursor++;
            canRemove = true;
            return this;
        }
        EntryIterator(MapStorage storage) {
            this.storage = storage;
            canRemove = false;
            // cursor starts before row 0 and end is the last row index: with 3 entries end is 2
            // and next yields rows 0, 1 and 2.
            this.end = this.storage.entryCount() - 1;
            cursor = -1;
        }

        @Override
        public final boolean hasNext() {
            return this.cursor < this.end;
        }
        @Override
        public final void remove() {

            if (!this.canRemove) {
                throw new IllegalStateException();
            }

            // After removing the current row, cursor and end step back, so the next call lands on
            // the row that shifted into this slot.
            this.storage.removeAt(this.cursor);
            this.cursor--;
            this.end--;
            this.canRemove = false;
        }
        @Override
        public final K getKey() {

            // The entry methods need a current row, so they throw before the first next and right
            // after remove.
            if(!this.canRemove) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }

            return (K)this.storage.getValueAt(this.cursor, 0);
        }
        @Override
        public final V getValue() {

            if(!this.canRemove) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }

            return (V)this.storage.getValueAt(this.cursor, 1);
        }
        @Override
        public final V setValue(V value) {

            if(!this.canRemove) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }

            return (V)this.storage.setValueAt(this.cursor, value);
        }

        @Override
        public final boolean equals(Object object) {

            if(!this.canRemove) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }

            if(!(object instanceof Map.Entry)) {
                return false;
            }

            boolean result = false;

            Map.Entry entry = (Map.Entry)object;

            boolean b = ObjectUtils.equal(entry.getKey(), this.storage.getValueAt(this.cursor, 0));
            if(b && ObjectUtils.equal(entry.getValue(), this.storage.getValueAt(this.cursor, 1))) {
                result = true;
            }

            return result;
        }
        @Override
        public final int hashCode() {
            if(!this.canRemove) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }

            Object key = this.storage.getValueAt(this.cursor, 0);
            Object value = this.storage.getValueAt(this.cursor, 1);

            int hash1 = 0;
            if (key != null) {
                hash1 = key.hashCode();
            }

            if (value != null) {
                hash1 ^= value.hashCode();
            }

            return hash1;
        }

        @Override
        public final String toString() {

            // Goes through getKey and getValue, so it throws in the same states they do.
            return this.getKey() + "=" + this.getValue();
        }
    }

    final class ArrayIterator<T> implements Iterator<T> {

        private MapStorage storage;
        private boolean canRemove;
        private int column;
        /**
         * Entry count taken at creation; only this iterator's own remove lowers it.
         */
        private int count;
        private int index;

        ArrayIterator(MapStorage storage, int column) {

            this.index = 0;
            this.storage = storage;
            this.canRemove = false;
            this.column = column;

            this.count = this.storage.entryCount();
        }

        @Override
        public final boolean hasNext() {

            return this.index < this.count;
        }
        @Override
        public final T next() {

            var value = (T)this.storage.getValueAt(this.index, this.column);
            this.index++;

            this.canRemove = true;

            return value;
        }
        @Override
        public final void remove() {
            if(!this.canRemove) {
                throw new IllegalStateException();
            }

            // next has already moved index past the item it returned, so stepping back first makes
            // removeAt delete that item, and count drops so hasNext stays within the shrunk
            // storage: after next returns row 1, index is 2, and remove deletes row 1 and leaves
            // index at 1.
            this.index--;
            this.count--;
            this.canRemove = false;
            this.storage.removeAt(this.index);
        }
    }
}
