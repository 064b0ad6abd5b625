/*
 * Shows a list module like ListActivity, but after the inherited request setup it makes every data
 * request always refresh cached results.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import com.garredor.rainbow.gameconnection.gui.section.ListActivity;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

public class RSSModuleActivity extends ListActivity
{
	@Override
	protected void configureRequestForDataRetrieval (RB_DataRequest req)
	{
		super.configureRequestForDataRetrieval(req);
		req.alwaysUpdateCachedResults();
	}
}
