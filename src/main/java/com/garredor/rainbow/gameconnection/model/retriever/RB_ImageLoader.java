/*
 * A Volley ImageLoader that adds no behaviour, built from a request queue and an image cache.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class RB_ImageLoader extends ImageLoader {
	public RB_ImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
	}
}
