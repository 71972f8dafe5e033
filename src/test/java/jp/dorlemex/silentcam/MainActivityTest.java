/*
 * Checks the launcher path and the denied-permission branch of MainActivity. It also holds static
 * helpers that ControlsTest and PhotoTest share: provider returns the process-wide camera
 * provider, binding re-creates the view binding from the content view, and start builds and
 * resumes the activity with the camera permission granted.
 */
package jp.dorlemex.silentcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import jp.dorlemex.silentcam.databinding.ActivityMainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static ProcessCameraProvider provider() throws Exception {
        // get blocks until the provider future completes.
        return ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get();
    }

    static ActivityMainBinding binding(Activity activity) {
        // Child 0 of android.R.id.content is the root that onCreate passed to setContentView.
        return ActivityMainBinding.bind(
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Starts the app with the camera permission granted. */
    static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherStartsTheMainScreenAndBindsTheCameraToThePreview() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ActivityMainBinding binding = binding(activity);
        assertNotNull(binding.statusText);

        ProcessCameraProvider provider = provider();
        // A fresh start binds the back camera, with the preview drawing into the preview view and
        // the ImageCapture bound second.
        assertSame(CameraSelector.DEFAULT_BACK_CAMERA, provider.boundSelector);
        Preview preview = (Preview) provider.boundUseCases.get(0);
        assertSame(binding.preview.getSurfaceProvider(), preview.getSurfaceProvider());
        assertTrue(provider.boundUseCases.get(1) instanceof ImageCapture);
    }

    @Test
    public void refusedCameraPermissionSaysSoInStatusText() throws Exception {
        // No grant here, so onCreate asks for the permission instead of binding.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears use cases already held by the shared provider, so the final isEmpty check
        // reflects only this denial.
        provider().unbindAll();
        // Reads the request code the activity actually used rather than repeating its value.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals("カメラの権限がないため、カメラを使えません",
                binding(activity).statusText.getText().toString());
        assertTrue(provider().boundUseCases.isEmpty());
    }
}
