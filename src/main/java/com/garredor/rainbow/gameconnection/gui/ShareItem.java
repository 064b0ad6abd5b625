package com.garredor.rainbow.gameconnection.gui;

import com.garredor.rainbow.gameconnection.Tools;

public class ShareItem {
	private String mimeType;
	
	private String title;
	private String text;
	private String imgUrl;
    private String URL;
	
	public ShareItem(String title, String text, String URL) {
		this(title, text);

        this.URL = URL;
	}
	
	public ShareItem(String title, String text) {
		this();
		
		this.title = title;
		this.text = Tools.removeHTMLTags(text);
	}
	
	/**
	 * Does not chain to the no-argument constructor, so it sets its own image MIME type.
	 */
	public ShareItem(String imgUrl) {
		mimeType = "image/*";
		
		this.imgUrl = imgUrl;
	}
	
	public ShareItem() {
		super();
		
		mimeType = "text/plain";
	}
	
	public String getMimeType() {
		return mimeType;
	}	

    /**
     * The URL comes first, then the text, each followed by a space; null or empty parts are
     * skipped. For example URL "u" and text "t" give "u t ", and both missing give "".
     */
    public String getExtraText() {
        String extra = "";

        if ((URL != null) && (URL.length() > 0)) {
            extra = extra + this.URL + " ";
        }

        if ((this.text != null) && (this.text.length() > 0)) {
            extra = extra + this.text + " ";
        }

        return extra;
    }
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Unlike the constructor, this stores the text as given, without removing HTML tags.
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	public String getImgUrl() {
		return imgUrl;
	}
	
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }
}
