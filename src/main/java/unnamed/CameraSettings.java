package unnamed;

/**
 * The settings a ScannerControl is configured with.
 */
public interface CameraSettings {
}
