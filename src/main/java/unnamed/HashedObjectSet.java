/*
 * Keeps a set of objects in two parallel arrays sorted by hash code, finding an entry by binary
 * search on the hashes and then a scan over equal hashes. Adds and removals shift the array tails.
 * Capacity grows to 4, then 8, then by half again, and shrinks once fewer than a third of a large
 * array's slots are used. Spare arrays of length 4 and 8 sit in static pools shared by all
 * instances under the class lock, and arrays being replaced are handed back through recycleArrays.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class HashedObjectSet
	implements Collection, Set {
	/**
	 * values[i] is the element whose hash is hashes[i]; only the first size slots are in use.
	 */
	public Object[] values;
	public int[] hashes;
	public CollectionViews collections;
	public int size;
	/**
	 * Shared zero-length arrays used whenever the set is empty, so an empty set holds no storage
	 * of its own.
	 */
	public static final int[] EMPTY_HASHES = new int[0];
	public static final Object[] EMPTY_VALUES = new Object[0];
	/**
	 * Top of the pool of length-4 value arrays, with smallPoolSize counting them; bigPool and
	 * bigPoolSize do the same for length 8.
	 */
	public static Object[] smallPool;
	public static int smallPoolSize;
	public static Object[] bigPool;
	public static int bigPoolSize;
	public HashedObjectSet(int capacity) {
		if (capacity == 0) {
			this.hashes = EMPTY_HASHES;
			this.values = EMPTY_VALUES;
		} else {
			this.allocateArrays(capacity);
		}
		this.size = 0;
	}
	// Caches arrays of length 4 and 8 for reuse; pooled entries are chained through slot 0.
	public static void recycleArrays(int[] oldHashes, Object[] oldValues, int count) {
		// Each pool holds at most 10 arrays and further ones are dropped. Slot 1 carries the
		// matching hash array, and value slots 2 up to count-1 are cleared so pooled arrays keep
		// no elements alive.
		if (oldHashes.length == 8) {
			synchronized(HashedObjectSet.class) {
				if (bigPoolSize < 10) {
					oldValues[0] = bigPool;
					oldValues[1] = oldHashes;
					for (int i = count - 1; i >= 2; --i) {
						oldValues[i] = null;
					}
					bigPool = oldValues;
					++bigPoolSize;
				}
			}
		}
		else if (oldHashes.length == 4) {
			synchronized(HashedObjectSet.class) {
				if (smallPoolSize < 10) {
					oldValues[0] = smallPool;
					oldValues[1] = oldHashes;
					for (int i = count - 1; i >= 2; --i) {
						oldValues[i] = null;
					}
					smallPool = oldValues;
					++smallPoolSize;
				}
			}
		}
	}
	public final void allocateArrays(int capacity) {
		// Only capacities 4 and 8 draw from the pools, and the popped entry's two link slots are
		// nulled before use; any other capacity, or an empty pool, gets fresh arrays.
		if (capacity == 8) {
			synchronized(HashedObjectSet.class) {
				Object[] pooled = bigPool;
				if (pooled != null) {
					this.values = pooled;
					bigPool = (Object[])pooled[0];
					this.hashes = (int[])pooled[1];
					pooled[1] = null;
					pooled[0] = null;
					--bigPoolSize;
					return;
				}
			}
		} else if (capacity == 4) {
			synchronized(HashedObjectSet.class) {
				Object[] pooled = smallPool;
				if (pooled != null) {
					this.values = pooled;
					smallPool = (Object[])pooled[0];
					this.hashes = (int[])pooled[1];
					pooled[1] = null;
					pooled[0] = null;
					--smallPoolSize;
					return;
				}
			}
		}
		this.hashes = new int[capacity];
		this.values = new Object[capacity];
	}
	public final boolean add(Object value) {
		int index, hash;
		if (value == null) {
			index = indexOfNull();
			hash = 0;
		}
		else {
			hash = value.hashCode();
			index = indexOfValue(hash, value);
		}
		if (index >= 0) {
			return false;
		}
		// A miss comes back as the bitwise complement of the slot that keeps the hashes in order,
		// so ~index recovers that slot.
		int insertAt = ~index;
		int count = this.size;
		int[] oldHashes = this.hashes;
		if (count >= oldHashes.length) {
			// Growth when full: below 4 go to 4, from 4 to 7 go to 8, and from 8 up add half, so a
			// full set of 8 grows to 12 and one of 12 to 18.
			int newCapacity = 8;
			if (count >= 8) {
				newCapacity = (count >> 1) + count;
			} else if (count < 4) {
				newCapacity = 4;
			}
			Object[] oldValues = this.values;
			this.allocateArrays(newCapacity);
			// Skipped when the old arrays were the shared empty ones, as there is nothing to copy.
			if (this.hashes.length > 0) {
				System.arraycopy(oldHashes, 0, this.hashes, 0, oldHashes.length);
				System.arraycopy(oldValues, 0, this.values, 0, oldValues.length);
			}
			// Runs after the copy because recycling clears value slots; only arrays of length 4 or
			// 8 are actually pooled.
			recycleArrays(oldHashes, oldValues, this.size);
		}

		int currentSize = this.size;
		// Shifts the tail right by one to open insertAt while keeping the hashes sorted.
		if (insertAt < currentSize) {
			int[] hashArray = this.hashes;
			int next = insertAt + 1;
			System.arraycopy(hashArray, insertAt, hashArray, next, currentSize - insertAt);
			Object[] valueArray = this.values;
			System.arraycopy(valueArray, insertAt, valueArray, next, this.size - insertAt);
		}

		this.hashes[insertAt] = hash;
		this.values[insertAt] = value;
		++this.size;
		return true;
	}
	public final boolean addAll(Collection collection) {
		// Grows once to the exact total in advance, counting every incoming element even if some
		// are duplicates, so the adds below do not resize repeatedly.
		int required = this.size + collection.size();
		int[] oldHashes = this.hashes;
		int length = oldHashes.length;
		boolean modified = false;
		if (length < required) {
			Object[] oldValues = this.values;
			this.allocateArrays(required);
			if (this.size > 0) {
				System.arraycopy(oldHashes, 0, this.hashes, 0, this.size);
				System.arraycopy(oldValues, 0, this.values, 0, this.size);
			}
			recycleArrays(oldHashes, oldValues, this.size);
		}
		for (Object value : collection) {
			modified |= this.add(value);
		}
		return modified;
	}
	public final int indexOfValue(int hash, Object value) {
		int count = this.size;
		if (count == 0) {
			return -1;
		}
		// The search may land anywhere inside a run of equal hashes, so the run is scanned forward
		// and then backward for an equal object.
		int index = RuntimeUtils.binarySearch(this.hashes, count, hash);
		if (index < 0 || value.equals(this.values[index])) {
			return index;
		}
		int end;
		for (end = index + 1; end < count && this.hashes[end] == hash; ++end) {
			if (value.equals(this.values[end])) {
				return end;
			}
		}
		for (int i = index - 1; i >= 0 && this.hashes[i] == hash; --i) {
			if (value.equals(this.values[i])) {
				return i;
			}
		}
		// On a miss the insertion point is just past the run of equal hashes, so a new colliding
		// element goes after existing ones.
		return ~end;
	}
	public final void clear() {
		if (this.size != 0) {
			// The arrays are recycled and replaced by the shared empties, releasing capacity too;
			// an already empty set is left as is.
			recycleArrays(this.hashes, this.values, this.size);
			this.hashes = EMPTY_HASHES;
			this.values = EMPTY_VALUES;
			this.size = 0;
		}
	}
	public final boolean contains(Object value) {
		int index = (value == null ? indexOfNull() : indexOfValue(value.hashCode(), value));
		return index >= 0;
	}
	public final boolean containsAll(Collection collection) {
		for (Object value : collection) {
			if (!this.contains(value)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Same search as indexOfValue, using hash 0 and a null check in place of equals; other objects
	 * whose hash is 0 share the run and are skipped.
	 */
	public final int indexOfNull() {
		int count = this.size;
		if (count == 0) {
			return -1;
		}
		int index = RuntimeUtils.binarySearch(this.hashes, count, 0);
		if (index < 0 || this.values[index] == null) {
			return index;
		}
		int end;
		for (end = index + 1; end < count && this.hashes[end] == 0; ++end) {
			if (this.values[end] == null) {
				return end;
			}
		}
		for (int i = index - 1; i >= 0 && this.hashes[i] == 0; --i) {
			if (this.values[i] == null) {
				return i;
			}
		}
		return ~end;
	}
	public final void removeAt(int index) {
		Object[] oldValues = this.values;
		Object removed = oldValues[index];
		int count = this.size;
		int[] oldHashes = this.hashes;
		// Removing the last element releases the arrays instead of shifting.
		if (count <= 1) {
			recycleArrays(oldHashes, oldValues, count);
			this.hashes = EMPTY_HASHES;
			this.values = EMPTY_VALUES;
			this.size = 0;
		} else {
			int newCapacity = 8;
			// Shrinks only when the arrays exceed 8 slots and fewer than a third are in use; the
			// new capacity is 8, or count plus half when more than 8 were held. For example 24
			// slots holding 7 shrink to 8, and 30 holding 9 shrink to 13.
			if (oldHashes.length > 8 && this.size < this.hashes.length / 3) {
				if (count > 8) {
					newCapacity = count + (count >> 1);
				}
				this.allocateArrays(newCapacity);
				// Size drops first so both copies can be bounded by it; the elements before index
				// and after it are copied around the removed slot.
				--this.size;
				if (index > 0) {
					System.arraycopy(oldHashes, 0, this.hashes, 0, index);
					System.arraycopy(oldValues, 0, this.values, 0, index);
				}
				if (index < this.size) {
					int next = index + 1;
					int currentSize = this.size;
					System.arraycopy(oldHashes, next, this.hashes, index, currentSize - index);
					System.arraycopy(oldValues, next, this.values, index, this.size - index);
				}
			}
			else {
				int newSize = this.size - 1;
				this.size = newSize;
				if (index < newSize) {
					int next = index + 1;
					int currentSize = this.size;
					System.arraycopy(oldHashes, next, oldHashes, index, currentSize - index);
					Object[] valueArray = this.values;
					System.arraycopy(valueArray, next, valueArray, index, this.size - index);
				}

				// Clears the slot vacated by the shift so the array keeps no stale reference.
				this.values[this.size] = null;
			}
		}
	}
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Matches any Set of equal size whose contains accepts every element; a
		// NullPointerException or ClassCastException from that set's contains counts as unequal.
		if (other instanceof Set) {
			Set set = (Set)other;
			if (this.size != set.size()) {
				return false;
			}
			int i = 0;
			try {
				while (i < this.size) {
					if (!set.contains(this.values[i])) {
						return false;
					}
					i++;
				}
				return true;
			}
			catch (NullPointerException e) {
				return false;
			}
			catch (ClassCastException e) {
				return false;
			}
		}
		else {
			return false;
		}
	}
	public final int hashCode() {
		int[] hashArray = this.hashes;
		int count = this.size;
		int result = 0;
		// Sums the stored hashes, with null counted as 0, which equals the sum of element
		// hashCodes that the Set contract requires.
		for (int i = 0; i < count; i++) {
			result += hashArray[i];
		}
		return result;
	}
	public final boolean isEmpty() {
		return this.size <= 0;
	}
	public final Iterator iterator() {
		// The view objects are created on first use and kept, so later calls reuse them.
		if (this.collections == null) {
			this.collections = new CollectionViews(1, this);
		}
		CollectionViews views = this.collections;
		if (views.elementView == null) {
			views.elementView = new ElementSetView(views, 1);
		}
		return views.elementView.iterator();
	}
	public final boolean remove(Object value) {
		int index = ((value == null) ? this.indexOfNull() : this.indexOfValue(value.hashCode(), value));
		if (index >= 0) {
			this.removeAt(index);
			return true;
		}
		return false;
	}
	public final boolean removeAll(Collection collection) {
		boolean modified = false;
		for (Object value : collection) {
			modified |= this.remove(value);
		}
		return modified;
	}
	public final boolean retainAll(Collection collection) {
		int i = this.size - 1;
		boolean modified = false;
		// Walks from the end so that removeAt, which shifts later elements left, never moves an
		// unvisited element out of reach.
		while (i >= 0) {
			if (!collection.contains(this.values[i])) {
				this.removeAt(i);
				modified = true;
			}
			i--;
		}
		return modified;
	}
	public final int size() {
		return this.size;
	}
	public final Object[] toArray(Object[] array) {
		// A too-short array is replaced by a new one of the same component type; a longer one gets
		// null just after the last element.
		if (array.length < this.size) {
			array = (Object[])Array.newInstance(array.getClass().getComponentType(), this.size);
		}
		System.arraycopy(this.values, 0, array, 0, this.size);
		if (array.length > this.size) {
			array[this.size] = null;
		}
		return array;
	}
	public final String toString() {
		if (this.isEmpty()) {
			return "{}";
		}
		// Capacity guesses about 14 characters per element; a set that contains itself prints
		// (this Set) instead of recursing.
		StringBuilder builder = new StringBuilder(this.size * 14);
		builder.append('{');
		for (int i = 0; i < this.size; ++i) {
			if (i > 0) {
				builder.append(", ");
			}
			Object value = this.values[i];
			if (value != this) {
				builder.append(value);
			} else {
				builder.append("(this Set)");
			}
		}
		builder.append('}');
		return builder.toString();
	}
	public final Object[] toArray() {
		int count = this.size;
		Object[] result = new Object[count];
		System.arraycopy(this.values, 0, result, 0, count);
		return result;
	}
}
