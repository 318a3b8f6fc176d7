/*
 * Sends a new FCM token to the server outside the WebView, reusing the WebView's session cookie
 * for the site. Two requests run in order: a GET of the config, which says whether native push is
 * enabled and supplies a CSRF token, then a POST to subscribe with the token and installId. It
 * stops quietly with no retry when push is disabled locally, installId or the cookie is missing,
 * the config is not 200 or is disabled, or any exception occurs.
 */
package ru.elveza.molnii;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class NativeTokenSync {
    static void send(Context context,String token){
        try{
            if(!NativePush.prefs(context).getBoolean("enabled",false))return;
            String install=NativePush.prefs(context).getString("installId",null);
            String cookie=CookieManager.getInstance().getCookie("https://team-app.example");
            // installId exists only after NativePush has answered the page at least once; the
            // cookie is null when none is stored for the site.
            if(install==null||cookie==null)return;
            // Сначала сервер выдает CSRF-токен, затем принимает подписку.
            String csrf;
            // A missing "csrf" makes getString throw, which the outer catch swallows.
            HttpURLConnection status=open("/api/native-push/config",cookie);try{if(status.getResponseCode()!=HttpURLConnection.HTTP_OK)return;JSONObject config=new JSONObject(read(status.getInputStream()));if(!config.optBoolean("enabled"))return;csrf=config.getString("csrf");}finally{status.disconnect();}
            HttpURLConnection conn=open("/api/native-push/subscribe",cookie);
            conn.setRequestMethod("POST");conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestProperty("Origin","https://team-app.example");
            conn.setRequestProperty("X-CSRF-Token",csrf);
            try{
                // Body is {"token":..., "installId":...} encoded as UTF-8.
                byte[] body=new JSONObject().put("token",token).put("installId",install).toString().getBytes("UTF-8");
                try(OutputStream out=conn.getOutputStream()){
                    out.write(body);
                }
                // Код ответа не проверяется; вызов лишь завершает запрос.
                conn.getResponseCode();
            }finally{conn.disconnect();}
        }catch(Exception ignored){}
    }

    /**
     * Redirects are not followed, so a 3xx config response counts as a non-200 failure; both
     * timeouts are 5 seconds.
     */
    private static HttpURLConnection open(String path,String cookie) throws Exception {
        HttpURLConnection conn=(HttpURLConnection)new URL("https://team-app.example"+path).openConnection();
        conn.setConnectTimeout(5000);conn.setReadTimeout(5000);conn.setInstanceFollowRedirects(false);conn.setUseCaches(false);
        conn.setRequestProperty("Cookie",cookie);return conn;
    }

    /**
     * Caps the body at 8192 bytes: eight full 1024-byte chunks fit, and any byte beyond throws
     * IOException, which send swallows.
     */
    private static String read(InputStream in) throws Exception {
        try(InputStream stream=in;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] chunk=new byte[1024];int count;while((count=stream.read(chunk))!=-1){if(out.size()+count>8192)throw new IOException("Response too large");out.write(chunk,0,count);}return out.toString("UTF-8");}
    }
}
