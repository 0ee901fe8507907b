/*
 * One cached heritage document: title, its sections, notes used by the cover, and the image name
 * and path.
 */
package com.obdaren.mopar.ownersapp.heritage;

import java.io.Serializable;
import java.util.List;

public class HeritageTopic implements Serializable
{
	public String title;
	public List<HeritageSection> sections;
	public List<String> notes;
	public String imagePath;
	public String imageName;
}
