/*
 * Checks an update manifest on a server and, when its versionCode is greater than the installed
 * one, streams the APK into a PackageInstaller session and commits it. check starts a background
 * thread that runs run. run fetches the manifest through get and open, compares versions, and then
 * either shows a dialog asking for the unknown-sources permission on the UI thread or calls
 * install. install reports the commit outcome through a PendingIntent from statusReceiver, whose
 * receiver is registered once and kept in a static field. The static started flag stops repeated
 * checks and is cleared only when the dialog cannot be shown or its settings button is pressed.
 */
package jp.dorlemex.silentcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * アプリ自動アップデータ。
 *
 * サーバ上のマニフェストを見て現在より新しければ PackageInstaller のセッションでインストールする。
 * 初回だけ「この提供元のアプリを許可」をオンにしてもらう必要がある。
 *
 * マニフェスト形式:
 * { "versionCode":..., "versionName":"...", "apkUrl":"https://.../xxx.apk" }
 */
public final class AppUpdater {

    private static final String TAG = "AppUpdater";
    private static final String MANIFEST_URL =
            "https://files.camera-vendor.example/apps/%s.json";

    private AppUpdater() {}

    /**
     * Set in check before the worker starts; once set, later checks do nothing until
     * askInstallPermission clears it, and a check that fails with an exception leaves it set for
     * the rest of the process.
     */
    private static boolean started = false;
    /**
     * Created and registered on the first statusReceiver call and reused afterwards, so every
     * commit in this process reports to the same receiver on the application context.
     */
    private static BroadcastReceiver receiver = null;

    /** Activity から呼ぶ。一度起動したら二重起動しない */
    public static void check(Activity activity, String slug) {
        if (started) return;
        started = true;
        // The installer session and the broadcast receiver use the application context, which
        // outlives the activity; the activity is still passed on because the dialog and toasts
        // need it.
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            try {
                run(activity, app, slug);
            } catch (Exception e) {
                Log.w(TAG, "update check failed", e);
            }
        }, TAG).start();
    }

    private static void run(Activity activity, Context app, String slug) throws Exception {
        // 更新サーバの場所は設定 silentcam.updateUrl で差し替えられる
        String url = System.getProperty("silentcam.updateUrl", MANIFEST_URL);
        // The URL is a format pattern whose %s receives slug, so slug "cam" gives
        // .../apps/cam.json; the whole body is read into memory and decoded as UTF-8, and a
        // manifest without versionCode makes getLong throw, which the thread only logs.
        JSONObject m = new JSONObject(new String(get(String.format(url, slug)),
                StandardCharsets.UTF_8));
        // Remote 13 against local 12 continues to the update, while remote 12 against local 12
        // stops at the next check.
        long remote = m.getLong("versionCode");
        long local = installedVersionCode(app);
        if (remote <= local) return;            // 最新ならおとなしく何もしない
        // versionName is used only for display; when it is absent the numeric code is shown
        // instead, for example "13".
        String vname = m.optString("versionName", String.valueOf(remote));
        Log.i(TAG, "update available: " + local + " -> " + remote);
        // 提供元パッケージのインストール許可が必要
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            // The dialog has to be built on the UI thread; returning here means nothing is
            // downloaded on this check, so check must run again after permission is granted.
            activity.runOnUiThread(() -> askInstallPermission(activity, vname));
            return;
        }
        toast(activity, "新しい版 " + vname + " をダウンロード中…");
        // apkUrl is read with getString, so a manifest without it throws here, after the download
        // toast has already been posted.
        install(app, m.getString("apkUrl"));
    }

    private static long installedVersionCode(Context app) throws Exception {
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // getLongVersionCode includes versionCodeMajor in its upper bits, so the value compares
        // correctly against the manifest's long.
        return pi.getLongVersionCode();
    }

    private static void askInstallPermission(Activity activity, String vname) {
        // This runs later on the UI thread, when the activity may already be gone; clearing
        // started here lets a later check retry instead of staying blocked.
        if (activity.isFinishing() || activity.isDestroyed()) {
            started = false;
            return;
        }
        // The negative button only dismisses the dialog and leaves started set, so no further
        // check runs in this process.
        new AlertDialog.Builder(activity)
            .setTitle("新しい版 " + vname + " があります")
            .setMessage("自動で更新するには、次の画面で「この提供元のアプリを許可」を"
                    + "オンにして戻ってください。（最初の 1 回だけ）")
            .setPositiveButton("設定を開く", (d, w) -> {
                // check() を再度通せるようにする
                started = false;
                // The package: URI opens the unknown-sources toggle for this app itself.
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(i);
            })
            .setNegativeButton("あとで", null)
            .show();
    }

    /** APK をセッションに書き込んでコミットする。失敗したらセッションを破棄する */
    private static void install(Context app, String apkUrl) throws Exception {
        // setAppPackageName ties the session to this app's own package, so the install fails if
        // the downloaded APK declares a different package.
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        // The session id is kept outside the try so the catch can abandon the session if opening,
        // downloading or committing throws.
        int sid = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sid)) {
            HttpURLConnection conn = open(apkUrl);
            try (InputStream in = conn.getInputStream();
                    OutputStream out = session.openWrite("update.apk", 0, -1)) {
                // The APK is copied in 64 KiB chunks straight into the session, with length -1 for
                // unknown, so the whole file never sits in memory.
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync pushes the written bytes to storage before the stream closes and the
                // session is committed.
                session.fsync(out);
            } finally {
                // disconnect also runs when reading fails, and the exception then reaches the
                // outer catch.
                conn.disconnect();
            }
            // commit does not wait for the install; the result arrives later as a broadcast to the
            // receiver set up by statusReceiver.
            session.commit(statusReceiver(app).getIntentSender());
        } catch (Exception e) {
            // The staged session is discarded before the error is rethrown for the worker thread
            // to log.
            installer.abandonSession(sid);
            throw e;
        }
    }

    /** コミット結果をブロードキャストで受ける */
    private static PendingIntent statusReceiver(Context app) {
        // Prefixing the package name keeps this action apart from other apps' broadcasts.
        String action = app.getPackageName() + ".APP_UPDATE_STATUS";
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    // A broadcast without a status extra is treated as a plain failure.
                    int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_FAILURE);
                    // PENDING_USER_ACTION carries the system's confirmation screen as an extra
                    // intent; NEW_TASK is needed because it is started from a non-activity
                    // context.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        // ユーザー操作が必要ならシステムの同意画面を出す
                        Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            c.startActivity(confirm);
                        }
                    } else if (status != PackageInstaller.STATUS_SUCCESS) {
                        Log.w(TAG, "install failed: " + status + " "
                                + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                        // An aborted status, such as the user cancelling the confirmation, is only
                        // logged; any other failure also shows a toast.
                        if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                            Toast.makeText(c, "更新をインストールできませんでした",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it, including the one the installer sends through this app's
            // PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receiver, new IntentFilter(action),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                // 33 未満は非公開にできないので、署名が同じアプリだけが送れる権限を求める
                app.registerReceiver(receiver, new IntentFilter(action),
                        app.getPackageName() + ".permission.APP_UPDATE_STATUS", null);
            }
        }
        // setPackage makes the broadcast explicit to this app.
        Intent i = new Intent(action).setPackage(app.getPackageName());
        // From API 31 the flag must be MUTABLE so the installer can add its status extras; with
        // request code 0, FLAG_UPDATE_CURRENT reuses one PendingIntent for every commit.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(app, 0, i, flags);
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 30 s for each read.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(30_000);
        // Asks intermediate caches for a fresh copy, so a newly published manifest is seen at
        // once.
        conn.setRequestProperty("Cache-Control", "no-cache");
        // Only status 200 is accepted; any other code, including other 2xx codes, throws with the
        // code and URL, and the worker thread logs it.
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            throw new IllegalStateException("HTTP " + conn.getResponseCode() + " " + url);
        }
        return conn;
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection conn = open(url);
        // Buffers the whole response in memory, which suits the small manifest; the APK goes
        // through install instead.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    private static void toast(Activity a, String msg) {
        // Posting to the UI thread lets the worker thread call this.
        a.runOnUiThread(() ->
                Toast.makeText(a.getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
