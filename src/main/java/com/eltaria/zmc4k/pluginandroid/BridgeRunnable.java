/*
 * Runs Bridge.GetFoldersFromPath on whatever thread runs it and leaves the answer in the static
 * FoldersFromPathResult. Once run returns that field is never null, because an exception or a null
 * answer becomes an empty array.
 */
package com.eltaria.zmc4k.pluginandroid;

public class BridgeRunnable implements Runnable {

	String _path = null;
	boolean _isGuest;
	public static String[] FoldersFromPathResult = null;
	
	public BridgeRunnable(String path, boolean isGuest) {
		_path = path;
		_isGuest = isGuest;
	}
	
	@Override
	public void run() {
		FoldersFromPathResult = null;
		try {
			FoldersFromPathResult = Bridge.GetFoldersFromPath(_path, _isGuest);
		} catch (Exception ex) {
			LogHelper.Log(ex.toString());
		}
		if (FoldersFromPathResult == null) {
			FoldersFromPathResult = new String[0];
		}
	}

}
