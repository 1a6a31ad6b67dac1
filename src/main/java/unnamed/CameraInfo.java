package unnamed;

/**
 * A camera found on the device: its id, which way it faces and its horizontal field of view in
 * radians (0 when unknown).
 */
public final class CameraInfo {
    public final String id;
    public final String facing;
    public final Double fieldOfView;

    public CameraInfo(String id, String facing, double fieldOfView) {
        this.id = id;
        this.facing = facing;
        this.fieldOfView = fieldOfView;
    }
}
