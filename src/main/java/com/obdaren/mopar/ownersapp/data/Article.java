/*
 * Holds one manual document and supports two list operations: a case-insensitive substring search
 * over the title and keywords, and a natural ordering by title.
 */
package com.obdaren.mopar.ownersapp.data;

import java.util.Locale;

/**
 * One owner-manual document of a content bundle: a row of ConProvDocuments, read from the bundle's
 * toc.json by TocImporter. Articles sort by title.
 */
public class Article implements Comparable<Article> {
	public String guid;
	public int vehicleYear;
	public String vehicleBrand;
	public String vehicleModel;
	public String language;
	public String market;
	public String resourceKey;
	public String title;
	public String icon;
	public String[] keywords;
	public String[] tags;
	public String body;
	public String[] relatedDocuments;
	public String categoryTitle;
	public int contentSource;

	public Article(String guid, int vehicleYear, String vehicleBrand, String vehicleModel, String language, String market,
			String resourceKey, String title, String icon, String[] keywords, String[] tags, String body,
			String[] relatedDocuments, String categoryTitle, int contentSource) {
		this.guid = guid;
		this.vehicleYear = vehicleYear;
		this.vehicleBrand = vehicleBrand;
		this.vehicleModel = vehicleModel;
		this.language = language;
		this.market = market;
		this.resourceKey = resourceKey;
		this.title = title;
		this.icon = icon;
		this.keywords = keywords;
		this.tags = tags;
		this.body = body;
		this.relatedDocuments = relatedDocuments;
		this.categoryTitle = categoryTitle;
		this.contentSource = contentSource;
	}

	/**
	 * True when the search text occurs, ignoring case, in the title or in one of the keywords.
	 */
	public boolean matches(String query) {
		// query must not be null. Lower-casing with Locale.ENGLISH keeps matching the same under
		// any device locale; for example, "TIRE" still becomes "tire" on a phone set to Turkish.
		String q = query.toLowerCase(Locale.ENGLISH);
		// An empty query matches every article that has a title or any non-null keyword, since
		// every string contains "".
		if (title != null && title.toLowerCase(Locale.ENGLISH).contains(q))
			return true;
		if (keywords != null) {
			for (String keyword : keywords) {
				if (keyword != null && keyword.toLowerCase(Locale.ENGLISH).contains(q))
					return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(Article other) {
		// Null titles sort before all others and equal each other, so a sorted list puts untitled
		// articles first.
		if (title == null)
			return other.title == null ? 0 : -1;
		if (other.title == null)
			return 1;
		// Ignores case, so "Brakes" and "brakes" compare as equal.
		return title.compareToIgnoreCase(other.title);
	}
}
