/*
 * Shows the page at the static Url in a WebView with JavaScript enabled. Url must be set before
 * the activity starts. Any failure while building the view is only appended to LogHelper, so the
 * screen then stays blank.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ChangeLogActivity extends Activity {
	
	private WebView webView;
	public static String Url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		try {
			
			setContentView(R.layout.changelog_main);
			webView = findViewById(R.id.webView1);
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			webView.loadUrl(Url);			
			
		} catch (Exception ex) {
			LogHelper.Log(ex.getMessage());
		}	
	}
}
