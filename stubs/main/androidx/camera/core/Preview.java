/* Stand-in for CameraX (not served by Maven Central): the members that the app calls. */
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Where the preview's frames go; the stand-in camera sends none. */
    public interface SurfaceProvider {}

    private SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
