/*
 * Takes pictures end to end. A PhotoLibrary provider is registered under the MediaStore authority
 * so that save writes into it. shoot places the scene on ImageCapture, presses the shutter and
 * polls until the worker has finished. The tests cover a plain photo saved byte for byte, a
 * screen-fix shot whose stripes must shrink, and a capture error shown in the status text.
 */
package jp.dorlemex.silentcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.camera.core.ImageCapture;

import java.nio.file.Files;
import java.time.Duration;

import jp.dorlemex.silentcam.databinding.ActivityMainBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import phone.PhotoLibrary;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    private PhotoLibrary library;
    private ActivityMainBinding binding;

    @Before
    public void startApp() {
        System.clearProperty("camera.scene");
        // Registered under MediaStore.AUTHORITY, so the contentResolver calls in save reach this
        // library.
        library = Robolectric.setupContentProvider(PhotoLibrary.class, MediaStore.AUTHORITY);
        binding = MainActivityTest.binding(MainActivityTest.start());
    }

    /** Presses the shutter with the scene before the camera and waits until the work is done. */
    private void shoot(byte[] scene) throws InterruptedException {
        ImageCapture.scene = scene;
        binding.shutterButton.performClick();
        // Both are shown at once by the click itself, before any capture work runs.
        assertEquals(View.VISIBLE, binding.holdHint.getVisibility());
        assertEquals(View.VISIBLE, binding.flashOverlay.getVisibility());
        // Polls for up to 600 rounds of 50 ms, or 30 s. The real sleep lets the worker thread run,
        // and idleFor runs the runOnUiThread work it posts.
        for (int i = 0; i < 600 && binding.holdHint.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.GONE, binding.holdHint.getVisibility());
        // One second passes the 100 ms overlay delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, binding.flashOverlay.getVisibility());
    }

    @Test
    public void plainPhotoIsSavedAsTaken() throws Exception {
        byte[] photo = ScreenEnhancerTest.plainPhoto();
        shoot(photo);
        assertEquals("保存しました", binding.statusText.getText().toString());
        assertEquals("Pictures/SilentCam",
                library.values.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Without screen fix the plain photo comes back Untouched, so the original bytes are
        // written.
        assertArrayEquals(photo, Files.readAllBytes(library.photos.get(0).toPath()));
    }

    @Test
    public void screenFixSavesTheStripedScreenCorrected() throws Exception {
        binding.screenButton.performClick();
        assertTrue(binding.screenButton.isSelected());
        assertEquals("画面補正", binding.modeLabel.getText().toString());
        byte[] screen = ScreenEnhancerTest.stripedScreen();
        shoot(screen);
        assertEquals("画面を補正し、縞を除去して保存しました", binding.statusText.getText().toString());
        byte[] saved = Files.readAllBytes(library.photos.get(0).toPath());
        // Correction must cut the stripe amplitude to below a quarter of its captured value.
        assertTrue(ScreenEnhancerTest.stripeAmplitude(saved)
                < ScreenEnhancerTest.stripeAmplitude(screen) / 4);

        binding.screenButton.performClick();
        assertFalse(binding.screenButton.isSelected());
        // With no mode on, the label is empty.
        assertEquals("", binding.modeLabel.getText().toString());
    }

    @Test
    public void withNoSceneTheCaptureErrorShows() throws Exception {
        // With no scene the capture fails, so the onError message is shown and nothing is saved.
        shoot(null);
        assertEquals("撮影できませんでした: no picture before the camera",
                binding.statusText.getText().toString());
        assertTrue(library.photos.isEmpty());
    }
}
