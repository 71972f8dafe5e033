/* Stand-in for CameraX (not served by Maven Central): the members that the app calls. */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** Stand-in only: what the camera was last bound with, and the bound camera. */
    public CameraSelector boundSelector;
    public final List<UseCase> boundUseCases = new ArrayList<>();
    public BoundCamera camera;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(
            LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        boundSelector = cameraSelector;
        for (UseCase useCase : useCases) boundUseCases.add(useCase);
        camera = new BoundCamera();
        return camera;
    }

    public void unbindAll() {
        boundUseCases.clear();
        boundSelector = null;
        camera = null;
    }

    /** Stand-in only: the device keeps the last focus and metering it was told to start. */
    public static final class BoundCamera implements Camera, CameraControl {
        public FocusMeteringAction focusMeteringAction;

        @Override public CameraControl getCameraControl() {
            return this;
        }

        @Override public ListenableFuture<FocusMeteringResult> startFocusAndMetering(
                FocusMeteringAction action) {
            focusMeteringAction = action;
            return Futures.immediateFuture(new FocusMeteringResult());
        }
    }
}
