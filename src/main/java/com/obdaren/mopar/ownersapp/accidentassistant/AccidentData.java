/*
 * Plain mutable record of one accident's location, photo, notes, id, description and photo paths.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.net.Uri;

import java.util.List;

public class AccidentData {

	public double latitude;
	public double longitude;
	public Uri photoUri;
	public String notes;
	public int id;
	public String description;
	public List<String> photoPaths;
}
