/*
 * Reads five metadata values from a media source with FFmpegMediaMetadataRetriever and appends
 * them to the caller's list in the order frame rate, video codec, audio codec, duration, language.
 * One overload takes a path or URI string and the other an open file descriptor. Both release the
 * retriever and return the same list they were given, so callers read the values by position.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.util.Log;

import java.io.FileDescriptor;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaInfoLike {

	public static List<String> retrieveInfo(String uri, List<String> result) {

		// Unlike the descriptor overload, exceptions here propagate to the caller, after release.
		FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
		try {
			mmr.setDataSource(uri);

			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE));
			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC));
			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC));
			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_LANGUAGE));
		} finally {
			mmr.release();
		}

		return result;
	}

	public static List<String> retrieveInfo(FileDescriptor desc, List<String> result) {

		FFmpegMediaMetadataRetriever mmr = null;
		try {

			mmr = new FFmpegMediaMetadataRetriever();

			mmr.setDataSource(desc);

			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE));
			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC));
			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC));
			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
			result.add(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_LANGUAGE));

			return result;

		} catch (Exception ex) {
			// The error is logged with its message and stack trace, and the list is still
			// returned. It then holds only the values added before the failure, possibly fewer
			// than five new entries.
			String err = new String();
			for (StackTraceElement e : ex.getStackTrace()) {
				err += e + "\n";
			}

			Log.e("FFMPEGMEDIAINFO",ex.getMessage() + err);
		} finally {
			// mmr stays null if the constructor threw, so release is called only on a retriever
			// that was created.
			if (mmr != null)
				mmr.release();
		}

		return result;
	}
}
