package com.eltaria.zmc4k.pluginandroid;

public class LogHelper {
	
	
	 public static String Content="";

     /**
      * Appends the message to Content as a line.
      */
     public static void Log(String log)
     {
         Content += log + "\n";
     }
}
