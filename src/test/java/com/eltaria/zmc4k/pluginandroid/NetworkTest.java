package com.eltaria.zmc4k.pluginandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.ArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 14 to 19, against the Samba server of the test network (src/test/testnet). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final String SHARE = "smb://10.77.0.2/public/";

    @Test
    public void foldersOfSharePath() throws Exception {
        String[] folders = {"Movies", "Music"};
        String[] got = Bridge.GetFoldersFromPath(SHARE, true);
        Arrays.sort(got);
        assertArrayEquals(folders, got); // neither readme.txt nor hidden$
        Bridge.GetFoldersFromPathRequest(SHARE, true);
        Host.await(Bridge::IsGetFoldersFromPathCompleted, 30);
        got = Bridge.GetFoldersFromPathResult();
        Arrays.sort(got);
        assertArrayEquals(folders, got);
        Bridge.GetFoldersFromPathRequest("smb://root:zpass@10.77.0.2/private/", false);
        Host.await(Bridge::IsGetFoldersFromPathCompleted, 30);
        assertArrayEquals(new String[] {"Docs"}, Bridge.GetFoldersFromPathResult());
        assertEquals(0, Bridge.GetFoldersFromPath("smb://10.77.0.9/public/", true).length);
    }

    @Test
    public void netbiosNameToAddress() {
        assertEquals(LogHelper.Content, "10.77.0.2", Bridge.GetIpAddress("ZSERVER"));
        assertEquals("10.77.0.2", Bridge.GetRtkIpAddress("ZSERVER"));
        assertEquals("10.77.0.2", Bridge.GetRtkIpAddress("10.77.0.2"));
    }

    @Test
    public void firmwareWorkgroupsAndShares() throws Exception {
        Set<String> requests = Set.of(new File("/tmp").list((dir, name) -> name.endsWith(".in")));
        Bridge.GetRtkSmbWorkgroups();
        Host.await(() -> Bridge.GetTaskStatus("GetRtkSmbWorkgroups") != ProcessStatus.TASK_RUNNING, 60);
        assertEquals(ProcessStatus.TASK_COMPLETED, Bridge.GetTaskStatus("GetRtkSmbWorkgroups"));
        assertArrayEquals(new String[] {"ZGROUP"}, Bridge.GetRtkSmbWorkgroupsResult());
        Bridge.GetRtkSmbShares("10.77.0.2", null, null, "ZGROUP");
        Host.await(() -> Bridge.GetTaskStatus("GetRtkSmbShares") != ProcessStatus.TASK_RUNNING, 60);
        assertEquals(ProcessStatus.TASK_COMPLETED, Bridge.GetTaskStatus("GetRtkSmbShares"));
        assertEquals(List.of("public", "private"), List.of(Bridge.GetRtkSmbSharesResult())); // not laser, IPC$
        Bridge.GetRtkSmbShares("10.77.0.2", "root", "wrong", "ZGROUP");
        Host.await(() -> Bridge.GetTaskStatus("GetRtkSmbShares") != ProcessStatus.TASK_RUNNING, 60);
        assertEquals(-1, Bridge.GetTaskStatus("GetRtkSmbShares"));
        assertEquals(0, Bridge.GetRtkSmbSharesResult().length);
        assertEquals(requests, Set.of(new File("/tmp").list((dir, name) -> name.endsWith(".in")))); // nor passwords
        assertEquals(ProcessStatus.ERROR_UNKNOWN, Bridge.GetTaskStatus("NoSuchTask"));
    }

    @Test
    public void serverDiscovery() throws Exception {
        Bridge.GetRtkSmbServers();
        Host.await(() -> SubNetScanner.status != null && SubNetScanner.status.GetStatus() == ProcessStatus.TASK_COMPLETED, 120);
        assertTrue(List.of(Bridge.GetRtkSmbServersResult()).contains("ZSERVER"));
    }

    @Test
    public void pingListsReachableHosts() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(List.of("/10.77.0.1", "/10.77.0.2"), List.of(Bridge.Ping()));
        assertTrue(System.currentTimeMillis() - start < 30000);
    }

    @Test
    public void mountAnswersTheExpectedPathOnlyWithTheRightPassword() throws Exception {
        UnityPlayerNativeActivityOverride activity = Host.start();
        List<Intent> heard = new ArrayList<>(); // by an app that may not mount
        activity.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("android.intent.action.SMB_MOUNT"), Context.RECEIVER_EXPORTED);
        Bridge.Mount(activity, "smb://10.77.0.2/private/", "/tmp/zmount", "ZGROUP", "root", "zpass");
        Host.idle();
        assertEquals("/tmp/zmount", Bridge.GetMountResult());
        assertTrue(heard.isEmpty());
        Bridge.Mount(activity, "smb://10.77.0.2/private/", "/tmp/zmount", "ZGROUP", "root", "wrong");
        Host.idle();
        assertTrue(Bridge.GetMountResult(), Bridge.GetMountResult().contains("SmbAuthException"));
    }

    @Test
    public void mountAnswersFromFirmware() {
        Bridge.ExpectedMountResult = "/tmp/zmount";
        answer(934, "Device");
        assertEquals("/tmp/zmount", Bridge.GetMountResult());
        answer(933, "/tmp/other");
        assertEquals("/tmp/other", Bridge.GetMountResult());
    }

    private static void answer(int code, String mountPath) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.SMB_MOUNT_RESULT")
                .putExtra("code", code).putExtra("mountPath", mountPath));
        Host.idle();
    }
}
