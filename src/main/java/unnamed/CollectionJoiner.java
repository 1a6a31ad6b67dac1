package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * Copies and joins collections.
 */
public final class CollectionJoiner {
    private CollectionJoiner() {
    }

    /** A new list with the elements, so the source can change while the copy is walked. */
    public static List toList(Collection elements) {
        return new ArrayList<>(elements);
    }

    /**
     * Joins the elements with the separator. Null prefix and postfix are empty, a null transform
     * uses each element's text; the mask is the caller's record of which of these it left out.
     */
    public static String joinToString(Iterable elements, CharSequence separator, CharSequence prefix, CharSequence postfix,
                                      Function<Object, CharSequence> transform, int mask) {
        StringBuilder joined = new StringBuilder(prefix == null ? "" : prefix);
        boolean first = true;
        for (Object element : elements) {
            if (!first) joined.append(separator);
            first = false;
            joined.append(transform == null ? String.valueOf(element) : transform.apply(element));
        }
        return joined.append(postfix == null ? "" : postfix).toString();
    }
}
