/*
 * JUnit tests for HashedObjectSet, a Set whose internal hashes array is visible to the tests. They
 * cover growth from capacity 0 and shrinking after removals, and elements that share a hash. They
 * also check that null is kept apart from elements whose hash is 0, that equality and hash code
 * agree with java.util.HashSet in both directions, and that removal works through the iterator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.Test;

public class HashedObjectSetTest {
    /** Unequal elements that all share one hash. */
    record Same(int id) {
        @Override public int hashCode() {
            return 7;
        }
    }

    @Test
    public void addsRemovesGrowsAndShrinks() {
        // A starting capacity of 0 still accepts adds, so the table must grow from empty.
        HashedObjectSet set = new HashedObjectSet(0);
        for (int i = 0; i < 40; i++) assertTrue(set.add("e" + i));
        // A duplicate add returns false and leaves the size at 40.
        assertFalse(set.add("e5"));
        assertEquals(40, set.size());
        for (int i = 0; i < 40; i++) assertTrue(set.contains("e" + i));
        int grown = set.hashes.length;
        for (int i = 0; i < 35; i++) assertTrue(set.remove("e" + i));
        assertFalse(set.remove("e0"));
        // After 35 of 40 removals only 5 remain, and the array is shorter than at its peak.
        assertTrue(set.hashes.length < grown);
        assertEquals(new HashSet<>(Arrays.asList("e35", "e36", "e37", "e38", "e39")), set);
    }

    @Test
    public void findsEachOfEqualHashes() {
        // All six elements hash to 7, so each lookup must fall back on equals to tell them apart.
        HashedObjectSet set = new HashedObjectSet(4);
        for (int i = 0; i < 6; i++) set.add(new Same(i));
        assertFalse(set.add(new Same(3)));
        assertTrue(set.remove(new Same(0)));
        assertTrue(set.contains(new Same(5)));
        assertFalse(set.contains(new Same(0)));
        assertEquals(5, set.size());
    }

    @Test
    public void keepsNullApartFromZeroHash() {
        HashedObjectSet set = new HashedObjectSet(0);
        assertTrue(set.add(0));
        // Integer 0 hashes to 0, so this checks that a zero hash is not taken for null.
        assertFalse(set.contains(null));
        assertTrue(set.add(null));
        assertFalse(set.add(null));
        assertTrue(set.remove(null));
        assertFalse(set.contains(null));
        assertTrue(set.contains(0));
    }

    @Test
    public void equalsOtherSetsBothWays() {
        HashedObjectSet set = new HashedObjectSet(0);
        set.addAll(Arrays.asList("a", "b", null));
        HashSet<String> same = new HashSet<>(Arrays.asList(null, "b", "a"));
        assertEquals(same, set);
        assertEquals(set, same);
        // Matching HashSet's hash code with a null element means null adds 0 to the sum.
        assertEquals(same.hashCode(), set.hashCode());
        assertNotEquals(set, new HashSet<>(Arrays.asList("a", "b", "c")));
        // A List with the same elements is not equal because it is not a Set.
        assertNotEquals(set, Arrays.asList("a", "b", null));
    }

    @Test
    public void iteratorRemovesWhatItGave() {
        HashedObjectSet set = new HashedObjectSet(0);
        set.addAll(Arrays.asList("a", "b", "c"));
        for (Iterator it = set.iterator(); it.hasNext(); ) if (!"b".equals(it.next())) it.remove();
        assertEquals(new HashSet<>(Arrays.asList("b")), set);
    }
}
