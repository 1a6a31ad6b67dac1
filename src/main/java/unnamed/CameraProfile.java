package unnamed;

/**
 * The camera profile a ScannerControl is configured with.
 */
public interface CameraProfile {
}
