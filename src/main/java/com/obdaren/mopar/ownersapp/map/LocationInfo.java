/*
 * Record for one dealer or service location that sorts by distance and is compared for equality by
 * id alone.
 */
package com.obdaren.mopar.ownersapp.map;

public class LocationInfo implements Comparable {

	public String id;
	public String dealerCode;
	public String name;
	public String region;
	public String type;
	public String brand;

	public String street;
	public String street2;
	public String city;
	public String state;
	public String postalCode;
	public double latitude;
	public double longitude;

	public String email;
	public String phone;
	public String fax;
	public String website;
	public boolean isOpen;
	public String hours;
	public boolean isPreferred;
	public String services;

	public float distance;

	public String shortName;
	public String[] categories;
	public String appointmentUrl;

	@Override
	public int compareTo(Object o) {
		// The cast means comparing with any other type throws ClassCastException; the order is
		// ascending distance.
		LocationInfo other = (LocationInfo) o;
		return compareByDistance(other);
	}

	public String getAddress() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.street);
		sb.append('\n');

		// A second street line is kept only if it is present, is not the text "null" and is longer
		// than one character, so a street2 of "X" is dropped.
		if (this.street2 != null && !"null".equals(this.street2)
				&& this.street2.length() > 1) {
			sb.append(this.street2);
			sb.append('\n');
		}

		sb.append(this.city).append(", ").append(this.state).append(' ').append(this.postalCode);
		return sb.toString();
	}

	public int compareByDistance(LocationInfo other) {
		// A null other compares as equal rather than throwing.
		if (other != null) {
			return Float.compare(distance, other.distance);
		} else {
			return 0;
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o instanceof LocationInfo) {
			LocationInfo dealer = (LocationInfo) o;
			// Locations with a null id are never equal to anything, not even to themselves, and
			// hashCode falls back to identity to match.
			if (this.id != null && this.id.equals(dealer.id)) {
				isEqual = true;
			}
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return this.id != null ? this.id.hashCode() : super.hashCode();
	}

}
