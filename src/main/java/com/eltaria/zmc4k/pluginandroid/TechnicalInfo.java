/*
 * Holds nine media technical properties (codecs, duration, language, dimensions, channel count,
 * subtitle and frame rate) as plain strings, each with one getter and one setter. Nothing
 * validates or converts the values, and each stays null until set.
 */
package com.eltaria.zmc4k.pluginandroid;

public class TechnicalInfo {

	/**
	 * The fields are package-private, so code in this package can read or write them directly
	 * without the accessors; numeric values such as height or duration are kept as text, and
	 * parsing is left to the caller.
	 */
	String KEY_AUDIO_CODEC;
	String KEY_DURATION;
	String KEY_LANGUAGE;
	String KEY_HEIGHT;
	String KEY_WIDTH;
	String KEY_CHANNEL_COUNT;
	String KEY_SUBTITLE;
	String KEY_FRAMERATE;
	String KEY_VIDEO_CODEC;
	
	
	public String getKEY_AUDIO_CODEC() {
		return KEY_AUDIO_CODEC;
	}
	public void setKEY_AUDIO_CODEC(String KEY_AUDIO_CODEC) {
		this.KEY_AUDIO_CODEC = KEY_AUDIO_CODEC;
	}
	public String getKEY_DURATION() {
		return KEY_DURATION;
	}
	public void setKEY_DURATION(String KEY_DURATION) {
		this.KEY_DURATION = KEY_DURATION;
	}
	public String getKEY_LANGUAGE() {
		return KEY_LANGUAGE;
	}
	public void setKEY_LANGUAGE(String KEY_LANGUAGE) {
		this.KEY_LANGUAGE = KEY_LANGUAGE;
	}
	public String getKEY_HEIGHT() {
		return KEY_HEIGHT;
	}
	public void setKEY_HEIGHT(String KEY_HEIGHT) {
		this.KEY_HEIGHT = KEY_HEIGHT;
	}
	public String getKEY_WIDTH() {
		return KEY_WIDTH;
	}
	public void setKEY_WIDTH(String KEY_WIDTH) {
		this.KEY_WIDTH = KEY_WIDTH;
	}
	public String getKEY_CHANNEL_COUNT() {
		return KEY_CHANNEL_COUNT;
	}
	public void setKEY_CHANNEL_COUNT(String KEY_CHANNEL_COUNT) {
		this.KEY_CHANNEL_COUNT = KEY_CHANNEL_COUNT;
	}
	public String getKEY_SUBTITLE() {
		return KEY_SUBTITLE;
	}
	public void setKEY_SUBTITLE(String KEY_SUBTITLE) {
		this.KEY_SUBTITLE = KEY_SUBTITLE;
	}
	public String getKEY_FRAMERATE() {
		return KEY_FRAMERATE;
	}
	public void setKEY_FRAMERATE(String KEY_FRAMERATE) {
		this.KEY_FRAMERATE = KEY_FRAMERATE;
	}
	public String getKEY_VIDEO_CODEC() {
		return KEY_VIDEO_CODEC;
	}
	public void setKEY_VIDEO_CODEC(String KEY_VIDEO_CODEC) {
		this.KEY_VIDEO_CODEC = KEY_VIDEO_CODEC;
	}
	
	
	
}
