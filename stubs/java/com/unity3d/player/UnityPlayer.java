/*
 * Stand-in for the Unity engine's player view. It renders nothing: it only logs, with tag "Unity",
 * each event and message that the plug-in hands to Unity, so that a caller can see what Unity
 * received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";

    public UnityPlayer(Activity activity) {
        super(activity);
        setFocusable(true);
    }

    public Bundle getSettings() {
        return new Bundle();
    }

    public void pause() { Log.i(TAG, "pause"); }

    public void resume() { Log.i(TAG, "resume"); }

    public void quit() { Log.i(TAG, "quit"); }

    public void configurationChanged(Configuration newConfig) { Log.i(TAG, "configurationChanged " + newConfig); }

    public void windowFocusChanged(boolean hasFocus) { Log.i(TAG, "windowFocusChanged " + hasFocus); }

    public boolean injectEvent(KeyEvent event) {
        Log.i(TAG, "key " + KeyEvent.actionToString(event.getAction()) + " " + event.getKeyCode());
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        Log.i(TAG, "motion " + MotionEvent.actionToString(event.getAction()));
        return true;
    }

    public static void UnitySendMessage(String object, String method, String text) {
        Log.i(TAG, "message " + object + "." + method + " " + text);
    }
}
