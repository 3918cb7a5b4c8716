/*
 * Robolectric tests for music playback, volume, remote keys and subtitle hashes, each on an
 * activity started by Host.start. Music runs on ShadowMediaPlayer, with durations from Host's
 * FFmpeg provider and positions following the main looper's clock, so idling the looper advances
 * playback exactly. Key events go through dispatchKeyEvent, and the resulting Unity lines are
 * compared in order. Hash files are sparse zero files with chosen 64-bit words, so each expected
 * hash is the file size plus the words that fall in the sampled ranges.
 */
package com.eltaria.zmc4k.pluginandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 (remote keys), 9 (music), 10 (volume) and 13 (subtitle hash). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UnityPlayerNativeActivityOverride activity;
    /**
     * Prefix of the Unity line sent when the player state changes; the state name follows it.
     */
    private static final String STATE = "message MusicBusinessHelper.MusicPlayerStateChangeFromAndroid ";

    @Before
    public void start() throws Exception {
        activity = Host.start();
    }

    private String song() throws Exception {
        String mp3 = new File(tmp.getRoot(), "song.mp3").getPath();
        // ffmpeg writes a three-second sine tone as mp3.
        assertEquals(0, Host.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=3", mp3));
        return mp3;
    }

    private void keys(int code) {
        // A full press, down then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void musicPlaysPausesSeeksAndStops() throws Exception {
        String mp3 = song();
        assertTrue(Bridge.LaunchMusic(activity, mp3));
        int duration = Bridge.GetMediaDuration(activity);
        assertTrue("duration " + duration, Math.abs(duration - 3000) < 100);
        // Advancing the looper clock 500 ms moves the shadow player to exactly 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(500, Bridge.GetMediaPosition(activity));
        // Two toggles send pause, then play.
        Bridge.TogglePause(activity);
        Bridge.TogglePause(activity);
        Bridge.SetPosition(activity, 1000);
        // Idling lets the seek complete before the position is read.
        Host.idle();
        assertEquals(1000, Bridge.GetMediaPosition(activity));
        Bridge.PlayerStop(activity);
        assertEquals(List.of(STATE + "pause", STATE + "play", STATE + "stop"), Host.unity());
        assertFalse(Bridge.LaunchMusic(activity, "/no/such.mp3"));
    }

    @Test
    public void endOfTrackStopsAndErrorsRestartOnlyAfterPause() throws Exception {
        String mp3 = song();
        assertTrue(Bridge.LaunchMusic(activity, mp3));
        // Idling 4 s runs past the 3 s end, and completion sends only stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of(STATE + "stop"), Host.unity());
        assertTrue(Bridge.LaunchMusic(activity, mp3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Bridge.TogglePause(activity);
        // An error while paused restarts playback at the paused position, 1200, and sends no stop.
        shadowOf(activity.mediaPlayerHelper.mediaplayer).invokeErrorListener(1, 0);
        Host.idle();
        assertTrue(activity.mediaPlayerHelper.mediaplayer.isPlaying());
        assertEquals(1200, Bridge.GetMediaPosition(activity));
        assertEquals(List.of(STATE + "pause"), Host.unity());
        // A second error while playing sends stop and clears the track.
        shadowOf(activity.mediaPlayerHelper.mediaplayer).invokeErrorListener(1, 0);
        assertEquals(List.of(STATE + "stop"), Host.unity());
        assertNull(activity.mediaPlayerHelper.currentTrackSource);
    }

    @Test
    public void volume() {
        // Each step is one unit, so 5 goes to 6 and then to 4.
        Bridge.SetVolume(activity, 5);
        assertEquals(5, Bridge.GetVolume(activity));
        Bridge.IncreaseVolume(activity);
        assertEquals(6, Bridge.GetVolume(activity));
        Bridge.DecreaseVolume(activity);
        Bridge.DecreaseVolume(activity);
        assertEquals(4, Bridge.GetVolume(activity));
    }

    @Test
    public void remoteKeysReachUnity() {
        keys(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        keys(KeyEvent.KEYCODE_MEDIA_NEXT);
        keys(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        keys(KeyEvent.KEYCODE_VOLUME_UP);
        keys(KeyEvent.KEYCODE_VOLUME_DOWN);
        keys(KeyEvent.KEYCODE_A);
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        // Play/pause reaches Unity as SPACE, next as B and previous as V. A volume key sends
        // VolumeChangeFromAndroid on its down press and passes only the up as a key. A
        // multi-character event arrives as MULTIPLE with the unknown code.
        assertEquals(List.of(key("DOWN", KeyEvent.KEYCODE_SPACE), key("UP", KeyEvent.KEYCODE_SPACE),
                key("DOWN", KeyEvent.KEYCODE_B), key("UP", KeyEvent.KEYCODE_B), key("DOWN", KeyEvent.KEYCODE_V),
                key("UP", KeyEvent.KEYCODE_V), "message MusicBusinessHelper.VolumeChangeFromAndroid UP",
                key("UP", KeyEvent.KEYCODE_VOLUME_UP), "message MusicBusinessHelper.VolumeChangeFromAndroid DOWN",
                key("UP", KeyEvent.KEYCODE_VOLUME_DOWN), key("DOWN", KeyEvent.KEYCODE_A), key("UP", KeyEvent.KEYCODE_A),
                key("MULTIPLE", KeyEvent.KEYCODE_UNKNOWN)), Host.unity());
    }

    private static String key(String action, int code) {
        return "key ACTION_" + action + " " + code;
    }

    @Test
    public void f4OpensExplorerOnlyWhenInstalled() {
        // With no explorer installed, F4 starts nothing. Only the down press of each F4 reaches
        // Unity.
        keys(KeyEvent.KEYCODE_F4);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ComponentName explorer = new ComponentName("com.eltaria.zappitiexplorer", "com.eltaria.zappitiexplorer.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(explorer);
        // A MAIN/LAUNCHER filter is added so a launch intent for the explorer package resolves.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(explorer, launcher);
        keys(KeyEvent.KEYCODE_F4);
        assertEquals(explorer, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        assertEquals(List.of(key("DOWN", KeyEvent.KEYCODE_F4), key("DOWN", KeyEvent.KEYCODE_F4)), Host.unity());
    }

    /** A file of zeros but for 64-bit little-endian words at the given offsets. */
    private String zeros(String name, long length, long... words) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(length);
            // words holds offset and value pairs. The bytes are reversed because RandomAccessFile
            // writes big-endian.
            for (int i = 0; i < words.length; i += 2) {
                out.seek(words[i]);
                out.writeLong(Long.reverseBytes(words[i + 1]));
            }
        }
        return f.getPath();
    }

    private static String hash(long value) {
        // Sixteen zero-padded lowercase hex digits.
        return String.format("%016x", value);
    }

    @Test
    public void subtitleHashThroughBackgroundTask() throws Exception {
        // The head is the first 65536 bytes and the tail starts at 300000 - 65536 = 234464. 0x4444
        // at 150000 lies in neither, so the expected sum is 300000 + 0x1111 + 0x2222.
        String file = zeros("movie.mkv", 300000, 0, 0x1111, 299992, 0x2222, 150000, 0x4444);
        OpenSubtitles.ComputeStart(file);
        Host.await(OpenSubtitles::IsHashCompleted, 5);
        assertEquals(hash(300000 + 0x1111 + 0x2222), OpenSubtitles.ComputeHash());
    }

    @Test
    public void subtitleHashOfSmallFilesAndIsos() throws Exception {
        // Under 64 KiB head and tail are the whole file, so each word counts twice.
        assertEquals(hash(1000 + 2 * (0x10 + 0x20)), OpenSubtitles.Compute(zeros("a.avi", 1000, 0, 0x10, 992, 0x20)));
        // Between 64 and 128 KiB the tail is the last 64 KiB, overlapping the head.
        String mid = zeros("b.avi", 100000, 0, 0x10, 40000, 0x100, 99992, 0x20);
        // The tail starts at 100000 - 65536 = 34464, so the word at 40000 lies in both the head
        // and the tail.
        assertEquals(hash(100000 + 0x10 + 2 * 0x100 + 0x20), OpenSubtitles.Compute(mid));
        // Under 128 KiB the ISO form gives the same hash as the plain one.
        assertEquals(OpenSubtitles.Compute(mid), OpenSubtitles.ComputeIso(zeros("b.iso", 100000, 0, 0x10, 40000, 0x100, 99992, 0x20), 6));
        // Over 128 KiB an ISO is sampled in 1 KiB parts: its two ends, then halves down six levels,
        // each of which reads the KiB before the middle again.
        String iso = zeros("c.iso", 1 << 20, 0, 0x10, (1 << 20) - 8, 0x20, (1 << 19) - 8, 0x40, 300000, 0x80);
        // (1 << 19) - 8 = 524280 is the last word of the KiB before the middle, hence 6 * 0x40.
        // 0x80 at 300000 lies in no sampled KiB.
        assertEquals(hash((1 << 20) + 0x10 + 0x20 + 6 * 0x40), OpenSubtitles.ComputeIso(iso, 6));
        OpenSubtitles.ComputeStart(iso);
        Host.await(OpenSubtitles::IsHashCompleted, 5);
        // The background task gives the same ISO hash as the direct call.
        assertEquals(OpenSubtitles.ComputeIso(iso, 6), OpenSubtitles.ComputeHash());
    }
}
