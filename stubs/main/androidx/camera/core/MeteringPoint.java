/* Stand-in for CameraX (not served by Maven Central): the members that the app calls. */
package androidx.camera.core;

/** A point of the preview, normalised to 0..1. */
public class MeteringPoint {
    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
