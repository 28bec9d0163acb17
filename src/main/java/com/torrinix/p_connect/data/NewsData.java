/*
 * Plain holder for one news entry: its id, date and title for the list, and a comment and an
 * optional link for the detail. Values are kept as given, with the date as text; newsid has a
 * setter but no getter, so only this package reads it.
 */
package com.torrinix.p_connect.data;

public class NewsData {

	int newsid;
	String newsDate;
	String title;
	String linkTitle;
	String linkUrl;
	String comment;

	public void setNewsid(int newsid) {
		this.newsid = newsid;
	}
	public String getNewsDate() {
		return newsDate;
	}
	public void setNewsDate(String newsDate) {
		this.newsDate = newsDate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLinkTitle() {
		return linkTitle;
	}
	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

}
