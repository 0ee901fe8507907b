package com.obdaren.mopar.ownersapp.api;

import android.content.Context;

import com.a.a.f.a_2;
import com.a.a.g_2;
import com.a.a.h_2;

import java.io.InputStream;

public class GlideTweddleEnabledModule implements a_2 {
  
  public void a(Context context, h_2 builder) { }

  /**
   * Only this overload does work; it hands ImageUrl, InputStream and an ImageUrlLoader factory to
   * the registry.
   */
  public void a(Context context, g_2 registry) {
    registry.a(ImageUrl.class, InputStream.class, new ImageUrlLoader.Factory());
  }
}
