/*
 * A bound service that carries out file operations asked for by Unity and reports back to the
 * FileProcessHelper object with "FileOperation.Successed" or "FileOperation.Failed". Delete,
 * rename and folder creation run on the caller's thread. Paste lists arrive in numbered chunks,
 * which are collected in the four public lists and handed to a PasteFilesRunnable on a new thread
 * once the last chunk is in. Clients reach the instance through MyBinder. SetRefUnityPlayer must
 * be called before anything is reported, since nothing is sent while refUnityPlayer is null.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileProcessService extends Service {
	
	private static final String TAG = "FileProcessService";
	
	// Binder given to clients
	private final IBinder mBinder = new MyBinder();
	
	/**
	 * Only tested for null; the messages go through the static UnitySendMessage.
	 */
	UnityPlayer refUnityPlayer;
	
	// Arraylists pour stocker les fichiers ou repertoires a copier,deplacer
	public ArrayList<String> SourceFiles = new ArrayList<String>();
	public ArrayList<String> DestinationFiles = new ArrayList<String>();
	public ArrayList<String> SourceFolders = new ArrayList<String>();
	public ArrayList<String> DestinationFolders = new ArrayList<String>();
	
	/**
	 * Holds only the latest paste thread and its id. A new paste replaces both, after which the
	 * earlier task can no longer be cancelled.
	 */
	private Thread _currentThread = null;
	private String _currentTaskId = "";
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public class MyBinder extends Binder {
		FileProcessService getService() {
			return FileProcessService.this;
		}
	}
	
	public void SetRefUnityPlayer(UnityPlayer unityPlayer) {
		refUnityPlayer = unityPlayer;
	}
	
	// Send message to unity
	private void SendErrorMessageToUnity(String error) {
		if(refUnityPlayer != null){
			UnityPlayer.UnitySendMessage("FileProcessHelper", "OnNewError", error);
	    }
	}
	
	// Send message to unity
	private void SendMessageToUnity(String error) {
		if(refUnityPlayer != null){
			UnityPlayer.UnitySendMessage("FileProcessHelper", "OnNewInformation", error);
	    }
	}
	
	public void DeleteFiles(String[] sourceFiles) {  
        try {
			if (sourceFiles != null) {
				int i = 0;
				File ficsource;
				// Entries are handled in order and the method stops at the first failure, so
				// earlier entries stay deleted and later ones are left untouched. An entry that
				// does not exist counts as a failure, and success is sent only after every entry
				// is gone.
				for (i = 0; i < sourceFiles.length; i++) {
					ficsource = new File(sourceFiles[i]);
					if (ficsource.exists()) {
						
						// Retry "rm -rf" up to three times until it exits with code 0
						int tryNumber = 3;
                        int errorcode = 1;
 
                        // errorcode starts at 1 so the loop runs at least once. For example, exit
                        // codes 1, 1, 0 take three runs, and three non-zero codes end the loop
                        // with tryNumber at 0.
                        while (tryNumber > 0 && errorcode != 0)
                        {                                                       
                        	Process p = new ProcessBuilder("rm","-rf",ficsource.getCanonicalPath()).start();
                        	errorcode = p.waitFor();
                            
                            --tryNumber;
                        }
                        
						// The exit code does not decide the outcome; what counts is whether the
						// path still exists after the retries.
						if (ficsource.exists()) {
							SendErrorMessageToUnity("FileOperation.Failed");
							return;
						}
						
					} else {
						SendErrorMessageToUnity("FileOperation.Failed");
						return;
					}
				} 
				SendMessageToUnity("FileOperation.Successed");
			}
        } catch (Exception ex) {
			// An IOException from getCanonicalPath or start, or an InterruptedException from
			// waitFor, ends the whole batch as a failure.
			SendErrorMessageToUnity("FileOperation.Failed");
			ex.printStackTrace();
		}
	}
	
	public void RenameFile(String oldPath, String newPath) {
		try{
			File oldFile = new File(oldPath);
			File newFile = new File(newPath);
			if (!oldFile.exists()) {
				SendErrorMessageToUnity("FileOperation.Failed");
				return;
			}
			// An existing target is refused rather than overwritten.
			if (newFile.exists()) {
				SendErrorMessageToUnity("FileOperation.Failed");
				return;
			}
			if (!oldFile.renameTo(newFile)) {
				SendErrorMessageToUnity("FileOperation.Failed");
				return;
			}
			SendMessageToUnity("FileOperation.Successed");
		} catch (Exception ex) {
			SendErrorMessageToUnity("FileOperation.Failed");
			ex.printStackTrace();
		}
	}
	
	public void CreateNewFolder(String folderpath) {
		try {
			File newFolder = new File(folderpath);
			// When the folder already exists, nothing at all is sent to Unity.
			if (!newFolder.exists()) {
				if (newFolder.mkdirs())
					SendMessageToUnity("FileOperation.Successed");
				else
					SendErrorMessageToUnity("FileOperation.Failed");
			}
		} catch (Exception ex) {
			SendErrorMessageToUnity("FileOperation.Failed");
			ex.printStackTrace();
		}
	}
	
	public void CancelFileTask(String taskId) {
		try {
			if (_currentThread != null) {
				// The id must match the running task, so a cancel meant for an earlier task is
				// ignored. interrupt only asks for a stop, and the running task has to notice it.
				if (_currentTaskId.equals(taskId)) {
					_currentThread.interrupt();
				}
			}
		} catch (Exception ex) {
			Log.d(TAG, "arret du thread error :" + ex.getMessage());
		}
	}
	
	public void PasteFiles(UnityPlayerNativeActivityOverride activityOverrided, 
			String[] sourceFolders, 
			String[] destinationFolders, 
			String[] sourceFiles, 
			String[]  destinationFiles, 
			boolean replaceIfExist, 
			boolean isCutOperation, 
			String taskId, 
			int indice, 
			int max) {
		// indice counts chunks from 1 to max. Chunk 1 empties the lists, every chunk appends, and
		// chunk max starts the task. For example, with max 3 the calls come with indice 1, 2 and
		// 3, and only the third starts the thread. Calls must arrive in that order, and all four
		// arrays of each chunk must be non-null for Arrays.asList.
		if (indice == 1) {
			SourceFiles          = new ArrayList<String>();
			DestinationFiles   = new ArrayList<String>();
			SourceFolders        = new ArrayList<String>();
			DestinationFolders = new ArrayList<String>();
		}
		SourceFiles.addAll(Arrays.asList(sourceFiles));
		DestinationFiles.addAll(Arrays.asList(destinationFiles));
		SourceFolders.addAll(Arrays.asList(sourceFolders));
		DestinationFolders.addAll(Arrays.asList(destinationFolders));
		if (indice == max) {
			// toArray gives the worker its own arrays, separate from the lists that later chunks
			// replace or extend.
			String[] sourceFilesTab = new String[SourceFiles.size()];
			sourceFilesTab = SourceFiles.toArray(sourceFilesTab);
			String[] destinationFilesTab = new String[DestinationFiles.size()];
			destinationFilesTab = DestinationFiles.toArray(destinationFilesTab);
			String[] sourceFoldersTab = new String[SourceFolders.size()];
			sourceFoldersTab = SourceFolders.toArray(sourceFoldersTab);
			String[] destinationFoldersTab = new String[DestinationFolders.size()];
			destinationFoldersTab = DestinationFolders.toArray(destinationFoldersTab);
			// Set before the thread starts, so a cancel that arrives just after launch already
			// matches this task.
			_currentTaskId = taskId;
			final Runnable currentRunnable = new PasteFilesRunnable(
					activityOverrided,
					sourceFoldersTab,
					destinationFoldersTab,
					sourceFilesTab,
					destinationFilesTab,
					replaceIfExist,
					isCutOperation,
					taskId,
					refUnityPlayer
					);
			_currentThread = new Thread(currentRunnable);
			_currentThread.start();
		}
	}

}
