/*
 * Sets up the process-wide Application: it starts ACRA crash reporting (configured by the
 * annotation), starts an ANR watchdog thread, and stores itself in a static field that initNative
 * only logs.
 */
package com.quanolor.android;

import android.app.Application;
import android.util.Log;

import com.github.anrwatchdog.ANRWatchDog;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        formUri = "http://www.quanolor.com/reports.php"
)
public class GApplication extends Application
{
    public ANRWatchDog anrWatchDog = new ANRWatchDog();

    @Override
    public void onCreate()
    {
        super.onCreate();
        ACRA.init(this);

        anrWatchDog.start();
        sInstance = this;
        Log.d("AcraNativeTest", "saving " + sInstance);
    }

    /**
     * Being volatile, this field's write in onCreate is visible to initNative on any thread; it
     * stays null until onCreate runs.
     */
    private static volatile GApplication sInstance = null;

    public static void initNative()
    {
        Log.d("AcraNativeTest", "initializing with " + sInstance);
    }
}
