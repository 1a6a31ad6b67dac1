package unnamed;

/**
 * Hears what a ScannerControl scans.
 */
public interface ScanListener {
}
