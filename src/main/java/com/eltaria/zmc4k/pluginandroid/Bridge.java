/*
 * Exposes static calls that a Unity activity makes into Android: device and build facts, settings,
 * intents that open URLs, files, packages or installers, shell and network lookups, SMB browsing
 * and mounting, and media player and file operations. Most calls answer at once, but SMB, subnet
 * and media-info work runs on its own threads and is polled through paired start, status and
 * result methods that share static fields with those runnables. Player and file methods cast the
 * given Activity to UnityPlayerNativeActivityOverride and forward to its helpers. Any failure is
 * logged and turned into a fallback value (null, -1, -2, false or "done") rather than thrown.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class Bridge {

    /**
     * Compared with Build.MODEL in GetHostName to pick which settings store holds the device name,
     * so it must match the model string exactly.
     */
    public static final String HDRMODELNAME = "Zappiti 4K HDR";

    private static String API_KEY = "YOUR_API_KEY_HERE";

    /**
     * Holds the runnable most recently started by MediaAction and is replaced on each call; the
     * status and result getters read static fields of MediaInfoLikeRunnable, not this instance.
     */
    private static MediaInfoLikeRunnable mediaRunnable;

    public static String GetDeviceName() {

        return Build.DEVICE;
    }
    /**
     * Returns the eth0 MAC, or null if the file can't be read, or the exception's message if
     * anything else throws, so callers get a string either way.
     */
    public static String GetAddressMacName() {

        String MacName = "";
        try {
            MacName = getMacAddress();
        }
        catch (Exception ax) {
            // A sysfs file shorter than 17 characters makes substring throw a
            // StringIndexOutOfBoundsException, which getMacAddress doesn't catch, so its message
            // lands here.
            MacName = ax.getMessage();
        }
        return MacName;
    }

    //Get Hostname
    public static String GetHostName(Activity t_activity) {
        // A model equal to HDRMODELNAME reads the standard global device name; every other model
        // reads a vendor-specific key from the System settings table, which yields null when that
        // key is absent.
        if (HDRMODELNAME.equals(Build.MODEL)) {
            return Settings.Global.getString(t_activity.getApplicationContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        else {
            return Settings.System.getString(t_activity.getApplicationContext().getContentResolver(), "realtek_setup_dlna_dms_device_name");
        }
    }

    public static String GetModelName() {

        return Build.MODEL;
    }

    public static String GetHardwareName() {

        return Build.HARDWARE;
    }

    public static String GetIdName() {

        return Build.ID;
    }

    public static String GetManufacturerName() {

        return Build.MANUFACTURER;
    }

    public static String GetProductName() {

        return Build.PRODUCT;
    }

    public static String GetDisplayName() {

        return Build.DISPLAY;
    }

    public static String GetAndroidBuildNumber() {

        return Build.FINGERPRINT;
    }

    public static void StartChangeLog(Activity t_parent, String url)	{

        try	{

            // The static Url must be set before startActivity, so the new ChangeLogActivity can
            // read it when it starts.
            ChangeLogActivity.Url = url;
            Intent intent = new Intent(t_parent.getApplicationContext(), ChangeLogActivity.class);
            t_parent.startActivity(intent);
            return;
        }
        catch(Exception e)
        {
            LogHelper.Log(e.getMessage());
            return;
        }
    }

    /**
     * Returns the name of the first account whose name matches the platform's e-mail pattern, in
     * the order AccountManager lists them, or null if none matches.
     */
    public static String GetCurrentAndroidDeviceUserEmail(Activity t_parent) {
        Context context = t_parent.getApplicationContext();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }

    public static String GetUsbList(Activity context)
    {
        Process process;
        String m_cmd = null;
        try {
            // Opens a root shell via su and feeds it commands over stdin; if su can't be run, exec
            // throws an IOException and the method returns null.
            process = Runtime.getRuntime().exec(new String[] {"su","-c","system/bin/sh"});
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // The trailing exit ends the shell, so its stdout reaches end of stream and the read
            // loop below can stop.
            os.writeBytes("blkid\n");
            os.writeBytes("exit\n");
            os.flush();

            // Récupère la sortie utilisateur et la passe un byte tableau avec 4 Ko:
            InputStream InS = process.getInputStream();
            byte[] data = new byte[4096];
            int nb;
            m_cmd = new String();
            // Reads stdout in 4 KB chunks until read returns -1; each chunk is decoded separately
            // with the default charset, and only stdout is collected, never stderr.
            do {
                nb = InS.read(data);
                if (nb > 0)
                    m_cmd += new String(data, 0, nb);
            }  while (nb >= 0);
            process.destroy();

        } catch (IOException e) {
            // Si une erreur survient, renvoyez null
            m_cmd = null;
            e.printStackTrace();
        }

        return m_cmd;
    }


    /**
     * Returns this app's versionName, or the empty string if the package lookup fails.
     */
    public static String GetVersionName(Activity t_parent) {
        String v = "";
        try {
            v = t_parent.getPackageManager().getPackageInfo(t_parent.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Reads the whole file as text in 1024-character chunks; a missing file throws the IOException
     * from FileReader to the caller.
     */
    public static  String loadFileAsString(String filePath) throws java.io.IOException{
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead=reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    public static String getMacAddress() {
        try {
            // A sysfs MAC file holds the 17-character "aa:bb:cc:dd:ee:ff" plus a newline, so
            // uppercasing and taking 17 characters yields "AA:BB:CC:DD:EE:FF" without the line
            // end.
            return loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean IsPackageInstalled(Activity t_parent,String packagename)
    {
        PackageManager pm = t_parent.getPackageManager();
        boolean app_installed = false;
        try
        {
            // Only the thrown NameNotFoundException tells an absent package from an installed one;
            // the returned info is not used.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }

        return app_installed;
    }


    /**
     * Hands the URI to whatever app handles ACTION_VIEW for it; a URI with no handler throws
     * ActivityNotFoundException, which this method does not catch.
     */
    public static void UpdateMe(Activity t_parent,String targetURI)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(targetURI));
        t_parent.startActivity(intent);
    }

    public static void GotoUrlWithDefaultAndroidApp(Activity t_parent,String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The "force_fullscreen" extra only has an effect if the app that opens the URL reads it.
        intent.putExtra("force_fullscreen", true);
        intent.setData(Uri.parse(url));
        t_parent.startActivity(intent);
    }


    public static String[] Ping() throws IOException {
        // The local host name gives the loopback address on the device: take the LAN's address.
        InetAddress inetAddress = InetAddress.getLocalHost();
        // When several interfaces carry a non-loopback IPv4 address, the last one listed wins;
        // with none, the local host address from above is kept.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress addr : Collections.list(intf.getInetAddresses()))
                if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
                    inetAddress = addr;
        byte[] ipAddress = inetAddress.getAddress();// The first, second & third elements will hold the subnet IP
        List<String> IpList = new ArrayList<>();

        // Probes hosts one after another, each for up to 1000 ms, so a subnet with no replies
        // takes about 254 seconds; the own address is probed too. Only the last byte changes, so
        // the scan assumes a /24 network.
        for (int i = 1; i <= 254; i++)
        {
            ipAddress[3] = (byte) i;//Make the last element range from 1 to 254...
            InetAddress address = InetAddress.getByAddress(ipAddress);// Get the address
            if ((address.isReachable(1000)))  //Ping it
                IpList.add(address.toString());//add it if it is reachable
        }

        return IpList.toArray(new String[IpList.size()]);
    }

    public static String GetIpAddress(String hostname)	{

        try	{

            // Resolves the name through NetBIOS with jcifs and returns the dotted IP text; a name
            // that can't be resolved, or any other failure, gives null.
            return NbtAddress.getByName(hostname).getInetAddress().getHostAddress();
        }
        catch(Exception ex)	{

            LogHelper.Log("Exception on GetIpAddresses " + hostname);
            LogHelper.Log(ex.toString());
            return null;
        }
    }

    /**
     * First of three calls: start here, poll IsGetFoldersFromPathCompleted, then read
     * GetFoldersFromPathResult.
     */
    public static void GetFoldersFromPathRequest(String path, boolean isGuest)
    {
        // Clearing the shared result before the thread starts is what lets the completion check
        // treat null as still running; a stale array from an earlier request would otherwise read
        // as done.
        BridgeRunnable.FoldersFromPathResult = null;
        Thread t = new Thread(new BridgeRunnable(path, isGuest));
        t.start();
    }

    /**
     * Completion means only that BridgeRunnable.FoldersFromPathResult is non-null.
     */
    public static boolean IsGetFoldersFromPathCompleted()
    {
        LogHelper.Log("On rentre dans le IsGetFoldersFromPathCompleted");
        return BridgeRunnable.FoldersFromPathResult != null;
    }

    /**
     * While the request is still pending the field is null, so callers get an empty array, never
     * null.
     */
    public static String[] GetFoldersFromPathResult()
    {
        String[] result = BridgeRunnable.FoldersFromPathResult;
        if (result==null)
            result = new String[0];
        return result;
    }

    /**
     * Lists the child directories of an SMB URL, either anonymously or with the credentials jcifs
     * takes from the URL or its defaults; a blank path or a failed listing gives an empty array.
     */
    public static String[] GetFoldersFromPath(String path, boolean isGuest)	{

        LogHelper.Log("");
        LogHelper.Log("GetFoldersFromPath : "+path);
        List<String> DirectoryList = new ArrayList<String>();
        if (!path.trim().isEmpty())
        {
            String[] shares;

            try {

                SmbFile currentPath;

                // isGuest picks anonymous NTLM access; otherwise SmbFile is built from the URL
                // alone.
                if (isGuest)
                    currentPath = new SmbFile(path,NtlmPasswordAuthentication.ANONYMOUS);
                else
                    currentPath = new SmbFile(path);

                shares = currentPath.list();

            }
            catch (SmbAuthException ex) {
                ex.printStackTrace();
                LogHelper.Log("Exception on SmbFile " + path);
                LogHelper.Log(ex.toString());

                // An authentication failure and any other failure give the same empty array; only
                // the logs tell them apart.
                return DirectoryList.toArray(new String[DirectoryList.size()]);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                LogHelper.Log("Exception on SmbFile " + path);
                LogHelper.Log(ex.toString());

                return DirectoryList.toArray(new String[DirectoryList.size()]);
            }

            for (String share : shares) {
                String compute = path + share;
                try {
                    SmbFile shareToAdd = isGuest ? new SmbFile(compute, NtlmPasswordAuthentication.ANONYMOUS) : new SmbFile(compute);
                    if (shareToAdd.isDirectory()) {
                        // Entries whose combined path ends with "$" are left out even when they
                        // are directories; an entry whose check throws is skipped and the loop
                        // goes on.
                        if (!compute.endsWith("$")) {
                            DirectoryList.add(share);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    continue;
                }
            }
        }
        return DirectoryList.toArray(new String[DirectoryList.size()]);
    }

    /**
     * Any exception, such as a null path making the File constructor throw, is reported as false
     * rather than thrown.
     */
    public static boolean IsLocalFileExist(String uri)
    {
        boolean res = false;
        try {
            File f = new File(uri);
            res = f.exists();
        }
        catch (Exception e)
        {
            res = false;
        }
        return res;
    }

    /**
     * Fetches the URL's body as text over a plain URLConnection; when the URL is malformed or the
     * read fails, it returns "done" instead of a body.
     */
    public static String GetUrl(String url) {

        URL address = null;
        BufferedReader in = null;
        try {
            address = new URL(url);
            URLConnection connection = address.openConnection();
            in = new BufferedReader(
                    new InputStreamReader(
                            connection.getInputStream()));
            String inputLine = "";
            String result = "";
            // readLine strips line ends, so lines are joined with no separator: a body of "a\nb"
            // comes back as "ab".
            while ((inputLine = in.readLine()) != null)
            {
                result += inputLine;
            }
            in.close();
            return result;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            LogHelper.Log(e.toString());

        } catch (IOException f) {
            f.printStackTrace();
            LogHelper.Log(f.toString());
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignore) {
            }
        }
        return "done";
    }

    /**
     * Stores the startup flag in the preferences named by ReceiverActivity.PREFS_NAME; GetStartup
     * reads the same key and falls back to false.
     */
    public static void SetStartup(Activity t_parent,int value) {

        SharedPreferences settings = t_parent.getApplicationContext().getSharedPreferences(ReceiverActivity.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only the value 1 stores true; 0, 2 or -1 all store false.
        editor.putBoolean("startZappiti", value == 1);
        // commit writes synchronously, so a GetStartup right after this sees the new value.
        editor.commit();
    }

    public static boolean GetStartup(Activity t_parent) {

        SharedPreferences settings = t_parent.getApplicationContext().getSharedPreferences(ReceiverActivity.PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("startZappiti",false);
    }

    /**
     * MountResult is cleared by Mount and read by GetMountResult; ExpectedMountResult holds the
     * mount path of the latest request, for comparison with MountResult.
     */
    public static String MountResult;
    public static String ExpectedMountResult;
    /**
     * Requests an SMB mount through two broadcasts, unmount first and then mount; this method
     * never waits for the outcome, and the result must be polled through GetMountResult.
     */
    public static void Mount(Activity t_parent,String smbPath,String mountPath,String domain,String user,String password) {
        try {
            // Reset first so a poll can't report the outcome of an earlier mount.
            MountResult = null;
            Context context = t_parent.getApplicationContext();
            File localFile = new File(mountPath);
            if (!localFile.isDirectory()) {
                localFile.mkdirs();
            }

            Intent localIntent1 = null;

            LogHelper.Log("Try to unmount: " + mountPath);
            // The unmount broadcast carries no path, only the "smb_mount_cmd" flag.
            localIntent1 = new Intent("android.intent.action.SMB_UMOUNT").putExtra(
                    "smb_mount_cmd", true);
            context.sendBroadcast(localIntent1);

            LogHelper.Log(" -- Try to mount: <" + smbPath + "> in <" + mountPath + "> with user <"
                    + user + "> using domain <" + domain + ">");
            // Set before the mount broadcast goes out, so the expected path is already in place
            // when any reply comes back.
            ExpectedMountResult = mountPath;
            localIntent1 = new Intent("android.intent.action.SMB_MOUNT").putExtra("smb_mount_cmd",
                    true)
                    .putExtra("smbPath", smbPath)
                    .putExtra("mountPath", mountPath)
                    .putExtra("domain", domain)
                    .putExtra("user", user)
                    .putExtra("passwd", password);
            // Only the firmware, which may mount file systems, gets the password.
            context.sendBroadcast(localIntent1, android.Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        }
        catch (Exception ex)
        {
            LogHelper.Log("Mount error : " + ex.toString());
        }
    }

    /**
     * Stays null from the start of Mount until something sets MountResult.
     */
    public static String GetMountResult(){
        return MountResult;
    }

    /**
     * Returns false if the activity is null or not a UnityPlayerNativeActivityOverride, or if the
     * helper throws; the bad cast is caught below as a ClassCastException.
     */
    public static boolean LaunchMusic(Activity t_parent, String source) {
        boolean success = false;
        try {
            UnityPlayerNativeActivityOverride m_activity =  (UnityPlayerNativeActivityOverride) t_parent;
            // Casting null gives null without throwing, so this branch covers a null t_parent; an
            // Activity of another type throws instead.
            if (m_activity==null)
            {
                Log.e( "Player", "************ activity null!!");
            }
            else
            {
                success = m_activity.mediaPlayerHelper.LaunchMusic(source);
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "Play Music error : " + ex.toString());
        }
        return success;
    }
    public static void PlayerStop(Activity t_parent) {
        try {
            UnityPlayerNativeActivityOverride m_activity =  (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity==null)
            {
                Log.e("Player", "************ activity null!!");
            }
            else
            {
                m_activity.mediaPlayerHelper.Stop();
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "PlayerStop error : " + ex.toString());
        }
    }

    public static void SetVolume(Activity t_parent, int volume){
        try
        {
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;

            if (m_activity==null)
            {
                Log.e("Player", "************ activity null!!");
            }
            else
            {
                m_activity.mediaPlayerHelper.SetVolume(volume);
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "Failed to set volume : " + ex.toString());
        }
    }

    public static void IncreaseVolume(Activity t_parent){

        try
        {
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;

            if (m_activity==null)
            {
                Log.e("Player", "************ activity null!!");
            }
            else
            {
                m_activity.mediaPlayerHelper.IncreaseVolume();
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "Failed to set volume : " + ex.toString());
        }
    }

    public static void DecreaseVolume(Activity t_parent){

        try
        {
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;

            if (m_activity==null)
            {
                Log.e("Player", "************ activity null!!");
            }
            else
            {
                m_activity.mediaPlayerHelper.DecreaseVolume();
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "Failed to set volume : " + ex.toString());
        }
    }

    /**
     * Returns the helper's volume, or -2 when the activity is null, is the wrong type, or the
     * helper throws.
     */
    public static int GetVolume(Activity t_parent){

        int res = -2;
        try
        {
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;

            if (m_activity==null)
            {
                Log.e("Player", "************ activity null!!");
            }
            else
            {
                res = m_activity.mediaPlayerHelper.GetVolume();
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "Failed to set volume : " + ex.toString());
        }
        return res;
    }

    public static void TogglePause(Activity t_parent) {
        try {
            UnityPlayerNativeActivityOverride m_activity =  (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity==null)
            {
                Log.e("Player", "************ activity null!!");
            }
            else
            {
                m_activity.mediaPlayerHelper.TogglePause();
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "Toggle pause error : " + ex.toString());
        }
    }

    /**
     * Returns the helper's position, or -1 when the activity is null, is the wrong type, or the
     * call fails; GetMediaDuration uses the same -1 fallback.
     */
    public static int GetMediaPosition(Activity t_parent) {
        int position = -1;
        try
        {
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity == null)
            {
                Log.e("Player", "************ activity null!!");
            }
            else
            {
                position = m_activity.mediaPlayerHelper.GetCurrentPositionInMedia();
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "Failed to retrieve media position : " + ex.toString());
        }

        return position;
    }

    public static int GetMediaDuration(Activity t_parent) {
        int duration = -1;
        try
        {
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity == null)
            {
                Log.e("Player", "************ activity null!!");
            }
            else
            {
                duration = m_activity.mediaPlayerHelper.GetMediaDuration();
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "Failed to retrieve media duration : " + ex.toString());
        }
        return duration;
    }

    /**
     * Forwards the seek position unchanged; any range check is left to mediaPlayerHelper.
     */
    public static void SetPosition(Activity t_parent,int position) {
        try
        {
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity==null)
            {
                Log.e( "Player", "************ activity null!!");
            }
            else
            {
                m_activity.mediaPlayerHelper.SetCurrentPositionInMedia(position);
            }
        }
        catch (Exception ex)
        {
            Log.e("Player", "Failed to retrieve media position : " + ex.toString());
        }
    }

    /**
     * Asks the system to open the URI as an APK so it can be installed; failures such as no
     * handler are logged and not reported to the caller.
     */
    public static void LaunchApkInstall(Activity t_parent, String apkUri)
    {
        try {
            Uri mainUri = Uri.parse(apkUri);
            Intent installAPKIntent = new Intent(Intent.ACTION_VIEW);
            installAPKIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setDataAndTypeAndNormalize lowercases the URI scheme and the MIME type before
            // setting them.
            installAPKIntent.setDataAndTypeAndNormalize(mainUri, "application/vnd.android.package-archive");
            t_parent.startActivity(installAPKIntent);
        }
        catch(Exception e)
        {
            Log.e("Player", "Launch App Error : " + e.toString());
        }
    }

    public static void OpenFile(Activity t_parent,String filePath){

        try
        {
            // A null or empty path returns quietly with no intent.
            if(filePath == null || filePath.length() == 0){
                return;
            }

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            String mimeType;

            // The extension is taken from the path text and used to look up its MIME type; the
            // file itself is only opened if it exists, and a missing file also returns quietly.
            String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
            if(extension != null) {
                mimeType = myMime.getMimeTypeFromExtension(extension);

                File toOpen = new File(filePath);
                if(toOpen.exists()){
                    newIntent.setDataAndType(Uri.fromFile(toOpen),mimeType);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    t_parent.startActivity(newIntent);
                }
            }
        }
        catch(Exception e)
        {
            Log.e("Player", "Open file Error : " + e.toString());
        }
    }

    /**
     * Must run before the file calls below, since each of them forwards only while
     * isBoundFileProcessService is true.
     */
    public static void BindFileProcessService(Activity t_parent){
        try {
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity != null) {
                m_activity.InitBindFileProcessService();
            }
        }
        catch (Exception ex)
        {
            Log.e("FileProcess ", "BindFileProcessService error : " + ex.toString());
        }
    }

    /**
     * Forwards a paste, a copy or a move when isCutOperation is set, to the bound file service
     * along with taskId, indice and max unchanged.
     */
    public static void PasteFiles(Activity t_parent, String[] sourceFolders,String[] destinationFolders,String[] sourceFiles,String[] destinationFiles,boolean replaceIfExist,boolean isCutOperation,String taskId,int indice, int max) {
        try {
            Log.d("CopyFile", "############# on entre dans la fonction de copie");
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity == null) {
                Log.e("CopyFile", "************ activity null!!");
            } else {
                // When the service is not bound, the request is dropped without any log or error.
                if (m_activity.isBoundFileProcessService)
                {
                    m_activity.fileProcessService.PasteFiles(m_activity, sourceFolders,destinationFolders,sourceFiles,destinationFiles,replaceIfExist,isCutOperation,taskId,indice, max);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("FileProcess ", "############## CopyFile error : " + ex.toString());
        }
    }

    /**
     * Like PasteFiles, this forwards only to a bound service and otherwise does nothing;
     * RenameFile, CreateNewFolder and CancelFileTask follow the same rule.
     */
    public static void DeleteFiles(Activity t_parent, String[] pathList) {
        try {
            UnityPlayerNativeActivityOverride m_activity =  (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity!=null) {
                if (m_activity.isBoundFileProcessService){
                    m_activity.fileProcessService.DeleteFiles(pathList);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("FileProcess ", "############## DeleteFile error : " + ex.toString());
        }
    }

    public static void RenameFile(Activity t_parent,String oldPath,String newPath) {
        try {
            UnityPlayerNativeActivityOverride m_activity =  (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity != null) {
                if (m_activity.isBoundFileProcessService){
                    m_activity.fileProcessService.RenameFile(oldPath,newPath);
                }

            }
        }
        catch (Exception ex) {
            Log.e("FileProcess ", "############## RenameFile error : " + ex.toString());
        }
    }

    public static void CreateNewFolder(Activity t_parent,String folderpath) {
        try {
            UnityPlayerNativeActivityOverride m_activity =  (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity != null) {
                if (m_activity.isBoundFileProcessService){
                    m_activity.fileProcessService.CreateNewFolder(folderpath);
                }
            }
        }
        catch (Exception ex) {
            Log.e("FileProcess ", "############## CreateNewFolder error : " + ex.toString());
        }
    }

    public static void CancelFileTask(Activity t_parent,String guid) {
        try {
            UnityPlayerNativeActivityOverride m_activity =  (UnityPlayerNativeActivityOverride) t_parent;
            if (m_activity != null) {
                if (m_activity.isBoundFileProcessService){
                    m_activity.fileProcessService.CancelFileTask(guid);
                }
            }
        }
        catch (Exception ex) {
            Log.e("FileProcess ", "############## CancelFileTask error : " + ex.toString());
        }
    }

    /*
    * Starts reading the media info in the background; the result is fetched with GetMediaAction
    * */
    public static void MediaAction(String path) {
        try {

            // Each call starts a new thread, even while an earlier one is still running; the
            // status and the result are read from static fields that any of them may write.
            mediaRunnable = new MediaInfoLikeRunnable(path);
            Thread t = new Thread(mediaRunnable);
            t.start();
        }
        catch (Exception e) {
            String err = new String();
            for (StackTraceElement stack : e.getStackTrace()){
                err += stack + "\n";
            }
            Log.e("FFMPEGMEDIAINFO", e.getMessage() + err);
        }
        return;
    }

    /**
     * Reads MediaInfoLikeRunnable.isRunning, shared by all threads MediaAction has started.
     */
    public static boolean IsMediaActionRunning(){
        return MediaInfoLikeRunnable.isRunning;
    }

    public static String GetMediaAction(){
        Gson gson = new GsonBuilder().create();
        // Serialises whatever infoMedia holds at this moment; Gson turns a null field into the
        // text "null".
        return gson.toJson(MediaInfoLikeRunnable.infoMedia);
    }

    /**
     * Opens the file by descriptor and reads its audio codec through FFmpegMediaMetadataRetriever
     * in lowercase; a missing file or any failure gives null.
     */
    public static String GetAudioCodec(String path){
        File file = new File(path);
        String audioCodec;

        if (!file.exists())
            return null;

        FileInputStream stream = null;
        FFmpegMediaMetadataRetriever mmr = null;
        try {
            stream = new FileInputStream(file);
            FileDescriptor fd = stream.getFD();
            mmr = new FFmpegMediaMetadataRetriever();
            mmr.setDataSource(fd);

            // If the retriever returns no codec, toLowerCase throws a NullPointerException, the
            // catch logs it and the method returns null.
            audioCodec = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC).toLowerCase();
            Log.e("FFMPEGMEDIAINFO", "img");
            return audioCodec;
        } catch (Exception e) {
            String err = new String();
            for (StackTraceElement stack : e.getStackTrace()){
                err += stack + "\n";
            }
            Log.e("FFMPEGMEDIAINFO", e.getMessage() + err);
        }
        finally {
            // The retriever is released before the stream whose descriptor it uses is closed, on
            // success and on failure alike.
            if (mmr != null)
                mmr.release();
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException ignore) {
            }
        }
        return null;
    }

    /**
     * Starts the workgroup lookup and returns at once; poll GetTaskStatus("GetRtkSmbWorkgroups")
     * and then read GetRtkSmbWorkgroupsResult.
     */
    public static void GetRtkSmbWorkgroups() {
        Thread t = new Thread(new RtkSmbWorkgroupsRunnable());
        t.start();
    }

    public static String[] GetRtkSmbWorkgroupsResult() {
        return RtkSmbWorkgroupsRunnable.WorkgroupsResult;
    }

    public static void GetRtkSmbServers() {
        // A new scan starts only when none has run yet or the last one is no longer TASK_RUNNING,
        // so repeated calls don't start overlapping scans.
        if (SubNetScanner.status==null || SubNetScanner.status.GetStatus()!=ProcessStatus.TASK_RUNNING) {
            Thread t = new Thread(new SubNetScanner());
            t.start();
        }
    }

    /**
     * Copies the scanner's shared list of known devices into an array; during a scan it returns
     * whatever has been found so far.
     */
    public static String[] GetRtkSmbServersResult() {
        return SubNetScanner.listKnownDevices.toArray(new String[0]);
    }

    /**
     * Starts the share lookup on its own thread; the result is read from the shared field
     * RtkSmbSharesRunnable.SharesResult, so a second call can overwrite the first one's result.
     */
    public static void GetRtkSmbShares(String ip, String username, String password, String workgroup) {
        Thread t = new Thread(new RtkSmbSharesRunnable(ip,username,password,workgroup));
        t.start();
    }

    public static String[] GetRtkSmbSharesResult() {
        return RtkSmbSharesRunnable.SharesResult;
    }

    public static String GetRtkIpAddress(String hostname)	{
        try	{
            return RtkSmbHelper.GetRtkIpAddress(hostname);
        }
        catch (Exception e) {
            String err = new String();
            for (StackTraceElement stack : e.getStackTrace()){
                err += stack + "\n";
            }
            Log.e("GetRtkIpAddress", e.getMessage() + err);
        }
        // A failure gives the empty string here, unlike GetIpAddress, which returns null.
        return "";
    }

    public static int GetTaskStatus(String task){
        if (task == null){
            return ProcessStatus.ERROR_UNKNOWN;
        }
        // Only the workgroup and share tasks are known; null or any other name, including the
        // server scan, gives ERROR_UNKNOWN.
        switch (task){
            case "GetRtkSmbWorkgroups":
                return RtkSmbWorkgroupsRunnable.Status.GetStatus();
            case "GetRtkSmbShares":
                return RtkSmbSharesRunnable.Status.GetStatus();
            default:
                return ProcessStatus.ERROR_UNKNOWN;
        }
    }

    public static boolean StartApk(Activity t_parent, String packageName) {
        try {
            // Returns null when the package is not installed or has no launch activity, and the
            // method then returns false.
            Intent i = t_parent.getPackageManager().getLaunchIntentForPackage(packageName);
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                t_parent.startActivity(i);
                return true;
            }
        }
        catch (Exception ex) {
            LogHelper.Log(ex.getMessage());
        }
        return false;
    }

    /**
     * Returns versionName of the given package, or null when it isn't installed.
     */
    public static String GetPackageVersion(Activity t_parent, String bundleIdentifier) {
        PackageInfo pinfo = null;
        try {
            pinfo = t_parent.getPackageManager().getPackageInfo(bundleIdentifier, 0);
            if(pinfo == null){
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return pinfo.versionName;
    }

    public static void ResetScreenSaverTimer(Activity t_parent){
        try
        {
            UnityPlayerNativeActivityOverride m_activity = (UnityPlayerNativeActivityOverride) t_parent;
            // There is no null check here: a null or wrongly typed activity throws, and the catch
            // below logs it under the "Player" tag.
            m_activity.resetTimerOfScreenSaver();
        }
        catch (Exception ex)
        {
            Log.e("Player", "PlayerStop error : " + ex.toString());
        }
    }

}
