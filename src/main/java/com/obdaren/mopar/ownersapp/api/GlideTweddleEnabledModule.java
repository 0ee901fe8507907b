package com.obdaren.mopar.ownersapp.api;

import android.content.Context;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.InputStream;

public class GlideTweddleEnabledModule implements GlideModule {
  
  public void applyOptions(Context context, GlideBuilder builder) { }

  /**
   * Only this overload does work; it hands ImageUrl, InputStream and an OkHttpUrlLoader factory to
   * the registry.
   */
  public void registerComponents(Context context, Glide registry) {
    registry.register(ImageUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());
  }
}
