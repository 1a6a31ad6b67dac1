/*
 * Iterates the views' set in storage order: the iterator reads set.values while its index is below
 * set.size, and remove passes the last returned index to the set's removeAt.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The elements of the views' set, in storage order; an iterator's remove takes the element it
 * gave last out of the set.
 */
public final class ElementSetView implements Iterable {
    public final CollectionViews views;
    public final int kind;

    public ElementSetView(CollectionViews views, int kind) {
        this.views = views;
        this.kind = kind;
    }

    @Override
    public final Iterator iterator() {
        HashedObjectSet set = views.set;
        return new Iterator() {
            int next;
            boolean removable;

            @Override
            public boolean hasNext() {
                return next < set.size;
            }

            @Override
            public Object next() {
                if (next >= set.size) {
                    throw new NoSuchElementException();
                }
                removable = true;
                return set.values[next++];
            }

            @Override
            public void remove() {
                if (!removable) {
                    throw new IllegalStateException();
                }
                // Clearing the flag makes a second remove without a next call in between throw.
                removable = false;
                // next is stepped back first, so it names the element just returned and that index
                // is read again by the following next.
                set.removeAt(--next);
            }
        };
    }
}
