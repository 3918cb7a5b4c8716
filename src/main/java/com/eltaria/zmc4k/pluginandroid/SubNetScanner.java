/*
 * Finds SMB/NetBIOS hosts on the local IPv4 /24 network and collects their names in the static
 * listKnownDevices. run() resets the list and status. searchDevices() then starts a
 * TryWithBroadcast thread that browses SMB workgroups, while IsReachableAddress tasks on a
 * 45-thread pool query addresses .1 to .254 for NetBIOS names. The scanning thread polls those
 * futures until none remain, then joins the browse thread. Both paths add names through
 * addNewDevice, which drops duplicates under a lock, and the jcifs settings are applied once at
 * class load, before any scan.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jcifs.Config;
import jcifs.UniAddress;
import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SubNetScanner implements Runnable {

	/**
	 * Replaced with a new empty list at the start of every run, so a reference kept from an
	 * earlier scan stops receiving names.
	 */
	public static List<String> listKnownDevices = new ArrayList<String>();
	/**
	 * Recreated at the start of run and set to TASK_COMPLETED once searchDevices returns,
	 * including after an interrupt or when no IPv4 address was found.
	 */
	public static ProcessStatus status;
	/**
	 * Guards the check-then-add in addNewDevice, which both the scanning thread and the
	 * TryWithBroadcast thread call.
	 */
	private final Object lock = new Object(); 
	
	static{
		configure();
	}
	
    /**
     * Shut down at the end of searchDevices, and broadcastSubNet stops queueing once the pool is
     * shut down, so a second run on the same instance submits no lookups.
     */
    ExecutorService adressToCheckPool = Executors.newFixedThreadPool(45);
	/**
	 * A capacity of 260 holds the 254 lookups queued by broadcastSubNet.
	 */
	private List<Future<String>> adressToCheckPoolResult = new ArrayList<Future<String>>(260);
    
	public static void configure()  {
        // BCAST makes jcifs resolve NetBIOS names by broadcast on the local segment only.
        Config.setProperty("jcifs.resolveOrder", "BCAST"); 
        // Timeouts are in milliseconds: 30 s for SMB responses and 1 s for NetBIOS socket reads.
        Config.setProperty("jcifs.smb.client.responseTimeout", "30000");
        Config.setProperty("jcifs.netbios.soTimeout", "1000");
        Config.setProperty("jcifs.netbios.cachePolicy", "-1");
    }
	
	public void run() {
        Log.d("SubNetScanner", "SubNetScanner start");
        status = new ProcessStatus();
        
		listKnownDevices = new ArrayList<String>();
		searchDevices();   
		
		status.SetStatus(ProcessStatus.TASK_COMPLETED);
        Log.d("SubNetScanner", "SubNetScanner end");
	}
	
	public void searchDevices() {
		String ipStr = getIPAddress(true);
		Log.d("SubNetScanner", "ipStr=" + ipStr); 
		// An empty string means getIPAddress found no non-loopback IPv4 address or failed, so the
		// scan is skipped and only the pool is shut down.
		if (ipStr.length() > 0) {
			Thread broadcast = broadcastSubNet(ipStr);
			// Check our Responce
		    while (!adressToCheckPoolResult.isEmpty()) {
		        // Items are removed as they complete, so the size is re-read on each pass and
		        // decremented inside the loop to keep i in range.
		        int size = adressToCheckPoolResult.size();
		        for (int i = 0; i <size; i++) {
		            try {
						// Waits only 1 ms: a lookup still running throws TimeoutException, the
						// catch-all below swallows it, and the future is tried again on a later
						// pass of the while loop.
						String name = adressToCheckPoolResult.get(i).get(1, TimeUnit.MILLISECONDS);
		                adressToCheckPoolResult.remove(i);
		                size--;
		                if (name != null) {
		                    Log.d("SubNetScanner", "SubNetScanner find device " + name);
		                    // Добавли новый хост в буфер, если там уже не было
		                    addNewDevice(name);
		                }  
		            } catch (InterruptedException e) {
	                    // On interrupt the pool is shut down and the method returns without
	                    // joining the browse thread.
	                    Log.d("SubNetScanner", "interruptedException Responce");
	                    adressToCheckPool.shutdown();
						return; 
		            } catch (Throwable e) {
	                }
		        } // for
		    } // while
	
			if (broadcast != null) {
			    try {
					// Waits for the SMB browse to finish, so the names it finds are in the list
					// before run marks the task completed.
					broadcast.join();
				} catch (InterruptedException e) {
                    Log.d("rtksmbtest", "interruptedException Broadcast");
				}
			}
		} // ipStr.length() > 0
	    adressToCheckPool.shutdown();
	}

	private Thread broadcastSubNet(String ipStr) {
		// The browse thread starts first, so it runs while the lookups are being queued.
		Thread broadcast = new TryWithBroadcast();
		broadcast.start();

		String subNetAdress = ipStr.substring(0, ipStr.lastIndexOf('.') + 1);
		 // Three interleaved ranges cover each host address once: i>0 gives .1 to .99, i+100 gives
		 // .100 to .199, and i<55 gives .200 to .254. That is 99 + 100 + 55 = 254 addresses, with
		 // .0 and .255 skipped.
		 for (int i = 0; i <100 && !adressToCheckPool.isShutdown(); i++) {	        	
           if (i > 0) {
               adressToCheckPoolResult.add( adressToCheckPool.submit(new IsReachableAddress(subNetAdress + i)));
           }
           adressToCheckPoolResult.add( adressToCheckPool.submit(new IsReachableAddress(subNetAdress + (i+100))));
           if (i <55)
               adressToCheckPoolResult.add( adressToCheckPool.submit(new IsReachableAddress(subNetAdress + (i+200))));
        }
		return broadcast;
	}
	
	// Добавли новое имя в буфер, если его там еще нет
    private void addNewDevice(String pName) {
        // Names found by both discovery paths are de-duplicated here, so callers may pass the same
        // name repeatedly.
        synchronized(lock) {
        	if (!listKnownDevices.contains(pName))
               	listKnownDevices.add(pName);
        }
    }

    
    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order, or "" when there is none or the enumeration throws.
     */
    private static String getIPAddress(boolean useIPv4) {
	    try {
	        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
	            for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
	                if (!addr.isLoopbackAddress()) {
	                    String sAddr = addr.getHostAddress();
	                    // A colon in the text form marks IPv6, since dotted IPv4 text never
	                    // contains one.
	                    boolean isIPv4 = sAddr.indexOf(':') < 0;

	                    if (useIPv4) {
	                        if (isIPv4) 
	                            return sAddr;
	                    } else {
	                        if (!isIPv4) {
	                            // For example, fe80::1%wlan0 becomes FE80::1.
	                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
	                            return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) { } // for now eat exceptions
	    return "";
	}

 

/**
 * Resolves one address to a NetBIOS name: call returns the first name in the reply, or null when
 * nothing answers, and searchDevices ignores null results.
 */
class IsReachableAddress implements Callable<String>   {
    String ipAddress;
    IsReachableAddress(String pIPAdress) {
        ipAddress = pIPAdress;
    }

    @Override
    public String call() throws Exception {
    	 String host = null;
    	 
	     try {
              // Throws UnknownHostException when the address does not answer, which is mapped to a
              // null result below.
              NbtAddress[] nbtAdressList = NbtAddress.getAllByAddress(ipAddress);
              if (nbtAdressList != null && nbtAdressList.length > 0) {
                  host = nbtAdressList[0].getHostName();
              }
	     } catch (UnknownHostException e) {
	     }
	     return host;
   }
}

/*
 * Попробовать check broadcast
 */
class TryWithBroadcast extends Thread {

	TryWithBroadcast() {
    }

	@Override
	public void run() {
	    try {
	    	
	    	SmbFile pSmbFile = new SmbFile("smb://",NtlmPasswordAuthentication.ANONYMOUS);
	        pSmbFile.setConnectTimeout(5000);
		    for (SmbFile smb : pSmbFile.listFiles()) {    	        	
    	        for (SmbFile smbChild : smb.listFiles()) {
    	        	try {				       
    	        		// Server names come back with a trailing slash, so MEDIA/ becomes MEDIA.
    	        		String name = smbChild.getName().substring(0, smbChild.getName().length() - 1);
    	        		// A name is added only if it resolves; a failure for one server is logged
    	        		// and the loop moves on to the next.
    	        		UniAddress resultHost = UniAddress.getByName(name);
    	                if (resultHost != null) {
    	                	addNewDevice(name);
    	                }
    	            } catch (Throwable e) {
	                    Log.d("SubNetScanner", "JCIF SMB error " + e.getMessage());
    	            }
    	        }  // end for smbChild
	      }  // end for smb
	    } catch (Throwable e) {
            // Any failure outside the per-server block, such as in the top-level listing, ends the
            // browse.
            Log.d("SubNetScanner", "JCIF SMB error " + e.getMessage());
	    }
	}
	} // end class TryWithBroadcast
}
