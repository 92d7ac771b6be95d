/*
 * Holds a title and a list of URLs given at construction, plus a creation date that stays null
 * until it is set.
 */
package com.pelnono.platform.media.sources;

import java.util.Date;
import java.util.List;

public class URLMediaItem {

	private String title = null; 
	private List urls = null;
	private Date creationDate = null;

	public URLMediaItem(List urls, String title) {
		this.title = title;
		this.urls = urls;
	}


	public Date getCreationDate() {
		return creationDate;
	}


	public String getTitle() {
		return title;
	}


	public List getURLs() {
		return urls;
	}


	public void setCreationDate(Date date) {
		creationDate = date;
	}


}
