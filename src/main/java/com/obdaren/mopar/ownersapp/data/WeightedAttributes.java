/*
 * Holds a map of string attributes together with a numeric weight and a label.
 */
package com.obdaren.mopar.ownersapp.data;

import java.util.HashMap;

public class WeightedAttributes {
	
	public HashMap<String, String> attributes;
	public double weight;
	public String label;
}
