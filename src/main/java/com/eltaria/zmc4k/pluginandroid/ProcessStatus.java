/*
 * Mutable status holder shared by the share and workgroup tasks; besides these codes, it may hold
 * any non-positive count reported by the helper.
 */
package com.eltaria.zmc4k.pluginandroid;

public class ProcessStatus {
	public static int TASK_RUNNING = 0;
	public static int TASK_COMPLETED = 1;
	public static int ERROR_UNKNOWN = -1;
	public static int ERROR_FILE_IN = 10;
	public static int ERROR_FILE_OUT = 11;
	
	private int _status = TASK_RUNNING;
	
	public int GetStatus() {
		return _status;
	}
	
	public void SetStatus(int val) {
		_status = val;
	}
}
