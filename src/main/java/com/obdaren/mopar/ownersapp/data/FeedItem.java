/*
 * Carries one feed entry as public, nullable boxed fields with matching getters and setters, and
 * orders entries by creation time in milliseconds. createdAt can be set directly or parsed from a
 * timestamp string, and it must be set before any comparison or sort.
 */
package com.obdaren.mopar.ownersapp.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holds a single feed item; items are ordered by creation time.
 */
public class FeedItem implements Comparable {
	public String fbId;
	public Integer source;
	public Integer brand;
	public String image;
	public String title;
	public Long createdAt;
	public String link;
	public String video;
	public String time;

	/**
	 * Casts the argument to FeedItem, so comparing with any other type throws ClassCastException;
	 * sorting a list of items puts the oldest first.
	 */
	@Override
	public int compareTo(Object o) {
		return compareByCreatedAt((FeedItem) o);
	}

	public String getFbId() {
		return fbId;
	}

	public Integer getSource() {
		return source;
	}

	public Integer getBrand() {
		return brand;
	}

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public Long getCreatedAt() {
		return createdAt;
	}

	public String getLink() {
		return link;
	}

	public String getVideo() {
		return video;
	}

	public String getTime2() {
		return time;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public void setSource(Integer source) {
		this.source = source;
	}

	public void setBrand(Integer brand) {
		this.brand = brand;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * Parses the string with the pattern yyyy-MM-dd'T'HH:mm:ssz in the US locale, where the zone
	 * follows the seconds with no separator, and stores milliseconds since the epoch. A null
	 * string, or one that fails to parse, leaves createdAt unchanged rather than clearing it.
	 */
	public void setCreatedAtFromString(String createdAt) {
		if (createdAt != null) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
			Long tmpCreatedAt;
			try {
				tmpCreatedAt = format.parse(createdAt).getTime();
			} catch (ParseException e) {
				return;
			}
			this.createdAt = tmpCreatedAt;
		}
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	@Override
	public String toString() {
		// The time field is not part of this text.
		String str = (fbId == null ? "fbID:[null] " : String.format("fbID:[%s] ", fbId)) +
				(source == null ? "source:[null] " : String.format("source:[%s] ", source)) +
				(brand == null ? "brand:[null] " : String.format("brand:[%s] ", brand)) +
				(image == null ? "image:[null] " : String.format("image:[%s] ", image)) +
				(title == null ? "title:[null] " : String.format("title:[%s] ", title)) +
				(createdAt == null ? "CreateAtTime:[null] " : String.format("CreateAtTime:[%s] ", createdAt)) +
				(link == null ? "link:[null] " : String.format("link:[%s] ", link)) +
				(video == null ? "video:[null] " : String.format("video:[%s] ", video));

		return str;
	}

	/**
	 * Long.compare returns a negative, zero or positive value for an earlier, equal or later time.
	 * Both createdAt values are unboxed, so a null on either side throws NullPointerException.
	 */
	public int compareByCreatedAt(FeedItem item) {
		return Long.compare(this.createdAt, item.createdAt);
	}
}
