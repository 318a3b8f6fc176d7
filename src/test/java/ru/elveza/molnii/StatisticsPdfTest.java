/*
 * Tests the statistics PDF export behind the MolniiStatisticsPdf bridge: a request needs a session
 * cookie, the PDF is fetched from the server into a statistics- file in the cache, the user picks
 * a destination with ACTION_CREATE_DOCUMENT, and the file is copied there and deleted. Only one
 * export runs at a time, and a rejected login or a cancelled picker frees the slot; outcomes show
 * up as toasts.
 */
package ru.elveza.molnii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elveza.molnii.MainActivityTest.await;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.elveza.molnii.stubs.TeamServer;
import ru.elveza.molnii.stubs.WebViewBridge;

@RunWith(RobolectricTestRunner.class)
public class StatisticsPdfTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Set as a side effect of awaitPicker's predicate.
     */
    private ShadowActivity.IntentForResult picker;

    private void export(String request) {
        // Replies go to a throwaway Page; these tests read toasts instead.
        WebViewBridge.post(MainActivityTest.web(activity), "MolniiStatisticsPdf", "https://team-app.example", true, request, new PushTest.Page());
    }

    private ShadowActivity.IntentForResult awaitPicker() throws InterruptedException {
        await(() -> (picker = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return picker;
    }

    private int temporaryFiles() {
        // Counts the temporary files the export leaves in the cache directory.
        return activity.getCacheDir().listFiles((dir, name) -> name.startsWith("statistics-")).length;
    }

    @Test public void exportSavesTheServersPdfWhereTheUserChooses() throws Exception {
        TeamServer server = TeamServer.get();
        CookieManager.getInstance().setCookie("https://team-app.example", server.login());
        // The unknown extra key is dropped: the request line carries only scope and matchId.
        export("{\"scope\":\"match\",\"matchId\":\"m-7\",\"extra\":\"dropped\"}");
        assertEquals("Готовим PDF…", ShadowToast.getTextOfLatestToast());
        awaitPicker();
        assertEquals("GET team-app.example /api/statistics-export.pdf?scope=match&matchId=m-7", server.requests.get(server.requests.size() - 1));
        assertEquals(108, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The suggested file name is built from scope and matchId.
        assertEquals("Статистика match m-7.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(1, temporaryFiles());

        Uri destination = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fmatch.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to the destination URI land in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(destination, saved);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(destination));
        await(() -> "PDF сохранён в выбранную папку.".equals(ShadowToast.getTextOfLatestToast()));
        String pdf = saved.toString("US-ASCII");
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(scope: match)") && pdf.contains("(matchId: m-7)"));
        // The temporary file is gone once the copy is saved.
        assertEquals(0, temporaryFiles());
    }

    @Test public void oneExportAtATimeAndFailuresFreeTheNext() throws Exception {
        TeamServer server = TeamServer.get();
        int before = server.requests.size();
        // Without a cookie the export stops before any request.
        export("{\"scope\":\"team\"}");
        assertEquals("Войдите в приложение заново.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.requests.size());

        // A cookie the server rejects costs one request and ends with the same toast.
        CookieManager.getInstance().setCookie("https://team-app.example", "session=0123456789abcdef");
        export("{\"scope\":\"team\"}");
        await(() -> "Войдите в приложение заново.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, server.requests.size());

        CookieManager.getInstance().setCookie("https://team-app.example", server.login());
        export("{\"scope\":\"team\"}");
        assertEquals("Готовим PDF…", ShadowToast.getTextOfLatestToast());
        export("{\"scope\":\"player\"}");
        // A second export while one is pending is refused.
        assertEquals("Дождитесь сохранения текущего PDF.", ShadowToast.getTextOfLatestToast());
        awaitPicker();
        // Cancelling the picker deletes the temporary file and frees the slot for the next export.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, temporaryFiles());
        export("{\"scope\":\"player\"}");
        assertEquals("Готовим PDF…", ShadowToast.getTextOfLatestToast());
        awaitPicker();
    }
}
