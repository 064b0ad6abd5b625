/*
 * An Element whose URL is stored in, and read back from, the description field.
 */
package com.garredor.rainbow.api.types;

import org.json.JSONObject;

public class UrlBasedElement extends Element {

	public UrlBasedElement() {
		super();
	}

	public UrlBasedElement(JSONObject data) {
		super(data);
	}

	public UrlBasedElement(int objectId) {
		super(objectId);
	}

	public String getUrl() {
		// Because setDescription turns newlines into <br/>, the URL shows that conversion.
		return getDescription();
	}
}
