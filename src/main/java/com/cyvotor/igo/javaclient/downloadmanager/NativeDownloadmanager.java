/*
 * Runs engine-requested file downloads one at a time through the Android system DownloadManager
 * and keeps all queue state in the private "downloaderRecords" SharedPreferences. download()
 * appends a job to a JSON queue and adds its size to a per-title package total, then
 * checkDownload() starts the next job through next() and startDownload() whenever no system
 * reference id is stored. onDownloadSuccess and onDownloadFailed finish the running job: they
 * rename the temporary file or report the failure, clear the reference id and call checkDownload
 * again. While a job runs, a main-looper task polls the system for bytes received every second,
 * forwards them to the engine and redraws one progress notification. Engine start and engine close
 * both wipe the system entries, the stored records and the notification.
 */
package com.cyvotor.igo.javaclient.downloadmanager;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.I18N;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose public methods are bound to engine-side names in registerFunctors. download,
 * drop, onDownloadSuccess and onDownloadFailed are synchronized on the one instance, so their
 * read-modify-commit cycles on the shared preferences do not interleave.
 */
public class NativeDownloadmanager implements IFunctorCollection {

    private static final String logname = "NativeDownloadmanager";

    /**
     * Handler bound to the main looper and the self-reposting polling task, both created once in
     * the constructor and reused for every job.
     */
    private Handler mHandler;
    private Runnable mHandlerTask;

    /**
     * Polling period in milliseconds as passed to postDelayed, so progress is sampled about once
     * per second.
     */
    private final static int INTERVAL = 1000;

    /**
     * Holds the system DownloadManager id of the running job as a long, or INVALID_VALUE when
     * nothing runs; checkDownload treats any negative value as idle.
     */
    public static final String REFERENCE_ID = "referenceId";
    /**
     * Bytes of already finished jobs of the current package, added to the live byte count when the
     * notification percentage is computed.
     */
    public static final String DOWNLOADED_PACKAGE_SIZE = "downloadedPackageSize";
    /**
     * JSON copy of the job that next() last took from the head of the queue; IN_PROGRESS_ID holds
     * its engine download id as an int.
     */
    public static final String IN_PROGRESS_OBJ = "inProgressObj";
    public static final String IN_PROGRESS_ID = "inProgressId";

    /*** java chache queue */
    public static final String DOWNLOADER_RECORDS = "downloaderRecords";
    /**
     * Key of a JSON object with a QUEUE array of job objects in arrival order and a PACKAGES array
     * of {title, packageSize} running totals.
     */
    public static final String DOWNLOAD_QUEUE = "downloadQueue";
    public static final String QUEUE = "queue";

    /**
     * Field names used inside each queued job object.
     */
    public static final String DOWNLOAD_ID = "downloadId";
    public static final String URL_CSTR = "url";
    public static final String SIZE = "size";
    public static final String DESTINATION = "dest";
    public static final String DESTINATION_TEMPORARY = "destTmp";
    public static final String TITLE = "title";
    public static final String WIFI_ONLY = "wifiOnly";
    public static final String PACKAGES = "packages";
    public static final String PACKAGE_SIZE = "packageSize";
    /**
     * Sentinel stored for "no reference" and "no job", and returned by fetchSizeIgo when no size
     * is known.
     */
    public static final int INVALID_VALUE = -1;

    /**
     * The progress notification and the finished notification share this id, so each one replaces
     * the previous one.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Don't create instance of NativeDownloadmanager
     */
    private static class SingletonHelper{
        /**
         * The JVM initialises this holder class once, on the first getInstance call, so
         * construction is deferred until then and happens a single time.
         */
        private static final NativeDownloadmanager instance = new NativeDownloadmanager();
    }

    public static NativeDownloadmanager getInstance() {
        return SingletonHelper.instance;
    }

    /**
     * Only prepares the polling task; nothing is posted until a download starts.
     */
    private NativeDownloadmanager(){
        initStatusSenderHandler();
    }

    /**
     * Method to init status sender handler
     */
    private void initStatusSenderHandler(){
        DebugLogger.D3(logname, "initStatusSenderHandler()");
        try {
            // Binding to the main looper makes every reposted tick run on the UI thread, whichever
            // thread first started the polling.
            mHandler = new Handler(Looper.getMainLooper());
            mHandlerTask = new Runnable()
            {
                @Override
                public void run() {
                    // Each tick reads the current job's byte count, updates the notification with
                    // it and schedules itself again. The chain repeats until stopReportSending
                    // removes the pending post.
                    long bytesDownloaded = sendProgressStatus();
                    updateNotification(bytesDownloaded);
                    mHandler.postDelayed(mHandlerTask, INTERVAL);
                }
            };
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        DebugLogger.D3(logname, "initStatusSenderHandler() done");
    }

    private void startReportSending() {
        DebugLogger.D4(logname, "startReportSending()");
        // The first tick runs right away on the calling thread. Only the later ticks are posted to
        // the main looper.
        mHandlerTask.run();
    }

    private void stopReportSending() {
        // Drops pending posts of the task, which ends the repeating chain.
        mHandler.removeCallbacks(mHandlerTask);
    }

    @Override
    public void registerFunctors() {

        // Each engine-side name is bound to this instance and to a method given by its name as a
        // string.
        DebugLogger.D5(logname, "registerFunctors");
        final AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.ndm.download", this, "download");
        androidGo.registerFunctor("android.ndm.drop", this, "drop");
        androidGo.registerFunctor("android.ndm.fetch_size", this, "fetchSizeIgo");
        androidGo.registerFunctor("android.ndm.on_engine_start", this, "onEngineStart");
        androidGo.registerFunctor("android.ndm.on_engine_close", this, "onEngineClose");
    }

    /**
     * The size of the file at url as its server reports it, or INVALID_VALUE when it cannot be had.
     */
    public long fetchSizeIgo(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // A HEAD request gets the headers without downloading the body.
                connection.setRequestMethod("HEAD");
                // Integer division groups status codes by class: 200 or 206 give 2 and return the
                // header length, while 404 gives 4 and returns INVALID_VALUE. getContentLengthLong
                // itself returns -1 when the header is absent, which equals INVALID_VALUE.
                return connection.getResponseCode() / 100 == 2 ? connection.getContentLengthLong() : INVALID_VALUE;
            } finally {
                // The finally block disconnects both after a normal return and after an exception
                // from getResponseCode.
                connection.disconnect();
            }
        } catch (IOException e) {
            DebugLogger.D2(logname, "fetchSizeIgo " + url + ": " + e);
            return INVALID_VALUE;
        }
    }

    /**
     * Method to drop all tasks from system queue
     */
    private void clearOSQueue() {
        DebugLogger.D3(logname, "clearOSQueue");
        DownloadManager downloadManager = (DownloadManager) Application.anApplication.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        // The OR of every listed status makes the query match entries in any of those states.
        q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
        Cursor cursor = downloadManager.query(q);
        int countQueuedJobs = cursor.getCount();
        DebugLogger.D3(logname, "clearOSQueue, count: " + countQueuedJobs);
        // Walks the cursor from the first row and removes each entry by its id. An empty result
        // skips the loop, and the cursor is closed either way.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                DebugLogger.D3(logname, "clearOSQueue, dropping download, id=" + id);
                downloadManager.remove(id);
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Method to clear and stop all download tasks
     */
    private void clearDownloadQueue() {
        DebugLogger.D3(logname, "clearDownloadQueue");
        // Order matters here. System entries go first while the cursor can still find them.
        // Clearing the preferences then removes the queue, the packages, the reference id, the
        // in-progress job and the downloaded total, so the next download() finds REFERENCE_ID at
        // its default of -1 and starts at once.
        clearOSQueue();
        SharedPreferences preferences = Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        stopReportSending();
        NotificationManager mNotificationManager =
                (NotificationManager) Application.anApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Callback called on engine start
     *
     * @param success true if engine started successfully
     */
    public void onEngineStart(boolean success){
        // The success flag is not used. The queue is reset whether the engine started or not.
        clearDownloadQueue();
    }

    /**
     * Callback called on engine stop
     *
     * @param success true if engine stopped successfully
     */
    public void onEngineClose(boolean success){
        // Same reset as on start, so no job or notification outlives the engine session.
        clearDownloadQueue();
    }

    /**
     * Finishes the running job. It moves the temporary file to its final path, tells the engine,
     * advances the package byte total, then frees the system entry and starts the next queued job.
     */
    public synchronized void onDownloadSuccess(long referenceId){

        DebugLogger.D3(logname, "OnDownloadSuccess referenceId:" + referenceId);
        SharedPreferences preferences = Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS,
                Context.MODE_PRIVATE);
        String inProgressJsonObjectString = preferences.getString(IN_PROGRESS_OBJ, null);
        int inProgressId = preferences.getInt(IN_PROGRESS_ID, INVALID_VALUE);
        // Both the in-progress id and its JSON record must exist. Otherwise only the shared
        // cleanup at the end runs.
        if(inProgressId >= 0 && inProgressJsonObjectString != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(inProgressJsonObjectString);
                if(jsonObject.length() > 0) {
                    int downloadId = jsonObject.getInt(DOWNLOAD_ID);
                    String destTmp = jsonObject.getString(DESTINATION_TEMPORARY);
                    String destReal = jsonObject.getString(DESTINATION);
                    // The canonical form of this directory is compared with destTmp, which was
                    // built from a canonical path in download().
                    File filesLocation = Application.anApplication.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                    boolean success = false;
                    // if file saved to android/data/files dir we need to use different way to rename it
                    if (destTmp.startsWith(filesLocation.getCanonicalPath() + File.separator)) {
                        // Rebuilds the file from the app directory plus the relative tail. For
                        // example, with the directory /x/Download and destTmp
                        // /x/Download/maps/a.dat.tmp, the substring after length+1 is
                        // maps/a.dat.tmp.
                        File tmpFile = new File(filesLocation, destTmp.substring(filesLocation.getCanonicalPath().length() + 1));
                        // renameTo signals failure by returning false, not by throwing, so the
                        // result drives the failure path below.
                        success = tmpFile.renameTo(new File(destReal));
                    } else {
                        File tmpFile = new File(destTmp);
                        success = tmpFile.renameTo(new File(destReal));
                    }

                    if(success) {
                        DebugLogger.D3(logname, "OnDownloadSuccess downloadId:" + downloadId);
                        // A download id of 0 is not reported to the engine, though the rest of the
                        // bookkeeping still runs.
                        if (downloadId != 0) {
                            AndroidGo.getInstance().callIgo("android.ndm.download_finished", null, downloadId);
                        }
                        long fullSize = jsonObject.getLong(SIZE);
                        // update progress size if there is more downloads in queue
                        boolean hasDownloadsInQueue = updateNotification(fullSize);
                        SharedPreferences.Editor editor = preferences.edit();
                        if(hasDownloadsInQueue) {
                            long bytesDownloaded = preferences.getLong(DOWNLOADED_PACKAGE_SIZE,0);
                            if(fullSize > 0) {
                                // Continuing the example, 100 + 120 = 220 is stored as the
                                // finished bytes of the package. A size of 0 or below leaves the
                                // stored value unchanged.
                                editor.putLong(DOWNLOADED_PACKAGE_SIZE, bytesDownloaded + fullSize);
                                editor.commit();
                            }
                        } else {
                            // Reached when the package total is no longer above the accumulated
                            // bytes, for example 100 + 200 against 300. The package counter is
                            // then reset to -1.
                            editor.putLong(DOWNLOADED_PACKAGE_SIZE, -1);
                            editor.commit();
                        }
                    }
                    else {
                        DebugLogger.D2(logname, "OnDownloadSuccess failed to move downloaded file destTmp:'" + destTmp + "' destReal:'" + destReal+ "'");
                        // A failed rename is reported as a file system error. onDownloadFailed already
                        // removes the system entry, resets REFERENCE_ID and starts the next job,
                        // so returning here keeps that from running twice.
                        onDownloadFailed(referenceId, DownloadBroadcastReceiver.DLM_ERROR_FILESYSTEM);
                        return;
                    }

                } else {
                    DebugLogger.D2(logname, "No process in progress" + inProgressId);
                }
            } catch (JSONException e) {
                DebugLogger.D2(logname, "JSONException:exception: " + e.toString());
            } catch(IOException e) {
                DebugLogger.D2(logname, "IOException:exception: " + e.toString());
            }
        } else {
            DebugLogger.D2(logname, " cannot send progress for progressid:" + inProgressId);
        }
        // Runs after a successful rename and also after a missing record or a parse error. The
        // system entry is removed, the reference cleared and the next job started, so one bad
        // record does not stall the queue.
        DownloadManager dm = (DownloadManager) Application.anApplication.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.remove(referenceId);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(REFERENCE_ID, INVALID_VALUE);
        editor.commit();
        checkDownload();
    }

    /**
     * Removes the system entry first, then reports the engine download id and the given reason.
     * The failed job stays in QUEUE until checkDownload calls next(), which filters out entries
     * matching IN_PROGRESS_ID. DOWNLOADED_PACKAGE_SIZE is left as it is.
     */
    public synchronized void onDownloadFailed(long referenceId, int reason){
        DebugLogger.D3(logname, "onDownloadFailed referenceId:" + referenceId);
        DownloadManager dm = (DownloadManager) Application.anApplication.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.remove(referenceId);
        SharedPreferences preferences = Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS,
                Context.MODE_PRIVATE);
        String inProgressJsonObjectString = preferences.getString(IN_PROGRESS_OBJ, null);
        int inProgressId = preferences.getInt(IN_PROGRESS_ID, INVALID_VALUE);
        if(inProgressId >= 0 && inProgressJsonObjectString != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(inProgressJsonObjectString);
                if(jsonObject.length() > 0) {
                    int downloadId = jsonObject.getInt(DOWNLOAD_ID);
                    DebugLogger.D2(logname, "onDownloadFailed downloadId:" + downloadId);
                    if(downloadId != 0) {
                        AndroidGo.getInstance().callIgo("android.ndm.download_failed", null, downloadId, reason);
                    }
                }
            } catch (JSONException e){
                DebugLogger.D2(logname, "JSONException:exception: " + e.toString());
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(REFERENCE_ID, INVALID_VALUE);
        editor.commit();
        checkDownload();
    }


    /**
     * This method checks for download to start
     */
    private void checkDownload(){
        SharedPreferences preferences = Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS,
                Context.MODE_PRIVATE);
        long savedReferenceId = preferences.getLong(REFERENCE_ID, INVALID_VALUE);
        DebugLogger.D3(logname, "CheckDownload() savedReferenceId: " + savedReferenceId);
        if(savedReferenceId < 0){

            // No download is running
            stopReportSending();

            // Load next job
            JSONObject nextJsonObject = next();
            if(nextJsonObject != null){
                DebugLogger.D3(logname, "CheckDownload() next is not null");
                startDownload(nextJsonObject);
            } else {
                // end of the queue
                NotificationManager mNotificationManager =
                        (NotificationManager) Application.anApplication.getSystemService(Context.NOTIFICATION_SERVICE);
                // Any call that finds no reference and no remaining queue replaces the progress
                // notification with a heads-up "finished" one. Tapping it sends the open-shop
                // broadcast.
                mNotificationManager.cancel(NOTIFICATION_ID);
                Intent shopIntent = new Intent(DownloadBroadcastReceiver.ACTION_OPEN_SHOP);
                PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(Application.anApplication, 0,
                        shopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Notify the user at the end.
                Notification downloadFinishedNotification = NotificationCreator.createHeadsUpNotification(Application.anApplication,
                        Application.anApplication.getString(R.string.content_download_finished), onClickPendingIntent);
                mNotificationManager.notify(NOTIFICATION_ID, downloadFinishedNotification);

            }
        }
    }

    /**
     *
     * @param url url to download in string format
     * @param dest full destination absolute path
     * @param downloadId download id saved on the IGO side of the application
     * @param title String unique for every package has to be "Map data from package name", to know which package belongs the queued download
     * @param size size of the file in bytes
     * @param wifiOnly if set, download starts only by WiFi connection
     */
    public synchronized void download(String url, String dest, int downloadId, String title, long size, boolean wifiOnly){
        // Canonicalising dest keeps the prefix test against the app files directory consistent.
        // The temporary name adds a suffix, so /a/b.dat downloads into /a/b.dat.tmp.
        String strReal = getRealPath(dest);
        String strTmp = strReal + ".tmp";
        DebugLogger.D3(logname, "download url:" + url + " dest:" + strReal + " downloadId:" + downloadId +
                " title:" + title + " size:" + size);
        SharedPreferences preferences = Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS,
                Context.MODE_PRIVATE);
        String jsonString = preferences.getString(DOWNLOAD_QUEUE, null);
        try {
            JSONObject mainJsonObject;
            JSONArray jsonArrayQueue;
            JSONArray jsonArrayPackages;
            // The first job ever, or the first after a clear, starts empty queue and package
            // arrays.
            if (jsonString == null) {
                mainJsonObject = new JSONObject();
                jsonArrayQueue = new JSONArray();
                jsonArrayPackages = new JSONArray();
            } else {
                mainJsonObject = new JSONObject(jsonString);
                jsonArrayQueue = mainJsonObject.optJSONArray(QUEUE);
                jsonArrayPackages = mainJsonObject.optJSONArray(PACKAGES);
            }
            JSONObject insertJsonObject = new JSONObject();
            insertJsonObject.put(URL_CSTR, url);
            insertJsonObject.put(SIZE, size);
            insertJsonObject.put(DESTINATION, strReal);
            insertJsonObject.put(DESTINATION_TEMPORARY, strTmp);
            insertJsonObject.put(DOWNLOAD_ID, downloadId);
            insertJsonObject.put(TITLE, title);
            insertJsonObject.put(WIFI_ONLY, wifiOnly);
            // Appending at the tail gives first-in first-out order, because next() always takes
            // the head.
            jsonArrayQueue.put(insertJsonObject);
            // Jobs that share a title add up into one package total, which becomes the 100% mark
            // of the progress bar.
            JSONArray jsonArrayPackagesNew = addSizeToPackage(title, size, jsonArrayPackages);
            mainJsonObject.put(QUEUE, jsonArrayQueue);
            mainJsonObject.put(PACKAGES, jsonArrayPackagesNew);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(DOWNLOAD_QUEUE, mainJsonObject.toString());
            editor.commit();

            DebugLogger.D3(logname, "File added to queue. size:" + size + " bytes, URL: " + url);

        } catch (JSONException e) {
            DebugLogger.D2(logname, "JSONException:exception: " + e.toString());
        }
        // Starts this job at once if nothing runs; otherwise it waits behind the running one.
        checkDownload();
        DebugLogger.D3(logname, "download() finished");
    }

    /**
     * Hands one job record to the system DownloadManager and stores the returned reference id,
     * which marks the queue as busy.
     */
    private void startDownload(JSONObject mainJsonObject) {
        DebugLogger.D3(logname, "startDownload()");
        try {
            long fileSize = mainJsonObject.getLong(SIZE);
            String url = mainJsonObject.getString(URL_CSTR);
            String downloadLocation = mainJsonObject.getString(DESTINATION_TEMPORARY);
            boolean wifiOnly = mainJsonObject.getBoolean(WIFI_ONLY);
            String logMess = "startDownload() size: " + fileSize + "; url:" + url + "; dest:" + downloadLocation + "; servicestring:" + Context.DOWNLOAD_SERVICE;
            DebugLogger.D3(logname, logMess);
            DownloadManager downloadManager = (DownloadManager) Application.anApplication.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri urlToDownload = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(urlToDownload);
            File filesLocation = Application.anApplication.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Paths under the app's Download dir go through setDestinationInExternalFilesDir with a
            // path relative to it. Any other path is given as a file URI.
            boolean savedToExternalFilesDir = downloadLocation.startsWith(filesLocation.getCanonicalPath() + File.separator);
            if(savedToExternalFilesDir){
                // Same prefix split as in onDownloadSuccess. /x/Download/maps/a.dat.tmp becomes
                // the subpath maps/a.dat.tmp under DIRECTORY_DOWNLOADS.
                String subPath = downloadLocation.substring(filesLocation.getCanonicalPath().length() + 1);
                request.setDestinationInExternalFilesDir(Application.anApplication, Environment.DIRECTORY_DOWNLOADS, subPath);
                DebugLogger.D3(logname, "startDownload() temp file directory:" + filesLocation.getCanonicalPath() + " subpath:" + subPath);
            } else {
                DebugLogger.D3(logname, "startDownload() temp file :" + downloadLocation);
                request.setDestinationUri(Uri.fromFile(new File(downloadLocation)));
            }
            request.setVisibleInDownloadsUi(true);
            // The system's own notification is hidden because this class posts its own progress
            // notification under NOTIFICATION_ID.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            if(wifiOnly){
                // Without this call the request keeps the system default of any network type.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
            // Storing the returned id makes checkDownload see a running job until a completion
            // callback or drop resets it. If an exception fires before this point, no id is
            // stored, and the next checkDownload call skips past the job.
            long referenceId = downloadManager.enqueue(request);
            SharedPreferences preferences = Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(REFERENCE_ID, referenceId);
            editor.commit();

            startReportSending();

            DebugLogger.D4(logname, "File downloading. refid:" + referenceId + " size:" + fileSize + " byte, url: " + url);

        } catch(JSONException e){
            DebugLogger.D2(logname, "JSONException:exception: " + e.toString());
        } catch(IOException e){
            DebugLogger.D2(logname, "IOException:exception: " + e.toString());
        }
        DebugLogger.D3(logname, "startDownload() done");
    }

    /**
     * Method to return and start next from a queue
     * @return next in a queue
     */
    private JSONObject next() {
        DebugLogger.D3(logname, "Next()");
        JSONObject nextJsonObject = null;
        try {
            SharedPreferences preferences =
                    Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS, Context.MODE_PRIVATE);
            String jsonString = preferences.getString(DOWNLOAD_QUEUE, null);
            if (jsonString == null) {
                return null;
            }
            int downloadId = preferences.getInt(IN_PROGRESS_ID, INVALID_VALUE);
            JSONObject mainJsonObject = new JSONObject(jsonString);
            JSONArray jsonArrayQueue = mainJsonObject.getJSONArray(QUEUE);

            JSONArray jsonArrayTmp = new JSONArray();
            for (int i = 0; i < jsonArrayQueue.length(); i++) {

                JSONObject jsonObject = jsonArrayQueue.getJSONObject(i);
                int savedDownloadId = jsonObject.getInt(DOWNLOAD_ID);

                if (savedDownloadId != downloadId) {

                    jsonArrayTmp.put(jsonObject);
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            if (jsonArrayTmp.length() < 1) {
                // An empty remainder wipes every record, including the package totals and the
                // downloaded counter, so the next download() starts from scratch.
                editor.clear();
            } else {
                // The new head stays in the saved queue while it runs, so drop() can still find it
                // and next() removes it afterwards.
                nextJsonObject = jsonArrayTmp.getJSONObject(0);
                editor.putInt(IN_PROGRESS_ID, nextJsonObject.getInt(DOWNLOAD_ID));
                editor.putString(IN_PROGRESS_OBJ, nextJsonObject.toString());
                mainJsonObject.put(QUEUE, jsonArrayTmp);
                editor.putString(DOWNLOAD_QUEUE, mainJsonObject.toString());
            }
            editor.commit();
        } catch(JSONException e){
            DebugLogger.D2(logname, "JSONException:exception: " + e.toString());
        }
        DebugLogger.D3(logname, "Next() finished");
        return nextJsonObject;
    }

    /**
     * Keep this method synchronized
     * @param droppedDownloadId
     */
    public synchronized void drop(int droppedDownloadId){
        DebugLogger.D3(logname, "drop(), downloadId: " + droppedDownloadId);
        SharedPreferences preferences = Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String jsonString = preferences.getString(DOWNLOAD_QUEUE, null);
        if (jsonString == null) {
            DebugLogger.D2(logname, "download queue cannot be found");
            // Without a stored queue there is nothing to remove, but checkDownload still runs and,
            // when idle, posts the finished notification.
            checkDownload();
            return;
        }
        int inProgressId = preferences.getInt(IN_PROGRESS_ID, INVALID_VALUE);
        try {
            JSONObject mainJsonObject = new JSONObject(jsonString);
            JSONArray jsonArrayQueue = mainJsonObject.getJSONArray(QUEUE);
            JSONArray jsonArrayPackages = mainJsonObject.getJSONArray(PACKAGES);
            JSONArray jsonArrayTmp = new JSONArray();

            for (int i = 0; i < jsonArrayQueue.length(); i++) {
                JSONObject jsonObject = jsonArrayQueue.getJSONObject(i);
                int savedDownloadId = jsonObject.getInt(DOWNLOAD_ID);
                if (savedDownloadId == droppedDownloadId) {

                    long size = jsonObject.getLong(SIZE);
                    String title = jsonObject.getString(TITLE);
                    jsonArrayPackages = subtractSizeFromPackage(title, size, jsonArrayPackages);

                    if(droppedDownloadId == inProgressId) {

                        DebugLogger.D3(logname, ".drop savedDownloadId:" + savedDownloadId + " - stop the running download task");

                        // stop the running one in the download manager
                        DownloadManager downloadManager = (DownloadManager) Application.anApplication.getSystemService(Context.DOWNLOAD_SERVICE);
                        long savedReferenceId = preferences.getLong(REFERENCE_ID, INVALID_VALUE);
                        // Uses the stored reference id, not the engine id, because the system
                        // DownloadManager only knows its own ids.
                        downloadManager.remove(savedReferenceId);

                        // Writing -1 back as IN_PROGRESS_ID means next() filters nothing and
                        // simply takes the new head, since the dropped entry is already gone from
                        // the saved queue.
                        inProgressId = INVALID_VALUE;
                        editor.putLong(REFERENCE_ID, INVALID_VALUE);
                    }
                    else {
                        DebugLogger.D3(logname, ".drop savedDownloadId:" + savedDownloadId + " - this task has been removed");
                    }
                } else {
                    jsonArrayTmp.put(jsonObject);
                }
            }
            // Tests the queue as loaded, before the dropped entries were taken out.
            if (jsonArrayQueue.length() < 1) {
                DebugLogger.D2(logname, "drop() preferences cleared");
                editor.clear();
            } else {
                mainJsonObject.put(QUEUE, jsonArrayTmp);
                mainJsonObject.put(PACKAGES, jsonArrayPackages);
                editor.putInt(IN_PROGRESS_ID, inProgressId);
                editor.putString(DOWNLOAD_QUEUE, mainJsonObject.toString());
            }
            editor.commit();
            DebugLogger.D3(logname, "drop() after - inProgressId:" + inProgressId);
            DebugLogger.D3(logname, "drop() DOWNLOAD_QUEUE jsonString after:" + jsonArrayTmp.toString());
        } catch(JSONException e){
            DebugLogger.D2(logname, "drop() JSONException:exception: " + e.toString());
        }
        // Starts the next job when the dropped one was running, and otherwise returns at once
        // because a reference is still stored.
        checkDownload();
    }

    /**
     * Adds fullSize to the entry whose title matches, or appends a new entry. For example,
     * [{A,100}] plus A 50 gives [{A,150}], and plus B 20 then gives [{A,150},{B,20}].
     */
    private JSONArray addSizeToPackage(String title, long fullSize,
                                       JSONArray packagesArray) throws JSONException{

        DebugLogger.D4(logname, "addSizeToPackage() title:" + title + "size:" + fullSize);
        JSONArray jsonArrayPackagesNew = new JSONArray();
        boolean packageFound = false;
        for (int j = 0; j < packagesArray.length(); j++) {
            JSONObject jsonObjectPackage = packagesArray.getJSONObject(j);
            if (jsonObjectPackage.getString(TITLE).equals(title)) {
                long packageFullSize = jsonObjectPackage.getLong(PACKAGE_SIZE);
                packageFullSize += fullSize;
                jsonObjectPackage.put(PACKAGE_SIZE, packageFullSize);
                packageFound = true;
            }
            jsonArrayPackagesNew.put(jsonObjectPackage);
        }
        if (!packageFound) {
            // add new package to package array
            JSONObject jsonObjectPackageNew = new JSONObject();
            jsonObjectPackageNew.put(TITLE, title);
            jsonObjectPackageNew.put(PACKAGE_SIZE, fullSize);
            jsonArrayPackagesNew.put(jsonObjectPackageNew);
        }
        return jsonArrayPackagesNew;
    }

    /**
     * Reduces the matching package total and drops the entry once it reaches zero or below. For
     * example, {A,150} minus 50 keeps {A,100}, and a further minus 100 removes A.
     */
    private JSONArray subtractSizeFromPackage(String title, long size,
                                       JSONArray packagesArray) throws JSONException{

        DebugLogger.D4(logname, "subtractSizeFromPackage() title:" + title + "size:" + size);
        JSONArray jsonArrayPackagesNew = new JSONArray();
        for (int j = 0; j < packagesArray.length(); j++) {
            JSONObject jsonObjectPackage = packagesArray.getJSONObject(j);
            boolean itemKept = true;
            if (jsonObjectPackage.getString(TITLE).equals(title)) {
                long packageFullSize = jsonObjectPackage.getLong(PACKAGE_SIZE);
                packageFullSize -= size;
                if(packageFullSize <= 0) {
                    itemKept = false;
                }
                else {
                    jsonObjectPackage.put(PACKAGE_SIZE, packageFullSize);
                }
            }
            if (itemKept) {
                jsonArrayPackagesNew.put(jsonObjectPackage);
            }
        }

        return jsonArrayPackagesNew;
    }

    /**
     *
     * @param title package name in title format "Map data from - package name"
     * @param jsonArrayPackages array of packages
     * @return size of particular package
     * @throws JSONException
     */
    private long getSizeOfPackage(String title, JSONArray jsonArrayPackages) throws JSONException{

        DebugLogger.D2(logname, "getSizeOfPackage() pkgName:" + title);
        for (int j = 0; j < jsonArrayPackages.length(); j++) {
            JSONObject jsonObjectPackage = jsonArrayPackages.getJSONObject(j);
            if(jsonObjectPackage.getString(TITLE).equals(title)){
                // needed package found
                return jsonObjectPackage.getLong(PACKAGE_SIZE);
            }
        }

        return 0;
    }

    /**
     * This method sends current download progress to IGO every 1s
     */
    private long sendProgressStatus() {

        DebugLogger.D3(logname, "sendProgressStatus()");
        
        SharedPreferences preferences = Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS,
                Context.MODE_PRIVATE);
        long referenceId = preferences.getLong(REFERENCE_ID, INVALID_VALUE);
        String inProgressJsonObjectString = preferences.getString(IN_PROGRESS_OBJ, null);
        int inProgressId = preferences.getInt(IN_PROGRESS_ID, INVALID_VALUE);
        if(referenceId >= 0 && inProgressId >= 0 && inProgressJsonObjectString != null) {
            long bytesDownloaded = 0;
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(inProgressJsonObjectString);
                if(jsonObject.length() == 0) {
                    // queue is empty - there is no report to be sent
                    return bytesDownloaded;
                }

                DownloadManager dm = (DownloadManager) Application.anApplication.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(referenceId);
                Cursor cursor = dm.query(query);
                if (cursor.moveToFirst()) {
                    // The column indexes are looked up by name on each tick.
                    bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                    // get total bytes file size, but it is not used at the moment
                    long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    DebugLogger.D3(logname, " sendProgressStatus() downloadedBytes:" + bytesDownloaded + "; totalBytes:" + totalBytes);
                    IgoActivity igoActivity = Application.getIgoActivity();
                    // The engine hears about progress only while an activity exists and at least
                    // one byte has arrived, but the notification is redrawn regardless.
                    if(igoActivity != null && bytesDownloaded > 0) {
                        igoActivity.runOnUiThread(new Runnable() {
                            private int mDownloadId;
                            private long mBytes;
                            // init copies the id and byte count into fields and returns the same
                            // Runnable, so the values are fixed before it is queued to the UI
                            // thread.
                            public Runnable init(int downloadId, long bytes){
                                mDownloadId = downloadId;
                                mBytes = bytes;
                                return this;
                            }
                            @Override
                            public void run() {
                                AndroidGo.getInstance().callIgo("android.ndm.download_progress", null, mDownloadId, mBytes);
                            }
                        }.init(jsonObject.getInt(DOWNLOAD_ID), bytesDownloaded));
                    }
                } else {
                    DebugLogger.D3(logname, "sendProgressStatus() move to first failed");
                    bytesDownloaded = 0;
                }
                cursor.close();

            } catch(Exception e){
                DebugLogger.D2(logname, "JSONException:exception: " + e.toString());
            }
            DebugLogger.D3(logname, "sendProgressStatus() done");
            return bytesDownloaded;
        } else {
            return 0;
        }
    }

    /**
     * Method to update notification with progress bar
     * @param progressBytes current progress bar
     */
    private boolean updateNotification(long progressBytes) {

        DebugLogger.D4(logname, "updateNotification()");
        String title = "";
        SharedPreferences preferences = Application.anApplication.getSharedPreferences(DOWNLOADER_RECORDS,
                Context.MODE_PRIVATE);
        String jsonString = preferences.getString(DOWNLOAD_QUEUE, null);
        String inProgressJsonObjectString = preferences.getString(IN_PROGRESS_OBJ, null);
        if(inProgressJsonObjectString != null && jsonString != null) {
            JSONObject jsonObject;
            JSONObject mainJsonObject;
            JSONArray jsonArrayPackages;
            long fullSize = 0;
            try {
                jsonObject = new JSONObject(inProgressJsonObjectString);
                mainJsonObject = new JSONObject(jsonString);
                jsonArrayPackages = mainJsonObject.optJSONArray(PACKAGES);
                title = jsonObject.optString(TITLE);
                fullSize = getSizeOfPackage(title, jsonArrayPackages);

                // get real package size + downloaded bytes of previous packages
                progressBytes += preferences.getLong(DOWNLOADED_PACKAGE_SIZE,0);

                DebugLogger.D3(logname, "updateNotification() title:" + title + " -- fullSize:" + fullSize + " -- progressCurrent:" + progressBytes);

            } catch(JSONException e){
                DebugLogger.D2(logname, "JSONException:exception: " + e.toString());
            }

            Intent shopIntent = new Intent(DownloadBroadcastReceiver.ACTION_OPEN_SHOP);
            PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(Application.anApplication, 0,
                    shopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            DownloadBroadcastReceiver downloadBroadcastReceiver = new DownloadBroadcastReceiver();
            downloadBroadcastReceiver.register();

            // Display the notification and place the progress bar
            NotificationManager mNotificationManager =
                    (NotificationManager) Application.anApplication.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification progressNotification = NotificationCreator.createWithProgressBar(Application.anApplication,
                    I18N.translate("Downloading content"), title, onClickPendingIntent,
                    100, fullSize > 0 ? (int)(100L * progressBytes / fullSize) : 0);
            mNotificationManager.notify(NOTIFICATION_ID, progressNotification);

            // Stays true while part of the package remains; onDownloadSuccess uses it to decide
            // whether to keep or reset the finished-byte counter.
            return fullSize > progressBytes;

        } else {
            DebugLogger.D3(logname, "updateNotification() No json data found");
            return false;
        }
    }

    /**
     * Resolves "." and ".." parts and symbolic links, so /a/./b/../c becomes /a/c. If
     * canonicalisation throws, the input path is returned unchanged.
     */
    private static String getRealPath(String path) {

        DebugLogger.D3(logname, "GetRealPath input: " + path);
        File file = new File(path);
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
        }
        DebugLogger.D3(logname, "GetRealPath output: " + path);
        return path;
    }
}
