/*
 * Tests push through the MolniiAndroidPush bridge and MolniiMessagingService: the page posts JSON
 * actions and gets JSON replies, and enabling waits for the notification permission. A message
 * becomes a notification only when push is enabled and permitted, and a new token is sent to the
 * server only with push enabled, an install id and a session cookie. Page collects the replies in
 * order, post() sends an action as the site's main frame, and enable() runs the permission round
 * trip on the fresh MainActivity each test builds.
 */
package ru.elveza.molnii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import androidx.webkit.JavaScriptReplyProxy;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.elveza.molnii.stubs.TeamServer;
import ru.elveza.molnii.stubs.WebViewBridge;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** The page's side of a bridge: the replies it got. */
    static final class Page extends JavaScriptReplyProxy {
        /**
         * Each reply must be a JSON object; anything else, or a binary reply, fails the test.
         */
        final List<JSONObject> replies = new ArrayList<>();
        @Override public void postMessage(String message) {
            try { replies.add(new JSONObject(message)); } catch (Exception e) { throw new AssertionError(e); }
        }
        @Override public void postMessage(byte[] message) { throw new AssertionError("binary reply"); }
    }

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Page page = new Page();

    private void post(String action) {
        // The action is pasted into the JSON unescaped, so it must be a plain word.
        WebViewBridge.post(MainActivityTest.web(activity), "MolniiAndroidPush", "https://team-app.example", true, "{\"action\":\"" + action + "\"}", page);
    }

    private JSONObject enable(boolean grant) {
        post("enable");
        // Enabling asks for POST_NOTIFICATIONS with request code 201.
        assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A resume before the permission result must not answer the page; the reply waits for
        // onRequestPermissionsResult.
        activity.onResume();
        assertTrue(page.replies.isEmpty());
        // Granting in the shadow application makes a later permission check agree with the result
        // array passed below.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // remove(0) throws if the permission result produced no reply.
        return page.replies.remove(0);
    }

    @Test public void pushControlsAnswerThePageAfterThePermission() throws Exception {
        // The bridge is registered for the site's origin alone.
        assertEquals(Set.of("https://team-app.example"), WebViewBridge.bridge(MainActivityTest.web(activity), "MolniiAndroidPush").origins());
        post("status");
        JSONObject off = page.replies.remove(0);
        assertFalse(off.getBoolean("enabled"));
        // 64 lowercase hex digits, as 32 bytes would print.
        assertTrue(off.getString("installId").matches("[0-9a-f]{64}"));

        JSONObject on = enable(true);
        assertTrue(on.getBoolean("enabled"));
        assertEquals("granted", on.getString("permission"));
        assertEquals(off.getString("installId"), on.getString("installId"));
        String token = on.getString("token");
        // The token reported to the page is the messaging client's current one.
        assertEquals(token, FirebaseMessaging.getInstance().getToken().getResult());

        post("disable");
        assertFalse(page.replies.remove(0).getBoolean("enabled"));
        assertNull(NativePush.prefs(activity).getString("token", null));
        // Disabling clears the stored token and drops the client's token, so asking again yields a
        // different one.
        assertFalse(token.equals(FirebaseMessaging.getInstance().getToken().getResult()));
    }

    @Test public void deniedPermissionAnswersOff() throws Exception {
        JSONObject denied = enable(false);
        assertFalse(denied.getBoolean("enabled"));
        assertEquals("denied", denied.getString("permission"));
    }

    @Test public void onlyTheSitesMainFrameIsHeard() throws Exception {
        // A foreign origin and a subframe of the site both get no reply at all.
        WebViewBridge.post(MainActivityTest.web(activity), "MolniiAndroidPush", "https://evil.example", true, "{\"action\":\"status\"}", page);
        WebViewBridge.post(MainActivityTest.web(activity), "MolniiAndroidPush", "https://team-app.example", false, "{\"action\":\"status\"}", page);
        assertTrue(page.replies.isEmpty());
        // A body that is not JSON, sent from an allowed frame, gets an error reply instead.
        WebViewBridge.post(MainActivityTest.web(activity), "MolniiAndroidPush", "https://team-app.example", true, "status", page);
        assertEquals("Не удалось прочитать запрос Android", page.replies.remove(0).getString("error"));
    }

    @Test public void pushShowsANotificationThatOpensTheAllowedLink() {
        MolniiMessagingService service = Robolectric.buildService(MolniiMessagingService.class).create().get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        RemoteMessage event = new RemoteMessage("m-1", Map.of("url", MainActivityTest.EVENT), "Тренировка", "Сегодня в 19:00");
        service.onMessageReceived(event);
        // Nothing is shown while push is disabled, and nothing once it is enabled until the
        // permission is granted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        NativePush.prefs(activity).edit().putBoolean("enabled", true).apply();
        service.onMessageReceived(event);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(event);
        Notification first = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("molnii_team", first.getChannelId());
        assertEquals("Тренировка", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Сегодня в 19:00", first.extras.getString(Notification.EXTRA_TEXT));
        // The notification opens MainActivity with the message's url passed through unchanged.
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MainActivityTest.EVENT, open.getStringExtra("url"));
        // A data-only message with a foreign URL gets the app's default title and the
        // notifications path.
        service.onMessageReceived(new RemoteMessage(null, Map.of("url", "https://evil.example"), null, null));
        // The manager's order is not relied on: the first notification is removed from a copy and
        // the remaining one is read.
        List<Notification> shown = new ArrayList<>(shadowOf(notifications).getAllNotifications());
        shown.remove(first);
        Notification second = shown.get(0);
        assertEquals("Медийные молнии", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/app#notifications", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test public void newTokenIsSubscribedOnlyWithPushAnInstallAndASession() throws Exception {
        TeamServer server = TeamServer.get();
        MolniiMessagingService service = Robolectric.buildService(MolniiMessagingService.class).create().get();
        // A session cookie from the server's login lets the token be sent.
        CookieManager.getInstance().setCookie("https://team-app.example", server.login());
        String install = enable(true).getString("installId");
        service.onNewToken("token-1");
        assertEquals("token-1", NativePush.prefs(activity).getString("token", null));
        // The server records the token under this install's id.
        assertEquals("token-1", server.subscriptions.get(install));

        int before = server.requests.size();
        // Each of the next three tokens lacks one condition in turn: push enabled, an install id,
        // a session cookie.
        NativePush.prefs(activity).edit().putBoolean("enabled", false).apply();
        service.onNewToken("token-2");
        NativePush.prefs(activity).edit().putBoolean("enabled", true).remove("installId").apply();
        service.onNewToken("token-3");
        NativePush.prefs(activity).edit().putString("installId", install).apply();
        CookieManager.getInstance().removeAllCookies(null);
        service.onNewToken("token-4");
        assertEquals(before, server.requests.size());
        assertEquals("token-1", server.subscriptions.get(install));
        // The token is still stored locally even when it is not sent.
        assertEquals("token-4", NativePush.prefs(RuntimeEnvironment.getApplication()).getString("token", null));
    }
}
