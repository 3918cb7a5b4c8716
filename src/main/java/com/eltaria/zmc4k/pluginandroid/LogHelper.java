package com.eltaria.zmc4k.pluginandroid;

public class LogHelper {
	
	
	 public static String Content="";

     /**
      * The body is empty, so every message passed here is dropped and Content is never written.
      */
     public static void Log(String log)
     {
     }
}
