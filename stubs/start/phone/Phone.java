/*
 * The start: runs the phone's part of the app under Robolectric, as a user would (see README).
 * Launches the manifest's launcher activity with the camera permission granted, taps the views
 * named in -Dtaps= (a touch at each view's centre), waits for the work each tap starts, prints
 * the screen's texts, the camera's settings and each saved photo (in target/photos), and writes
 * target/screen.png. Not picked by surefire's default run.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhotoLibrary library = Robolectric.setupContentProvider(PhotoLibrary.class, MediaStore.AUTHORITY);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        settle(activity);

        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.isBlank()) continue;
            View view = activity.findViewById(
                    app.getResources().getIdentifier(name.trim(), "id", app.getPackageName()));
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            System.out.println("tap: " + name);
            settle(activity);
        }

        printTexts(root);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        ProcessCameraProvider camera = ProcessCameraProvider.getInstance(app).get();
        for (UseCase useCase : camera.boundUseCases) {
            if (useCase instanceof ImageCapture) {
                ImageCapture capture = (ImageCapture) useCase;
                System.out.println("camera: lens "
                        + (camera.boundSelector == CameraSelector.DEFAULT_FRONT_CAMERA ? "front" : "back")
                        + ", flash " + new String[] {"auto", "on", "off"}[capture.getFlashMode()]
                        + ", " + new String[] {"maximize quality", "minimize latency"}[capture.getCaptureMode()]);
            }
        }
        for (File photo : library.photos) System.out.println("photo: " + photo);

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    /** Lets the app's threads answer, then waits while the hold-still hint shows (at most a minute). */
    private static void settle(Activity activity) throws InterruptedException {
        View holdHint = activity.findViewById(activity.getResources()
                .getIdentifier("holdHint", "id", activity.getPackageName()));
        long end = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } while (holdHint.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println(view.getResources().getResourceEntryName(view.getId())
                    + (view.isSelected() ? " [on]" : "") + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
