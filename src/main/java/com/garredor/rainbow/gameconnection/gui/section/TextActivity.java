/*
 * Renders the elements of an RB_ListElement as HTML in a WebView. displayLoadedData looks up the
 * view, builds the markup with buildHtmlFromData and loads it as UTF-8 text. The view found there
 * is kept in ui_webView, which appSettingsUpdated and the pause and resume methods use afterwards.
 */
package com.garredor.rainbow.gameconnection.gui.section;

import android.text.TextUtils;
import android.webkit.WebView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

/**
 * Class used to display data linked to a <code>RB_Element</code>
 *the data are loaded in a <code>WebView</code> after having been converted
 *in HTML code
 *
 */
public class TextActivity extends AbstractRemoteActivity
{
	/**
	 * Stays null until displayLoadedData finds the view, so the settings colour is applied only
	 * after data has been shown.
	 */
	private WebView ui_webView;
	
	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest currentRequest)
	{
		// Data of any other type is ignored and nothing is loaded.
		if (data instanceof RB_ListElement) 
		{
			final RB_ListElement desc = (RB_ListElement) data;

			ui_webView = (WebView) findViewById(R.id.webDescription);

			if (ui_webView != null) 
			{

				String finalHtml = buildHtmlFromData(desc);

				ui_webView.getSettings().setDefaultTextEncodingName("utf-8");
				// A null base URL means the markup is loaded without a page address of its own.
				ui_webView.loadDataWithBaseURL(null,finalHtml,"text/html","utf-8",null);
			}
		}
	}
	
	@Override
	public void appSettingsUpdated(SettingsManager manager, AppSettings currentSettings)
	{
		super.appSettingsUpdated(manager,currentSettings);
		
		if(ui_webView != null)
		{
			ui_webView.setBackgroundColor(currentSettings.getBackgroundColor());
		}
	}
	
	/**
	 * Helper function, used to convert to the HTML format
	 * @param descriptionList the elements to convert
	 * @return the HTML code, or an empty string when there is no element
	 */
	private String buildHtmlFromData(RB_ListElement descriptionList) 
	{

		int nbElement = descriptionList.getElemCount();
		String finalHtml = "";

		// More than one element produces a full styled document. Exactly one element returns its
		// description unchanged, without the style block.
		if (nbElement > 1) 
		{
			StringBuilder html = new StringBuilder();

			html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\"><HTML><HEAD><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><STYLE type=\"text/css\">" 
					+ "body{background-color:transparent;}"
					+ ".flDroite{float:right;margin: 0px 0px 6px 6px;}"
					+ ".flGauche{float: left;margin: 0px 6px 6px 0px;}"
					+ ".evt_Bloc_title{font-weight: bold;}"
					+ "</STYLE></HEAD><body>");

			// int_Img counts only elements that have an image, so the floats alternate among
			// images and not among elements. With A (image), B (no image) and C (image), A floats
			// left and C floats right.
			int int_Img = 0;
			String strLeftOrRight = "";
			for (int jj = 0; jj < nbElement; jj++) 
			{
				RB_Element currentElement = descriptionList.getElemAtIndex(jj);
				
				html.append("<div class=\"ListBloc\">");

				String URLimage = currentElement.getImageURL();
								
				// getImageURL must not return null, because its length is read directly.
				if (URLimage.length() > 0) 
				{
					if (int_Img%2 == 0) 
					{
						strLeftOrRight = "flGauche";
					} 
					else 
					{
						strLeftOrRight = "flDroite";
					}

					// The URL is HTML-encoded before it goes into the src attribute. Every image
					// is shown at 100 by 100 px.
					html.append("<p class=\"" + strLeftOrRight + "\"><img"
							+ " src=\"" + TextUtils.htmlEncode(URLimage)
							+ "\" WIDTH=\"100px\" HEIGHT=\"100px\"></p>");

					int_Img++;
				}

				String title = currentElement.getTitle();

				// A null title gives an empty bold paragraph, so every block keeps the same
				// structure.
				html.append("<p class=\"evt_Bloc_title\">" + (title == null ? "" : TextUtils.htmlEncode(title)) + "</p>");

				String description = currentElement.getDescription();

				// The description is appended as it is, without encoding, so any markup it holds
				// is rendered.
				html.append("<p class=\"evt_Bloc_text\">" + description + "</p> </div>");

			}
			html.append("</body></HTML>");
			finalHtml = html.toString();
		} 
		else if (nbElement == 1) 
		{
			// A single element is shown as its raw description, with no wrapper document around
			// it.
			finalHtml = descriptionList.getElemAtIndex(0).getDescription();
		}

		return finalHtml;
	}
	
	@Override
	protected int getXMLresourceID()
	{
		return R.layout.description_v2;
	}
	
	@Override
	protected int getXMLmainLayoutID()
	{
		return R.id.webDescription;
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		Tools.pauseWebView(ui_webView);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Tools.resumeWebView(ui_webView);
	}
}
