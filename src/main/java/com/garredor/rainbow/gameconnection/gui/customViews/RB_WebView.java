/*
 * Sets up a WebView for in-app content: each constructor applies the current settings' background
 * colour, fading edges, a chrome client, JavaScript and plugins. It also installs a client that
 * lets the first page load inside the view and sends later links to Tools.openWebPage. loadUrl
 * sends PDF paths through a hosted document viewer, and loadHTML accepts either markup or plain
 * text.
 */
package com.garredor.rainbow.gameconnection.gui.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.Tools;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class RB_WebView extends WebView {

	private class RB_WebViewClient extends WebViewClient {
		/*
		 * To avoid having the WebView open the urls it contains, override
		 * this function to send the user to a proper internet browser
		 */
		private boolean mLoaded;

		RB_WebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// mLoaded stays false until the first onPageFinished, so redirects during the first
			// load return false and load in place. After that, every navigation goes out and
			// returns true, and the flag is never reset.
			if (this.mLoaded) {
				Tools.openWebPage(getContext(), url);
			}
			return this.mLoaded;
		}

		@Override
		public void onPageFinished(final WebView webView, final String url) {
			this.mLoaded = true;
		}
	}

	public RB_WebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.sharedInit();
	}

	public RB_WebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.sharedInit();
	}

	public RB_WebView(final Context context) {
		super(context);
		this.sharedInit();
	}

	private void sharedInit() {
		// Skipped in the layout editor so the preview never touches the settings singleton.
		if (!this.isInEditMode()) {
			this.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getBackgroundColor());

			this.setVerticalFadingEdgeEnabled(true);
			this.setHorizontalFadingEdgeEnabled(true);
			this.setWebChromeClient(new WebChromeClient());

			this.setWebViewClient(new RB_WebViewClient());

			final WebSettings webSettings = this.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
	}

	@Override
	public void loadUrl(String url) {
		try {
			final URL urlObject = new URL(url);
			// getPath excludes the query, so "/doc.pdf?v=2" is rewritten but "/view?f=a.pdf" is
			// not, and the match is case-sensitive. A URL that fails to parse, or a failed
			// encoding, leaves url unchanged.
			if (urlObject.getPath().endsWith(".pdf")) {
				url = "https://docs.google.com/viewer?url=" + URLEncoder.encode(url, "UTF-8");
			}
		} catch (final MalformedURLException e) {
		} catch (final UnsupportedEncodingException e) {
		}
		super.loadUrl(url);
	}

	public void loadHTML(final String htmlString) {
		String finalString = htmlString;
		// Text that does not start with "<" is treated as plain text and wrapped in a UTF-8 page
		// with each newline turned into <br>, so "a\nb" shows as two lines. htmlString must not be
		// null.
		if (!htmlString.startsWith("<")) {
			finalString = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>" + htmlString.replaceAll("\n", "<br>") + "</body></html>";
		}
		this.loadDataWithBaseURL(null, finalString, "text/html", "utf-8", null);
	}
}
