/* Stand-in for CameraX (not served by Maven Central): the members that the app calls. */
package androidx.camera.core;

import java.util.List;

public final class FocusMeteringAction {
    private final List<MeteringPoint> pointsAf;

    private FocusMeteringAction(MeteringPoint point) {
        pointsAf = List.of(point);
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return pointsAf;
    }

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point);
        }
    }
}
