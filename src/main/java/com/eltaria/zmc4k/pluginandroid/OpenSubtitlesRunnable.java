/*
 * Background task that stores either the plain hash or the ISO-sampled hash of a path in the
 * static hash field, leaving it null if computing fails. Its settings are static too, so the most
 * recently constructed instance decides what any run computes.
 */
package com.eltaria.zmc4k.pluginandroid;

public class OpenSubtitlesRunnable implements Runnable {
	public static String hash = null;
	public static String _path = null;
	private static boolean _isIso = false;
	private static int _deep = 0;
	
	public OpenSubtitlesRunnable(String path) {
		_path = path;
		_isIso = false;
		_deep = 0;
    }
	
	public OpenSubtitlesRunnable(String path, int deep, boolean isIso) {
		_path = path;
		_deep = deep;
		_isIso = isIso;
    }
	
	public void run() {
		hash = null;
		try {
			if (!_isIso)
				hash = OpenSubtitles.Compute(_path);
			else
				hash = OpenSubtitles.ComputeIso(_path, _deep);
		}
		catch (Exception e) {
		}
	}
}
