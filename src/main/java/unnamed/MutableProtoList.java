/*
 * Keeps a list in an array that may be longer than size, so only the first size slots hold
 * elements. get checks against size. add, allowed only when mutable, shifts the tail right and
 * grows a full array by half plus one.
 */
package unnamed;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

/**
 * A repeated field kept in an array; only a mutable one takes new elements.
 */
public final class MutableProtoList extends AbstractList implements ProtoList, RandomAccess {
    public Object[] elements;
    public int size;
    public final boolean isMutable;

    public MutableProtoList(Object[] elements, int size, boolean isMutable) {
        this.elements = elements;
        this.size = size;
        this.isMutable = isMutable;
    }

    /** A mutable copy with room for capacity elements. */
    public final MutableProtoList withCapacity(int capacity) {
        // Math.max keeps every element when capacity is below size.
        return new MutableProtoList(Arrays.copyOf(elements, Math.max(capacity, size)), size, true);
    }

    @Override
    public final Object get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index:" + index + ", Size:" + size);
        }
        return elements[index];
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final void add(int index, Object element) {
        if (!isMutable) {
            throw new UnsupportedOperationException();
        }
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index:" + index + ", Size:" + size);
        }
        // For example, a full array of 4 grows to 4 * 3 / 2 + 1 = 7, and an empty array grows to
        // 1.
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size * 3 / 2 + 1);
        }
        System.arraycopy(elements, index, elements, index + 1, size - index);
        elements[index] = element;
        size++;
        // The bump lets AbstractList's iterators see the change.
        modCount++;
    }
}
