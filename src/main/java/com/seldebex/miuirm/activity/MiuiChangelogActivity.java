/*
 * Shows the changelog page of the MiuiBean passed under the key miuiBean in an embedded WebView,
 * with the app name and the bean's title as the window title.
 */
package com.seldebex.miuirm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldebex.miuirm.R;
import com.seldebex.miuirm.bean.MiuiBean;

public class MiuiChangelogActivity extends Activity {

	private WebView mWebView;
	MiuiBean miuiBean = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.changelog);

		miuiBean = (MiuiBean)this.getIntent().getExtras().getSerializable("miuiBean");

		String title = getString(R.string.app_name) + " " + miuiBean.getTitle() ;
		setTitle(title);

		mWebView = (WebView) findViewById(R.id.changelogwebview);
		mWebView.setWebViewClient(new MIUIWebViewClient());
		mWebView.loadUrl(miuiBean.getChangeLogLink());
	}

	/**
	 * shouldOverrideUrlLoading loads each clicked link itself and returns true, so navigation
	 * stays inside this WebView instead of going to an external browser.
	 */
	private class MIUIWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			view.loadUrl(url);
			return true;
		}
	}
}
