/*
 * Stand-in for the screen saver app's service: its binder is the AIDL stub, and resetTimer
 * restarts the saver's idle timer, keeping when and logging it with tag "ScreenSaver".
 */
package com.eltaria.zappitiscreensaver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class ScreenSaverService extends Service {
    /** When the idle timer last started, on the elapsed-realtime clock. */
    public static long timerStart;

    private final IRemoteZappitiScreenSaverService.Stub binder = new IRemoteZappitiScreenSaverService.Stub() {
        @Override
        public void resetTimer() {
            timerStart = SystemClock.elapsedRealtime();
            Log.i("ScreenSaver", "idle timer restarted at " + timerStart);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        timerStart = SystemClock.elapsedRealtime();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
