package org.telsalio.weilan;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page named by the "ip_str" extra (the user manual, the user agreement).
 */
public class Main_Manual extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		// Links open inside this screen, not in a browser.
		webview.setWebViewClient(new WebViewClient());
		setContentView(webview);
		webview.loadUrl(getIntent().getStringExtra("ip_str"));
	}
}
