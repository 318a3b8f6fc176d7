/*
 * Handles Firebase Cloud Messaging events: refreshed tokens are stored and forwarded through
 * NativeTokenSync, and incoming messages become notifications that reopen MainActivity at a vetted
 * path. Messages are shown only while NativePush's "enabled" preference is set and, on API 33+,
 * POST_NOTIFICATIONS is granted.
 */
package ru.elveza.molnii;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class MolniiMessagingService extends FirebaseMessagingService {
    static final String CHANNEL="molnii_team";
    /**
     * Creating a channel with an existing ID only updates its name and description, so NativePush
     * and each received message both call this.
     */
    static void channel(Context c){NotificationChannel ch=new NotificationChannel(CHANNEL,"Команда и тренировки",NotificationManager.IMPORTANCE_HIGH);ch.setDescription("Напоминания о тренировках и сообщения команды");c.getSystemService(NotificationManager.class).createNotificationChannel(ch);}

    /**
     * The token is stored before syncing, so NativePush replies can include it even when the send
     * gives up.
     */
    @Override public void onNewToken(String token){NativePush.prefs(this).edit().putString("token",token).apply();NativeTokenSync.send(this,token);}
    @Override public void onMessageReceived(RemoteMessage m){
        if(!NativePush.prefs(this).getBoolean("enabled",false)||(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED))return;
        // The data "url" goes through notificationPath, so a missing or unexpected value opens
        // "/app#notifications".
        channel(this);String url=MainActivity.notificationPath(m.getData().get("url"));
        // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive the tap through
        // onNewIntent.
        Intent i=new Intent(this,MainActivity.class).putExtra("url",url).setAction("ru.elveza.molnii.OPEN_NOTIFICATION").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id is both notification id and PendingIntent request code: a repeated message ID
        // replaces its notification, and distinct codes keep each notification's own url extra
        // under FLAG_UPDATE_CURRENT.
        int id=m.getMessageId()==null?(int)System.currentTimeMillis():m.getMessageId().hashCode();
        PendingIntent pi=PendingIntent.getActivity(this,id,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        RemoteMessage.Notification n=m.getNotification();
        // Data-only messages have no notification part, so fixed title and text are used.
        Notification note=new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_notification).setColor(0xff087bdd).setContentTitle(n!=null&&n.getTitle()!=null?n.getTitle():"Медийные молнии").setContentText(n!=null&&n.getBody()!=null?n.getBody():"Новое уведомление команды").setContentIntent(pi).setAutoCancel(true).build();
        getSystemService(NotificationManager.class).notify(id,note);
    }
}
