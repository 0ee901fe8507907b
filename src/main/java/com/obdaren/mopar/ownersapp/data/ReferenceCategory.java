/*
 * Holder filled once through its constructor. The arrays are stored as given, not copied, so a
 * caller that later changes one also changes the category.
 */
package com.obdaren.mopar.ownersapp.data;

/**
 * A reference category (or checklist) of a content bundle: a row of ConProvCategories or
 * ConProvChecklists, read from the bundle's toc.json by TocImporter. documents and subcategories
 * hold the ids of the category's documents and child categories.
 */
public class ReferenceCategory {
	public String guid;
	public int year;
	public String brand;
	public String model;
	public String language;
	public String market;
	public String title;
	public String resourceKey;
	/**
	 * Both hold ids, not objects, and either may be null or empty, exactly as the caller passed
	 * it.
	 */
	public String[] documents;
	public String[] subcategories;

	public ReferenceCategory(String guid, int year, String brand, String model, String language, String market,
			String title, String resourceKey, String[] documents, String[] subcategories) {
		this.guid = guid;
		this.year = year;
		this.brand = brand;
		this.model = model;
		this.language = language;
		this.market = market;
		this.title = title;
		this.resourceKey = resourceKey;
		this.documents = documents;
		this.subcategories = subcategories;
	}
}
