/*
 * Checks a remote JSON release record on a background thread and asks the user once per offered
 * version. It then downloads the APK, verifies its SHA-256, package name, version code and
 * certificates, and hands it to PackageInstaller. The static fields are state shared by check, its
 * dialog callbacks and the Result receiver. An accepted prompt calls check again, which skips the
 * prompt and installs. Result then either opens the system confirmation screen or resets the
 * state.
 */
package ru.elveza.molnii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public final class ApkUpdates {
    /**
     * busy marks a running worker thread and offering holds the activity with a prompt on screen,
     * so neither is started twice. A destroyed activity, whose prompt went without its dismiss
     * listener, no longer counts.
     */
    private static boolean busy;
    private static Activity offering;
    /**
     * last is a throttle time in milliseconds: a future value (now plus an hour or a day)
     * postpones checks, and zero lets the next one run at once. approved and staged hold version
     * codes, with zero meaning none.
     */
    private static long last, approved, staged;

    public static void check(Activity host) {
        // A check runs at most every 300000 ms. For example, after the negative button last is
        // now+3600000, so the difference stays negative for an hour.
        if (busy || (offering != null && !offering.isDestroyed()) || host.isFinishing() || System.currentTimeMillis() - last < 300000) return;
        busy = true;
        last = System.currentTimeMillis();

        new Thread(() -> {
            try {
                // The record is capped at 100000 bytes. A missing "android" object ends the check,
                // and since approved is still zero, no error dialog follows.
                JSONObject metadata = new JSONObject(new String(download("https://updates.example/app-release.json", 100000), "UTF-8")).optJSONObject("android");
                if (metadata == null) return;

                long installed = host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionCode;
                // A version equal to staged is already committed to the installer, so it is not
                // offered again until Result clears staged.
                if (metadata.optLong("versionCode") <= installed || metadata.optLong("versionCode") == staged) return;

                String url = metadata.getString("url"), expected = metadata.getString("sha256");
                // Only the one fixed download URL and a 64-character lowercase hex digest pass;
                // anything else ends the check quietly.
                if (!url.equals("https://updates.example/downloads/app.apk") || !expected.matches("[a-f0-9]{64}")) return;
                long offered = metadata.getLong("versionCode");
                // On the first pass for a version the prompt is shown. The positive button stores
                // the version in approved, clears last and calls check again, so the second pass
                // goes straight to installation.
                if (approved != offered) {
                    offering = host;
                    host.runOnUiThread(() -> {
                        if (host.isFinishing()) { offering = null; return; }
                        AlertDialog d = new AlertDialog.Builder(host).setTitle("Обновить приложение")
                            .setMessage("Доступна новая версия «Молний» " + metadata.optString("versionName", "") + ". Приложение само скачает обновление и откроет установку Android. Аккаунт и данные сохранятся.")
                            .setPositiveButton("Обновить", (dialog, which) -> { approved = offered; offering = null; last = 0; check(host); })
                            .setNegativeButton("Позже", (dialog, which) -> last = System.currentTimeMillis() + 3600000).create();
                        // Cancelling by back or an outside touch postpones like the negative
                        // button, and dismiss always clears offering.
                        d.setOnCancelListener(dialog -> last = System.currentTimeMillis() + 3600000);
                        d.setOnDismissListener(dialog -> offering = null); d.show();
                    });
                    return;
                }
                // Without the install-unknown-apps permission, the user is sent to that settings
                // page. last is reset so the next check after returning proceeds, while the
                // negative button holds off for a day.
                if (!host.getPackageManager().canRequestPackageInstalls()) {
                    host.runOnUiThread(() -> { if (!host.isFinishing()) new AlertDialog.Builder(host).setTitle("Доступно обновление")
                        .setMessage("Разрешите установку обновлений «Молний». Android попросит подтвердить установку новой версии.")
                        .setPositiveButton("Разрешить", (dialog, which) -> { last = 0; host.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + host.getPackageName()))); })
                        .setNegativeButton("Позже", (dialog, which) -> last = System.currentTimeMillis() + 86400000).show(); });
                    return;
                }
                host.runOnUiThread(() -> Toast.makeText(host, "Скачиваем обновление…", Toast.LENGTH_LONG).show());
                byte[] apk = download(url, 104857600);
                StringBuilder actual = new StringBuilder();
                // b & 255 maps the signed byte to 0..255, so %02x gives exactly two lowercase hex
                // digits, the same format required of expected.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) actual.append(String.format("%02x", b & 255));
                if (!expected.equals(actual.toString())) throw new IOException("Checksum");

                // The package must be ours, carry the offered version and be signed with the same certificates.
                File downloaded = File.createTempFile("molnii-update-", ".apk", host.getCacheDir());
                // The bytes go to a temp file because getPackageArchiveInfo takes a path. The file
                // is deleted in finally either way, and the install uses the in-memory bytes.
                try { try (FileOutputStream out = new FileOutputStream(downloaded)) { out.write(apk); }
                    PackageInfo candidate = host.getPackageManager().getPackageArchiveInfo(downloaded.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                    PackageInfo current = host.getPackageManager().getPackageInfo(host.getPackageName(), PackageManager.GET_SIGNATURES);
                    if (candidate == null || !host.getPackageName().equals(candidate.packageName) || candidate.versionCode != metadata.getLong("versionCode") || candidate.signatures == null || !Arrays.equals(candidate.signatures, current.signatures)) throw new IOException("Signature");
                } finally { downloaded.delete(); }

                PackageInstaller installer = host.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(host.getPackageName()); params.setSize(apk.length);
                int id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (OutputStream out = session.openWrite("base.apk", 0, apk.length)) { out.write(apk); session.fsync(out); }
                    Intent result = new Intent(host, Result.class).setAction("ru.elveza.molnii.UPDATE_RESULT");
                    // From API 31 a mutability flag is required; mutable lets the installer add
                    // the status extras that Result reads.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                    // staged is set before commit so a later check does not re-offer this version.
                    // If any step throws, the catch clears it and abandons the session.
                    staged = metadata.getLong("versionCode"); session.commit(PendingIntent.getBroadcast(host, id, result, flags).getIntentSender());
                } catch (Exception e) { staged = 0; installer.abandonSession(id); throw e; }
            } catch (Exception e) {
                // Errors are shown only after the user approved an update, so failures in
                // background discovery stay silent. The next automatic check is delayed one
                // minute.
                if (approved != 0) {
                    approved = 0; staged = 0; last = System.currentTimeMillis() + 60000;
                    host.runOnUiThread(() -> { if (!host.isFinishing()) new AlertDialog.Builder(host).setTitle("Не удалось обновить приложение")
                        .setMessage("Проверьте интернет и повторите. Установленная версия продолжает работать.")
                        .setPositiveButton("Повторить", (dialog, which) -> { last = 0; check(host); }).setNegativeButton("Позже", null).show(); });
                }
            } finally { busy = false; }
        }).start();
    }

    private static byte[] download(String address, int maximum) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so any non-200 answer, 3xx included, fails with "HTTP".
        c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setUseCaches(false); c.setInstanceFollowRedirects(false);
        try { if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP");
            // The limit is checked before each write, so the buffer never exceeds maximum. For
            // example, with maximum 100000 and 90000 bytes buffered, a 32768-byte read throws.
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[32768]; for (int n; (n = in.read(b)) != -1; ) { if (out.size() + n > maximum) throw new IOException("Size"); out.write(b, 0, n); } return out.toByteArray(); }
        } finally { c.disconnect(); }
    }

    public static final class Result extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // Any final status, success or failure, clears staged and approved and delays the next
            // check by a minute. Only pending user action keeps them.
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                staged = 0; approved = 0; last = System.currentTimeMillis() + 60000;
            }
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no activity
                // task to start into.
                if (confirm != null) { confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(confirm); }
            }
        }
    }
}
