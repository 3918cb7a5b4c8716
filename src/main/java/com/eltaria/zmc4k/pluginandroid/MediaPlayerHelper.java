/*
 * Wraps a MediaPlayer for music playback driven from Unity. Volume goes through AudioManager on
 * the music stream, and state changes are reported to the MusicBusinessHelper object. While a
 * track plays, the helper tries to hold an exclusive lock on a shared LockFile under external
 * storage. It takes the lock on launch and resume, and gives it up on pause, stop, a failed launch
 * and an error it cannot recover from. The helper registers itself as completion and error
 * listener. Completion becomes Stop, and an error after a pause rebuilds the player and resumes at
 * the saved position.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;

public class MediaPlayerHelper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private FileLock fileLock;
	private RandomAccessFile raf;
	public static String TAG = "Zappiti Explorer - MediaPlayerHelper";
	MediaPlayer mediaplayer;
	/**
	 * -1 means no saved position. Only TogglePause sets a real value, on pause; Stop and onError
	 * set it back to -1.
	 */
	int currentTrackPosition = -1;
	UnityPlayer refUnityPlayer;
	/**
	 * Step size in milliseconds: at 12000 ms, StepBackward seeks to 7000 and StepForward to 17000.
	 */
	int timeStepValue = 5000;
	String currentTrackSource;
	ArrayList<Integer> indices = new ArrayList<Integer>();
	
	AudioManager audioManager; 

	public MediaPlayerHelper(MediaPlayer player, UnityPlayer unityPlayer, AudioManager audioMan) {
		try {
			mediaplayer = player;
			refUnityPlayer = unityPlayer;
			audioManager = audioMan;
		} catch (Exception ex) {
			Log.e(TAG,
					"**** Erreur lors de l'initialisation de MediaPlayerHelper : "
							+ ex.getMessage());
		}
	}
	
	/**
	 * Returns false when the file is missing or any setup step throws. A missing file leaves the
	 * player and the lock as they were. The listeners are set before start so an early error or
	 * completion reaches this helper.
	 */
	public boolean LaunchMusic(final String source) {
		boolean ret = false;
		try {
			if (new File(source).exists()) {
				// getLockFile first drops any lock this helper already holds, so launching again
				// does not stack locks.
				getLockFile();	
				mediaplayer.reset();
				mediaplayer.setDataSource(source);
				// prepare is synchronous and blocks the caller until the source is ready.
				mediaplayer.prepare();
				mediaplayer.setOnErrorListener(this);
				mediaplayer.setOnCompletionListener(this);
				mediaplayer.start();
				// Recorded only after start succeeds, so onError never reopens a source that
				// failed to load.
				currentTrackSource = source;
				ret = true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "**** Failed to launch Music : "	+ ex.getMessage());
			releaseLockFile();
		}
		return ret;
	}

	/**
	 * Also runs on completion. Clearing the source and the saved position turns off error recovery
	 * until the next launch and pause.
	 */
	public void Stop() {
		mediaplayer.stop();
		releaseLockFile();
		currentTrackSource = null;
		currentTrackPosition = -1;
		if (refUnityPlayer != null)
			UnityPlayer.UnitySendMessage("MusicBusinessHelper",
					"MusicPlayerStateChangeFromAndroid", "stop");
	}
	
	
	public void SetVolume(final int percent) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
	public void IncreaseVolume()
	{
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
	public void DecreaseVolume()
	{
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
	
	public int GetVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Only forwards the given string to Unity; the volume itself is not changed.
	 */
	public void VolumeChanged(String volume) {
		UnityPlayer.UnitySendMessage("MusicBusinessHelper",
						"VolumeChangeFromAndroid", volume);
	}

	public void TogglePause() {
		try {
			if (mediaplayer.isPlaying()) {
				// Saved on pause so onError can reopen the track at this point if the player later
				// fails.
				currentTrackPosition = mediaplayer.getCurrentPosition();
				mediaplayer.pause();
				releaseLockFile();
				UnityPlayer.UnitySendMessage("MusicBusinessHelper",
						"MusicPlayerStateChangeFromAndroid", "pause");
			} else {
				// Resuming takes the lock again before start. If start throws, the error is only
				// logged and nothing is sent to Unity.
				getLockFile();	
				mediaplayer.start();
				UnityPlayer.UnitySendMessage("MusicBusinessHelper",
						"MusicPlayerStateChangeFromAndroid", "play");
			}
		} catch (Exception ex) {
			Log.e(TAG,"**** Erreur lors du tooglePause de MediaPlayerHelper : "+ ex.getMessage());
		}
	}

	public void SetCurrentPositionInMedia(int positionInMs) {
		try {
			mediaplayer.seekTo(positionInMs);
			Log.d(TAG,"**** On se positionne à (ms) " + positionInMs);
		} catch (Exception ex) {
			Log.e(TAG,"**** Erreur lors du StepBackward de MediaPlayerHelper : "+ ex.getMessage());
		}
	}

	public int GetCurrentPositionInMedia() {
		return mediaplayer.getCurrentPosition();
	}
	
	public int GetMediaDuration() {
		return mediaplayer.getDuration();
	}
	
	public void StepBackward() {
		try {
			// From 3000 ms this asks for -2000. Any clamping is left to MediaPlayer.
			mediaplayer.seekTo(GetCurrentPositionInMedia() - timeStepValue);
			Log.d(TAG, "**** Saut en arrière");
		} catch (Exception ex) {
			Log.e(TAG,	"**** Erreur lors du StepBackward de MediaPlayerHelper : "+ ex.getMessage());
		}
	}

	public void StepForward() {
		try {
			mediaplayer.seekTo(GetCurrentPositionInMedia() + timeStepValue);
			Log.d(TAG, "**** Saut en avant");
		} catch (Exception ex) {
			Log.e(TAG,"**** Erreur lors du StepForward de MediaPlayerHelper : "+ ex.getMessage());
		}
	}

	@Override
	public void finalize() {
		if (mediaplayer != null) {
			mediaplayer.release();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Stop();
	}
	
	
	public boolean getLockFile() {
		// Every user of this path competes for the same lock. createNewFile does nothing when the
		// file already exists, and a failure there is only printed before the lock attempt.
		File SFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.eltaria.global/LockFile");
		try {
			SFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
            releaseLockFile();
            raf = new RandomAccessFile(SFile, "rw");
			// tryLock does not wait. When another holder has the lock it returns null, and the
			// file is then closed and false returned.
			fileLock = raf.getChannel().tryLock();
			if(fileLock != null) {
				return true;
			}
			raf.close();
			raf = null;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean releaseLockFile() {
		// Returns true only when a lock was held and released. With no lock held nothing is
		// closed. An IOException from release leaves raf open and set.
		if(fileLock != null) {
			try {
				fileLock.release();
				fileLock = null;
				if(raf != null) raf.close();
				raf = null;
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
		// Recovery needs both a source and a saved position. For example, with a track paused
		// earlier at 42000 ms, an error rebuilds the player and resumes at 42000. The position is
		// cleared first, so a second error on the new player is not recovered again.
		if (currentTrackSource != null && currentTrackPosition != -1) {
			final int seekPosition = currentTrackPosition;
			currentTrackPosition = -1;
			mediaplayer.stop();
	        mediaplayer.release();
	        mediaplayer = null;
	        // The failed player is released and replaced, so the listeners are set again on the
	        // new instance. Any outside reference to the old MediaPlayer no longer controls
	        // playback.
	        mediaplayer = new MediaPlayer();
			mediaplayer.setDataSource(currentTrackSource);
			mediaplayer.setOnErrorListener(this);
			mediaplayer.setOnCompletionListener(this);
			mediaplayer.prepare();
			mediaplayer.seekTo(seekPosition);
			mediaplayer.start();
			return true;
		}
		
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(SecurityException e) {
			e.printStackTrace();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
		// Reached when no recovery applies or recovery threw. Returning false marks the error as
		// unhandled, and MediaPlayer then calls its completion listener.
		releaseLockFile();
		
		return false;
	}

}
