/*
 * Lists the workgroups reported by the external helper, putting them in the static
 * WorkgroupsResult and the outcome in the static Status for callers to poll. WorkgroupsResult is
 * null until the first run, which resets it to an empty array. As with the share listing,
 * completion is recorded only if no error code was set during the call.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class RtkSmbWorkgroupsRunnable implements Runnable {
	public static String[] WorkgroupsResult = null;
	public static ProcessStatus Status = new ProcessStatus();
	
	public void run() {
		WorkgroupsResult = new String[0];
		if (Status != null)
			Status.SetStatus(ProcessStatus.TASK_RUNNING);
		
		try {
			String[] result = GetRtkSmbWorkgroups();
			if (result != null)
				WorkgroupsResult = result;
			
			if (Status.GetStatus() == ProcessStatus.TASK_RUNNING)
				Status.SetStatus(ProcessStatus.TASK_COMPLETED);
		}
		catch (Exception e){
			Status.SetStatus(ProcessStatus.ERROR_UNKNOWN);
			String errorString = new String();
			for (StackTraceElement err : e.getStackTrace())
				errorString += err + "\n";
			
			Log.e("GetRtkSmbWorkgroups", e.getMessage() + errorString);
		}
	}
	
	public static String[] GetRtkSmbWorkgroups() {
		return GetRtkSmbWorkgroupsPlayer4k();
	}
	
	/**
	 * Sends a request with no parameters and expects the names as [MAIN]0 to [MAIN]n-1, where n is
	 * [MAIN]num. Missing indices are skipped, so fewer than n names may come back.
	 */
	private static String[] GetRtkSmbWorkgroupsPlayer4k() {
		String[] result = null;
		String taskId = "";
		try {
			taskId = UUID.randomUUID().toString();
			
			String inFile = "/tmp/" + taskId + ".in";
			String outFile = "/tmp/" + taskId + ".out";
			
			PrintWriter writer = new PrintWriter(inFile);
			writer.println("[MAIN]");
			writer.println("COMMAND=2");
			
			writer.close();
			
			Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/rtksmb", inFile, outFile});
			RtkSmbHelper.WaitForProc(p);
			
			ArrayList<String> groups = new ArrayList<String>();
			Map<String, String> values = RtkSmbHelper.ReadResult(outFile);
			
			if (values.containsKey("[MAIN]num")) {
				int num = Integer.parseInt(values.get("[MAIN]num"));
				
				// Non-positive counts become the status and null is returned, so run keeps
				// WorkgroupsResult empty.
				if (num <= 0) {
					Status.SetStatus(num);
					
					return null;
				}
				else {
					for (int i=0; i < num; i++) {
						if (values.containsKey("[MAIN]" + String.valueOf(i))) {
							String name = values.get("[MAIN]" + String.valueOf(i));
							groups.add(name);
						}
					}
				}
			}
			
			result = groups.toArray(new String[groups.size()]);
		}
		catch (Exception ex) {
			// Distinguishes a missing request file (10), a missing response file (11) and any
			// other failure (-1).
			try {
				File file = new File("/tmp/" + taskId + ".in");
			    if (!file.exists()) {
			    	Status.SetStatus(ProcessStatus.ERROR_FILE_IN);
		    		return null;
			    }

		    	file = new File("/tmp/" + taskId + ".out");
			    if (!file.exists()) {
			    	Status.SetStatus(ProcessStatus.ERROR_FILE_OUT);
		    		return null;
			    }
			    
			    Status.SetStatus(ProcessStatus.ERROR_UNKNOWN);
			}
			catch (Exception quiet) {
				Status.SetStatus(ProcessStatus.ERROR_UNKNOWN);
			}
		}
		finally {
			new File("/tmp/" + taskId + ".in").delete();
			new File("/tmp/" + taskId + ".out").delete();
		}
		
		return result;
	}
}
