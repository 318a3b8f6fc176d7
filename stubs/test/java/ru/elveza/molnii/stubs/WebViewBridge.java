// Stands in for the Chromium WebView's side of the app's bridges, which Robolectric does not run:
// the web-message listeners of androidx.webkit and the file chooser's result. A test plays the
// page through post().
package ru.elveza.molnii.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

public final class WebViewBridge {
    /** A page-side object: the origins it is offered to and the app's listener behind it. */
    public record Bridge(Set<String> origins, WebViewCompat.WebMessageListener listener) {}

    private static final Map<WebView, Map<String, Bridge>> BRIDGES = new HashMap<>();

    public static Bridge bridge(WebView web, String name) {
        return BRIDGES.getOrDefault(web, Map.of()).get(name);
    }

    /** The page at origin posts data to the object name, from the main frame or a subframe. */
    public static void post(WebView web, String name, String origin, boolean mainFrame, String data, JavaScriptReplyProxy reply) {
        bridge(web, name).listener().onPostMessage(web, new WebMessageCompat(data), Uri.parse(origin), mainFrame, reply);
    }

    @Implements(WebViewFeature.class)
    public static final class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static final class Compat {
        @Implementation
        public static void addWebMessageListener(WebView web, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            BRIDGES.computeIfAbsent(web, w -> new HashMap<>()).put(name, new Bridge(Set.copyOf(origins), listener));
        }

        @Resetter
        public static void reset() {
            BRIDGES.clear();
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static final class FileChooser {
        /** The picked items of a successful pick: each of a multiple pick, else the one. */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            ClipData clip = data.getClipData();
            if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
    }
}
