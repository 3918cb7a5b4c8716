/*
 * Runs one paste job on its own thread and tells Unity the outcome with a single message. The
 * outcome is success only when every source file was reached without an exception or an
 * interruption. sourceFiles and destinationFiles are parallel arrays, and all destinationFolders
 * are made before the first copy. sourceFolders are touched only after a cut has finished every
 * file.
 */
package com.eltaria.zmc4k.pluginandroid;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Copies, or for a cut moves, the files that FileProcessService collected. The destination folders
 * are created first; a file whose destination exists is left alone unless replaceIfExist. The task
 * stops before its next file once its thread is interrupted (CancelFileTask).
 */
public class PasteFilesRunnable implements Runnable {

	private final String[] sourceFolders;
	private final String[] destinationFolders;
	private final String[] sourceFiles;
	private final String[] destinationFiles;
	private final boolean replaceIfExist;
	private final boolean isCutOperation;
	private final UnityPlayer refUnityPlayer;

	/**
	 * sourceFiles[i] is copied to destinationFiles[i]. If destinationFiles is shorter, the
	 * out-of-range index throws inside run, is caught and ends as FileOperation.Failed.
	 */
	public PasteFilesRunnable(UnityPlayerNativeActivityOverride activity, String[] sourceFolders,
			String[] destinationFolders, String[] sourceFiles, String[] destinationFiles,
			boolean replaceIfExist, boolean isCutOperation, String taskId, UnityPlayer unityPlayer) {
		this.sourceFolders = sourceFolders;
		this.destinationFolders = destinationFolders;
		this.sourceFiles = sourceFiles;
		this.destinationFiles = destinationFiles;
		this.replaceIfExist = replaceIfExist;
		this.isCutOperation = isCutOperation;
		this.refUnityPlayer = unityPlayer;
	}

	@Override
	public void run() {
		// This stays false on any exception or interruption, which sends FileOperation.Failed
		// below.
		boolean done = false;
		try {
			for (String folder : destinationFolders) {
				new File(folder).mkdirs();
			}
			int i;
			// Interruption is checked only between files, so a copy already in progress runs to
			// its end. i outlives the loop to tell how the loop ended.
			for (i = 0; i < sourceFiles.length && !Thread.currentThread().isInterrupted(); i++) {
				File source = new File(sourceFiles[i]);
				File destination = new File(destinationFiles[i]);
				// A skipped file still counts as reached, so a paste that skips every file reports
				// success.
				if (destination.exists() && !replaceIfExist) {
					continue;
				}
				// REPLACE_EXISTING is needed for the replaceIfExist case, where Files.copy would
				// otherwise throw on an existing destination.
				Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (isCutOperation) {
					source.delete();
				}
			}
			// i equals the length only when the loop ran out of files rather than stopping on an
			// interrupt.
			if (i == sourceFiles.length) {
				if (isCutOperation) {
					// Deepest folders first, so a parent is empty by the time it is reached.
					String[] folders = sourceFolders.clone();
					// Longest path first, so src/sub comes before src. File.delete fails quietly
					// on a folder that still holds files, so such folders stay.
					Arrays.sort(folders, (a, b) -> b.length() - a.length());
					for (String folder : folders) {
						new File(folder).delete();
					}
				}
				done = true;
			}
		} catch (Exception ex) {
			// The error is only logged, and control falls through with done still false.
			LogHelper.Log("PasteFiles error : " + ex);
		}
		// UnitySendMessage is static, so the stored player only decides whether any message is
		// sent at all.
		if (refUnityPlayer != null) {
			if (done) {
				UnityPlayer.UnitySendMessage("FileProcessHelper", "OnNewInformation", "FileOperation.Successed");
			} else {
				UnityPlayer.UnitySendMessage("FileProcessHelper", "OnNewError", "FileOperation.Failed");
			}
		}
	}
}
