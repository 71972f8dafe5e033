/* Stand-in for CameraX (not served by Maven Central): the members that the app calls. */
package androidx.camera.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int ERROR_CAPTURE_FAILED = 2;

    /**
     * The camera device's stand-in: the picture before the lens, as JPEG bytes. When null, the
     * JPEG file that the system property camera.scene names; with neither, a capture fails.
     */
    public static volatile byte[] scene;

    private final int captureMode;
    private volatile int flashMode;

    private ImageCapture(int captureMode, int flashMode) {
        this.captureMode = captureMode;
        this.flashMode = flashMode;
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    /**
     * Unlike CameraX, which captures from the bound camera and fails when the use case is unbound,
     * this needs no binding: it delivers scene or the file that camera.scene names as one JPEG
     * plane, and reports ERROR_CAPTURE_FAILED when neither gives bytes.
     */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        executor.execute(() -> {
            byte[] jpeg = scene;
            String file = System.getProperty("camera.scene");
            try {
                if (jpeg == null && file != null) jpeg = Files.readAllBytes(Paths.get(file));
            } catch (IOException e) {
                callback.onError(new ImageCaptureException(ERROR_CAPTURE_FAILED, e.toString(), e));
                return;
            }
            if (jpeg == null) {
                callback.onError(new ImageCaptureException(
                        ERROR_CAPTURE_FAILED, "no picture before the camera", null));
                return;
            }
            ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            callback.onCaptureSuccess(new ImageProxy() {
                @Override public PlaneProxy[] getPlanes() {
                    return new PlaneProxy[] {() -> buffer};
                }

                // Closing frees nothing here, unlike CameraX, where it hands the image back to the
                // camera.
                @Override public void close() {}
            });
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {}
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        private int flashMode = FLASH_MODE_OFF;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode, flashMode);
        }
    }
}
