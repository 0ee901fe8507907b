/*
 * Heading and body text pair, one per titled section of a heritage topic, kept serializable for
 * the cache.
 */
package com.obdaren.mopar.ownersapp.heritage;

import java.io.Serializable;

public class HeritageSection implements Serializable
{

	public String heading;
	public String body;

	public HeritageSection(String heading, String body) {
		this.heading = heading;
		this.body = body;
	}
}
