package unnamed;

/**
 * A lens that a camera session offers: the camera id, its facing, its zoom next to the main lens
 * of the same facing, and whether it is that main lens.
 */
public final class CameraLens {
    public final String id;
    public final String facing;
    public final float zoom;
    public final boolean main;

    public CameraLens(String id, String facing, float zoom, boolean main) {
        this.id = id;
        this.facing = facing;
        this.zoom = zoom;
        this.main = main;
    }
}
