package unnamed;

/**
 * A sidecar API version: major.minor.patch and a description. DEFAULT is the version this code
 * was written for.
 */
public final class SidecarVersion {
    public static final SidecarVersion DEFAULT = new SidecarVersion(1, 0, 0, "");

    public final int major;
    public final int minor;
    public final int patch;
    public final String description;

    public SidecarVersion(int major, int minor, int patch, String description) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.description = description;
    }
}
