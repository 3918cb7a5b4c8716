/*
 * Hosts a Unity player as a full-screen activity and relays lifecycle, focus, configuration and
 * input events to it. Key handling remaps the media play/pause, next and previous keys to Space, B
 * and V presses injected into Unity, and hands volume keys to MediaPlayerHelper. onStart binds a
 * local FileProcessService, which receives the Unity player once connected, and a screen-saver
 * service in another package reached over AIDL. onStop unbinds both, so the bindings last only
 * while the activity is started, and resetTimerOfScreenSaver calls the remote service only while
 * it is connected.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.eltaria.zappitiscreensaver.IRemoteZappitiScreenSaverService;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivityOverride extends Activity {
    
    private static final String TAG = "UnityPlayerNativeActivityOverride";
    
    /**
     * Created in onCreate; the lifecycle, focus and input callbacks below all forward to it.
     */
    protected UnityPlayer mUnityPlayer;
    AudioManager audio;
    MediaPlayer mediaPlayer;
    MediaPlayerHelper mediaPlayerHelper;

    /**
     * Shared by onKeyDown and onKeyUp for the synthesized key, and only the latest one is kept.
     */
    KeyEvent newEvent;
    /**
     * Set only when the FileProcessService connection callback fires, so it is null between
     * onStart and that callback.
     */
    FileProcessService fileProcessService;

    /**
     * Tracks the connection callbacks, whereas the flag below tracks whether bindService accepted
     * the request.
     */
    boolean isBoundFileProcessService = false;
    /**
     * Holds the result of bindService, which onStop uses to decide whether to unbind.
     */
    private boolean fileProcessServiceIsBound = false;
    
    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        
        // The Unity setting hide_status_bar, which defaults to true when absent, selects
        // full-screen mode.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        	
        }
        
        audio = (AudioManager)   getSystemService(Context.AUDIO_SERVICE);

        mediaPlayer = new MediaPlayer();
        {
        	if (mediaPlayer != null)
        	{
        		// Gives the helper that handles volume keys the activity's MediaPlayer,
        		// UnityPlayer and AudioManager.
        		mediaPlayerHelper= new MediaPlayerHelper(mediaPlayer, mUnityPlayer, audio);  
        	}
        } 

        // Cleared here, so onStop does not unbind the screen saver unless doBindScreenSaverService
        // has got past bindService.
        serviceIsBound = false;     
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
    
    @Override protected void onStart()
    {
        super.onStart();
        
        // Bindings are made on every start and released in onStop, which keeps the two calls
        // paired.
        InitBindFileProcessService();
        doBindScreenSaverService();
    }

    
    @Override
	protected void onStop() {
        super.onStop();

        // The binding made in onStart is undone even when the service has not connected yet.
        if (fileProcessServiceIsBound) 
        {
        	this.unbindService(mConnection);
        	fileProcessServiceIsBound = false;
        	// An explicit unbind does not trigger onServiceDisconnected, so the connected flag is
        	// cleared here as well.
        	isBoundFileProcessService = false;
        }
       
        doUnbindScreenSaverService();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }
    
    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }
    
    // Notify Unity of the configuration change.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    
    // Quit Unity
    @Override protected void onDestroy ()
    {
        // Unity is shut down before the activity's own teardown runs.
        mUnityPlayer.quit();
        
        super.onDestroy();
    }
    
    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    
    // Force event injection of multiple key events by overriding dispatchKeyEvent().
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {	
        // ACTION_MULTIPLE events go straight to Unity and skip the key remapping in onKeyDown and
        // onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    
    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
		// Stays true for F4, so that key is reported as handled whether or not the explorer app is
		// installed.
		boolean res = true;
		switch (keyCode)
		{
		// F4 key launches the explorer app
		case KeyEvent.KEYCODE_F4:
			
			// Returns null when that package is not installed, and then nothing is launched.
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.eltaria.zappitiexplorer");
			if (LaunchIntent != null) {
			    startActivity(LaunchIntent);
			    
			}
			break;
			
		// These key-up mappings mirror onKeyDown (play/pause to Space, next to B, previous to V),
		// so Unity receives a full press and release of the mapped key.
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			 newEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE);
			 res = mUnityPlayer.injectEvent(newEvent);
			 break;
			 
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			newEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B);
			res = mUnityPlayer.injectEvent(newEvent);
			break;
			 
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			newEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V);
			res = mUnityPlayer.injectEvent(newEvent);
			break;
			
		default:
		    // Other keys pass to Unity unchanged, and Unity's result is returned.
		    res = mUnityPlayer.injectEvent(event);
		}
		
		return res;
   }

   /**
    * Set when the screen-saver service connects and cleared when it disconnects;
    * resetTimerOfScreenSaver checks it for null.
    */
   IRemoteZappitiScreenSaverService mIRemoteService;
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean res = true;
        
    	switch (keyCode)
    	{
    	// Volume keys are reported as handled without reaching Unity or super, and the change is
    	// left to MediaPlayerHelper.
    	case KeyEvent.KEYCODE_VOLUME_UP:
    		mediaPlayerHelper.VolumeChanged("UP");
    		break;
    		
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    		mediaPlayerHelper.VolumeChanged("DOWN");
    		break;
    		
    	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
			res = mUnityPlayer.injectEvent(newEvent);
	    	break;
    	case KeyEvent.KEYCODE_MEDIA_NEXT:
			newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B);
			res = mUnityPlayer.injectEvent(newEvent);
	    	break;
    	case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V);
			res = mUnityPlayer.injectEvent(newEvent);
	    	break;
    	default:
    		res = mUnityPlayer.injectEvent(event);
    		break;
    	}
    	
        return res;
    }
    
    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onTouchEvent(MotionEvent event)        { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
  
    /**
     * Bound by InitBindFileProcessService and released in onStop; BIND_AUTO_CREATE creates the
     * service if it is not already running.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in the same process, so the binder is a local FileProcessService.MyBinder
            FileProcessService.MyBinder binder = (FileProcessService.MyBinder) service;
        
            // Get the object
            fileProcessService = binder.getService();
            isBoundFileProcessService = true;
            
            // The service gets the Unity player only in this asynchronous callback, some time
            // after onStart.
            fileProcessService.SetRefUnityPlayer(mUnityPlayer);
        }

        // Called when the connection is disconnected
        public void onServiceDisconnected(ComponentName className) {
            // fileProcessService is not cleared here and keeps its last value.
            isBoundFileProcessService  = false;
        }
    };
    
    public void InitBindFileProcessService()
	{    
		Intent intent = new Intent(this, FileProcessService.class);
        // bindService returns false when the service cannot be found or bound, and onStop then
        // skips unbinding.
        fileProcessServiceIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE); // start service
    }
    
    
    private ServiceConnection mConnectionScreenSaver = new ServiceConnection() {
        // Called when the connection is made.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder in the AIDL interface, which works whether or not the service runs
            // in another process.
            mIRemoteService = IRemoteZappitiScreenSaverService.Stub.asInterface(service);
       }

        // Called when the connection is lost.
        public void onServiceDisconnected(ComponentName className) {
                Log.e("Player", "ScreenSaver Service has unexpectedly disconnected");
                mIRemoteService = null;
       }
    };

    private boolean serviceIsBound;

    private void doBindScreenSaverService() {
        try {
				Intent newIntent = new Intent("com.eltaria.zappitiscreensaver.ZappitiScreenSaverService");
				// setPackage makes the intent target one package, as bindService needs for service
				// intents.
				newIntent.setPackage("com.eltaria.zappitiscreensaver");
				bindService(newIntent, mConnectionScreenSaver,
			            Context.BIND_AUTO_CREATE);
	            // If bindService throws, this line is skipped, the flag stays false and onStop
	            // does not unbind.
	            serviceIsBound = true;

        } catch (Exception e)
        {
        }
    }

    /**
     * Unbinds only when doBindScreenSaverService got past bindService.
     */
    private void doUnbindScreenSaverService() {
        if (serviceIsBound) {
            // Detach our existing connection.
            unbindService(mConnectionScreenSaver);
            serviceIsBound = false;
        }
    }
    
    /**
     * A RemoteException from a failing service is printed and otherwise ignored.
     */
    public void resetTimerOfScreenSaver() {
    	if (mIRemoteService !=null) {
    		try {
				mIRemoteService.resetTimer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    }
}
