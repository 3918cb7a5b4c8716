/*
 * Handles mount-result broadcasts by copying their extras. It then records in Bridge.MountResult
 * either the awaited mount path or the path that was reported, or Failed when no mount is awaited.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

public class SmbMountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Missing extras, or a code that is not an Integer, throws here and is only logged,
    	// leaving MountResult unchanged.
    	try {
    		HashMap<String, Object> result = new HashMap<String, Object>();
    		
	    	Bundle bundle = intent.getExtras();
    		for (String key: bundle.keySet())
    	    	{
    	    		Object value = bundle.get(key);
    	    		result.put(key, value);
    	    	}
	    	
	    	Integer code = 0;
	    	String mountPath = "";
	    	if (result.containsKey("code"))
	    		code = (Integer)result.get("code");
	    	
	    	if (result.containsKey("mountPath"))
	    		mountPath = result.get("mountPath").toString();
	    	
	    	if (Bridge.ExpectedMountResult != null
	    			&& mountPath != null && code != null) {
		    		// Code 933 with the awaited path, or code 934 with the path Device, both count
		    		// as the awaited mount. Any other combination stores the reported path as it
		    		// is.
		    		if (code == 933 && mountPath.equals(Bridge.ExpectedMountResult)) {
		    			Bridge.MountResult = Bridge.ExpectedMountResult;
		    		}
		    		else if (code == 934 && mountPath.equals("Device")) {
		    			Bridge.MountResult = Bridge.ExpectedMountResult;
		    		}
		    		else
		    		{
		    			Bridge.MountResult = mountPath;
		    		}
	    	}
	    	else
	    		Bridge.MountResult = "Failed";
    	}
    	catch (Exception e){
			String errorString = new String();
			for (StackTraceElement err : e.getStackTrace())
				errorString += err + "\n";
			
			Log.e("SmbMountReceiver", e.getMessage() + errorString);
    	}
    }
}
