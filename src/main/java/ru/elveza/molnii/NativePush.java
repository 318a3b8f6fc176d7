/*
 * Exposes a JavaScript message bridge, MolniiAndroidPush, to the site's main frame so the page can
 * query, enable or disable push notifications. Each request is JSON whose "action" is status,
 * enable or disable, and replies go back through the page's reply proxy as JSON built by respond.
 * Enabling may need the runtime permission dialog or the system notification settings screen. In
 * that case the reply is parked in pending and sent by resume after MainActivity calls
 * permissionResult or onResume. The "enabled", "token" and "installId" preferences are shared with
 * MolniiMessagingService and NativeTokenSync.
 */
package ru.elveza.molnii;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.Collections;

import org.json.JSONObject;

final class NativePush {
    /**
     * pending holds one deferred reply, and a newer enable overwrites it; waitingPermission stops
     * onResume, which fires as the permission dialog closes, from answering before the result
     * arrives.
     */
    private final Activity activity; private JavaScriptReplyProxy pending; private boolean waitingPermission=false;
    NativePush(Activity a, WebView web){
        activity=a; MolniiMessagingService.channel(a);
        // Without WEB_MESSAGE_LISTENER no bridge is installed, though the channel is already
        // created.
        if(!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))return;
        // Мост доступен только странице сайта и не выдается другим origin.
        WebViewCompat.addWebMessageListener(web,"MolniiAndroidPush",Collections.singleton("https://team-app.example"),(view,msg,origin,main,reply)->{
            // Messages from subframes or any other origin are dropped without a reply.
            if(!main||!"https://team-app.example".equals(origin.toString()))return;
            // A missing action becomes "", which matches nothing and gets no reply; malformed JSON
            // falls to the catch and gets an error reply.
            try{String action=new JSONObject(msg.getData()).optString("action");
                // "enabled" is saved before asking, so the later status reply reports enabled once
                // permission arrives; the permission request, the settings screen and the direct
                // reply are the three enable paths.
                if(action.equals("status"))status(reply); else if(action.equals("enable")){prefs(a).edit().putBoolean("enabled",true).apply();if(Build.VERSION.SDK_INT>=33&&a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){pending=reply;waitingPermission=true;a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},201);}else if(!allowed()){pending=reply;Intent settings=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);settings.putExtra(Settings.EXTRA_APP_PACKAGE,a.getPackageName());a.startActivity(settings);}else status(reply);}
                else if(action.equals("disable")){prefs(a).edit().putBoolean("enabled",false).remove("token").apply();FirebaseMessaging.getInstance().setAutoInitEnabled(false);FirebaseMessaging.getInstance().deleteToken();a.getSystemService(NotificationManager.class).cancelAll();status(reply);}
            }catch(Exception e){respond(reply,false,"Не удалось прочитать запрос Android");}
        });
    }
    /**
     * Preferences store shared by this bridge, the messaging service and the token sync.
     */
    static SharedPreferences prefs(Context c){return c.getSharedPreferences("molnii_native_push",Context.MODE_PRIVATE);}
    /**
     * True only when the runtime permission (on API 33+) and the app-level notification switch
     * both allow notifications.
     */
    boolean allowed(){return(Build.VERSION.SDK_INT<33||activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)&&activity.getSystemService(NotificationManager.class).areNotificationsEnabled();}
    void permissionResult(){waitingPermission=false;resume();}
    /**
     * pending is cleared before replying so a parked reply is sent only once.
     */
    void resume(){if(!waitingPermission&&pending!=null){JavaScriptReplyProxy p=pending;pending=null;status(p);}}
    /**
     * When disabled or not allowed, it replies false without touching Firebase. Otherwise it
     * fetches the token asynchronously, stores it and replies on the UI thread, or replies false
     * with an error.
     */
    void status(JavaScriptReplyProxy reply){if(!prefs(activity).getBoolean("enabled",false)||!allowed())respond(reply,false,null);else{FirebaseMessaging.getInstance().setAutoInitEnabled(true);FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t->activity.runOnUiThread(()->{if(t.isSuccessful()){prefs(activity).edit().putString("token",t.getResult()).apply();respond(reply,true,null);}else respond(reply,false,"Не удалось подключить Firebase. Проверьте интернет и сервисы Google Play.");}));}}
    /**
     * installId is created lazily as 32 random bytes written as 64 lowercase hex characters, then
     * reused from preferences. token is sent only when enabled, or "" if none is stored.
     */
    private void respond(JavaScriptReplyProxy reply,boolean enabled,String error){try{String id=prefs(activity).getString("installId",null);if(id==null){byte[] b=new byte[32];new SecureRandom().nextBytes(b);StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format("%02x",x));id=s.toString();prefs(activity).edit().putString("installId",id).apply();}JSONObject o=new JSONObject().put("enabled",enabled).put("permission",allowed()?"granted":"denied").put("installId",id);if(enabled)o.put("token",prefs(activity).getString("token",""));if(error!=null)o.put("error",error);if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))reply.postMessage(o.toString());}catch(Exception ignored){}}
}
