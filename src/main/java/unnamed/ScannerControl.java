/*
 * Contract for driving a camera scanner from outside: torch, surfaces, geometry, zoom, focus, mode
 * and a scan listener. Only signatures are declared here.
 */
package unnamed;

public interface ScannerControl {
    void setTorch(boolean enabled);

    void bindSurface(SurfaceHandle surface);

    void setFocusPoint(int index, double x, double y);

    void setSize(int width, int height);

    void unbindSurface(SurfaceHandle surface);

    long getSurfaceId(SurfaceHandle surface);

    void configure(CameraSettings settings, CameraProfile profile);

    void setMode(int mode);

    void setListener(ScanListener listener);

    void setZoom(int zoom);

    boolean isRunning();
}
