/*
 * Exercises MainActivity's WebView shell: which URL it loads at start, from a notification link or
 * from saved state, how its clients and download listener route links, file pickers and downloads,
 * and how back presses and window insets are handled. The static helpers web, await, opened,
 * request and chooser, and the EVENT path, are shared by the other tests in the package. await is
 * how they wait for work on other threads: it idles the main looper in a polling loop.
 */
package ru.elveza.molnii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An allowed notification path; with one more character appended it is rejected, so the app
     * does not accept it by prefix.
     */
    static final String EVENT = "/app#event:0123abcd-89ef-4567-89ab-cdef01234567";

    /**
     * Assumes the WebView is the first child of the content view; a wrapper layout would make this
     * cast fail.
     */
    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until a worker thread's result has arrived. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each idle and sleeps 20 ms between rounds, failing with
        // "timed out" after 20 seconds; a condition that is already true returns without idling.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String opened(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    @Test public void startPageOpensTheAppOrRestoresTheSavedState() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(first.get());
        assertEquals("https://team-app.example/app", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // Only the end of the user agent is checked: the app marker and its version.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" MolniiAndroid/1.0.8"));

        // The pushed history entry is what the saved bundle carries, so the restored activity
        // opens it instead of the start page.
        shadowOf(web).pushEntryToHistory("https://team-app.example/app#payment");
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("https://team-app.example/app#payment", opened(restored));
    }

    @Test public void notificationLinkOpensOnlyAllowedPaths() {
        // The url extra is a path; the app puts the site's origin in front of it.
        Intent start = new Intent(Intent.ACTION_MAIN).putExtra("url", EVENT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        assertEquals("https://team-app.example" + EVENT, opened(controller.get()));

        controller.newIntent(new Intent().putExtra("url", "/app#payment"));
        assertEquals("https://team-app.example/app#payment", opened(controller.get()));
        // A foreign absolute URL and a malformed event path both fall back to the notifications
        // page; the URL serves as the assertion message.
        for (String other : new String[]{"https://evil.example/app#payment", EVENT + "0"}) {
            controller.newIntent(new Intent().putExtra("url", other));
            assertEquals(other, "https://team-app.example/app#notifications", opened(controller.get()));
        }
        assertEquals("/app#notifications", MainActivity.notificationPath(null));
    }

    @Test public void linksStayInsideGoOutsideOrAreBlocked() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        ShadowActivity shadow = shadowOf(activity);
        // false means the WebView loads the same-site https link itself, and no intent is started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://team-app.example/app#team")));
        assertNull(shadow.getNextStartedActivity());
        // Another host and a custom scheme are both kept from the WebView and handed to an
        // ACTION_VIEW intent.
        for (String outside : new String[]{"https://t.example/chat", "tg://resolve?domain=team"}) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(outside)));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        // Plain http on the site's own host is kept from the WebView and opens nothing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("http://team-app.example/app")));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test public void photoChooserHandsTheChosenImagesToThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        // Returning true means the app will answer the callback later; the intent started for
        // result wraps the GET_CONTENT intent in EXTRA_INTENT.
        assertTrue(chrome.onShowFileChooser(web(activity), first::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        chrome.onShowFileChooser(web(activity), second::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        // Opening a second chooser answers the first one's callback with null.
        assertArrayEquals(new Object[]{null}, first.toArray());
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The default true would come back if the extra were absent, so MODE_OPEN sets it to false
        // explicitly.
        assertFalse(started.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        Uri photo = Uri.parse("content://media/external/images/7");
        // A result whose data holds one URI reaches the callback as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, second.get(0));

        // No picker on the device: the page is answered with null at once.
        shadowOf(activity.getApplication()).checkActivities(true);
        List<Uri[]> third = new ArrayList<>();
        chrome.onShowFileChooser(web(activity), third::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertArrayEquals(new Object[]{null}, third.toArray());
    }

    @Test public void downloadsFromTheSiteOpenOutside() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(web(activity)).getDownloadListener().onDownloadStart("https://team-app.example/files/plan.pdf", "", "", "application/pdf", 10);
        assertEquals("https://team-app.example/files/plan.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        // This host begins with the site's host text but is a different host, so the check
        // compares the whole host.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart("https://team-app.example.evil/plan.pdf", "", "", "application/pdf", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void backGoesBackInTheWebViewElseLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(web(activity));
        // With history the WebView goes back and the activity stays; without it, back finishes the
        // activity and goBack is not called again.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test public void systemBarsBecomeTheWebViewsPadding() {
        WebView web = web(Robolectric.buildActivity(MainActivity.class).setup().get());
        // System bar insets of 1, 2, 3 and 4 come out as left, top, right and bottom padding.
        web.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[]{1, 2, 3, 4}, new int[]{web.getPaddingLeft(), web.getPaddingTop(), web.getPaddingRight(), web.getPaddingBottom()});
    }

    /**
     * A main-frame GET with a gesture; only the URL varies between calls.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Asks for images; createIntent returns null, so the GET_CONTENT intent the tests read back is
     * built by MainActivity itself.
     */
    static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
