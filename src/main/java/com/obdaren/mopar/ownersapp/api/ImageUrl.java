package com.obdaren.mopar.ownersapp.api;

/** Image URL model that the Glide module loads as an input stream. **/
public class ImageUrl {
  /**
   * Kept exactly as given; null is accepted.
   */
  String url;

  public ImageUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
