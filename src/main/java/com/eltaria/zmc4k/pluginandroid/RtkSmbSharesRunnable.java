/*
 * Lists the visible shares of a host through the external helper. The names go into the static
 * SharesResult and the outcome into the static Status, which callers poll. run resets both, calls
 * GetRtkSmbShares, and marks completion only if the status is still TASK_RUNNING, so an error code
 * set during the call survives.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class RtkSmbSharesRunnable implements Runnable {
	public static String[] SharesResult = new String[0];
	
	public static ProcessStatus Status = new ProcessStatus();
	
	private String ip;
	private String username;
	private String password;
	private String workgroup;
	
	public RtkSmbSharesRunnable(String ip, String username, String password, String workgroup) {
		this.ip = ip;
		this.username = username;
		this.password = password;
		this.workgroup = workgroup;
    }
	
	public void run() {
		SharesResult = new String[0];
		if (Status != null)
			Status.SetStatus(ProcessStatus.TASK_RUNNING);
		
		try {
			String[] result = GetRtkSmbShares(ip, username, password, workgroup);
			if (result != null)
				SharesResult = result;
			
			if (Status.GetStatus() == ProcessStatus.TASK_RUNNING)
				Status.SetStatus(ProcessStatus.TASK_COMPLETED);
		}
		catch (Exception e){
			Status.SetStatus(ProcessStatus.ERROR_UNKNOWN);
			String errorString = new String();
			for (StackTraceElement err : e.getStackTrace())
				errorString += err + "\n";
			
			Log.e("GetRtkSmbShares", e.getMessage() + errorString);
		}
	}
	
	/**
	 * Returns null after setting Status on failure, and an empty array when the response has no
	 * [MAIN]num entry.
	 */
	public static String[] GetRtkSmbShares(String ip, String username, String password, String workgroup) {
		String[] result = null;
		String taskId = "";
		try {
			taskId = UUID.randomUUID().toString();
			
			String inFile = "/tmp/" + taskId + ".in";
			String outFile = "/tmp/" + taskId + ".out";
			
			// An empty or missing user name is replaced by a fixed guest name, and a null password
			// or workgroup becomes an empty string, since the request quotes all four values.
			if (username == null || username.equals(""))
				username = "Guest_XXXXX";
			
			if (password == null)
				password = "";
			
			if (workgroup == null)
				workgroup = "";
			
			// Only this user may read the password, and the file is deleted once the helper is done.
			File in = new File(inFile);
			in.createNewFile();
			in.setReadable(false, false);
			in.setReadable(true, true);
			PrintWriter writer = new PrintWriter(inFile);
			writer.println("[MAIN]");
			writer.println("COMMAND=4");
			writer.println("P1='" + ip + "'");
			writer.println("P2='" + username + "'");
			writer.println("P3='" + password + "'");
			writer.println("P4='" + workgroup + "'");
			
			writer.close();
			
			Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/rtksmb", inFile, outFile});
			RtkSmbHelper.WaitForProc(p);
			
			ArrayList<String> shares = new ArrayList<String>();
			Map<String, String> values = RtkSmbHelper.ReadResult(outFile);
			
			if (values.containsKey("[MAIN]num")) {
				int num = Integer.parseInt(values.get("[MAIN]num"));
				
				// A count of 0 or below is stored as the status and null is returned. A count of 0
				// equals TASK_RUNNING, so run then reports TASK_COMPLETED with no shares.
				if (num <= 0) {
					Status.SetStatus(num);
					
					return null;
				}
				else {
					// Entry i is kept only if section [i] has both P1 and P2, P2 is 0, and the
					// name does not end in $. For example, with num=3, [0]P1=docs with P2=0 is
					// kept, while [1]P1=IPC$ is skipped.
					for (int i=0; i < num; i++) {
						if (values.containsKey("[" + i + "]P1") && values.containsKey("[" + i + "]P2")
								&& values.get("[" + i + "]P2").equals("0")
								 && values.get("[" + i + "]P1").endsWith("$") == false) {
							String name = values.get("[" + i + "]P1");
							shares.add(name);
						}
					}
				}
			}
			
			result = shares.toArray(new String[shares.size()]);
		}
		catch (Exception ex) {
			// The error returns here still run the finally block, so both temporary files are
			// deleted on every path.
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
