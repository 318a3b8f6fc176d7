/*
 * Hosts the team site in one full-screen WebView and connects it to native helpers: an image
 * picker for file inputs, the NativePush bridge, StatisticsPdf, and an ApkUpdates check that
 * repeats while the activity is in the foreground. Only https pages on the site's host load inside
 * the WebView. Other https and tg links go to external apps. Notification taps arrive as a "url"
 * extra, are narrowed by notificationPath and loaded on the site, both at launch and through
 * onNewIntent. One pending file-chooser callback is kept in files and answered in
 * onActivityResult, on a newer chooser request, or on destroy.
 */
package ru.elveza.molnii;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    /**
     * files holds at most one chooser callback, and each stored callback is answered once (with
     * null when abandoned) so the page's file input gets a result.
     */
    private WebView web; private ValueCallback<Uri[]> files; private NativePush nativePush; private StatisticsPdf statisticsPdf;
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    private final Runnable updateTick = new Runnable() {
        // After each check the runnable schedules itself again 300000 ms (five minutes) later, so
        // checks repeat only until onPause removes it.
        @Override public void run() { ApkUpdates.check(MainActivity.this); updateHandler.postDelayed(this, 300000L); }
    };
    @SuppressWarnings("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        web=new WebView(this); setContentView(web); web.setBackgroundColor(Color.rgb(244,247,251));
        // Pads the WebView by the system bar insets so page content sits clear of the status and
        // navigation bars; API 30+ reads typed Insets, older versions the per-side getters.
        web.setOnApplyWindowInsetsListener((View v, WindowInsets insets)->{
            // Отступы под системные панели.
            if(Build.VERSION.SDK_INT>=30){Insets bars=insets.getInsets(WindowInsets.Type.systemBars());v.setPadding(bars.left,bars.top,bars.right,bars.bottom);}
            else v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            return insets;
        });
        WebSettings s=web.getSettings();
        s.setJavaScriptEnabled(true); s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUserAgentString(s.getUserAgentString()+" MolniiAndroid/1.0.8");
        // MIXED_CONTENT_NEVER_ALLOW blocks http subresources on https pages.
        s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportZoom(false); s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest r){
            Uri u=r.getUrl(); if("https".equals(u.getScheme())&&"team-app.example".equals(u.getHost()))return false; if("https".equals(u.getScheme())||"tg".equals(u.getScheme())) try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignored){}return true;}});
        web.setWebChromeClient(new WebChromeClient(){@Override public boolean onShowFileChooser(WebView w,ValueCallback<Uri[]> cb,FileChooserParams p){
            // Only one callback is stored, so a still-pending one is cancelled with null first;
            // the picker is always limited to images and allows multi-select only for
            // MODE_OPEN_MULTIPLE.
            if(files!=null) files.onReceiveValue(null); files=cb; Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,p.getMode()==WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            // If no app can show the chooser, the callback is cancelled at once; request code 100
            // is matched in onActivityResult.
            try{startActivityForResult(Intent.createChooser(i,"Выберите фотографии"),100);}catch(Exception e){files.onReceiveValue(null); files=null;}return true;}});
        // Downloads outside the site's https prefix are ignored without feedback.
        web.setDownloadListener((url,ua,cd,mime,len)->{
            // Загрузки с сайта открываются внешним приложением.
            if(url.startsWith("https://team-app.example/")) try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception ignored){}
        });
        nativePush=new NativePush(this,web);
        statisticsPdf=new StatisticsPdf(this,web);
        // A notification extra takes priority over saved state; saved history comes next, and a
        // fresh load of /app is the fallback.
        if(getIntent().hasExtra("url")) openNotification(getIntent());
        else if(saved!=null) web.restoreState(saved); else web.loadUrl("https://team-app.example/app");
    }
    /**
     * Posting the tick runs a check on every resume; nativePush.resume delivers a deferred reply
     * after the user returns from notification settings.
     */
    @Override protected void onResume(){super.onResume();if(nativePush!=null)nativePush.resume();updateHandler.post(updateTick);}
    @Override protected void onPause(){updateHandler.removeCallbacks(updateTick);super.onPause();}
    /**
     * Only "/app#payment" or "/app#event:" plus 36 hex-or-dash characters pass unchanged, e.g.
     * "/app#event:123e4567-e89b-12d3-a456-426614174000"; "/app#event:abc", any other value or null
     * becomes "/app#notifications".
     */
    static String notificationPath(String requested){return "/app#payment".equals(requested)||(requested!=null&&requested.matches("/app#event:[a-fA-F0-9-]{36}"))?requested:"/app#notifications";}
    /**
     * The path always starts with "/app", so the loaded URL stays on the site host.
     */
    private void openNotification(Intent intent){String path=notificationPath(intent.getStringExtra("url"));web.loadUrl("https://team-app.example"+path);}
    /**
     * setIntent makes later getIntent calls see this newest intent.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(intent.hasExtra("url"))openNotification(intent);} 
    /**
     * 201 is the request code NativePush uses for POST_NOTIFICATIONS.
     */
    @Override public void onRequestPermissionsResult(int code,String[] p,int[] g){super.onRequestPermissionsResult(code,p,g);if(code==201&&nativePush!=null)nativePush.permissionResult();}
    /**
     * StatisticsPdf sees every result first; the file callback gets parseResult's value, null on
     * cancel, and is then cleared.
     */
    @Override protected void onActivityResult(int request,int code,Intent data){super.onActivityResult(request,code,data);statisticsPdf.activityResult(request,code,data);if(request==100&&files!=null){files.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(code,data));files=null;}}
    /**
     * Stores the WebView back/forward history that onCreate restores.
     */
    @Override protected void onSaveInstanceState(Bundle out){web.saveState(out);super.onSaveInstanceState(out);}
    @Override public void onBackPressed(){if(web.canGoBack())web.goBack();else super.onBackPressed();}
    /**
     * A pending file callback is answered before the WebView is destroyed.
     */
    @Override protected void onDestroy(){if(statisticsPdf!=null)statisticsPdf.close();if(files!=null)files.onReceiveValue(null);web.destroy();super.onDestroy();}
}
