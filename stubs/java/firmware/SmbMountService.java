/*
 * Stand-in for the player firmware's SMB mount service: takes android.intent.action.SMB_MOUNT and
 * answers android.intent.action.SMB_MOUNT_RESULT with code 933 and the mount path when the share
 * answers to the given domain, user and password (through jcifs), otherwise with code 932 and the
 * reason as mount path. It mounts nothing.
 */
package firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SmbMountService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("smb_mount_cmd", false)) {
            return;
        }
        Intent answer = new Intent("android.intent.action.SMB_MOUNT_RESULT");
        try {
            new SmbFile(intent.getStringExtra("smbPath"), new NtlmPasswordAuthentication(
                    intent.getStringExtra("domain"), intent.getStringExtra("user"), intent.getStringExtra("passwd"))).list();
            answer.putExtra("code", 933).putExtra("mountPath", intent.getStringExtra("mountPath"));
        } catch (Exception ex) {
            answer.putExtra("code", 932).putExtra("mountPath", String.valueOf(ex));
        }
        context.sendBroadcast(answer);
    }
}
