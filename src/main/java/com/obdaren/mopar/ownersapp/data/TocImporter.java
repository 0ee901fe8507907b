/*
 * Loads a content bundle's toc.json from a root folder and stores its categories, documents,
 * checklists and videos through providers held by the app object, then records the bundle's
 * timestamp. Categories are read first because they build a map from document id to category
 * title, which each document then takes as its category. A missing field inside an entry becomes
 * null or is skipped, but a missing top-level array or timestamp, or any other exception, ends the
 * import silently and keeps whatever was stored so far. Each video's thumbnail is cropped into a
 * new JPEG beside the original before the video is inserted.
 */
package com.obdaren.mopar.ownersapp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.VideoItem;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TocImporter {
    /**
     * brandID, brand, model, year and lang are stamped on every stored record, and brand and model
     * also pick which timestamp is stored at the end.
     */
    public static void importToc(String customRootPath, int brandID, String brand, String model, String year,
                                 String lang, MoparApp app)  {
        File tocFile = new File(customRootPath + "/toc.json");

        // Without toc.json the method returns before touching any provider.
        if (!tocFile.exists()) {
            return;
        }

        try {
            FileInputStream fis = new FileInputStream(tocFile);
            String jsonText = CommonUtils.readStreamToString(fis);
            JSONObject toc = new JSONObject(jsonText);

            // process and connect the categories, subcategories and documents
            Map<String, String> docsCats = new HashMap<String, String>();
            // process categories
            JSONArray categories = toc.getJSONArray("categories");
            // Categories run first because they fill docsCats, document id to category title,
            // which the documents loop reads.
            for (int j = 0; j < categories.length(); j++) {
                JSONObject categoryObj = categories.getJSONObject(j);
                String id=null, categoryTitle=null, resourcekey=null;
                JSONArray documentsArray=null, subcategoryArray=null;

                // Each field has its own catch, so a missing key leaves just that value null.
                try { id = categoryObj.getString("id"); }catch(JSONException e) {}
                try { categoryTitle = categoryObj.getString("title"); }catch(JSONException e) {}
                try { resourcekey = categoryObj.getString("resourcekey"); }catch(JSONException e) {}

                String[] documentsStrings = null;
                try {
                    documentsArray = categoryObj.getJSONArray("documents");
                    // getJSONArray throws on a missing key, so the catch handles absence; an empty
                    // array also leaves documentsStrings null.
                    if ((documentsArray != null) && (documentsArray.length() > 0 )) {
                        documentsStrings = CommonUtils.jsonArrayToStrings(documentsArray);
                    }
                } catch(JSONException e) {}

                String[] subcategoryStrings = null;
                try {
                    subcategoryArray = categoryObj.getJSONArray("subcategories");
                    if ((subcategoryArray != null) && (subcategoryArray.length() > 0 )) {
                        subcategoryStrings = CommonUtils.jsonArrayToStrings(subcategoryArray);
                    }
                } catch (JSONException e) {}

                ReferenceCategory cat = new ReferenceCategory(id, brandID, brand, model, year, lang,
                        categoryTitle, resourcekey, documentsStrings, subcategoryStrings);

                app.categoriesProvider.insertCategory(cat);

                // back link the docs to their category
                if (documentsArray != null && documentsArray.length() > 0 ) {
                    for ( int z = 0; z < documentsArray.length(); z++ ) {
                        docsCats.put(documentsArray.getString(z), categoryTitle);
                    }
                }
            }

            // process documents
            JSONArray documents = toc.getJSONArray("documents");
            // Documents reuse the per-field catches, so an entry with no id is still passed on
            // with a null id.
            for (int j = 0; j < documents.length(); j++) {
                JSONObject documentObj = documents.getJSONObject(j);
                String id=null, title=null, resourcekey=null, icon=null, body=null;
                JSONArray keywords=null, tags=null, relatedDocumentsArray=null;

                try { id = documentObj.getString("id"); }    catch(JSONException e) {}
                try { title = documentObj.getString("title"); } catch(JSONException e) {}
                try { resourcekey = documentObj.getString("resourcekey"); } catch(JSONException e) {}
                try { icon = documentObj.getString("icon"); } catch(JSONException e) {}
                try { body = documentObj.getString("body"); } catch(JSONException e) {}

                // keywords,
                String[] keywordsStrings = null;
                try {
                    keywords = documentObj.getJSONArray("keywords");
                    if ((keywords != null) && (keywords.length() > 0 )) {
                        keywordsStrings = CommonUtils.jsonArrayToStrings(keywords);
                    }
                } catch(JSONException e) {}

                // tags,
                String[] tagsStrings = null;
                try {
                    tags = documentObj.getJSONArray("tags");
                    if ((tags != null) && (tags.length() > 0 )) {
                        tagsStrings = CommonUtils.jsonArrayToStrings(tags);
                    }
                } catch (JSONException e) {}

                // related documents
                String[] relatedDocuments =null;
                try {
                    relatedDocumentsArray = documentObj.getJSONArray("related_documents");
                    if ((relatedDocumentsArray != null) && (relatedDocumentsArray.length() > 0 )) {
                        relatedDocuments = CommonUtils.jsonArrayToStrings(relatedDocumentsArray);
                    }
                } catch (JSONException ignored) {}

                // docsCats.get(id) is null for a document no category lists.
                Article article = new Article(id, brandID, brand, model, year, lang, resourcekey, title, icon,
                        keywordsStrings, tagsStrings, body, relatedDocuments, docsCats.get(id), -1);
                app.documentsProvider.insertDocument(article);
            }

            // process checklists
            JSONArray checklists = toc.getJSONArray("checklists");
            // Checklists share the category shape but go to their own provider and add nothing to
            // docsCats.
            for (int j = 0; j < checklists.length(); j++) {
                JSONObject checklistObj = checklists.getJSONObject(j);
                String id=null, title=null, resourcekey=null;
                JSONArray documents2Array=null, subcategory2Array=null;

                try { id = checklistObj.getString("id"); }catch(JSONException e) {}
                try { title = checklistObj.getString("title"); }catch(JSONException e) {}
                try { resourcekey = checklistObj.getString("resourcekey"); }catch(JSONException e) {}

                String[] documentsStrings = null;
                try {
                    documents2Array = checklistObj.getJSONArray("documents");
                    if ((documents2Array != null) && (documents2Array.length() > 0 )) {
                        documentsStrings = CommonUtils.jsonArrayToStrings(documents2Array);
                    }
                } catch(JSONException e) {}

                String[] subcategoryStrings = null;
                try {
                    subcategory2Array = checklistObj.getJSONArray("subcategories");
                    if ((subcategory2Array != null) && (subcategory2Array.length() > 0 )) {
                        subcategoryStrings = CommonUtils.jsonArrayToStrings(subcategory2Array);
                    }
                } catch (JSONException e) {}

                ReferenceCategory cat = new ReferenceCategory(id, brandID, brand, model, year, lang,
                        title, resourcekey, documentsStrings, subcategoryStrings);

                app.checklistsProvider.insertChecklist(cat);
            }

            // process videos
            JSONArray videos = toc.getJSONArray("videos");

            for (int j = 0; j < videos.length(); j++) {
                JSONObject videoObj = videos.getJSONObject(j);
                String id=null, url=null, t=null, title=null, thumbnail=null;

                try { id = videoObj.getString("id"); }catch(JSONException e) {}
                try { url = videoObj.getString("url"); }catch(JSONException e) {}
                try { t = videoObj.getString("type"); }catch(JSONException e) {}
                try { title = videoObj.getString("title"); }catch(JSONException e) {}
                try { thumbnail = videoObj.getString("thumbnail"); }catch(JSONException e) {}

                // createVideoThumbnail catches its own exceptions, so a failing image does not
                // stop the video from being stored; the item gets the thumbnail name as read.
                createVideoThumbnail(app, customRootPath, thumbnail);

                VideoItem vi = new VideoItem(url, id, t, null, -1L, -1, title, thumbnail, brandID, brand, model, year, lang);
                app.videosProvider.insertVideo(vi);
            }

            // get the timestamp from the bundle and store it
            String timestamp = toc.getString("timestamp");
            // Brand "mopar" in any case stores the bundle timestamp; otherwise model "brand"
            // stores a brand timestamp; anything else stores one keyed by brand, brandID and
            // model. An empty timestamp stores nothing, and a missing one throws to the outer
            // catch.
            if ((timestamp != null) && (!timestamp.isEmpty())) {
                if ((brand != null) && brand.equalsIgnoreCase("mopar")) {
                    app.bundleTimestampsProvider.storeBundleTimestamp(timestamp);
                } else  if ((model != null) && model.equalsIgnoreCase("brand")) {
                    app.bundleTimestampsProvider.storeBrandTimestamp(timestamp, brand);
                } else {
                    app.bundleTimestampsProvider.storeVehicleTimestamp(timestamp, brand, brandID, model);
                }
            }
            fis.close();

        } catch (Exception e) { }
    }

    /**
     * Center-crops the image at root/jpgFile to the video_thumb_width by video_thumb_height
     * dimensions and writes it as a quality-95 JPEG named VideoItem.thumbnailPrefix plus jpgFile
     * in the same root, leaving the source file in place. A null or empty name, a missing file or
     * an undecodable image writes nothing.
     */
    private static void createVideoThumbnail(MoparApp app, String fileName, String jpgFile) {
        try {
            if ((jpgFile != null) && !(jpgFile.isEmpty())) {
                File file = new File(fileName + "/" + jpgFile);
                if (file.exists()) {
                    Bitmap original = BitmapFactory.decodeFile(file.toString());
                    if (original != null) {

                        int videoThumbWidth = app.getResources().getDimensionPixelSize(R.dimen.video_thumb_width);
                        int videoThumbHeight = app.getResources().getDimensionPixelSize(R.dimen.video_thumb_height);
                        Bitmap resizedBitmap = null;

                        int originalWidth = original.getWidth();
                        int originalHeight = original.getHeight();

                        // Compares aspect ratios: a wider image is scaled to the target height and
                        // trimmed left and right. Example with a 160x90 target: 2000x1000 has
                        // ratio 2.0 > 1.78, scales to 180x90 and crops from x = round(20/2) = 10.
                        if ((float) originalWidth / (float) originalHeight > (float) videoThumbWidth / (float) videoThumbHeight) {

                            Bitmap scaled = Bitmap.createScaledBitmap(original,
                                    Math.round(originalWidth / ((float) originalHeight / videoThumbHeight)), videoThumbHeight, true);

                            original.recycle();

                            resizedBitmap = Bitmap.createBitmap(scaled, Math.round((scaled.getWidth() - videoThumbWidth) / 2f), 0, videoThumbWidth, videoThumbHeight);
                            scaled.recycle();
                        }
                        else {
                            // Otherwise it is scaled to the target width and trimmed top and
                            // bottom: 1000x1000 with a 160x90 target scales to 160x160 and crops
                            // from y = round(70/2) = 35.
                            Bitmap scaled = Bitmap.createScaledBitmap(original, videoThumbWidth, Math.round(originalHeight / ((float) originalWidth / videoThumbWidth)), true);

                            original.recycle();

                            resizedBitmap = Bitmap.createBitmap(scaled, 0, Math.round((scaled.getHeight() - videoThumbHeight) / 2f), videoThumbWidth, videoThumbHeight);
                            scaled.recycle();
                        }
                        if (resizedBitmap != null) {
                            // An existing file with the prefixed name is overwritten.
                            FileOutputStream stream = new FileOutputStream(new File(fileName, VideoItem.thumbnailPrefix + jpgFile));
                            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);

                            stream.close();
                        }
                    }
                }
            }
        } catch (Exception e) { }
    }

}
