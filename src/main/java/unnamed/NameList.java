package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list being built, such as the URIs of picked or shared files.
 */
public final class NameList extends ArrayList<Object> {
    public NameList() {
    }

    public NameList(Collection<?> elements) {
        super(elements);
    }
}
