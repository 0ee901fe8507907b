/*
 * Mutable pair of a link and the result of its lookup. resolvedUrl starts null and is filled in
 * once the redirect target is known.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

/**
 * A social link whose redirect target is looked up in the background. id is the row of the social
 * feed info the result is stored in, kind the network (0 blog, 1 twitter, 2 facebook, 3 youtube,
 * 4 flickr).
 */
public class ResolvableLink {
    public int id;
    public int kind;
    public String url;
    public String resolvedUrl;

    public ResolvableLink(int id, int kind, String url) {
        this.id = id;
        this.kind = kind;
        this.url = url;
    }
}
