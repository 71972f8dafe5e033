/* Stand-in for CameraX (not served by Maven Central): the members that the app calls. */
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
