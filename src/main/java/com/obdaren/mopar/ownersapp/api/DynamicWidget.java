/*
 * Holds one brand's dashboard widget content and the time it was built. errorCode stays -1 for a
 * loaded widget; the error constructor sets it and leaves image and text null.
 */
package com.obdaren.mopar.ownersapp.api;

import com.parse.ParseFile;

public class DynamicWidget {
  public String title, text, url, brand;
  public long timestamp;
  public ParseFile image;
  
  public int errorCode = -1;
  
  public DynamicWidget(String coupeBrand, ParseFile dashImage, String dashTitle, String dashText, String dashUrl){
    brand = coupeBrand;
    image = dashImage;
    title = dashTitle;
    text = dashText;
    url = dashUrl;
    timestamp = System.currentTimeMillis();
  }
  
  public DynamicWidget(String coupeBrand, int errorCode){
    brand = coupeBrand;
    this.errorCode = errorCode;
    timestamp = System.currentTimeMillis();
  }
}
