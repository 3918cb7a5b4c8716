/*
 * Robolectric tests that call Bridge entry points for file operations and media info, each on an
 * activity freshly started by Host.start. Test files live under a JUnit temporary folder. Outcomes
 * are read back through Host.unity or Host.awaitUnity as the lines logged under the Unity tag.
 * Background tasks are awaited by polling that log or a running flag; synchronous operations are
 * checked at once.
 */
package com.eltaria.zmc4k.pluginandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 (start), 11 (file operations) and 12 (media info). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Each test gets a fresh root folder, which is removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UnityPlayerNativeActivityOverride activity;
    /**
     * A Unity message shows up in the log as "message " followed by these words, which is how the
     * assertions below build their expected lines.
     */
    private static final String OK = "FileProcessHelper.OnNewInformation FileOperation.Successed";
    private static final String FAILED = "FileProcessHelper.OnNewError FileOperation.Failed";

    @Before
    public void start() throws Exception {
        // Host.start drains the start-up messages, so each test sees only the Unity lines it
        // caused.
        activity = Host.start();
    }

    /**
     * Parent folders are made first, so nested names such as "src/sub/a.txt" work. The full path
     * is returned.
     */
    private String file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static String read(String path) throws Exception {
        return Files.readString(new File(path).toPath());
    }

    /**
     * Lets arrays be written inline; a() with no items gives an empty array, for example no source
     * folders.
     */
    private static String[] a(String... items) {
        return items;
    }

    @Test
    public void startBindsServicesAndForwardsLifecycleToUnity() {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.isBoundFileProcessService);
        assertEquals(activity.mUnityPlayer, activity.fileProcessService.refUnityPlayer);
        // This drains the lines from the start, so index 0 below is the focus change.
        Host.unity();
        Host.controller.windowFocusChanged(true).pause().resume().configurationChange(new Configuration());
        List<String> got = Host.unity();
        assertEquals("windowFocusChanged true", got.get(0));
        assertEquals("pause", got.get(1));
        assertEquals("resume", got.get(2));
        assertTrue(got.get(3).startsWith("configurationChanged"));
        Host.controller.pause().stop();
        assertFalse(activity.isBoundFileProcessService);
        // Two bindings are released, matching the two services Host.start makes bindable.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        Host.controller.destroy();
        assertTrue(Host.unity().contains("quit"));
    }

    /**
     * The last two PasteFiles arguments are the call's position and the batch size. 1, 1 launches
     * the task at once, as the batch test below shows.
     */
    @Test
    public void pasteCopiesTwoFilesIntoNewFolder() throws Exception {
        String a = file("a.txt", "A"), b = file("b.txt", "B"), dest = path("new");
        Bridge.PasteFiles(activity, a(), a(dest), a(a, b), a(dest + "/a.txt", dest + "/b.txt"), false, false, "t1", 1, 1);
        assertTrue(Host.awaitUnity(OK).contains("message " + OK));
        assertEquals("A", read(dest + "/a.txt"));
        assertEquals("B", read(dest + "/b.txt"));
        // A copy rather than a cut, so the source stays.
        assertTrue(new File(a).exists());
    }

    @Test
    public void fileOperationsReportEachOutcome() throws Exception {
        String folder = path("f");
        Bridge.CreateNewFolder(activity, folder);
        assertTrue(new File(folder).isDirectory());
        Bridge.RenameFile(activity, folder, path("g"));
        assertTrue(new File(path("g")).isDirectory());
        Bridge.DeleteFiles(activity, a(path("g")));
        assertFalse(new File(path("g")).exists());
        // All three operations report without waiting, so one plain Host.unity call sees all three
        // messages.
        assertEquals(List.of("message " + OK, "message " + OK, "message " + OK), Host.unity());
    }

    @Test
    public void renameOntoExistingFileAndDeleteOfMissingPathFail() throws Exception {
        String a = file("a.txt", "A"), b = file("b.txt", "B");
        // Renaming onto an existing file fails and leaves both files as they were.
        Bridge.RenameFile(activity, a, b);
        assertEquals("B", read(b));
        assertTrue(new File(a).exists());
        // a is gone but b stays, so deletion stops at the missing path, in list order.
        Bridge.DeleteFiles(activity, a(a, path("missing"), b));
        assertFalse(new File(a).exists());
        assertTrue(new File(b).exists());
        // A folder cannot be made under a regular file.
        Bridge.CreateNewFolder(activity, b + "/new");
        assertEquals(List.of("message " + FAILED, "message " + FAILED, "message " + FAILED), Host.unity());
    }

    @Test
    public void pasteWithReplaceOffKeepsExistingFileAndWithReplaceOnOverwrites() throws Exception {
        String a = file("a.txt", "new"), kept = file("d/a.txt", "old");
        // With replace off, the existing file is kept, yet the task still reports success.
        Bridge.PasteFiles(activity, a(), a(path("d")), a(a), a(kept), false, false, "t", 1, 1);
        Host.awaitUnity(OK);
        assertEquals("old", read(kept));
        Bridge.PasteFiles(activity, a(), a(path("d")), a(a), a(kept), true, false, "t", 1, 1);
        Host.awaitUnity(OK);
        assertEquals("new", read(kept));
    }

    @Test
    public void cutRemovesSourcesAndTheirEmptyFolders() throws Exception {
        String a = file("src/sub/a.txt", "A"), other = file("keep/b.txt", "B");
        // Both source folders are listed; the child is removed before its parent.
        Bridge.PasteFiles(activity, a(path("src"), path("src/sub")), a(path("dst"), path("dst/sub")), a(a),
                a(path("dst/sub/a.txt")), false, true, "t", 1, 1);
        Host.awaitUnity(OK);
        assertEquals("A", read(path("dst/sub/a.txt")));
        assertFalse(new File(path("src")).exists());
        assertTrue(new File(other).exists());
    }

    @Test
    public void batchOfPasteCallsLaunchesOnceWithEveryFile() throws Exception {
        String a = file("a.txt", "A"), b = file("b.txt", "B");
        Bridge.PasteFiles(activity, a(), a(path("d")), a(a), a(path("d/a.txt")), false, false, "t", 1, 2);
        // The sleep gives any launched task time to act. No folder and no message show that the
        // 1-of-2 call only stored its files.
        Thread.sleep(200);
        assertFalse(new File(path("d")).exists());
        assertTrue(Host.unity().isEmpty());
        // The second call brings no folders of its own, yet d is still made from the first call's
        // list.
        Bridge.PasteFiles(activity, a(), a(), a(b), a(path("d/b.txt")), false, false, "t", 2, 2);
        List<String> got = Host.awaitUnity(OK);
        assertEquals(List.of("message " + OK), got);
        assertTrue(new File(path("d/a.txt")).exists() && new File(path("d/b.txt")).exists());
    }

    @Test
    public void cancelStopsTaskBeforeItsNextFile() throws Exception {
        // A named pipe makes the copy of the first file block until a writer opens it. The cancel
        // therefore lands mid-copy; writing and closing end that copy, and the loop stops before
        // b.txt.
        String fifo = path("fifo"), b = file("b.txt", "B");
        assertEquals(0, Host.run("mkfifo", fifo));
        Bridge.PasteFiles(activity, a(), a(path("d")), a(fifo, b), a(path("d/fifo"), path("d/b.txt")), false, false,
                "job", 1, 1);
        try (FileOutputStream out = new FileOutputStream(fifo)) { // opens once the task reads the fifo
            Bridge.CancelFileTask(activity, "job");
            out.write('x');
        }
        // Matching on "FileOperation" returns on either outcome, so the assertion decides which
        // one arrived.
        assertTrue(Host.awaitUnity("FileOperation").contains("message " + FAILED));
        assertFalse(new File(path("d/b.txt")).exists());
    }

    @Test
    public void mediaActionGivesCodecsFrameRateAndDuration() throws Exception {
        String video = path("v.mp4");
        // ffmpeg builds a one-second 64x64 clip at 25 fps with mpeg4 video, aac audio and the
        // language tag fre, which are the values checked below.
        assertEquals(0, Host.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=25",
                "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "mpeg4", "-c:a", "aac", "-metadata:s", "language=fre",
                "-shortest", video));
        Bridge.MediaAction(video);
        Host.await(() -> !Bridge.IsMediaActionRunning(), 10);
        String json = Bridge.GetMediaAction();
        assertTrue(json, json.contains("\"KEY_VIDEO_CODEC\":\"MPEG4\""));
        assertTrue(json, json.contains("\"KEY_AUDIO_CODEC\":\"aac\""));
        assertTrue(json, json.contains("\"KEY_FRAMERATE\":\"25\""));
        assertTrue(json, json.contains("\"KEY_LANGUAGE\":\"fre\""));
        // The real duration is read back rather than assumed to be 1000, and is only required to
        // be within 100 ms of it.
        int duration = Integer.parseInt(MediaInfoLike.retrieveInfo(video, new ArrayList<>()).get(3));
        assertTrue(json, json.contains("\"KEY_DURATION\":\"" + duration + "\"") && Math.abs(duration - 1000) < 100);
        assertEquals("aac", Bridge.GetAudioCodec(video));
        // /proc/self/fd lists the process's open descriptors, so no entry resolving to the video
        // means the file was closed.
        for (File fd : new File("/proc/self/fd").listFiles()) { // the file is closed again
            assertNotEquals(video, fd.getCanonicalPath());
        }
        try (java.io.FileInputStream in = new java.io.FileInputStream(video)) {
            // The descriptor form returns frame rate, video codec, audio codec, duration and
            // language, in that order.
            assertEquals(List.of("25", "mpeg4", "aac", String.valueOf(duration), "fre"),
                    MediaInfoLike.retrieveInfo(in.getFD(), new ArrayList<>()));
        }
    }

    @Test
    public void mediaInfoOfMissingFile() throws Exception {
        Bridge.MediaAction(path("none.mkv"));
        Host.await(() -> !Bridge.IsMediaActionRunning(), 10);
        // A missing file gives the string "null" as JSON and a null codec, while the path form of
        // retrieveInfo throws.
        assertEquals("null", Bridge.GetMediaAction());
        assertNull(Bridge.GetAudioCodec(path("none.mkv")));
        try {
            MediaInfoLike.retrieveInfo(path("none.mkv"), new ArrayList<>());
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
    }
}
