/*
 * Routes incoming GCM pushes and local pushes either to the running game or to the notification
 * bar. onHandleIntent reads the GCM message type and only logs data messages that isFromGoogle
 * flags. For other data messages it checks isRunningForeground: if the screen is on and the launch
 * activity is on top, convertBundleToJsonString flattens the bundle to JSON for
 * NPAForGideros.sendMessageToGideros; otherwise sendNotification posts it. onLocalPush makes the
 * same choice for bundles raised in-app, and all notifications share the static
 * NOTIFICATION_BAR_ID counter.
 */
package com.quanolor.android.plugins.npa;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quanolor.android.MTCGActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NPAForGideros;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final String TAG = "Mabinogi Duel";
    /**
     * Next notification id. It starts at 1 and grows by one per posted notification, so each one
     * appears as its own entry instead of replacing the last.
     */
    public static int NOTIFICATION_BAR_ID = 1;
	
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Log.i(TAG, "messageType " + messageType);
        
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        	// Only plain data messages are handled; other message types fall through to releasing
        	// the wake lock.
        	if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        		if(isFromGoogle(intent)) {
        			Log.i(TAG, "Messsage from google");
        			
        		} else if(isRunningForeground(this)){
        			String msg = convertBundleToJsonString(extras);
        			NPAForGideros.sendMessageToGideros(msg);
        		} else {
        			sendNotification(this, extras);	
        		}
	            
	            Log.i(TAG, "Received: " + extras.toString());     
        	}
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
  
    
    /**
     * Makes the same foreground-or-notify choice as onHandleIntent for a locally built bundle. It
     * skips the message-type and isFromGoogle checks and has no wake lock to release.
     */
    public static void onLocalPush(Context context, Bundle bundle) {
    	if(isRunningForeground(context)){
    		String msg = convertBundleToJsonString(bundle);
    		NPAForGideros.sendMessageToGideros(msg);
    	} else {
    		sendNotification(context, bundle);	
    	}
    }
    
    /**
     * Put the message into a notification and post it.
     */
    private static void sendNotification(Context ctx, Bundle bundle) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        
        // Taking the value before incrementing gives the first notification id 1, the next 2, and
        // so on. The same number is the PendingIntent request code, so each notification keeps its
        // own intent extras instead of reusing an earlier PendingIntent.
        int curNotiID = NOTIFICATION_BAR_ID;
        NOTIFICATION_BAR_ID++;
        
        Intent intent = new Intent(ctx, MTCGActivity.class);
        
        // The activity gets the bundle as a JSON string under pushBundle, the same format that is
        // sent to the running game.
        intent.putExtra("pushBundle", convertBundleToJsonString(bundle));
        contentIntent = PendingIntent.getActivity(ctx, curNotiID, intent, 0);
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                .setSmallIcon(com.callalin.devcat.mabinogiduel.global.R.drawable.icon_notification)
                .setContentTitle(ctx.getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("message")))
                .setContentText(bundle.getString("message"));
        
        mBuilder.setContentIntent(contentIntent);
        
        Notification notification = mBuilder.build();
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(curNotiID, notification);
    }
    
    /**
     * Builds a flat JSON object from the known keys. Missing strings become empty strings, a
     * missing notificationID becomes 0 and missing booleans become false, which are the Bundle
     * getters' defaults.
     */
    private static String convertBundleToJsonString(Bundle bundle){
    	JSONObject rootObject = new JSONObject();
    	
        String meta				= bundle.getString("meta");
        String msgType 			= bundle.getString("msgType");
        String senderNPSN 		= bundle.getString("senderNPSN");
        String message 			= bundle.getString("message");
        int notificationID 		= bundle.getInt("notificationID");
        boolean repeat 			= bundle.getBoolean("repeat");
        boolean isLocalPush 	= bundle.getBoolean("isLocalPush");
        
        try {
        	if (msgType == null) {
        		msgType = "";
        	}
			rootObject.put("msgType", msgType);
			
			if (senderNPSN == null) {
				senderNPSN = "";
			}
			rootObject.put("senderNPSN", senderNPSN);
			if (message == null) {
				message = "";
			}
			rootObject.put("message", message);
			
			rootObject.put("notificationID", notificationID);
			rootObject.put("repeat", repeat);
			rootObject.put("isLocalPush", isLocalPush);
			
			// meta is embedded as an object when it parses as JSON, e.g. {"a":1}. Text that is not
			// JSON, e.g. abc, is stored as a plain string, and any other exception from parsing
			// stores an empty object instead.
			try{
				JSONObject metaObject = new JSONObject(meta);
				rootObject.put("meta", metaObject);
			}catch(JSONException e){
				rootObject.put("meta", meta);
			}catch(Exception e){
				JSONObject metaObject = new JSONObject("{}");
				rootObject.put("meta", metaObject);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return rootObject.toString();
    }
    
    /**
     * True only when the screen is on and the top activity class equals the package's launch
     * activity class. Any other activity of the app on top counts as background, so the push
     * becomes a notification.
     */
    private static boolean isRunningForeground(Context context){
        return isScreenOn(context) && getMainActivity(context).equals(getTopActivity(context));
    }
    
    private static boolean isScreenOn(Context context){
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
    
    @SuppressWarnings("deprecation")
	private static String getTopActivityPackageName(Context con){
    	ActivityManager am = (ActivityManager)con.getSystemService(ACTIVITY_SERVICE);
    	ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
    	return cn.getPackageName();
    }
    
    @SuppressWarnings("deprecation")
	private static String getTopActivity(Context con){
    	ActivityManager am = (ActivityManager)con.getSystemService(ACTIVITY_SERVICE);
    	ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
    	return cn.getClassName();
    }
    
    /**
     * Resolves the activity the launcher would start for this package, which is the reference for
     * the foreground check.
     */
    private static String getMainActivity(Context ctx){
    	String pName = ctx.getPackageName();
    	PackageManager pm = ctx.getPackageManager();
    	Intent launchIntent = pm.getLaunchIntentForPackage(pName);
    	return launchIntent.getComponent().getClassName();
    }
	
    /**
     * Treats a message as coming from Google when its extras hold a CMD key and a from value
     * containing google. onHandleIntent only logs such messages.
     */
    public static boolean isFromGoogle( Intent intent){
     	Bundle extra = intent.getExtras();
     	if (extra != null && extra.containsKey("CMD") 
     			&& extra.containsKey("from") 
     			&& extra.getString("from").contains("google") ){
     		return true;
     	}    	
     	return false;
    }
}
