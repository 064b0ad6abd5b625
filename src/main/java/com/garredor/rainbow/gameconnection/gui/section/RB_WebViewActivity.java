/*
 * Shows a web page or an HTML string in an RB_WebView. onStart reads the intent extras, sets a
 * default page title and loads the extra as a URL when it starts with "http", or as HTML
 * otherwise. It then calls super.onStart. When the base class delivers an RB_WebElement with a
 * non-empty URL, displayLoadedData loads that URL instead. getWebView looks up the view lazily and
 * caches it, and the pause and resume methods pass the lifecycle on through Tools.
 */
package com.garredor.rainbow.gameconnection.gui.section;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_WebView;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_WebElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

public class RB_WebViewActivity extends AbstractRemoteActivity
{
	public static final String kUrlOrHtmlExtraKey = "urlOrHtmlExtraKey";

	private RB_WebView ui_webView;

	private RB_WebElement m_elem;

	@Override
	protected void loadBackgroundColor()
	{
		super.loadBackgroundColor();
		// Uses getWebView so the view is found even if this runs before anything else has cached
		// it.
		getWebView().setBackgroundColor(getBackgroundColor());
	}

	@Override
	protected void onStart() 
	{	
		// The intent must carry extras, because b is used without a null check. The extras are
		// changed before super.onStart() runs, so that call sees them.
		Bundle b = getIntent().getExtras();

		if(!b.containsKey(Constantes.kPageTitleExtraKey))
		{
			getIntent().putExtra(Constantes.kPageTitleExtraKey, "Page Web");
		}

		//string to load in webview
		String urlOrHtml = "";
		if (b.containsKey(kUrlOrHtmlExtraKey)) 
		{
			urlOrHtml = b.getString(kUrlOrHtmlExtraKey);
		}

		if (!"".equals(urlOrHtml)) 
		{
			// The "http" prefix covers both http and https. Any other non-empty text, such as
			// "<p>Hi</p>", is loaded as markup.
			if (urlOrHtml.startsWith("http")) 
			{
				// this is a URL
				getWebView().loadUrl(urlOrHtml);
			} 
			else 
			{
				// display as HTML
				getWebView().loadHTML(urlOrHtml);
			}
		}

		String title = getWebView().getTitle();
		// Only a non-empty title from the view replaces the page title extra, so the default or a
		// title passed in is kept otherwise.
		if (title != null && !title.isEmpty()) 
		{
			getIntent().putExtra(Constantes.kPageTitleExtraKey, title);
		}

		WebSettings webSettings = getWebView().getSettings();
		webSettings.setBuiltInZoomControls(true);
		
		super.onStart();
	}

	
	@Override
	protected int getXMLresourceID()
	{
		return R.layout.web_view_layout;
	}

	@Override
	protected int getXMLmainLayoutID()
	{
		return R.id.web_view_main_layout;
	}
	
	public RB_WebView getWebView()
	{
		if (ui_webView == null) {
			// Found once and cached, so later calls skip the lookup.
			ui_webView = (RB_WebView) findViewById(R.id.web_view);
		}
		return ui_webView;
	}

	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest currentRequest)
	{		
		// Null data or an empty URL loads nothing, leaving whatever onStart loaded. A non-empty
		// URL replaces it.
		m_elem = (RB_WebElement) data;
		if (m_elem != null) 
		{
			String uri = m_elem.getUrl();
			if (!"".equals(uri)) 
			{
				// load as URL
				getWebView().loadUrl(uri);
			}
		}
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		// Pauses and resumes the web view together with the activity. This uses the cached field,
		// which getWebView fills.
		Tools.pauseWebView(ui_webView);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Tools.resumeWebView(ui_webView);
	}

	@Override
	protected boolean needsData()
	{
		return true;
	}

}
