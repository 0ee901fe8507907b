/*
 * Single mutable record shared by the vehicle and brand stores. Besides its fields, it answers
 * four yes/no questions about itself and sorts by brand, then model, then year.
 */
package com.obdaren.mopar.ownersapp.data;

/**
 * One vehicle (or a brand entry, model "BRAND" and year 0) with the state of its content bundle.
 * Rows of ConProvVehicles and ConProvBrands, and entries of the server catalog read by
 * ContentSyncTask. The field names are the ones the providers persist.
 */
public class VehicleInfo implements Comparable<VehicleInfo> {

	// stored in the vehicles / brands tables
	public int id;
	public boolean selected;
	public int status;
	public int packageSize;
	public String brand;
	public String brandDisplay;
	public String model;
	public String modelDisplay;
	public int year;
	public String market;
	public String language;
	public String heroShot;
	public String heroShotThumb;
	public String accessories;
	public String support;
	public int version;
	public int versionForce;
	public int downloadProgress;
	public long timestamp;
	public String heroShotFile;
	public String persHeroShotFile;
	public String vin;
	public String nickname;
	public String trim;
	public int ownStatus;
	public long startDate;
	public int leaseMonths;
	public int leaseAllowedMiles;
	public int purchaseMiles;
	public int currentMiles;
	public String assignedDealerName;
	public String userId;
	public String customerId;
	public String userPhoto;
	public long lastMileageUpdate;
	public boolean jeepWaveEligible;
	public String gear;

	// catalog links, kept in memory only
	public String blog;
	public String twitter;
	public String facebook;
	public String youtube;
	public String flickr;
	public String extraContent;

	// set while adding or downloading, kept in memory only
	public String description;
	public String equipmentCode;
	public String ownerEmail;
	public int flags;
	public int unzipProgress;

	/**
	 * Brand entries of the catalog are keyed by the model "BRAND".
	 */
	public boolean isBrand() {
		// The match is exact, so "brand" or "Brand" are not brand entries.
		return "BRAND".equals(model);
	}

	/**
	 * Statuses 6 and 8 are the ones the vehicles provider leaves out of the active list.
	 */
	public boolean isEnabled() {
		// Every other status, 0 included, counts as enabled.
		return status != 6 && status != 8;
	}

	/**
	 * ownStatus 0 means no ownership was chosen.
	 */
	public boolean isOwned() {
		// Any nonzero value, negative ones included, counts as owned.
		return ownStatus != 0;
	}

	public boolean isPrimary() {
		return selected;
	}

	/**
	 * Orders by brand, then model, then year: the key the providers look vehicles up by.
	 */
	@Override
	public int compareTo(VehicleInfo other) {
		// Brand and model compare ignoring case, with nulls first. So ("Ram", "1500", 2014) sorts
		// before ("RAM", "1500", 2015) only because of the year.
		int c = compare(brand, other.brand);
		if (c != 0)
			return c;
		c = compare(model, other.model);
		if (c != 0)
			return c;
		// Compares the years without subtraction, which keeps the sign of the result right for any
		// pair of ints.
		return year < other.year ? -1 : (year == other.year ? 0 : 1);
	}

	/**
	 * null sorts before any string and equals another null.
	 */
	private static int compare(String a, String b) {
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareToIgnoreCase(b);
	}
}
