/*
 * Robolectric tests for device identity, installed apps, intents handed to other apps, accounts,
 * start at boot, web fetch, USB listing and the screen saver timer. Each test starts the activity
 * through Host.start. The shadow application records every started activity, and the tests pop
 * these in order to see what a Bridge call launched. Some checks use the real machine, reading
 * eth0's address, serving HTTP locally and attaching a loop device.
 */
package com.eltaria.zmc4k.pluginandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.eltaria.zappitiscreensaver.ScreenSaverService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

/** Jobs 3 to 8 and 20 to 24: device, app and screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UnityPlayerNativeActivityOverride activity;
    /**
     * getNextStartedActivity pops recorded starts in order and returns null when none is left.
     */
    private ShadowApplication app;

    @Before
    public void start() throws Exception {
        activity = Host.start();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deviceIdentity() throws Exception {
        assertEquals(Build.DEVICE, Bridge.GetDeviceName());
        assertEquals(Build.MODEL, Bridge.GetModelName());
        assertEquals(Build.HARDWARE, Bridge.GetHardwareName());
        assertEquals(Build.ID, Bridge.GetIdName());
        assertEquals(Build.MANUFACTURER, Bridge.GetManufacturerName());
        assertEquals(Build.PRODUCT, Bridge.GetProductName());
        assertEquals(Build.DISPLAY, Bridge.GetDisplayName());
        assertEquals(Build.FINGERPRINT, Bridge.GetAndroidBuildNumber());
        // The expected MAC is read from the machine running the test, trimmed and upper-cased to
        // match the Bridge form.
        String mac = Files.readString(new File("/sys/class/net/eth0/address").toPath()).trim().toUpperCase();
        assertEquals(mac, Bridge.GetAddressMacName());
        // The two name settings hold different values, so each assertion shows which one was read.
        // The System key is used for the default model, and Global DEVICE_NAME is used once the
        // model is HDRMODELNAME.
        Settings.Global.putString(activity.getContentResolver(), Settings.Global.DEVICE_NAME, "Salon");
        Settings.System.putString(activity.getContentResolver(), "realtek_setup_dlna_dms_device_name", "Cuisine");
        assertEquals("Cuisine", Bridge.GetHostName(activity));
        ShadowBuild.setModel(Bridge.HDRMODELNAME);
        assertEquals("Salon", Bridge.GetHostName(activity));
    }

    @Test
    public void installedApps() {
        assertEquals("1.0", Bridge.GetVersionName(activity));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionName = "2.5";
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertTrue(Bridge.IsPackageInstalled(activity, "com.example.other"));
        assertEquals("2.5", Bridge.GetPackageVersion(activity, "com.example.other"));
        assertFalse(Bridge.IsPackageInstalled(activity, "no.such.app"));
        // An unknown package gives false and null rather than an exception.
        assertNull(Bridge.GetPackageVersion(activity, "no.such.app"));
        // Starting the app's own package launches the main activity class.
        assertTrue(Bridge.StartApk(activity, "com.eltaria.zmc4k"));
        assertEquals(UnityPlayerNativeActivityOverride.class.getName(),
                app.getNextStartedActivity().getComponent().getClassName());
        assertFalse(Bridge.StartApk(activity, "no.such.app"));
        // A failed start records nothing.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void handOffToOtherApps() throws Exception {
        Bridge.UpdateMe(activity, "market://details?id=com.eltaria.zmc4k");
        Intent i = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=com.eltaria.zmc4k", i.getDataString());
        Bridge.GotoUrlWithDefaultAndroidApp(activity, "http://127.0.0.1/");
        i = app.getNextStartedActivity();
        // The URL is opened in a view intent that carries force_fullscreen set to true.
        assertTrue(i.getBooleanExtra("force_fullscreen", false));
        assertEquals("http://127.0.0.1/", i.getDataString());
        Bridge.LaunchApkInstall(activity, "file:///tmp/app.apk");
        assertEquals("application/vnd.android.package-archive", app.getNextStartedActivity().getType());
        File song = tmp.newFile("song.mp3");
        Bridge.OpenFile(activity, song.getPath());
        i = app.getNextStartedActivity();
        assertEquals("audio/mpeg", i.getType());
        assertEquals(song.getPath(), i.getData().getPath());
        // A missing file and an empty path both start nothing, so the queue is empty afterwards.
        Bridge.OpenFile(activity, tmp.getRoot() + "/missing.mp3");
        Bridge.OpenFile(activity, "");
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void changeLogLoadsUrl() {
        Bridge.StartChangeLog(activity, "http://127.0.0.1:8080/changes");
        Intent started = app.getNextStartedActivity();
        assertEquals(ChangeLogActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the recorded intent, so the URL reaches the WebView only
        // through that intent.
        ChangeLogActivity log = Robolectric.buildActivity(ChangeLogActivity.class, started).setup().get();
        WebView web = log.findViewById(R.id.webView1);
        assertEquals("http://127.0.0.1:8080/changes", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void accounts() {
        AccountManager manager = AccountManager.get(activity);
        // An account of a type other than com.google is ignored, so no email is found.
        shadowOf(manager).addAccount(new Account("Media Box", "com.example"));
        assertNull(Bridge.GetCurrentAndroidDeviceUserEmail(activity));
        // The com.google authenticator lets AddAccountActivity proceed. The account added after
        // create stands in for the user signing in.
        shadowOf(manager).addAuthenticator("com.google");
        ActivityController<AddAccountActivity> add = Robolectric.buildActivity(AddAccountActivity.class).create();
        assertFalse(AddAccountActivity.IsGoogleAccountAddDone);
        shadowOf(manager).addAccount(new Account("user@example.com", "com.google")); // the user signs in
        // Idling the main looper delivers the account change, after which the activity finishes.
        Host.idle();
        assertTrue(add.get().isFinishing());
        add.destroy();
        // IsGoogleAccountAddDone is read after destroy and is true by then.
        assertTrue(AddAccountActivity.IsGoogleAccountAddDone);
        assertEquals("user@example.com", Bridge.GetCurrentAndroidDeviceUserEmail(activity));
    }

    @Test
    public void startAtBootOnlyWhenSet() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Host.idle delivers the broadcast. Before SetStartup nothing starts, and after
        // SetStartup(activity, 1) the boot broadcast launches the main activity.
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        Host.idle();
        assertFalse(Bridge.GetStartup(activity));
        assertNull(app.getNextStartedActivity());
        Bridge.SetStartup(activity, 1);
        assertTrue(Bridge.GetStartup(activity));
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        Host.idle();
        Intent started = app.getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivityOverride.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void webFetchLocalFileAndPluginLog() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body has two lines; GetUrl joins lines without newlines, giving "helloworld".
        server.createContext("/", x -> {
            byte[] body = "hello\nworld\n".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            assertEquals("helloworld", Bridge.GetUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }
        // After the server stops, GetUrl returns "done" instead of throwing. A bad address also
        // returns "done" and logs the exception into LogHelper.Content, which is cleared first.
        assertEquals("done", Bridge.GetUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        LogHelper.Content = "";
        assertEquals("done", Bridge.GetUrl("no address"));
        assertTrue(LogHelper.Content, LogHelper.Content.contains("MalformedURLException"));
        assertTrue(Bridge.IsLocalFileExist(tmp.getRoot().getPath()));
        assertFalse(Bridge.IsLocalFileExist(tmp.getRoot() + "/missing"));
    }

    @Test
    public void usbListHasLoopDrive() throws Exception {
        assertFalse(Bridge.GetUsbList(activity).contains("ZUSB")); // blkid may print nothing
        File image = tmp.newFile("usb.img");
        // A 1 MiB zero-filled image is formatted as ext2 with the label ZUSB. losetup -f --show
        // attaches it to a free loop device and prints that device's path.
        assertEquals(0, Host.run("dd", "if=/dev/zero", "of=" + image, "bs=1k", "count=1024"));
        assertEquals(0, Host.run("mkfs.ext2", "-q", "-F", "-L", "ZUSB", image.getPath()));
        Process attach = new ProcessBuilder("losetup", "-f", "--show", image.getPath()).start();
        String device = new String(attach.getInputStream().readAllBytes()).trim();
        assertEquals(0, attach.waitFor());
        try {
            String list = Bridge.GetUsbList(activity);
            // The list holds lines such as "device: LABEL=\"ZUSB\"".
            assertTrue(list, list.contains(device + ": LABEL=\"ZUSB\""));
        } finally {
            // Detaching in finally frees the loop device even when the assertion fails.
            Host.run("losetup", "-d", device);
        }
    }

    @Test
    public void screenSaverTimerReset() throws Exception {
        long before = ScreenSaverService.timerStart;
        // The sleep makes sure a reset cannot land on the same clock reading as before.
        Thread.sleep(5);
        Bridge.ResetScreenSaverTimer(activity);
        assertNotEquals(before, ScreenSaverService.timerStart);
        // Without the remote service, the reset leaves timerStart unchanged.
        activity.mIRemoteService = null;
        before = ScreenSaverService.timerStart;
        Bridge.ResetScreenSaverTimer(activity);
        assertEquals(before, ScreenSaverService.timerStart);
    }
}
