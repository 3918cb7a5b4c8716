/*
 * Resolves a host name to a dotted IPv4 address through an external helper program that takes a
 * request file and writes a response file. It also supplies the process and file plumbing used by
 * the share and workgroup tasks. Requests are INI-style files, WaitForProc drains the helper's
 * output, and ReadResult flattens the response into section-prefixed keys.
 */
package com.eltaria.zmc4k.pluginandroid;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RtkSmbHelper {
	
	private static boolean IsValidIP(String str) {
		try
	    {
			if (str == null || str.isEmpty() == true)
				return false;
			
	        // split drops trailing empty strings, so "1.2.3.4." still yields four parts, and the
	        // endsWith check rejects it. An empty part, as in "1..2.3", makes parseInt throw,
	        // which returns false.
	        String[] parts = str.split("\\.");
	        if (parts.length != 4) {
	            return false;
	        }
	 
	        for (String s : parts) {
	            int i = Integer.parseInt(s);
	            if ((i < 0) || (i > 255)) {
	                return false;
	            }
	        }
	        if (str.endsWith(".")) {
	            return false;
	        }
	 
	        return true;
	    }
	    catch (NumberFormatException nfe)
	    {
	        return false;
	    }
	}
	
	/**
	 * Returns name unchanged when it is already an IPv4 address, and the resolved address on
	 * success. Returns null when the response has no [MAIN]1 entry. On an exception it returns an
	 * error code as a string: 10 if the request file is missing, 11 if the response file is
	 * missing, otherwise -1.
	 */
	public static String GetRtkIpAddress(String name) {
		String result = name;
		
		if (IsValidIP(name) == false) {
			String taskId = "";
			
			try {
				taskId = UUID.randomUUID().toString();
				
				String inFile = "/tmp/" + taskId + ".in";
				String outFile = "/tmp/" + taskId + ".out";
				
				PrintWriter writer = new PrintWriter(inFile);
				writer.println("[MAIN]");
				writer.println("COMMAND=1");
				writer.println("P1='" + name + "'");
				
				writer.close();
				
				Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/rtksmb", inFile, outFile});
				WaitForProc(p);
				
				Map<String, String> values = ReadResult(outFile);
				
				if (values.containsKey("[MAIN]1")) {
					long longIP = Long.parseLong(values.get("[MAIN]1"));
					
					result = unpack(longIP);
				}
				else
					result = null;
			}
			catch (Exception ex) {
				try {
					File file = new File("/tmp/" + taskId + ".in");
				    if (!file.exists()) {
				    	result = String.valueOf(ProcessStatus.ERROR_FILE_IN);
				    }
				    else {
				    	file = new File("/tmp/" + taskId + ".out");
					    if (!file.exists()) {
					    	result = String.valueOf(ProcessStatus.ERROR_FILE_OUT);
					    }
					    else
					    	result = String.valueOf(ProcessStatus.ERROR_UNKNOWN);
				    }
				}
				catch (Exception quiet) {
					result = String.valueOf(ProcessStatus.ERROR_UNKNOWN);
				}
				
			}
			finally {
				new File("/tmp/" + taskId + ".in").delete();
				new File("/tmp/" + taskId + ".out").delete();
			}
		}
		
		return result;
	}
	
	/**
	 * Each [section] line becomes the prefix of the keys that follow it. Under [MAIN], the line
	 * num='3' is stored as key [MAIN]num with value 3, after one leading and one trailing quote
	 * are stripped. A line with nothing after '=' throws, and any text after a second '=' is
	 * dropped.
	 */
	static Map<String, String>  ReadResult(String file) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/cat", file});
		InputStream iStream = p.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(iStream);
		BufferedReader bufReader = new BufferedReader(inputStreamReader);
		String line;
		String prefix = "";
		try {
			while ((line = bufReader.readLine()) != null) {
				// New prefix
				if (line.startsWith("[") && line.endsWith("]")) {
					prefix = line; 
					continue;
				}
				
				String[] 
				keyValue = line.split("=");
				String key = prefix + keyValue[0];
				String value = keyValue[1].replaceAll("^'", "").replaceAll("'$", "");
				
				result.put(key, value);
			}
		}
		finally {
			bufReader.close();
		}
		
		return result;
	}
	
	private static String unpack(long ip){
		// Low byte first: 16820416 (0x0100A8C0) becomes 192.168.0.1.
		return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
	}
	
	/**
	 * Reads standard output to the end of the stream before waitFor, so the child cannot stall on
	 * a full pipe.
	 */
	static void WaitForProc(Process process) throws IOException, InterruptedException {
		int BUFF_LEN = 2048;
		
		InputStream i = process.getInputStream();
		byte[] buffer = new byte[BUFF_LEN];
		
		// lets wait for executing: the output ends when the process does
		int read = 0;
		String out = new String();
		do
		{
			read = i.read(buffer);
			if (read > 0)
				out += new String(buffer, 0, read);
		} while (read >= 0);
		process.waitFor();
		
	}
}
