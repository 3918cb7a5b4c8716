/*
 * Prepares what an activity start needs under Robolectric, then offers helpers that read Unity's
 * log and wait for background work. start must run first in each test. It registers bindable file
 * and screen-saver services, supplies media durations through FFmpeg, installs a package with a
 * mount receiver and creates an external data folder, then builds the activity. controller and
 * seen are static state shared by every helper call in a test.
 */
package com.eltaria.zmc4k.pluginandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.eltaria.zappitiscreensaver.ScreenSaverService;

import firmware.SmbMountService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import wseemann.media.FFmpegMediaMetadataRetriever;

/** Does the part of Android that Robolectric leaves out, for the tests and the start example. */
public final class Host {
    /**
     * The tests drive lifecycle steps through this controller.
     */
    public static ActivityController<UnityPlayerNativeActivityOverride> controller;
    /**
     * Index of the next unread Unity log line. start resets it to 0, since each test begins with a
     * new log.
     */
    private static int seen;

    /** Starts the activity as Android would, with its services ready to bind. */
    public static UnityPlayerNativeActivityOverride start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        seen = 0;
        // The real service's binder is registered, so the activity's bindService connects to this
        // very instance.
        FileProcessService files = Robolectric.setupService(FileProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FileProcessService.class),
                new ComponentName(app, FileProcessService.class), files.onBind(null));
        // The implicit intent with its package is mapped to ScreenSaverService, so binding it
        // succeeds.
        Intent saver = new Intent("com.eltaria.zappitiscreensaver.ZappitiScreenSaverService")
                .setPackage("com.eltaria.zappitiscreensaver");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(saver,
                new ComponentName("com.eltaria.zappitiscreensaver", ScreenSaverService.class.getName()),
                Robolectric.setupService(ScreenSaverService.class).onBind(saver));
        // ShadowMediaPlayer needs media info for each data source. The path is read through
        // reflection from the source's dataSource field, and FFmpeg's real duration is returned in
        // ms with no preparation delay; a 3 s file gives about 3000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
            retriever.setDataSource((String) ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(
                    Integer.parseInt(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)), 0);
        });
        PackageInfo firmware = new PackageInfo(); // the firmware may mount file systems
        firmware.packageName = "firmware";
        firmware.requestedPermissions = new String[] {Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};
        firmware.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(firmware);
        // The receiver listens for SMB_MOUNT under the firmware package's context and is exported
        // so broadcasts from other apps reach it.
        app.createPackageContext("firmware", 0).registerReceiver(new SmbMountService(),
                new IntentFilter("android.intent.action.SMB_MOUNT"), Context.RECEIVER_EXPORTED);
        // Created before setup, so the folder exists when the activity starts.
        new File(Environment.getExternalStorageDirectory(), "Android/data/com.eltaria.global").mkdirs();
        // setup runs create through resume. idle then runs posted work such as service
        // connections, and unity discards the start-up lines.
        controller = Robolectric.buildActivity(UnityPlayerNativeActivityOverride.class).setup();
        idle();
        unity();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity received since the last call. */
    public static List<String> unity() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        List<String> out = new ArrayList<>();
        // seen advances past every line returned, so each message is returned exactly once.
        for (; seen < logs.size(); seen++) {
            out.add(logs.get(seen).msg);
        }
        return out;
    }

    /** Waits, at most ten seconds, for Unity to receive a message that contains text. */
    public static List<String> awaitUnity(String text) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // 200 rounds of 50 ms give the ten seconds. On timeout the lines gathered so far are
        // returned without failing, leaving the caller's assertion to fail.
        for (int i = 0; i < 200 && got.stream().noneMatch(m -> m.contains(text)); i++) {
            Thread.sleep(50);
            got.addAll(unity());
        }
        return got;
    }

    /** Waits, at most the given seconds, until a background task is done. */
    public static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // The first 200 ms lets a task that was just launched mark itself running before done is
        // polled. After that, seconds * 10 polls run 100 ms apart.
        Thread.sleep(200);
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs a command of the machine's and waits for it. */
    public static int run(String... command) throws Exception {
        // Output is discarded; an exit code of 0 means the command succeeded.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("/dev/null")).start().waitFor();
    }
}
