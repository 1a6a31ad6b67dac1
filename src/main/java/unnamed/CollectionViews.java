package unnamed;

/**
 * The views a HashedObjectSet hands out, each made on first use (kind 1: a set's views).
 */
public final class CollectionViews {
    public final int kind;
    public final HashedObjectSet set;
    public ElementSetView elementView;

    public CollectionViews(int kind, HashedObjectSet set) {
        this.kind = kind;
        this.set = set;
    }
}
