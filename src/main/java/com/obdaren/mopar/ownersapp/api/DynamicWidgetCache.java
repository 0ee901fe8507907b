/*
 * Keeps one dashboard widget per brand in memory and loads missing or expired ones from the Parse
 * "DynamicWidget" class on a background task. loadWidget either answers at once from the map or
 * starts a WidgetFetchTask. The task stores its result under the brand and passes it to the
 * callback on the UI thread. Entries expire after 24 hours, and any entry that carries an error
 * code is fetched again on the next request.
 */
package com.obdaren.mopar.ownersapp.api;

import android.os.AsyncTask;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class DynamicWidgetCache {
  /* Singleton class */
  private static DynamicWidgetCache instance;
  private DynamicWidgetCache(){
    //do nothing
  }
  /**
   * Creates the shared instance on the first call and returns that same instance on every later
   * call.
   */
  public static DynamicWidgetCache getInstance(){
    if(instance == null)instance = new DynamicWidgetCache();
    return instance;
  }
  
  private MoparApp app = MoparApp.getInstance();
  private android.support.v4.util.ArrayMap<String, DynamicWidget> cache;
  /**
   * Equals 86,400,000 ms, so an entry built at time t is reused until t + 86,400,000 has passed.
   */
  private static long cacheTtlMillis = 1000 * 60 * 60 * 24; // 24 hrs

  public void clearCache() {
    if (cache != null) cache.clear();
  }
  
  private void logMessage(String msg){
  }
  
  private void logException(Exception e){
  }
  
  /**
   * Two calls for the same brand made before the first task finishes each start a task. Each
   * result overwrites the map entry and goes to its own callback.
   */
  public void loadWidget(String brand, WidgetCallback callback){
    if(cache == null){
      // first time we've loaded anything, need to init the cache
      cache = new android.support.v4.util.ArrayMap<String, DynamicWidget>();
      // On the very first call the map is empty, so this fetches without looking it up.
      new WidgetFetchTask(brand, callback).execute();
    }else if(cache.containsKey(brand) && !isCacheStale(brand)){
      // found a cached return and it's not stale, use it
      callback.onWidgetLoaded(cache.get(brand));
    }else{
      // either not in the cache or it is stale, fetch
      new WidgetFetchTask(brand, callback).execute();
    }
  }
  
  private boolean isCacheStale(String brand){
    if(cache == null)return true;
    DynamicWidget dw = cache.get(brand);
    // Errored entries (errorCode other than -1) count as stale, so failures are never served from
    // the cache. Example: timestamp 1,000 plus 86,400,000 is 86,401,000, so at 86,401,001 the
    // entry is stale.
    if(dw == null || dw.errorCode != -1 || (dw.timestamp + cacheTtlMillis) < System.currentTimeMillis())return true;
    return false;
  }
  
  
  // prompt main process that data is ready
  public static interface WidgetCallback{
    void onWidgetLoaded(DynamicWidget dw);
  }
  
  private class WidgetFetchTask extends AsyncTask<Void, Void, DynamicWidget>{
    String brand;
    WidgetCallback callback;
  
    WidgetFetchTask(String brand, WidgetCallback callback){
      this.brand = brand;
      this.callback = callback;
    }
    
    /**
     * Runs off the UI thread and turns every outcome into a widget. It gives error 0 when offline,
     * 1 when the query throws or finds no row, and 3 when the first row is disabled; otherwise it
     * builds a content widget. Only the first matching row is used.
     */
    protected DynamicWidget doInBackground(Void... nones){
      DynamicWidget dw = null;
      if (!CommonUtils.isNetworkAvailable(app)) {
        dw = new DynamicWidget(brand, 0);
      } else {
        long startTime = System.currentTimeMillis();
        // Load from Parse
        ParseQuery<ParseObject> ontologyQuery = new ParseQuery<ParseObject>("DynamicWidget");
        ontologyQuery.whereEqualTo("Brand", brand);
        List<ParseObject> dataList = null;
        try{
          dataList = ontologyQuery.find();
        }catch(ParseException pe){
          logException(pe);
          logMessage("Parse error when running query: " + pe.toString());
          return new DynamicWidget(brand, 1);
        }
        long endTime = System.currentTimeMillis();
        
        if (dataList.size() == 0) {
          logMessage("data list from server size 0");
          dw = new DynamicWidget(brand, 1);
        } else {
          ParseObject data = dataList.get(0);
          boolean enabled = data.getBoolean("Enabled");
          if(!enabled){
            logMessage("dynamic dashboard widget disabled");
            dw = new DynamicWidget(brand, 3);
          }else{
            // matches with a pattern that has no special characters compares the whole string.
            // Only a locale exactly equal to "EN_US" gets the en* fields, and every other value,
            // including "en_US", gets the es* fields.
            if(MoparApp.locale.matches("EN_US")){
              dw = new DynamicWidget(brand, data.getParseFile("image"), data.getString("enTitle"), data.getString("enText"), data.getString("enURL"));
            }else{
              dw = new DynamicWidget(brand, data.getParseFile("image"), data.getString("esTitle"), data.getString("esText"), data.getString("esURL"));
            }
            
            // Log query completion or fault
            com.crashlytics.android.answers.CustomEvent dataQueryCompleted = new com.crashlytics.android.answers.CustomEvent("Dynamic Dashboard Query v1");
            if (endTime != 0) {
                dataQueryCompleted.putCustomAttribute("Query completed?", "true"); // log query completed
                // Records endTime minus startTime, the milliseconds spent in the find call.
                dataQueryCompleted.putCustomAttribute("Query length", Long.toString(endTime - startTime));
            } else {
                dataQueryCompleted.putCustomAttribute("Query completed?", "false");
                dataQueryCompleted.putCustomAttribute("Query error", ((ParseException) null).getMessage());
            }
            com.crashlytics.android.answers.Answers.getInstance().logCustom(dataQueryCompleted);
          }
        }
      }
      return dw;
    }
    
    /**
     * AsyncTask calls this on the UI thread after doInBackground returns, so the map update and
     * the callback both happen there.
     */
    protected void onPostExecute(DynamicWidget dw){
      deliverResult(dw);
    }
    
    protected void deliverResult(DynamicWidget dw){
      // save widget to the cache
      if(cache == null)cache = new android.support.v4.util.ArrayMap<String, DynamicWidget>();
      // Error widgets are stored as well. isCacheStale rejects them, so the next loadWidget for
      // this brand fetches again.
      cache.put(brand, dw);
      
      // attempt to return data
      try{
        // A NullPointerException thrown while calling back, including one from a null callback, is
        // swallowed after the map has been updated.
        callback.onWidgetLoaded(dw);
      }catch(NullPointerException npe){
        logMessage("activity implementing dynamic dashboard callback has been destroyed, not returning data");
      }
    }
    
  }
}
