/*
 * Tests the update check that MainActivity starts on resume, against an HTTP server on this
 * machine that answers silentcam.json with a chosen versionCode and every other path with the body
 * "APK". The silentcam.updateUrl property is pointed at that server and restored after each test.
 * AppUpdater's static fields are cleared by reflection before each test. awaitCheck joins the
 * updater thread and then drains the main looper, so the assertions see the HTTP requests as well
 * as any dialog, install session or toast that results.
 */
package jp.dorlemex.silentcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server handler threads append to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Saved so stopServer can put back whatever value the build set.
     */
    private final String updateUrl = System.getProperty("silentcam.updateUrl");
    private HttpServer server;
    private String base;

    /** An update server on this machine offering versionCode 2, or 1, as silentcam.json. */
    private void serve(int versionCode) throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/";
        server.createContext("/apps/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // With versionCode 2 the manifest is
            // {"versionCode":2,"versionName":"2.0","apkUrl":"…/apps/silentcam.apk"}, and any other
            // path gets the three bytes "APK".
            byte[] body = (path.endsWith("silentcam.json")
                    ? "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode
                            + ".0\",\"apkUrl\":\"" + base + "silentcam.apk\"}"
                    : "APK").getBytes(StandardCharsets.UTF_8);
            // missing.json is answered with 404 but still carries the "APK" body.
            exchange.sendResponseHeaders(path.endsWith("missing.json") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The updater fills %s with its key, which in these tests yields /apps/silentcam.json.
        System.setProperty("silentcam.updateUrl", base + "%s.json");
    }

    /** AppUpdater keeps its state in statics, which outlive a test here: each test starts anew. */
    @Before
    public void resetAppUpdater() throws Exception {
        // The names must match AppUpdater's private statics. started goes back to false and
        // receiver to null.
        for (String name : new String[] {"started", "receiver"}) {
            Field field = AppUpdater.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("started") ? false : null);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperty("silentcam.updateUrl", updateUrl);
    }

    /** Waits for the update checks to end and for what they hand to the screen. */
    private static void awaitCheck() throws InterruptedException {
        // Joins every thread named "AppUpdater", for up to ten seconds each, before running the UI
        // work those threads posted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AppUpdater")) thread.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> start() throws InterruptedException {
        // Granting the camera permission lets onCreate bind the camera. setup then runs through
        // onResume, which starts the check.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class).setup();
        awaitCheck();
        return activity;
    }

    @Test
    public void newerVersionWithoutInstallPermissionOffersTheSettings() throws Exception {
        serve(2);
        ActivityController<MainActivity> activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title shows the versionName taken from the manifest.
        assertEquals("新しい版 2.0 があります", shadowOf(dialog).getTitle().toString());

        // Without install permission, the positive button opens the unknown-sources settings for
        // this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:jp.dorlemex.silentcam"), settings.getData());

        // A second resume checks again. The expected list then holds two manifest requests and no
        // APK download.
        activity.pause().resume();
        awaitCheck();
        assertEquals(List.of("/apps/silentcam.json", "/apps/silentcam.json"), requests);
    }

    @Test
    public void newerVersionWithInstallPermissionIsInstalledThroughASession() throws Exception {
        serve(2);
        // With install permission the APK is fetched right after the manifest, without a dialog.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        start();
        assertEquals(List.of("/apps/silentcam.json", "/apps/silentcam.apk"), requests);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int session = installer.getAllSessions().get(0).getSessionId();

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status must start the confirmation intent carried in EXTRA_INTENT.
        sendStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertSame(confirm, shadowOf(app).getNextStartedActivity());

        int toasts = ShadowToast.shownToastCount();
        // An aborted status must show no toast.
        sendStatus(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A failed session must show the failure toast once the looper runs.
        shadowOf(installer).setSessionFails(session);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更新をインストールできませんでした", ShadowToast.getTextOfLatestToast());
    }

    private void sendStatus(int status, Intent confirm) {
        // The action must match the one AppUpdater listens for. setPackage keeps the broadcast
        // inside this app.
        app.sendBroadcast(new Intent("jp.dorlemex.silentcam.APP_UPDATE_STATUS")
                .setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sameVersionOrMissingManifestLeavesTheAppAlone() throws Exception {
        serve(1);
        ActivityController<MainActivity> activity = start();
        assertEquals(List.of("/apps/silentcam.json"), requests);

        // Clears the updater statics, as between tests, and then points the URL at a path the
        // server answers with 404.
        resetAppUpdater();
        System.setProperty("silentcam.updateUrl", base + "missing.json");
        activity.pause().resume();
        awaitCheck();
        assertEquals("/apps/missing.json", requests.get(1));
        // Neither an equal version nor a missing manifest may show a dialog or a toast, or finish
        // the activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(activity.get().isFinishing());
    }
}
