/* Stand-in for CameraX (not served by Maven Central): the members that the app calls. */
package androidx.camera.core;

import android.graphics.PointF;

public abstract class MeteringPointFactory {
    public final MeteringPoint createPoint(float x, float y) {
        PointF p = convertPoint(x, y);
        return new MeteringPoint(p.x, p.y);
    }

    protected abstract PointF convertPoint(float x, float y);
}
