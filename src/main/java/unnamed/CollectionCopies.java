package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionCopies {
    private CollectionCopies() {
    }

    public static List toList(Collection elements) {
        return new ArrayList<>(elements);
    }
}
