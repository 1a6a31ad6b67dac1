package androidx.window.sidecar;

/**
 * Stand-in for the window sidecar's interface (a device feature); no device here has one.
 */
public interface SidecarInterface {
}
