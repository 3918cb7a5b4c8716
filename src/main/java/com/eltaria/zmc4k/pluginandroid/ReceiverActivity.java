/*
 * On a boot-completed broadcast, launches the main application package if a stored boolean
 * preference is true. It then overwrites a log file with the preference value and any exception
 * text.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class ReceiverActivity extends BroadcastReceiver
{
	public static final String PREFS_NAME = "MyPrefsFile";
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	String log = "";
    	try
    	{
    		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    		boolean startZappiti = settings.getBoolean("startZappiti", false);
	    	log += startZappiti;
	    	
	    	// A broadcast without an action throws here, and the exception text ends up in the log
	    	// instead of propagating.
	    	if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
	    			&& startZappiti)
			{
				Intent mainActivity = 
						context.getPackageManager().getLaunchIntentForPackage("com.eltaria.zmc4k");
				if (mainActivity != null)
				{
					// Starting an activity from a receiver's context requires
					// FLAG_ACTIVITY_NEW_TASK, because there is no calling activity task to join.
					mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mainActivity);
				}
			}
    	}
    	catch (Exception ex)
    	{
    		log += ex.toString();
    	}
    	
    	// Runs whether or not the launch step threw; errors while writing the log are ignored.
    	try
    	{
	        OutputStreamWriter out = new OutputStreamWriter(
	            new FileOutputStream("/tmp/log.txt"));
	        out.write(log);
	        out.close();
    	}
        catch (Exception ignore)
        {
        	
        }
    }
}
