/*
 * Works the MainActivity controls through their views on a freshly started activity. Each test
 * reads back the camera provider's bound lens selector and use cases, the ImageCapture flash and
 * capture modes, the flash icon and the focus metering point. Every click is followed by draining
 * the main looper, because bindCamera finishes in a listener that runs there.
 */
package jp.dorlemex.silentcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.MeteringPoint;

import java.time.Duration;

import jp.dorlemex.silentcam.databinding.ActivityMainBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private ActivityMainBinding binding;

    @Before
    public void startApp() {
        binding = MainActivityTest.binding(MainActivityTest.start());
    }

    private static ImageCapture capture() throws Exception {
        // Index 1 is the ImageCapture, because bindCamera binds the preview first. It is read
        // again after each click, since a rebind creates a new instance.
        return (ImageCapture) MainActivityTest.provider().boundUseCases.get(1);
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int flashIcon() {
        // Shows which drawable resource cycleFlash last set on the button.
        return shadowOf(binding.flashButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void flashButtonCyclesAutoOnOff() throws Exception {
        // A new activity starts in AUTO, and three clicks go ON, OFF and back to AUTO with the
        // matching icons.
        assertEquals(ImageCapture.FLASH_MODE_AUTO, capture().getFlashMode());
        click(binding.flashButton);
        assertEquals(ImageCapture.FLASH_MODE_ON, capture().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, flashIcon());
        click(binding.flashButton);
        assertEquals(ImageCapture.FLASH_MODE_OFF, capture().getFlashMode());
        assertEquals(R.drawable.ic_flash_off, flashIcon());
        click(binding.flashButton);
        assertEquals(ImageCapture.FLASH_MODE_AUTO, capture().getFlashMode());
        assertEquals(R.drawable.ic_flash_auto, flashIcon());
    }

    @Test
    public void flipButtonSwitchesLensKeepingFlashAndQuality() throws Exception {
        // Flash ON and high quality are set before flipping, and the rebuilt capture must still
        // carry both.
        click(binding.flashButton);
        click(binding.qualityButton);
        click(binding.flipButton);
        assertSame(CameraSelector.DEFAULT_FRONT_CAMERA, MainActivityTest.provider().boundSelector);
        assertEquals(ImageCapture.FLASH_MODE_ON, capture().getFlashMode());
        assertEquals(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY, capture().getCaptureMode());
        click(binding.flipButton);
        assertSame(CameraSelector.DEFAULT_BACK_CAMERA, MainActivityTest.provider().boundSelector);
    }

    @Test
    public void qualityButtonSwitchesCaptureModeAndShowsIt() throws Exception {
        assertEquals(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY, capture().getCaptureMode());
        // Turning both modes on gives the label "高画質・画面補正", and turning quality off leaves "画面補正".
        click(binding.qualityButton);
        click(binding.screenButton);
        assertEquals(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY, capture().getCaptureMode());
        assertTrue(binding.qualityButton.isSelected());
        assertEquals("高画質・画面補正", binding.modeLabel.getText().toString());
        click(binding.qualityButton);
        assertEquals(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY, capture().getCaptureMode());
        assertEquals("画面補正", binding.modeLabel.getText().toString());
    }

    @Test
    public void tapOnPreviewFocusesThereAndShowsTheRing() throws Exception {
        View preview = binding.preview;
        long now = SystemClock.uptimeMillis();
        // Sends a DOWN then an UP at (100, 200). Only the UP triggers focusAt.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200, 0));

        View ring = binding.focusRing;
        assertEquals(View.VISIBLE, ring.getVisibility());
        // Adding back half the ring size must land on the tap point.
        assertEquals(100f, ring.getX() + ring.getLayoutParams().width / 2f, 0.01f);
        assertEquals(200f, ring.getY() + ring.getLayoutParams().height / 2f, 0.01f);
        MeteringPoint point = MainActivityTest.provider().camera.focusMeteringAction
                .getMeteringPointsAf().get(0);
        // The metering point is the tap divided by the preview size.
        assertEquals(100f / preview.getWidth(), point.getX(), 0.001f);
        assertEquals(200f / preview.getHeight(), point.getY(), 0.001f);

        // One second passes the 800 ms hide delay, so the ring must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, ring.getVisibility());
    }
}
