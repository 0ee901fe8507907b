/*
 * Plain record with no logic. Callers fill and read the public fields directly, and unset links
 * stay null.
 */
package com.obdaren.mopar.ownersapp.data;

/**
 * The social links of a brand (sourceType 1) or of a vehicle (sourceType 2): a row of
 * ConProvSocialFeedInfo, built by SocialLinkResolver. Each network has the link as given
 * (blogUrl, ...), the address it redirects to (...ResolvedUrl) and the form shown (...DisplayUrl).
 */
public class BrandSocial {
	public int vehicleId;
	public int sourceType;
	public String brandName;
	public String brandCode;
	public int status;
	public int year;
	public String model;
	public String blogUrl;
	public String blogResolvedUrl;
	public String blogDisplayUrl;
	public String twitterUrl;
	public String twitterResolvedUrl;
	public String twitterDisplayUrl;
	public String facebookUrl;
	public String facebookResolvedUrl;
	public String facebookDisplayUrl;
	public String youtubeUrl;
	public String youtubeResolvedUrl;
	public String youtubeDisplayUrl;
	public String flickrUrl;
	public String flickrResolvedUrl;
	public String flickrDisplayUrl;
	/**
	 * Google+ and Instagram name their as-given link ...RawUrl, where the other networks use
	 * ...Url. Otherwise they follow the same three-field pattern.
	 */
	public String googPlusRawUrl;
	public String googPlusResolvedUrl;
	public String googPlusDisplayUrl;
	public String instagramRawUrl;
	public String instagramResolvedUrl;
	public String instagramDisplayUrl;
}
