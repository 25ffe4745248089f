/*
 * Turns an incoming push message's string extras into one tappable notification. onHandleIntent
 * reads the extras, filling gaps through getExtraOrDefault, loads the named activity class, and
 * wraps an intent for it in a PendingIntent that the notification opens when tapped. After that it
 * passes the intent to GcmBroadcastReceiver.completeWakefulIntent, whether or not the message had
 * extras.
 */
package com.evdadex.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.WebViewActivity;

public class GcmIntentService extends IntentService {
    
    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        
        GoogleCloudMessaging.getInstance(this);
        
        // Only a message with at least one extra produces a notification; an empty bundle goes
        // straight to the completion call below.
        if (!extras.isEmpty()) {
            Context context = getApplicationContext();  
            
            // The extra must hold a fully qualified class name for Class.forName; when it is
            // absent, MainActivity is opened.
            String activityClassName = getExtraOrDefault("activity", MainActivity.class.getName(), intent); 
            String alert = getExtraOrDefault("alert", "Notification!", intent);
            String title = getExtraOrDefault("title", "Acme Notification", intent);
            String message = getExtraOrDefault("text", "", intent);
            
            try {
                Class<?> activityClass = Class.forName(activityClassName);
                Intent resultIntent = new Intent(context, activityClass);
                
                // Only WebViewActivity gets the webViewURL extra, which is copied as is and may be
                // null.
                if(activityClass.equals(WebViewActivity.class)) {
                    resultIntent.putExtra("webViewURL", intent.getStringExtra("webViewURL"));
                }
        
                // With request code 0 and FLAG_CANCEL_CURRENT, each message cancels the earlier
                // pending intent and creates a new one, so a tap delivers the newest extras.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 
                                                                              0, 
                                                                              resultIntent,
                                                                              PendingIntent.FLAG_CANCEL_CURRENT);
                

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(alert)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(resultPendingIntent);
                
                NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
                // Because the id is always 0, each new notification replaces the one already shown
                // rather than adding another.
                mNotificationManager.notify(0, mBuilder.build());
            } catch (ClassNotFoundException cnfEx) {
                Log.e("GCM", "Activity not found: " + activityClassName);
            }
            
            Log.i("GCM", "Received: " + extras.toString());
        }
        
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * The default is used only when the extra is null, and an empty string is kept. A message
     * without "text" shows "", and one without "title" shows the fixed title.
     */
    private static String getExtraOrDefault(String extraName, String defaultValue, Intent intent) {
        String result = intent.getStringExtra(extraName);
        
        if(result == null) {
            result = defaultValue;
        }
        
        return result;
    }
}
