/*
 * Fetches the user-guide catalog from the bundle service in the background, rebuilds the in-memory
 * catalog in app.vehicles from it, and hands the raw JSON to an optional listener on the UI
 * thread. Once the catalog is parsed, a separate thread resumes pending vehicle downloads, syncs
 * social feeds, caches images for the selected vehicle, and compares stored vehicles and brands
 * against the catalog. Any stored item whose catalog version is newer is downloaded as a zip,
 * unpacked over its content directory, and then its database rows are replaced by re-importing the
 * table of contents. The mopar brand bundle is fetched once when the app holds no data for it.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.ImageCacheTask;
import com.obdaren.mopar.ownersapp.data.TocImporter;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.social.SocialLinkResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSONArray result is the raw catalog, or null if the request or parse failed.
 */
public class ContentSyncTask extends AsyncTask<Void, Void, JSONArray> {

	/**
	 * Log tag: the fully qualified class name.
	 */
	public static final String TAG = ContentSyncTask.class.getName();

	/**
	 * Application state shared with the sync threads: the catalog list, the providers and private
	 * directories.
	 */
	private MoparApp app;
	/**
	 * May be null, in which case the result is simply dropped.
	 */
	private ItemsListener listener;

	public interface ItemsListener {
		void onItemsLoaded(JSONArray items);
	}

	public ContentSyncTask(MoparApp app, ItemsListener listener) {
		super();
		this.listener = listener;
		this.app = app;
	}

	@Override
	protected JSONArray doInBackground(Void... params) {
		// Runs on the AsyncTask worker thread. The follow-up sync work is started from inside
		// fetchItems, so it can still be running after this returns.
		JSONArray result = fetchItems(params);
		return result;

	}

	@Override
	protected void onPostExecute(JSONArray bundles) {
		// Runs on the UI thread and receives null whenever fetchItems failed.
		notifyListener(bundles);

	}

	/**
	 * The params are ignored. Returns null on any failure, including a connection that cannot be
	 * opened or a response that is not JSON.
	 */
	protected JSONArray fetchItems(Void... params) {
		HttpsURLConnection conn = null;
		JSONArray result = null;

		try {

			final String url = MoparApp.idnUrl
					+ "/bundle/items?itemtype=UG&language=" + MoparApp.locale
					+ "&market=US";
			Log.d(TAG, "url: " + url);
			// The second argument is 2000 here but null for the brand bundle request below.
			conn = AuthConnector.openSslConnection(url, 2000);

			if (conn != null) {
				String ct = conn.getHeaderField("Content-Type");
				// A response with no Content-Type header makes ct null, so the contains call
				// throws and the catch below logs it, leaving result null.
				if (ct.contains("application/json")) {
					InputStream is = conn.getInputStream();

					result = new JSONArray(CommonUtils.readStream(is));

					Log.d(TAG,
							"Bundleworks result list size: "
									+ Integer.toString(result.length()));

					// Must run before postSyncTasks starts, because every follow-up step looks
					// entries up in app.vehicles.
					parseContents(app, result);

					// Run the follow-up work off this thread since it does
					// network I/O.
					new Thread(new Runnable() {
						@Override
						public void run() {
							postSyncTasks();
						}
					}).start();

				}
			} else {
				Log.d(TAG, "Unable to get Bundleworks Authenticated connection");
			}
		} catch (Exception e) {
			// Every failure is only logged, so the caller cannot tell a network error from a
			// malformed response.
			Log.d(TAG, "Exception: " + Log.getStackTraceString(e));

		} finally {
			// Runs on both success and failure, after the body has been read or the error logged.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Runs on its own thread. The steps run in order, but the bundle downloads they start run on
	 * further threads, so the steps can finish in any order.
	 */
	private void postSyncTasks() {

		resumeDownloads(app);
		SocialLinkResolver.syncFeeds(app);

		VehicleInfo defaultVehicle = app.vehiclesProvider.getSelectedVehicle();
		if (defaultVehicle != null) {
			ImageCacheTask it = new ImageCacheTask(defaultVehicle, app, false);
			it.execute((Void) null);
		}
		
		// An empty catalog, which also results when parsing failed for every entry, skips all
		// version checks.
		if (app.vehicles.size() != 0) updateContents();
		
		// Runs only while no brand data for "mopar" exists. The zip is saved as the file "mopar"
		// in the private brand directory and unpacked into the sibling directory "mopar_".
		if (!app.hasBrandData("mopar")) {
			// download Mopar brand bundle
			new Thread(new Runnable() {
				public void run() {

					HttpsURLConnection conn = null;

					File newContentFile = new File(app.getDir("brand",
							Context.MODE_PRIVATE), "mopar");
					try {
						String url = MoparApp.idnUrl
								+ "/bundle/retrieveItem?itemtype=UG&brand=mopar&year=0&language="
								+ MoparApp.locale + "&market=US";
						Log.d(TAG, "mopar brand bundle url: " + url);
						conn = AuthConnector.openSslConnection(url, null);
						if (conn != null) {
							// The length the server reports, or -1 when it sends none.
							int fileLength = conn.getContentLength();
							InputStream is = new BufferedInputStream(
									conn.getInputStream());
							OutputStream of = new FileOutputStream(
									newContentFile);
							byte buffer[] = new byte[1024];
							int bytesRead = 0;
							while ((bytesRead = is.read(buffer)) != -1) {
								of.write(buffer, 0, bytesRead);
							}
							of.flush();
							of.close();
							is.close();

							// A size mismatch discards the file. With no reported length (-1) the
							// file is therefore always deleted and nothing is imported.
							if (newContentFile.length() != fileLength) {
								newContentFile.delete();
							} else {
								// The target directory must exist before unzipping into it.
								new File(newContentFile.toString() + "_")
										.mkdir();
								CommonUtils.unzipFile(
										newContentFile.toString(),
										newContentFile.toString() + "_/");

								// register every brand entry of the contents
								// list
								if (app.vehicles.size() != 0) {
									// Each catalog entry for which isBrand() is true is added to
									// brandsProvider, not only the mopar entry.
									for (int i = 0; i < app.vehicles.size(); i++) {
										VehicleInfo brand = app.vehicles
												.get(i);
										if (brand.isBrand())
											app.brandsProvider
													.add(brand);
									}
								}

								// Imports the unpacked table of contents under year 0 with brand
								// "MOPAR" and model "BRAND", the same key shape that
								// updateContents later checks for brands.
								TocImporter
										.importToc(
												newContentFile.toString() + "_/",
												0,
												"MOPAR",
												"BRAND",
												MoparApp.locale,
												"US",
												app);

								CommonUtils.copyWebAssets(app, newContentFile
										.toString() + "_/");
							}
						} else {
							// A failed connection only means the brand bundle is retried on the
							// next sync, since hasBrandData stays false.
							Log.d(TAG,
									"mopar brand bundle unable to get Bundleworks Authenticated connection; NO CONSEQUENCE");
						}
					} catch (Exception e) {
						Log.d(TAG,
								"mopar brand bundle download exception: "
										+ Log.getStackTraceString(e));

					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}).start();
		}


	}

	/**
	 * Static and synchronized, so concurrent calls on any instance are serialized on the class
	 * lock. Vehicles whose status is 1, 2 or 4 are queued unless DownloadService.downloadQueue
	 * already contains them. A null queue means every such vehicle is queued.
	 */
	public static synchronized void resumeDownloads(MoparApp app) {
		// Resume pending downloads
		ArrayList<VehicleInfo> vehicles = app.vehiclesProvider
				.getAllVehicles();
		for (int i = 0; i < vehicles.size(); i++) {
			VehicleInfo vehicle = vehicles.get(i);
			if (vehicle.status == 1
					|| vehicle.status == 2
					|| vehicle.status == 4) {
				if (DownloadService.downloadQueue == null) {
					MyVehiclesUtils.downloadVehicleContent(vehicle,
							app);
				} else if (!DownloadService.downloadQueue
						.contains(vehicle)) {
					MyVehiclesUtils.downloadVehicleContent(vehicle,
							app);
				}
			}
		}
	}

	/**
	 * Invoked from onPostExecute, so the listener always runs on the UI thread.
	 */
	protected void notifyListener(JSONArray items) {
		if (listener != null) {
			this.listener.onItemsLoaded(items);
		}
	}

	/**
	 * Finds the bundle that matches the brand, model and year provided from the
	 * all contents list.
	 * <P>
	 * Returns the matching bundle in the all contents list or return null, if
	 * no match found.
	 * </P>
	 * 
	 * @param brand
	 *            , bundle's brand
	 * @param model
	 *            , bundle's model
	 * @param year
	 *            , bundle's year
	 * @return The matching bundle or null, if none found.
	 */
	private VehicleInfo findContent(String brand, String model, int year) {

		// Matching is case-insensitive on brand and model and exact on year. The first match in
		// catalog order wins. Brand bundles are looked up with model "BRAND" and year 0.
		VehicleInfo item = null;
		for (VehicleInfo t : app.vehicles) {
			if (t.brand.equalsIgnoreCase(brand)
					&& t.model.equalsIgnoreCase(model) && t.year == year) {

				item = t;
				break;
			}
		}
		return item;
	}

	/**
	 * Invoked on the download thread, not the UI thread, after the file has been fully received.
	 */
	private interface DownloadCallback {
		void onDownloaded();
	}

	/**
	 * Returns at once and does the work on a minimum-priority thread. Nothing reaches the caller
	 * on failure: the callback simply never runs. The bundle parameter is not read by the body.
	 */
	private void downloadFile(final VehicleInfo bundle, final String url,
			final File newContentFile, final DownloadCallback callback) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpsURLConnection urlConnection = null;

				try {

					URL oURL = new URL(url);

					urlConnection = (HttpsURLConnection) oURL.openConnection();
					urlConnection.setRequestMethod("GET");
					// The Cookie header carries whatever MoparApp.getCurrentScreen() returns,
					// instead of the authenticated connection that AuthConnector provides for the
					// other requests.
					urlConnection.setRequestProperty(
							"Cookie",
							MoparApp.getInstance()
									.getCurrentScreen());

					urlConnection.connect();

					// Any status other than 200 ends the download silently. The finally block
					// still disconnects.
					if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
						return;
					}

					// A fresh random name in the temp directory, so parallel downloads never
					// collide. updateContents wipes this directory at the start of each sync.
					File downloadedFile = new File(app.getDir("temp",
							Context.MODE_PRIVATE), UUID.randomUUID().toString());
					long fileLength = urlConnection.getContentLength();
					byte data[] = new byte[1024];

					InputStream inStream = null;
					OutputStream of = null;

					try {
						inStream = urlConnection.getInputStream();
						of = new FileOutputStream(downloadedFile.toString());
						int count;

						// Stops on a read of 0 or less, not only on -1.
						while ((count = inStream.read(data)) > 0) {
							of.write(data, 0, count);
						}

					} finally {
						if (of != null) {
							try {
								of.close();
							} catch (IOException e) {

							}
						}
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException e) {

							}
						}
					}

					// As with the mopar bundle, a length that differs from Content-Length,
					// including an unreported length of -1, discards the download and skips the
					// callback.
					if (downloadedFile.length() != fileLength) {
						downloadedFile.delete();
					} else {

						// The archive is unpacked only when the target directory already exists.
						// The callback runs either way.
						if (newContentFile.exists()) {
							// move the existing contents aside, unpack the
							// new bundle over them and move them back
							File oldContentsFile = new File(app.getDir(
									"temp", Context.MODE_PRIVATE),
									UUID.randomUUID().toString());
							// Renaming the live directory into temp means a partial unzip never
							// leaves the live path half-updated. The final rename puts the merged
							// tree back under the original name.
							newContentFile.renameTo(oldContentsFile);
							CommonUtils.unzipFile(downloadedFile.toString(),
									oldContentsFile.toString() + "/");
							// Empty entries are removed after the merge so that they do not
							// replace real content.
							deleteEmptyFiles(oldContentsFile);
							oldContentsFile.renameTo(newContentFile);
						}

						callback.onDownloaded();
					}
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		});

		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Checks only the direct children of dir and deletes each one whose length is 0.
	 * Subdirectories are not descended into.
	 */
	private void deleteEmptyFiles(File dir) {
		if (dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				if (f.length() == 0) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Called only on the upgrade path. A bundle is fetched for the brand of each stored vehicle
	 * with status 3, so a brand shared by several vehicles is downloaded once per vehicle, always
	 * into the same directory.
	 */
	private void downloadBrandBundles() {
		ArrayList<VehicleInfo> brands = app.vehiclesProvider
				.getAllVehicles();
		if (brands.size() != 0) {
			for (VehicleInfo brand1 : brands) {
				if (brand1.status == 3) {

					final VehicleInfo brand = findContent(brand1.brand,
							"BRAND", 0);
					if (brand != null) {

						String url = MoparApp.idnUrl
								+ "/bundle/retrieveItem?itemtype=UG&brand="
								+ brand.brand + "&year=0&language="
								+ MoparApp.locale + "&market=US";

						// Locale.ENGLISH keeps the directory name independent of the device
						// locale, for example in Turkish, where lower-casing "I" gives a dotless
						// i.
						String dirname = brand.brand.toLowerCase(Locale.ENGLISH) + "_";
						File newContentFile = new File(app.getDir("brand",
								Context.MODE_PRIVATE), dirname);
						downloadFile(brand, url, newContentFile,
								new DownloadCallback() {
									@Override
									public void onDownloaded() {
										app.brandsProvider.add(brand);
									}
								});

					}
				}
			}

			// The mopar brand bundle is refreshed whenever any vehicle is stored, regardless of
			// status.
			final VehicleInfo brand = findContent("mopar",
					"BRAND", 0);
			if (brand != null) {

				String url = MoparApp.idnUrl
						+ "/bundle/retrieveItem?itemtype=UG&brand=mopar&year=0&language="
						+ MoparApp.locale + "&market=US";

				File newContentFile = new File(app.getDir("brand",
						Context.MODE_PRIVATE), "mopar_");
				downloadFile(brand, url, newContentFile,
						new DownloadCallback() {

							@Override
							public void onDownloaded() {
								app.brandsProvider.add(brand);
							}
						});

			}
		}
	}

	/*
	 * Private method to update vehicle table entry
	 */
	private void copyContentFields(VehicleInfo brand, VehicleInfo t,	MoparApp moparApp) {
		// Overwrites the stored record's display, media, social, version and gear fields with the
		// catalog values. Identity fields such as brand, model and year are left alone, so the
		// database update can find the existing row.
		brand.brandDisplay = t.brandDisplay;
		brand.modelDisplay = t.modelDisplay;

		brand.heroShot = t.heroShot;
		brand.heroShotThumb = t.heroShotThumb;

		brand.blog = t.blog;
		brand.twitter = t.twitter;
		brand.facebook = t.facebook;
		brand.youtube = t.youtube;
		brand.flickr = t.flickr;

		brand.accessories = t.accessories;
		brand.support = t.support;
		brand.version = t.version;
		brand.versionForce = t.versionForce;
		brand.extraContent = t.extraContent;

		brand.gear = t.gear;

		// update corresponding db entry
		moparApp.vehiclesProvider
				.updateVehicleDisplay(brand.brand, brand.model, brand.year, brand.language, brand.market, brand);
	}

	/**
	 * Must run on a background thread, since it deletes files and starts downloads. The downloads
	 * it starts finish on their own threads in any order.
	 */
	private void updateContents() {

		// clean old files in temp
		File oldFile = app.getDir("temp",
				Context.MODE_PRIVATE);
		// Wiping temp here can race with a downloadFile thread still writing there from an earlier
		// sync.
		CommonUtils.deleteRecursively(oldFile);

		// if this is an app upgrade, update all previously existing
		// brands with the new brand bundle
		if (MoparApp.isUpgrade
				&& MoparApp.storedDataVersion == 9) {
			// The upgrade re-download happens only when the stored data version is exactly 9.
			downloadBrandBundles();
		}

		ArrayList<VehicleInfo> myVehicles = app.vehiclesProvider
				.getAllVehicles();
		if (myVehicles.size() != 0) {
			for (final VehicleInfo item : myVehicles) {
				if (item.status == 3) {
					final VehicleInfo t = findContent(item.brand,
							item.model, item.year);
					// Only stored vehicles with status 3 whose catalog version is higher are
					// refreshed. Example: stored version 3, catalog version 5. The request asks
					// for version=3, and after a successful download the database row is set to 5.
					if (t != null && t.version > item.version) {

						// kept before the copy below overwrites it with the catalog version
						final int storedVersion = item.version;
						// copy all content fields to the stored vehicle
						copyContentFields(item, t, app);

						String url = MoparApp.idnUrl
								+ "/bundle/retrieveItem?itemtype=UG&brand="
								+ t.brand + "&model=" + t.model + "&year=" + t.year
								+ "&version=" + storedVersion + "&language="
								+ MoparApp.locale + "&market=US";

						// Same directory naming that the import below rebuilds from the stored
						// item's fields.
						String tempname = t.brand + "_" + t.year + "_"
								+ t.model + "_";
						final File newContentFile = new File(
								app.getDir("content",
										Context.MODE_PRIVATE), tempname);

						downloadFile(t, url, newContentFile,
								new DownloadCallback() {
									@Override
									public void onDownloaded() {
										ImageCacheTask it = new ImageCacheTask(item, app, false);

										// update vehicle db entry table
										app.vehiclesProvider
												.updateVehicleInt(t.brand, t.model, t.year,
														MoparApp.locale, "US",
														"version",
														t.version);

										// delete old entries
										app.documentsProvider
												.deleteVehicleDocuments(item.year, item.brand, item.model,
														item.language, item.market);
										app.categoriesProvider.deleteCategories(
												item.year,
												item.brand, item.model,
												item.language, item.market);
										app.checklistsProvider.deleteChecklists(
												item.year,
												item.brand, item.model,
												item.language, item.market);

										// delete all old toc entries
										app.bundleTimestampsProvider.deleteVehicleTimestamp(item.brand, item.year, item.model);										
										
										// add entries using new toc xml
										TocImporter
												.importToc(
														new File(app.getDir("content",
																Context.MODE_PRIVATE),
																item.brand + "_"
																		+ item.year
																		+ "_"
																		+ item.model + "_")
																.toString()
																+ "/",
														t.year,
														t.brand,
														t.model,
														t.language,
														t.market,
														app);
									}
								});
					}
				}
			}

			/*
			 * Check all stored brands and update brand contents for each one
			 * that has a newer version
			 */
			ArrayList<VehicleInfo> brands = app.brandsProvider.getAll();
			// The brand pass runs only inside the branch for a non-empty vehicle list, so brands
			// are not checked when no vehicle is stored.
			if (brands.size() != 0) {
				for (final VehicleInfo brand1 : brands) {
					final VehicleInfo brand = findContent(brand1.brand,
							"BRAND", 0);
					// Brand versions are compared the same way: the request sends the stored
					// version and the callback stores the catalog version.
					if (brand != null && brand.version > brand1.version) {

						ImageCacheTask it = new ImageCacheTask(brand1, app, false);

						String url = MoparApp.idnUrl
								+ "/bundle/retrieveItem?itemtype=UG&brand="
								+ brand.brand + "&version=" + brand1.version
								+ "&year=0&language=" + MoparApp.locale
								+ "&market=US";

						String tempname = brand.brand.toLowerCase(Locale.ENGLISH) + "_";
						
						final File newContentFile = new File(app.getDir("brand",
								Context.MODE_PRIVATE), tempname);

						
						downloadFile(brand, url, newContentFile,
								new DownloadCallback() {
									@Override
									public void onDownloaded() {

										// update brand db entry table
										String lowerBrand = brand.brand.toLowerCase(Locale.ENGLISH);
										// The brand row is updated by its lower-cased name,
										// matching the lower-cased directory name.
										app.brandsProvider
												.updateBrandField(lowerBrand, "version",
														brand.version);

										// delete old entries
										app.documentsProvider.deleteVehicleDocuments(0,
												brand1.brand,
												"BRAND",
												brand1.language, brand1.market);
										app.categoriesProvider.deleteCategories(0,
												brand1.brand,
												"BRAND",
												brand1.language, brand1.market);
										app.checklistsProvider.deleteChecklists(0,
												brand1.brand,
												"BRAND",
												brand1.language, brand1.market);

										// delete all old toc entries
										app.bundleTimestampsProvider.deleteBrandTimestamp(brand1.brand);
										
										// add entries using new toc xml
										TocImporter
												.importToc(
														new File(app.getDir("brand",
																Context.MODE_PRIVATE),
																brand.brand.toLowerCase(Locale.ENGLISH) + "_").toString()
																+ "/",
														0, brand.brand, "BRAND",
														brand.language, brand.market,
														app);
									}

								});

					}
				}
			}
		}
	}

	/**
	 * An empty or null array leaves the previous catalog in place. Otherwise the list is cleared
	 * first, and each entry that throws while parsing is skipped on its own, so the new list can
	 * be shorter than the array.
	 */
	private void parseContents(MoparApp app, JSONArray bundles) {
		if (bundles != null && bundles.length() > 0) {
			app.vehicles.clear();
			for (int i = 0; i < bundles.length(); i++) {
				try {
					JSONObject json = bundles.getJSONObject(i);

					// year, id, version, version_force and timestamp are required. A missing or
					// non-numeric value throws and drops the entry.
					int year = Integer.parseInt(json.getString("year"));

					VehicleInfo item = new VehicleInfo();
					item.id = Integer.parseInt(json.getString("id"));
					item.brand = json.getString("brand");
					item.brandDisplay = json.has("brand_display") ? json
							.getString("brand_display") : "";
					item.model = json.getString("model");
					item.modelDisplay = json.has("model_display") ? json
							.getString("model_display") : "";
					item.year = year;
					item.market = json.has("market") ? json.getString("market")
							: "";
					item.language = json.has("language") ? json.getString("language")
							: "";

					// The missing field is logged, but getString still throws on the next line, so
					// such entries are dropped. The same holds for accessories.
					if (!json.has("hero_shot")) {
						Log.d(TAG, "Hero shot field missing for " + item.brand + " "
								+ item.model + " " + item.year);
					}
					item.heroShot = json.getString("hero_shot");
					item.heroShotThumb = json.getString("hero_shot_thumb");

					item.blog = json.has("blog") ? json.getString("blog")
							: "";
					item.twitter = json.has("twitter") ? json
							.getString("twitter") : "";
					item.facebook = json.has("facebook") ? json
							.getString("facebook") : "";
					item.youtube = json.has("youtube") ? json.getString("youtube")
							: "";
					item.flickr = json.has("flickr") ? json.getString("flickr")
							: "";

					if (!json.has("accessories")) {
						Log.d(TAG, "Accessories field missing for " + item.brand + " "
								+ item.model + " " + item.year);
					}
					item.accessories = json.getString("accessories");

					item.support = json.has("support") ? json
							.getString("support") : "";

					item.version = Integer.parseInt(json.getString("version"));
					item.versionForce = Integer.parseInt(json.getString("version_force"));
					item.timestamp = Long.parseLong(json.getString("timestamp"));
					item.gear = json.has("gear") ? json.getString("gear")
							: "";

					// matches tests the whole string, so only a display name exactly equal to
					// "Alfa_Romeo" is rewritten.
					if (item.brandDisplay.matches("Alfa_Romeo"))
						item.brandDisplay = "Alfa Romeo";

					// app.vehicles is shared with the sync threads and is filled here without any
					// locking.
					app.vehicles.add(item);

				} catch (Exception e) {
					Log.d(TAG,
							"Bundleworks all contents parse exception: "
									+ e.toString());
					e.printStackTrace();
				}
			}

			Log.d(TAG, "ALL CONTENTS parsed size " + app.vehicles.size());
		}
	}

}
