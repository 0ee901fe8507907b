/*
 * Downloads and installs a vehicle's content package together with its brand package, one intent
 * at a time, and reports each stage to the UI through broadcasts on the download_service_intent
 * action. onHandleIntent looks up the vehicle and starts a background thread for the brand zip
 * when brand data is missing. It then checks the package version, streams the vehicle zip to
 * local_path while broadcasting progress, waits for the brand thread, and unzips both archives
 * into directories named after the zip path plus an underscore. After importing their tables of
 * contents it marks the vehicle as installed. A stop broadcast adds the download id to the shared
 * stoppedIds list, which the download loops, the unzip loops and several checkpoints poll so they
 * can abort and delete partial files; failures store status 4 and broadcast it as status_change.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;

import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.TocImporter;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.heritage.HeritageCacheBuilder;
import com.obdaren.vehicleinfo.ram.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadService extends BackgroundIntentService {

    public static final String TAG = DownloadService.class.getName();

    private MoparApp app;

    private StopReceiver stopReceiver;
    /**
     * Ids of downloads asked to stop. StopReceiver fills it on the main thread, and
     * onHandleIntent, the brand thread and both unzip methods poll it. The vehicle path removes an
     * id when it aborts, while the brand thread and unzipQuietly only read it. It is recreated in
     * onCreate, so it holds only stops received by the current instance.
     */
    private static ArrayList<Integer> stoppedIds;
    /**
     * Last download percentage that was broadcast. Progress goes out only when the new value
     * differs from this one; because the field is static, the value carries over from one download
     * to the next.
     */
    private static int lastProgress;
    /**
     * Vehicles whose download has started. It is created lazily in onHandleIntent, and a vehicle
     * is removed only after a complete install, so vehicles whose download failed or was stopped
     * remain in it.
     */
    public static Vector<VehicleInfo> downloadQueue;
    private final boolean redeliver = true;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Registers the stop receiver before any intent is handled, so a stop request can reach a
     * running download; onDestroy unregisters it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        app = (MoparApp) getApplication();
        stoppedIds = new ArrayList<Integer>();
        stopReceiver = new StopReceiver();
        registerReceiver(stopReceiver, new IntentFilter("stop_to_download_intent"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stopReceiver);
    }

    /**
     * brand, vehicle_model and vehicle_year locate the vehicle record, while url, local_path and
     * package_size drive the transfer. Every database update uses MoparApp.locale and market US.
     * The vehicle_language and vehicle_market extras only feed TocImporter.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A single Intent is reused for every broadcast of this download, so extras put earlier,
        // such as status_change 1, are still present on later progress broadcasts.
        final Intent broadcastIntent = new Intent("download_service_intent");

        // The id ties every broadcast and stop request to this download; it defaults to 0 when the
        // extra is absent.
        final int downloadId = intent.getIntExtra("id", 0);
        String brand = intent.getStringExtra("brand");
        String url = intent.getStringExtra("url");
        final String localPath = intent.getStringExtra("local_path");
        // When non-zero, package_size makes the download fail unless the server reports the same
        // Content-Length.
        final int packageSize = intent.getIntExtra("package_size", 0);
        final String brandTimestamp = intent.getStringExtra("brand_timestamp");
        final int vehicleYear = intent.getIntExtra("vehicle_year", -1);
        final String vehicleModel = intent.getStringExtra("vehicle_model");
        final String locale = intent.getStringExtra("vehicle_language");
        final String market = intent.getStringExtra("vehicle_market");
        final long vehicleTimestamp = intent.getLongExtra("vehicle_timestamp", 0);
        final String registeredVin = intent.getStringExtra("registered_vin");
        final VehicleInfo vi = app.vehiclesProvider.findVehicle(brand, vehicleModel, vehicleYear, MoparApp.locale, "US");
        if(vi == null || vi.status == 3) { return;} // nothing to do for an unknown or already downloaded vehicle

        broadcastIntent.putExtra("id", downloadId);
        broadcastIntent.putExtra("status_change", 1);
        sendBroadcast(broadcastIntent); // notify download started

        // Created lazily on the first request; Vector synchronizes each individual call.
        if (downloadQueue == null) downloadQueue = new Vector<VehicleInfo>();
        downloadQueue.add(vi);

        // Download the brand package in the background if it is not present yet.
        final String brandLowercase = brand.toLowerCase(Locale.ENGLISH);
        // The brand zip is stored under the lowercase brand name in the private brand directory
        // and is later extracted to the same name plus an underscore.
        final File brandDownloadFile = new File(getDir("brand", MODE_PRIVATE), brandLowercase);
        Thread brandThread = null;
        if(!((MoparApp)getApplicationContext()).hasBrandData(brand)) {
            // Stale extracted brand content and its toc.json are removed before a fresh brand pack
            // is fetched, so the later import reads only newly extracted files.
            CommonUtils.deleteRecursively(new File(getDir("brand", MODE_PRIVATE), brandLowercase + "_"));
            new File(getDir("brand", MODE_PRIVATE), brandLowercase + "_/toc.json").delete();
            // The brand zip downloads on its own thread while the version check and vehicle
            // download run; onHandleIntent joins this thread before extracting.
            brandThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpsURLConnection conn = null;
                    try {
                        // Brand packs are requested with year 0 and model brand, in the app locale
                        // and the US market.
                        String brandItemUrl =
                            MoparApp.idnUrl +
                            "/bundle/retrieveItem?itemtype=UG&brand=" + brandLowercase +
                            "&year=0&model=brand&language=" + MoparApp.locale + "&market=US";

                        Log.d(TAG, "BRAND PACK url: " + brandItemUrl);
                        conn = AuthConnector.openSslConnection(brandItemUrl, null);
                        // A null connection ends the thread without writing a file, and nothing is
                        // reported to the UI.
                        if(conn == null) {
                            Log.d(TAG, "unable to get Northwind Authenticated connection for BRAND PACK");
                            return;
                        }
                        String ct = conn.getHeaderField("Content-Type");
                        // A missing Content-Type is accepted; any other non-zip type ends the
                        // thread before a file is created.
                        if (ct != null && !ct.startsWith("application/zip")) {
                            return;
                        }
                        int fileLength = conn.getContentLength();
                        InputStream input = new BufferedInputStream(conn.getInputStream());
                        OutputStream output = new FileOutputStream(brandDownloadFile);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // On a stop, the brand thread deletes its zip and extracted directory
                            // but leaves the id in stoppedIds for the vehicle path to see and
                            // remove.
                            if (stoppedIds.contains(downloadId)) {
                                deletePaths(brandDownloadFile.toString(),
                                    brandDownloadFile.toString() + "_");
                                return;
                            }
                            output.write(data, 0, count);
                        }
                        output.flush();
                        output.close();
                        input.close();
                        // If the download didn't finish, delete the file.
                        if (brandDownloadFile.length() != fileLength)
                            brandDownloadFile.delete();
                    } catch (Exception e) {
                        // Errors in the brand download are only logged and never change the
                        // vehicle status.
                        Log.d(TAG, "BRAND PACK download exception: " + Log.getStackTraceString(e));
                    } finally {
                        if(conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            });
            brandThread.start();
        }

        // Run the version check
        // If check fails, we continue regardless.
        fetchVersionSecure(url, downloadId, brand, vehicleModel, vehicleYear);

        // Download vehicle pack
        HttpsURLConnection conn = null;
        try {
            // The start time is taken before connecting, then stored as the vehicle's timestamp
            // column and broadcast alongside the size.
            long downloadStartTimestamp = System.currentTimeMillis();
            Log.d(TAG, "VEHICLE PACK url: " + url);
            conn = AuthConnector.openSslConnection(url, null);
            if(conn == null) {
                Log.d(TAG, "unable to get Northwind Authenticated connection for VEHICLE PACK");
                // Returns without a status_change 4 broadcast, so the vehicle keeps its current
                // status; the finally block has no connection to close.
                return;
            }
            String ct = conn.getHeaderField("Content-Type");
            if (ct != null && !ct.startsWith("application/zip")) {
                // Thrown IOExceptions go to the catch below, which stores and broadcasts status 4.
                throw new IOException("VEHICLE PACK unexpected content type: " + ct);
            }
            int fileLength = conn.getContentLength();
            Log.d(TAG, "VEHICLE PACK downloaded content length: " + fileLength);
            // A length of -1 (unknown) passes this check; progress is then never computed, and the
            // final length comparison is skipped.
            if(fileLength == 0) throw new IOException("VEHICLE PACK empty content"); // bail out if we don't get any content length

            if(packageSize != 0) {
                // For example, a stored packageSize of 5000 with a reported Content-Length of 5200
                // fails the download.
                if(packageSize != fileLength){ // bail out if the currently downloaded package is different than the one we tried to download earlier
                    throw new IOException("VEHICLE PACK package size mismatch");
                }
            }

            broadcastIntent.putExtra("id", downloadId);
            broadcastIntent.putExtra("package_size", fileLength);
            broadcastIntent.putExtra("timestamp", downloadStartTimestamp);
            sendBroadcast(broadcastIntent); // notify the download size

            // Size and start time are stored before the body is read, so the record holds them
            // even if the transfer stops partway.
            app.vehiclesProvider.updateVehicleInt(brand, vehicleModel, vehicleYear, MoparApp.locale, "US", "package_size", fileLength);
            app.vehiclesProvider.updateVehicleLong(brand, vehicleModel, vehicleYear, MoparApp.locale, "US", "timestamp", downloadStartTimestamp);
            // Fetch equipment code
            MyVehiclesUtils.retrieveR1EquipmentCode(app, vi);

            InputStream input = new BufferedInputStream(conn.getInputStream());
            OutputStream output = new FileOutputStream(localPath);

            byte data[] = new byte[1024];
            long total = 0;
            int progress = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // A stop consumes the id and deletes the partial zip and any extracted directory.
                // It then closes the streams and returns without a further broadcast.
                if (stoppedIds.contains(downloadId)) {
                    stoppedIds.remove(stoppedIds.indexOf(downloadId));
                    deletePaths(localPath, localPath + "_");
                    output.flush();
                    output.close();
                    input.close();
                    return;
                }
                total += count;
                // Uses long arithmetic, so 1 500 000 of 3 000 000 bytes gives 50 without int
                // overflow.
                if(fileLength > 0)
                    progress = (int) (total * 100 / fileLength);
                // Broadcasts and database writes happen only when the integer percentage changes,
                // which caps them at about 101 per download.
                if (lastProgress != progress) {
                    lastProgress = progress;
                    broadcastIntent.putExtra("id", downloadId);
                    broadcastIntent.putExtra("download_progress", lastProgress);
                    sendBroadcast(broadcastIntent);
                    app.vehiclesProvider.updateVehicleInt(brand, vehicleModel, vehicleYear, MoparApp.locale, "US",
                        "download_progress", progress);
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();

            File localFile = new File(localPath);
            // Continues when either the vehicle zip or the brand zip exists; when neither exists,
            // the else branch reports status 4.
            if(localFile.exists() || brandDownloadFile.exists()){
                // A file shorter than the announced length means the stream ended early; for
                // example, 900 000 bytes written against 1 000 000 announced stores status 4.
                if(fileLength> 0 && localFile.length() != fileLength){
                    // download didn't finish (do this by comparing the content length header)
                    broadcastIntent.putExtra("id", downloadId);
                    broadcastIntent.putExtra("status_change", 4);
                    app.vehiclesProvider.updateVehicleInt(brand, vehicleModel, vehicleYear, MoparApp.locale, "US",
                        "status", 4);
                    sendBroadcast(broadcastIntent);
                    return;
                }

                broadcastIntent.putExtra("id", downloadId);
                broadcastIntent.putExtra("status_change", 2);
                sendBroadcast(broadcastIntent); // notify download complete. unzipping started.

                // Second stop checkpoint, between the finished download and extraction.
                if(stoppedIds.contains(downloadId)){
                    stoppedIds.remove(stoppedIds.indexOf(downloadId));
                    deletePaths(localPath, localPath + "_");
                    return;
                }

                // Extract the brand content here, if we need to, once the brand download is done
                if (brandThread != null) brandThread.join();
                // After the brand thread is joined, a brand zip that is present is extracted into
                // this directory; otherwise the existing directory is reused.
                final File brandDirectory = new File(brandDownloadFile.toString() + "_");
                if(brandDownloadFile.exists()) {
                    // Extraction goes into a random directory that is renamed to the final name
                    // only after unzipQuietly returns; unzipQuietly also deletes the brand zip.
                    final File tmpBrandDirectory =
                        new File(getDir("brand", MODE_PRIVATE), UUID.randomUUID().toString());
                    tmpBrandDirectory.mkdir();
                    // don't broadcast brand unzipping progress to UI
                    unzipQuietly(brandDownloadFile.toString(),
                        tmpBrandDirectory.toString() + "/", downloadId);
                    tmpBrandDirectory.renameTo(brandDirectory);
                }

                final String brandFileDirectory = brandDirectory.toString() + "/";
                // The brand table of contents is imported with year 0 and model BRAND even when no
                // new brand zip was fetched.
                TocImporter.importToc(brandFileDirectory, 0, brand, "BRAND", locale, market, app);
                CommonUtils.copyWebAssets(app, brandFileDirectory);
                HeritageCacheBuilder.buildCache(brandLowercase, app);

                // Extract and import the vehicle package.
                final File fileDirectory = new File(localPath + "_");
                // The vehicle zip is extracted next to itself, into local_path plus an underscore.
                fileDirectory.mkdir();

                // unzipWithProgress stores status 2, broadcasts unzipping_progress and deletes the
                // zip. Its errors are rethrown as RuntimeException, which the catch below turns
                // into status 4.
                unzipWithProgress(localPath, fileDirectory.toString() + "/", downloadId, brand, vehicleModel, vehicleYear, broadcastIntent);

                final String fileDirectoryString = fileDirectory.toString() + "/";
                TocImporter.importToc(fileDirectoryString, vehicleYear, brand, vehicleModel, locale, market, app);

                // bookmark the first phone pairing article
                for(Article a : app.documentsProvider.findDocuments(vehicleYear, brand, vehicleModel, locale, market)){
                    // Only the first article whose resourceKey begins with the phone-pairing key
                    // string is bookmarked, using this vehicle's id.
                    if(a.resourceKey != null && a.resourceKey.startsWith(app.getString(R.string.omKeyPhonePairing))){
                        app.bookmarkProvider.addBookmark(a.resourceKey, vi.id);
                        break;
                    }
                }

                CommonUtils.copyWebAssets(app, fileDirectoryString);

                // Status 3 matches the early return at the top, which skips vehicles that are
                // already downloaded.
                app.vehiclesProvider.updateVehicleInt(brand, vehicleModel, vehicleYear, MoparApp.locale, "US", "status", 3);

                // Only a registered VIN triggers the recall tracker.
                if(registeredVin != null && !registeredVin.matches("")) {
                    Map<String, String> dimensions = new HashMap<String, String>();
                    dimensions.put("installationObjectId", ParseInstallation.getCurrentInstallation().getObjectId());
                    dimensions.put("vin", registeredVin);
                    dimensions.put("language", MoparApp.locale.toLowerCase());
                    // The cloud call runs in the background. On failure the vehicle is added to
                    // app.pendingRecallVehicles, and a success result is ignored.
                    ParseCloud.callFunctionInBackground("createRecallTracker", dimensions, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object res, ParseException e) {
                             if(e != null) {
                                 Log.d(TAG, "ParseCloud createRecallTracker failed with exception " + e.getMessage());
                                 if(app.pendingRecallVehicles == null) {
                                     app.pendingRecallVehicles = new Vector<VehicleInfo>();
                                 }
                                 app.pendingRecallVehicles.add(vi);
                             }
                        }
                    });
                }

                // Last stop checkpoint, which removes both the vehicle and the brand zips and
                // their extracted directories.
                if(stoppedIds.contains(downloadId)){
                    stoppedIds.remove(stoppedIds.indexOf(downloadId));
                    deletePaths(localPath, localPath + "_");
                    deletePaths(brandDownloadFile.toString(), brandDownloadFile.toString() + "_");
                    return;
                }

                if(app.vehiclesProvider.getVehicles().size() == 1) { // if it's the first vehicle downloaded, set it as active
                    app.vehiclesProvider.updateVehicleFlag(brand, vehicleModel, vehicleYear, MoparApp.locale, "US", "selected", true);
                }

                broadcastIntent.putExtra("id", downloadId);
                broadcastIntent.putExtra("status_change", 3);
                sendBroadcast(broadcastIntent); // notify download and unzip complete.

                // dequeue current downloaded object
                downloadQueue.remove(vi);

                // Video downloads start only after a complete install.
                CommonUtils.downloadVideosInBackground(app);
            }else{ // something went wrong
                broadcastIntent.putExtra("id", downloadId);
                broadcastIntent.putExtra("status_change", 4);
                app.vehiclesProvider.updateVehicleInt(brand, vehicleModel, vehicleYear, MoparApp.locale, "US",
                    "status", 4);
                sendBroadcast(broadcastIntent); // notify error
            }
        } catch (Exception e) {
            // Any exception here, including the RuntimeException from the unzip helpers and an
            // InterruptedException from the join, stores and broadcasts status 4.
            Log.d(TAG, "VEHICLE PACK download exception: " + Log.getStackTraceString(e));
            broadcastIntent.putExtra("id", downloadId);
            broadcastIntent.putExtra("status_change", 4);
            app.vehiclesProvider.updateVehicleInt(brand, vehicleModel, vehicleYear, MoparApp.locale, "US",
                "status", 4);
            sendBroadcast(broadcastIntent); // notify error
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same request as fetchVersionSecure but without the explicit connect. It is reached only when
     * that connect fails its SSL handshake. Errors are printed, and the vehicle's version stays
     * unchanged.
     */
    private void fetchVersion(String url, int brandid, String brand, String model, int year) {
        if(url == null) return;
        // The item listing URL is derived from the download URL by swapping the retrieveItem path
        // for items, keeping the query string.
        String pubURL = url.replace("/bundle/retrieveItem", "/bundle/items");
        if(pubURL == null) return;
        HttpsURLConnection conn = null;
        try {
            URL uv = new URL(pubURL);
            conn = (HttpsURLConnection) uv.openConnection();
            conn.setRequestMethod("GET");
            // The current screen value from MoparApp is sent as the Cookie header.
            conn.setRequestProperty("Cookie", 
                MoparApp.getInstance().getCurrentScreen());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int status = conn.getResponseCode();
            if(status == 200) { 
                String result = CommonUtils.readStream(conn.getInputStream());
                JSONArray versionJSON = new JSONArray(result);
                // Any answer other than exactly one item leaves the version untouched.
                if(versionJSON.length() != 1) {
                    return;
                }
                JSONObject jo = versionJSON.getJSONObject(0);
                // id and version arrive as strings; a non-numeric value throws and is only
                // printed.
                int id = Integer.parseInt(jo.getString("id"));
                int version = Integer.parseInt(jo.getString("version"));
                // brandid is the download id passed by onHandleIntent; for example, id 42 with
                // version 7 stores version 7 when brandid is 42, and a version of -1 is never
                // stored.
                if(id == brandid && version != -1) {
                    app.vehiclesProvider.updateVehicleInt(brand, model, year, MoparApp.locale, 
                        "US", "version", version);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
    }
    /**
     * Connects explicitly so that an SSLHandshakeException can be caught on its own and retried
     * once through fetchVersion. Any other failure is printed, and onHandleIntent continues
     * regardless.
     */
    private void fetchVersionSecure(String url, int brandid, String brand, String model, int year) {
        if(url == null) return;
        String pubURL = url.replace("/bundle/retrieveItem", "/bundle/items");
        if(pubURL == null) return;
        HttpsURLConnection conn = null;
        try {
            URL uv = new URL(pubURL);
            conn = (HttpsURLConnection) uv.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Cookie",
                MoparApp.getInstance().getCurrentScreen());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            try {
                // connect() is where the handshake happens, so it is the only call whose
                // SSLHandshakeException triggers the retry.
                conn.connect();
            }catch(SSLHandshakeException se) {
                // Disconnects before retrying; the finally block disconnects again after the
                // return.
                conn.disconnect();
                fetchVersion(url, brandid, brand, model, year);
                return;
            }
            int status = conn.getResponseCode();
            if(status == 200) {
                String result = CommonUtils.readStream(conn.getInputStream());
                JSONArray versionJSON = new JSONArray(result);
                if(versionJSON.length() != 1) {
                    return;
                }
                JSONObject jo = versionJSON.getJSONObject(0);
                int id = Integer.parseInt(jo.getString("id"));
                int version = Integer.parseInt(jo.getString("version"));
                if(id == brandid && version != -1) {
                    app.vehiclesProvider.updateVehicleInt(brand, model, year, MoparApp.locale,
                        "US", "version", version);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Extracts the zip into destDirectory, which callers end with '/', broadcasting one progress
     * value per entry. It stores status 2 first, and ZipFile is opened to get the entry count used
     * as the denominator.
     */
    public void unzipWithProgress(String zipFilePath, String destDirectory, int downloadId, String brand, String model, int year, Intent broadcastIntent) {
        
        try {
            app.vehiclesProvider.updateVehicleInt(brand, model, year, MoparApp.locale, "US", "status", 2);
            BufferedOutputStream dest = null;
            FileInputStream fis = new FileInputStream(zipFilePath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;

            ZipFile file = new ZipFile(zipFilePath);
            int total = file.size();
            int count = 0;
            while((entry = zis.getNextEntry()) != null) {
                // Checked once per entry: it removes the id and deletes both the zip and the whole
                // destination directory.
                if(stoppedIds.contains(downloadId)){
                    stoppedIds.remove(stoppedIds.indexOf(downloadId));
                    deletePaths(zipFilePath, destDirectory);
                    return;
                }

                // broadcast the unzipping progress
                count++;
                // Under 100 entries the exact percentage is used, so 3 of 40 gives 7. From 100
                // entries up it divides by total/100: 450 of 1000 gives 450/10 = 45, while a total
                // of 150 gives a step of 1, so the value overshoots and is clamped below.
                int progress = total < 100 ? count * 100 / total : (count / (total / 100));
                if(progress > 100) {
                    progress = 100;
                }
                broadcastIntent.putExtra("id", downloadId);
                broadcastIntent.putExtra("unzipping_progress", progress);
                // The broadcast is sent for every entry, including directories and entries that
                // are skipped.
                sendBroadcast(broadcastIntent);

                // Entries whose canonical path leaves destDirectory, such as ../x, are skipped
                // without writing anything.
                if(!isInsideDirectory(destDirectory, entry.getName())) {
                    continue;
                }

                int size;
                byte[] buffer = new byte[2048];

                // write the files to the disk
                File outFile = new File(destDirectory + entry.getName());
                if(entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                // Parent directories are created here because an archive may list a file before
                // its folder entry.
                outFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(outFile);
                dest = new BufferedOutputStream(fos, buffer.length);
                // zis.read returns -1 at the end of the current entry, not the end of the archive.
                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                    dest.write(buffer, 0, size);
                }
                dest.flush();
                dest.close();
            }
            zis.close();
            fis.close();

            // delete the zip file
            File zipFile = new File(zipFilePath);
            zipFile.delete();
        }  catch (Exception e) {
            // Wrapping the exception lets onHandleIntent's catch mark the vehicle as failed.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same extraction as unzipWithProgress but without broadcasts or status updates. On a stop it
     * deletes the zip and the destination directory but leaves the id in stoppedIds.
     */
    public void unzipQuietly(String zipFilePath, String destDirectory, int downloadId) {
        try {
            BufferedOutputStream dest = null;
            FileInputStream fis = new FileInputStream(zipFilePath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;

            ZipFile file = new ZipFile(zipFilePath);
            while((entry = zis.getNextEntry()) != null) {
                if(stoppedIds.contains(downloadId)){
                    deletePaths(zipFilePath, destDirectory);
                    return;
                }

                if(!isInsideDirectory(destDirectory, entry.getName())) {
                    continue;
                }

                int size;
                byte[] buffer = new byte[2048];

                // write the files to the disk
                File outFile = new File(destDirectory + entry.getName());
                if(entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                outFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(outFile);
                dest = new BufferedOutputStream(fos, buffer.length);
                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                    dest.write(buffer, 0, size);
                }
                dest.flush();
                dest.close();
            }
            zis.close();
            fis.close();

            // delete the zip file
            File zipFile = new File(zipFilePath);
            zipFile.delete();
        }  catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves both paths canonically, following .. and symlinks, and requires the target to start
     * with the base plus a separator. With base /d, the entry ../e resolves to /e and is rejected,
     * while sub/f resolves to /d/sub/f and passes. An entry that resolves to the base itself fails
     * because it lacks the trailing separator.
     */
    private static boolean isInsideDirectory(String destDirectory, String entryName) throws IOException {
        String base = new File(destDirectory).getCanonicalPath();
        String target = new File(destDirectory + entryName).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Deletes pathFile only if it is a regular file, and recursively deletes pathDirectory only if
     * it is a directory; missing paths or paths of the other type are ignored.
     */
    public void deletePaths(String pathFile, String pathDirectory) {
        File file = new File(pathFile);
        File directory = new File(pathDirectory);
        if(file.exists()) {
            if(file.isFile()) {
                file.delete();
            }
        }
        if(directory.exists()) {
            if(directory.isDirectory()) {
                CommonUtils.deleteRecursively(directory);
            }
        }
    }

    /**
     * Runs on the main thread for each stop_to_download_intent broadcast and records the id,
     * defaulting to 0. Duplicate ids can be added, and each checkpoint that consumes a stop
     * removes one occurrence.
     */
    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int downloadID = intent.getExtras().getInt("id");
            stoppedIds.add(downloadID);
        }
    }
}
