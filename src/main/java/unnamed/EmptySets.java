/*
 * A set with no elements, shared through INSTANCE: size is 0 and iteration uses
 * Collections.emptyIterator, so AbstractSet's queries find nothing.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * The shared empty set.
 */
public final class EmptySets extends AbstractSet<Object> implements Serializable {
    public static final EmptySets INSTANCE = new EmptySets();

    @Override
    public Iterator<Object> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}
