/*
 * Mutable holder for one video's metadata. The no-argument constructor leaves every field at its
 * default for callers that fill fields one by one; the long constructor sets everything except id.
 */
package com.obdaren.mopar.ownersapp.common;

/**
 * A reference video of a content bundle: a row of ConProvVideos, read from the bundle's toc.json
 * by TocImporter. file is the name of the downloaded copy in the app's videos directory, null until
 * the video has been downloaded.
 */
public class VideoItem {
    /**
     * Prefix of the resized thumbnail TocImporter writes next to the bundle's original image.
     */
    public static final String thumbnailPrefix = "thumb_";
    /**
     * Prefix under which the resized thumbnail is found in the vehicle's content directory.
     */
    public static final String pathPrefix = thumbnailPrefix;

    public int id;
    public String url;
    public String guid;
    public String type;
    public String file;
    public long size;
    public int length;
    public String title;
    public String thumbnail;
    public int vehicleYear;
    public String vehicleBrand;
    public String vehicleModel;
    public String language;
    public String market;

    public VideoItem() {
    }

    /**
     * Parameters follow the field declaration order, skipping id, which stays 0 until a caller
     * assigns it.
     */
    public VideoItem(String url, String guid, String type, String file, long size, int length, String title,
                     String thumbnail, int vehicleYear, String vehicleBrand, String vehicleModel, String language,
                     String market) {
        this.url = url;
        this.guid = guid;
        this.type = type;
        this.file = file;
        this.size = size;
        this.length = length;
        this.title = title;
        this.thumbnail = thumbnail;
        this.vehicleYear = vehicleYear;
        this.vehicleBrand = vehicleBrand;
        this.vehicleModel = vehicleModel;
        this.language = language;
        this.market = market;
    }
}
