/*
 * Fills a TechnicalInfo with the frame rate, upper-cased video codec, lower-cased audio codec,
 * duration and language of the file at path, reading it through a FileInputStream's descriptor.
 * All state is static: the constructor resets infoMedia, sets path and raises isRunning, and run
 * stores the result and then lowers isRunning. A poller must therefore wait for isRunning to turn
 * false before reading infoMedia. A new instance overwrites all three fields, so only one job can
 * be tracked at a time.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaInfoLikeRunnable implements Runnable {

	public static String path;
	public static TechnicalInfo infoMedia;
	public static Boolean isRunning;
	
	public MediaInfoLikeRunnable(String pathP) {
		infoMedia = new TechnicalInfo();
		path = pathP;
		isRunning = true;
	}
	
	@Override
	public void run() {		
		// infoMedia becomes null when the file does not exist, because retrieveInfo returns null
		// in that case.
		infoMedia = retrieveInfo(infoMedia);
		isRunning = false;
	}
	
	public static TechnicalInfo retrieveInfo(TechnicalInfo result) {
		
		// Uses the static path, so path must be set before this is called.
		File fileToCheck = new File(path);
		if (!fileToCheck.exists()) {
			return null;
		}
		
		FileInputStream stream = null;
		FFmpegMediaMetadataRetriever mmr = null;
		try {		
			
			stream = new FileInputStream(fileToCheck);
			FileDescriptor desc = stream.getFD();
			 
			mmr = new FFmpegMediaMetadataRetriever();
	
			mmr.setDataSource(desc);
	
			result.KEY_FRAMERATE = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE);
			// toUpperCase and toLowerCase throw if a codec value comes back null; the catch then
			// keeps only the fields already set, and the retriever and the file are still released.
			result.KEY_VIDEO_CODEC = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC).toUpperCase();
			result.KEY_AUDIO_CODEC  = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC).toLowerCase();
			result.KEY_DURATION    =  mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
			result.KEY_LANGUAGE    = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_LANGUAGE);
			
			Log.e("FFMPEGMEDIAINFO","img");
		
		} catch (Exception ex) {
			String err = new String();
			for (StackTraceElement e : ex.getStackTrace()) {
				err += e + "\n";
			}
	
			Log.e("FFMPEGMEDIAINFO",ex.getMessage() + err);
		} finally {
			if (mmr != null)
				mmr.release();
			// The stream is closed after the retriever is released. A failure to close is ignored
			// so it does not replace the result.
			try {
				if (stream != null)
					stream.close();
			} catch (IOException ignore) {
			}
		}
		
		return result;
	}

}
