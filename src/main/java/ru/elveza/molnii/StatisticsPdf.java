/*
 * Lets a page from one allowed origin ask, through a web message listener, for a statistics PDF
 * export. The request's fields become query parameters, and the WebView's cookies for the endpoint
 * are sent with a download that runs on a worker thread into the cache directory. Back on the UI
 * thread, the system document-creation picker opens, and the host activity must pass its result to
 * activityResult, which copies the cached file to the chosen place on another thread. While busy
 * is set, new requests are refused; pending holds the cached file from picker launch until its
 * result.
 */
package ru.elveza.molnii;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class StatisticsPdf {

    private static final String ENDPOINT = "https://team-app.example/api/statistics-export.pdf";
    private static final String ORIGIN = "https://team-app.example";
    /**
     * Captures the extended filename value up to the next semicolon, e.g. "attachment;
     * filename*=UTF-8''Match%20stats.pdf" yields "Match%20stats.pdf", which Uri.decode turns into
     * "Match stats.pdf"; a plain filename= parameter is not matched.
     */
    private static final Pattern NAME = Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE);

    private final Activity activity;
    private boolean busy;
    private File pending;

    StatisticsPdf(Activity activity, WebView webView) {
        this.activity = activity;
        // Without listener support the page gets no MolniiStatisticsPdf object, and the cache
        // cleanup below is skipped too.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // Drop cached exports older than a day.
        File[] leftovers = activity.getCacheDir().listFiles((dir, name) ->
                name.startsWith("statistics-") && name.endsWith(".pdf"));
        if (leftovers != null) for (File leftover : leftovers) {
            // 86_400_000 ms is 24 × 60 × 60 × 1000, one day; only files with the prefix and suffix
            // that createTempFile uses below are considered.
            if (leftover.lastModified() < System.currentTimeMillis() - 86_400_000L) leftover.delete();
        }
        WebViewCompat.addWebMessageListener(webView, "MolniiStatisticsPdf",
                Collections.singleton(ORIGIN),
                (view, message, origin, isMainFrame, replyProxy) -> {
                    // Rechecks the frame and origin the message came from, so subframes and other
                    // origins are ignored.
                    if (!isMainFrame || !ORIGIN.equals(origin.toString())) return;
                    if (busy) {
                        notice("Дождитесь сохранения текущего PDF.");
                        return;
                    }
                    try {
                        // A parse failure here or a malformed URL below falls to the catch, which
                        // shows an error without starting a download.
                        JSONObject request = new JSONObject(message.getData());
                        Uri.Builder api = Uri.parse(ENDPOINT).buildUpon();
                        // Only these keys are forwarded, and absent ones are skipped, e.g.
                        // {"scope":"match","matchId":"7"} adds ?scope=match&matchId=7.
                        for (String key : new String[]{"scope", "matchId", "playerId", "from", "to"}) {
                            if (request.has(key)) api.appendQueryParameter(key, request.getString(key));
                        }
                        // getCookie returns every cookie for the URL as one "a=1; b=2" string, or
                        // null when there are none, and is sent as the Cookie header as is.
                        String session = CookieManager.getInstance().getCookie(ENDPOINT);
                        if (session == null) {
                            notice("Войдите в приложение заново.");
                            return;
                        }
                        URL url = new URL(api.build().toString());
                        // Set only after every check passes; each path out of download reaches end
                        // or chooseDestination on the UI thread.
                        busy = true;
                        notice("Готовим PDF…");
                        new Thread(() -> download(url, session), "statistics-pdf").start();
                    } catch (Exception invalid) {
                        busy = false;
                        notice("Не удалось открыть экспорт PDF.");
                    }
                });
    }

    private void download(URL url, String session) {
        HttpsURLConnection connection = null;
        File temporary = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            // With redirects off, a 3xx response is not followed and lands in the default error
            // message.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(120_000);
            connection.setRequestProperty("Cookie", session);
            connection.setRequestProperty("Accept", "application/pdf");
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, so "application/pdf;
            // charset=binary" still counts as a PDF.
            boolean pdf = status == HttpsURLConnection.HTTP_OK &&
                    type != null &&
                    "application/pdf".equalsIgnoreCase(type.split(";", 2)[0].trim());
            if (!pdf) {
                String reason = switch (status) {
                    case HttpsURLConnection.HTTP_UNAUTHORIZED -> "Войдите в приложение заново.";
                    case HttpsURLConnection.HTTP_FORBIDDEN -> "Экспорт PDF доступен только владельцу команды.";
                    case HttpsURLConnection.HTTP_NOT_FOUND -> "Статистика больше недоступна.";
                    default -> "Не удалось получить PDF с сервера.";
                };
                activity.runOnUiThread(() -> end(reason));
                return;
            }
            temporary = File.createTempFile("statistics-", ".pdf", activity.getCacheDir());
            try (InputStream input = connection.getInputStream()) {
                Files.copy(input, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            long received = temporary.length();
            long declared = connection.getContentLengthLong();
            // Content-Length is -1 when absent, so only an empty body fails then; when declared as
            // 5000 and 4096 bytes arrive, the IOException sends control to the catch, which
            // deletes the partial file.
            if (received == 0 || (declared >= 0 && received != declared)) {
                throw new IOException();
            }
            String disposition = connection.getHeaderField("Content-Disposition");
            Matcher name = NAME.matcher(disposition == null ? "" : disposition);
            String fileName = name.find() ? Uri.decode(name.group(1)) : "Статистика.pdf";
            // Copied into a new local because temporary is reassigned and so cannot be captured by
            // the lambda.
            File result = temporary;
            activity.runOnUiThread(() -> chooseDestination(result, fileName));
        } catch (Exception ignored) {
            if (temporary != null) temporary.delete();
            activity.runOnUiThread(() -> end("Не удалось скачать PDF. Проверьте подключение и повторите попытку."));
        } catch (Throwable fatal) {
            if (temporary != null) temporary.delete();
            throw fatal;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void chooseDestination(File source, String fileName) {
        // A closing activity cannot show the picker, so the downloaded file is discarded at once.
        if (activity.isFinishing() || activity.isDestroyed()) {
            source.delete();
            return;
        }
        // Stored before launching the picker so activityResult can find the file when the result
        // returns.
        pending = source;
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, fileName)
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                                "primary:Download"));
        try {
            activity.startActivityForResult(picker, CHOOSE_DESTINATION);
        } catch (RuntimeException noPicker) {
            close();
            end("Не удалось открыть выбор папки.");
        }
    }

    /**
     * Must be called from the host activity's result callback; other request codes, and results
     * arriving after pending was cleared, are ignored, and clearing pending first stops a repeated
     * delivery from reusing the file.
     */
    void activityResult(int request, int result, Intent data) {
        if (request != CHOOSE_DESTINATION || pending == null) return;
        File source = pending;
        pending = null;
        Uri destination = data == null ? null : data.getData();
        // A cancelled picker deletes the file and clears busy without any toast.
        if (result != Activity.RESULT_OK || destination == null) {
            source.delete();
            busy = false;
            return;
        }
        new Thread(() -> {
            // Mode "wt" truncates, so overwriting a longer existing document leaves no old
            // trailing bytes.
            try (OutputStream output = activity.getContentResolver().openOutputStream(destination, "wt")) {
                if (output == null) throw new IOException();
                Files.copy(source.toPath(), output);
            } catch (Exception failure) {
                activity.runOnUiThread(() -> end("Не удалось сохранить PDF в выбранную папку."));
                return;
            } finally {
                source.delete();
            }
            activity.runOnUiThread(() -> end("PDF сохранён в выбранную папку."));
        }, "statistics-pdf-save").start();
    }

    private void end(String message) {
        busy = false;
        notice(message);
    }

    private void notice(String message) {
        if (!activity.isDestroyed()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes only a file still waiting for a picker result; it does not clear busy.
     */
    void close() {
        if (pending != null) {
            pending.delete();
            pending = null;
        }
    }

    /**
     * Request code for the picker launch, matched again in activityResult.
     */
    private static final int CHOOSE_DESTINATION = 108;
}
