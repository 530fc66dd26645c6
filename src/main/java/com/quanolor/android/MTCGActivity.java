/*
 * Hosts a Gideros engine inside a single GL surface view and forwards the activity's lifecycle,
 * touch, key, activity-result and permission callbacks to the GiderosApplication singleton. A
 * static block loads the native libraries and lists the plugin class names that are handed to
 * GiderosApplication.onCreate. When a launch or re-launch intent carries a URL scheme, its data
 * string goes to a private intent.txt file; the launch one also goes to static state, and a
 * re-launch one becomes a native OPENURL event. The engine and GL view resume only while the
 * window has focus, which mPlaying tracks, and pause once per onPause. Xigncode starts once
 * permissions are granted, and each detection shows a dialog on the UI thread.
 */
package com.quanolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.quanolor.android.player.GiderosApplication;
import com.quanolor.android.player.WeakActivityHolder;
import com.quanolor.android.plugins.nativeEventBridge.NativeEventBridge;
import com.callalin.devcat.mabinogiduel.global.R;
import com.tapjoy.Tapjoy;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import kr.co.callalin.npaccount.NPAForGideros;

public class MTCGActivity extends Activity implements OnTouchListener, XigncodeClientSystem.Callback {
	/**
	 * Holds the pushBundle extra of the launching or latest intent, or null when that extra is
	 * absent; each onPause clears it to null.
	 */
	public static String pushBundle = null;
	/**
	 * True from the end of onCreate until the start of onDestroy; read through isActivityRunning.
	 */
	private static boolean activityRunning = false;
	/**
	 * Set true in onResume, false in onPause, and set to the window focus state on each focus
	 * change.
	 */
	private static boolean activityVisible = false;
	/**
	 * Only onCreate writes this, so a URL that arrives later through onNewIntent leaves it
	 * unchanged.
	 */
	private static String startUrlScheme;

	private GLSurfaceView mGLView;
	private boolean mHasFocus = false;
	private boolean mPlaying = false;
	/**
	 * Guards the Xigncode onPause, onResume and cleanup calls; it becomes true even when
	 * initialize returns a nonzero result.
	 */
	private boolean xigncodeInitialized = false;

	private static String[] externalClasses;
	private MTCGUtility mtcgUtility;
	private MTCGHTTPManager mtcgHttpManager;
	private MTCGBroadcastReceiver mIabBroadcastReceiver;

	/**
	 * Runs once when the class loads, before any instance exists, so every library is in place
	 * before onCreate reaches the engine.
	 */
	static
	{
		System.loadLibrary("zlib");
		System.loadLibrary("gvfs");
		System.loadLibrary("lua");
		System.loadLibrary("gideros");
		System.loadLibrary("luasocket");
		System.loadLibrary("lfs");
		System.loadLibrary("lsqlite3");
		System.loadLibrary("json");
		System.loadLibrary("bitop");
		System.loadLibrary("facebook");
		System.loadLibrary("iab");
		System.loadLibrary("NPAccountForGideros");
		System.loadLibrary("mtcg");
		Tapjoy.loadSharedLibrary();
		System.loadLibrary("tapjoylua");
		System.loadLibrary("tunelua");
		System.loadLibrary("facebookAnalytics");

		// Fully qualified plugin class names, passed as-is to GiderosApplication.onCreate.
		externalClasses = new String[]{
				"com.quanolor.android.plugins.iab.Iab",
				"com.quanolor.android.plugins.facebook.GFacebook",
				"kr.co.callalin.npaccount.NPAForGideros",
				"com.quanolor.android.plugins.analyticsLog.tapjoy.Tapjoy",
				"com.quanolor.android.plugins.analyticsLog.tune.Tune",
				"com.quanolor.android.plugins.analyticsLog.facebookAnalytics.FacebookAnalytics"
		};
		startUrlScheme = "";
	}

    public static String getStartUrlScheme() { return startUrlScheme; }
	public static boolean isActivityVisible()
	{
		return activityVisible;
	}
	public static boolean isActivityRunning()
	{
		return activityRunning;
	}

	/**
	 * Reached from onCreate when permissions are already granted, or from
	 * onRequestPermissionsResult after a grant; a nonzero initialize result is reported through
	 * OnHackDetected with that code and the InitFail tag.
	 */
	private void onPermissionGranted() {
		int result = XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE", "", this);
		xigncodeInitialized = true;
		if(result != 0)
			OnHackDetected(result, "InitFail");
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		try
		{
			// Forces AsyncTask to load on the thread running onCreate; any failure is swallowed.
			Class.forName("android.os.AsyncTask");
		}
		catch (Throwable ignore) {}

        Intent intent = getIntent();
        pushBundle = intent.getStringExtra("pushBundle");

        // A scheme means the activity was opened from a URL, so its data string is kept both in
        // memory and on disk.
        if (intent.getScheme() != null)
        {
            String result = intent.getDataString();
            if (result == null)
                result = "";

            startUrlScheme = result;

            try {
                // MODE_PRIVATE overwrites intent.txt, so the file holds only the most recent URL;
                // write failures are just printed, and startUrlScheme is already set by then.
                FileOutputStream fOut = openFileOutput("intent.txt",MODE_PRIVATE);
                OutputStreamWriter osw = new OutputStreamWriter(fOut);
                osw.write(result);
                osw.flush();
                osw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

		// The steps before this call only read the intent and write a file, so running them ahead
		// of the framework's onCreate touches no view state.
		super.onCreate(savedInstanceState);

		// The surface view and touch listener exist before GiderosApplication.onCreate, and
		// WeakActivityHolder gets this activity first.
		mGLView = new GiderosGLSurfaceView(this);
		setContentView(mGLView);

		mGLView.setOnTouchListener(this);
        WeakActivityHolder.set(this);

        mtcgUtility = new MTCGUtility(this);
        mtcgHttpManager = new MTCGHTTPManager();

        // Create broadcast receiver for IAB.
        mIabBroadcastReceiver = new MTCGBroadcastReceiver(mtcgUtility);
        // Both receivers registered here are unregistered in onDestroy, so every create/destroy
        // pair stays balanced.
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(mIabBroadcastReceiver, broadcastFilter);
        // Broadcast receiver for battery
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryInfoReceiver, batteryFilter);

        // If MTCGUtility reports true, Xigncode starts at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (MTCGUtility.requestPermissions() == true)
            onPermissionGranted();

		GiderosApplication.onCreate(externalClasses);

		activityRunning = true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        pushBundle = intent.getStringExtra("pushBundle");

        // Only scheme-less intents replace getIntent(). A URL intent instead becomes an
        // OPENURL_EVENT carrying its data string and overwrites intent.txt, while the stored
        // intent and startUrlScheme stay as before.
        if (intent.getScheme() == null)
        {
            super.onNewIntent(intent);
            setIntent(intent);
        }
        else
        {
            String result = intent.getDataString();
            if (result == null)
                result = "";

            NativeEventBridge.dispatchEvent1(NativeEventBridge.Type.OPENURL_EVENT, result);

            try {
                FileOutputStream fOut = openFileOutput("intent.txt",MODE_PRIVATE);
                OutputStreamWriter osw = new OutputStreamWriter(fOut);
                osw.write(result);
                osw.flush();
                osw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart()
    {
    	super.onStart();

		// Tapjoy starts before the engine; onStop undoes this in reverse, stopping the engine,
		// then Tapjoy, then the framework.
		Tapjoy.onActivityStart(this);

		GiderosApplication app = GiderosApplication.getInstance();
		app.onStart();
    }

    @Override
    public void onRestart()
    {
    	super.onRestart();

        GiderosApplication app = GiderosApplication.getInstance();
		app.onRestart();
    }

    @Override
    public void onStop()
    {
        GiderosApplication app = GiderosApplication.getInstance();
		app.onStop();

		Tapjoy.onActivityStop(this);
		
		super.onStop();
    }

	@Override
	public void onDestroy()
	{
		// Teardown order: the running flag is cleared first, then the engine is destroyed, then
		// Xigncode is cleaned up, then the receivers are removed, and the framework's onDestroy
		// comes last.
		activityRunning = false;
		GiderosApplication.onDestroy();
	    if (xigncodeInitialized) {
	        XigncodeClient.getInstance().cleanup();
	    }

        // Unregister broadcast receivers, else Activity will leak.
        unregisterReceiver(batteryInfoReceiver);
        unregisterReceiver(mIabBroadcastReceiver);

		super.onDestroy();
	}

    @Override
    protected void onPause() {
    	pushBundle = null;
    	activityVisible = false;

        // mPlaying ensures the engine and view get exactly one onPause per earlier resume, however
        // often onPause fires.
        if (mPlaying){
			GiderosApplication app = GiderosApplication.getInstance();
			app.onPause();
            mGLView.onPause();
            mPlaying = false;
        }
        if(xigncodeInitialized)
            XigncodeClient.getInstance().onPause();
        
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Visibility is set before the focus check, so it can be true while the engine is still
        // paused.
        activityVisible = true;
    	
        super.onResume();

        // Resuming needs window focus. For example, an activity resumed without focus stays paused
        // here, and onWindowFocusChanged resumes it once focus arrives.
        if (mHasFocus && !mPlaying){
            mGLView.onResume();
			GiderosApplication app = GiderosApplication.getInstance();
            app.onResume();
            mPlaying = true;
        }
        
        if(xigncodeInitialized)
            XigncodeClient.getInstance().onResume();
    }

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		GiderosApplication app = GiderosApplication.getInstance();
		// Of the lifecycle callbacks, only this one tolerates a missing engine instance.
		if (app != null)
			app.onLowMemory();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		GiderosApplication app = GiderosApplication.getInstance();
		app.onActivityResult(requestCode, resultCode, data);

		// Pass on the activity result to the helper for handling
		NPAForGideros.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// MTCGUtility first claims its own request codes; any other result goes to NPAForGideros
    	// instead.
    	boolean bHandled = MTCGUtility.onRequestPermissionResult(requestCode, permissions, grantResults);
    	if (bHandled == true) {
			if (MTCGUtility.isPermissionGranted())
				onPermissionGranted();
		}
    	else {
			NPAForGideros.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
    public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		mHasFocus = hasFocus;
		// Losing focus marks the activity invisible but does not pause the engine; only onPause
		// does that.
		activityVisible = hasFocus;

		if (mHasFocus && !mPlaying){
			mGLView.onResume();
			GiderosApplication app = GiderosApplication.getInstance();
			app.onResume();
			mPlaying = true;
		}
	}

	/**
	 * Reusable per-pointer buffers indexed by pointer index. Only the first SIZE slots are
	 * refreshed for each event, and the same arrays are passed to every engine touch call.
	 */
	int id[] = new int[256];
	int x[] = new int[256];
	int y[] = new int[256];

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		GiderosApplication app = GiderosApplication.getInstance();
		if (app == null)
			return false;

		final int SIZE = event.getPointerCount();
		for (int i = 0; i < SIZE; ++i) {
			id[i] = event.getPointerId(i);
			x[i] = (int)event.getX(i);
			y[i] = (int)event.getY(i);
		}
		final int action = event.getActionMasked();
		// Only pointer-down and pointer-up events name a specific finger. For example, when a
		// second finger lands the action is POINTER_DOWN with action index 1, so onTouchesBegin
		// gets SIZE 2 and targetIndex 1; for the first finger's DOWN it is 0.
		final boolean multitouch = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP;
		final int targetIndex = multitouch ? event.getActionIndex() : 0;

		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			app.onTouchesBegin(SIZE, id, x, y, targetIndex);
		else if (action == MotionEvent.ACTION_MOVE)
			app.onTouchesMove(SIZE, id, x, y);
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
			app.onTouchesEnd(SIZE, id, x, y, targetIndex);
		else if (action == MotionEvent.ACTION_CANCEL)
			app.onTouchesCancel(SIZE, id, x, y);

		// Whenever the engine exists, every event is reported as consumed, including actions not
		// matched above.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GiderosApplication app = GiderosApplication.getInstance();
		// A key goes to the framework's default handling only when the engine is absent or returns
		// false.
		if(app != null)
			if (app.onKeyDown(keyCode, event))
				return true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		GiderosApplication app = GiderosApplication.getInstance();
		if(app != null)
			if (app.onKeyUp(keyCode, event))
				return true;
		return super.onKeyUp(keyCode, event);
	}
	
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() 
	{
		@Override 
		public void onReceive(Context context, Intent intent) 
		{ 
		        // The percentage is level divided by scale, times 100, truncated by the cast. For
		        // example, level 1 with scale 3 gives 33.33, which becomes 33.
		        int  level = intent.getIntExtra("level", 0); 
		        intent.getIntExtra("plugged", 0); 
		        int  scale = intent.getIntExtra("scale", 0); 
		        int battState = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		        // 0: unknown, 1: charging, 2: fully charged
		        int battType = 0;
		        // Any other status, such as discharging or not charging, leaves battType at 0.
		        if(battState == BatteryManager.BATTERY_STATUS_CHARGING)
		        	battType = 1;
		        if(battState == BatteryManager.BATTERY_STATUS_FULL)
		        	battType = 2;
		        MTCGUtility.setBatteryState(battType);
		        int  percentage = (int) ((level/(float)scale)*100); 
		        MTCGUtility.setBatteryPercentage(percentage);
		} 
	};

	/**
	 * Shows a light-themed dialog whose message formats invalid_access_msg with the detection
	 * code; its OK button only dismisses the dialog.
	 */
	public class HackDetectedTask implements Runnable
	{
		private Context context=null;
		private int code=-1;

		public HackDetectedTask(Context context, int code)
		{
			this.context=context;
			this.code=code;
		}			

		@Override
		public void run()
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

			alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			alert.setMessage(String.format(getResources().getString(R.string.invalid_access_msg), code));

			alert.show();
		}


	}

	/**
	 * Callback hook from XigncodeClientSystem.Callback; messages passed here are ignored.
	 */
	@Override
	public void OnLog(String msg) {
	}

	@Override
	public int SendPacket(byte[] buffer) {
	    return 0;
	}

	@Override
	public void OnHackDetected(int code, String info) {
		// The code is stored in MTCGUtility before the dialog is queued. runOnUiThread keeps the
		// dialog on the UI thread whichever thread calls this, including the direct call from
		// onPermissionGranted.
		MTCGUtility.setXigncodeHackDetectedCode(code);
		this.runOnUiThread(new HackDetectedTask(this, code));
	}

}
