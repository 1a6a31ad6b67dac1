package unnamed;

/**
 * A surface a ScannerControl draws its preview on.
 */
public interface SurfaceHandle {
}
