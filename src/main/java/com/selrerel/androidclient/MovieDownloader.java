package com.selrerel.androidclient;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ThumbnailAsset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class MovieDownloader
{

    private static final String TAG = "DownloaderService";

    protected static final String DOWNLOAD_DIRECTORY = "/videos/";

    private DownloadManager mDownloadManager;

    private Context mContext;

    private DownloadBroadcastReceiver mOnDownloadCompleteReceiver;

    /**
     * Keyed by DownloadManager id and holding both halves of each started pair. Guarded by its own
     * monitor.
     */
    private HashMap<Long, DownloadItem> pendingDownloads = new HashMap<Long, DownloadItem>();

    /**
     * Pairs waiting to start, each a movie item then its NVM item, always added together.
     */
    private Vector<DownloadItem> actualPendingDownloads = new Vector<DownloadItem>();


    private final Object mWaitLock = new Object();

    // Because DownloadManager is a binder IPC interface we need to make sure that
    // threading is handled correctly, hence all access to mDownloadManager
    // should be locked using this object
    private final Object mDownloadManagerLock = new Object();

    private boolean mRunning = true;

    private boolean hasThread = false;

    /**
     * Counts completion callbacks delivered since the watcher last went idle.
     */
    private int mCompleteCount = 0;

    /**
     * Bytes still expected for started movies. It grows by each movie's total once known and
     * shrinks as bytes arrive.
     */
    private long mTotalRequiredBytes = 0;

    private long mTotalRemainingBytes = 0;

    private long mTotalDownloadedBytes = 0;

    private DLManifestManager manifestManager;

    /**
     * One tracked download. A movie and its NVM data are separate items sharing one experience.
     * nvmPath marks the NVM half for the completion receiver, and isNVM marks it for the watcher.
     */
    private class DownloadItem
    {
        public static final int PENDING = -1;
        public static final int CANCELED = 0;
        public static final int OUTOFSPACE = 1;
        public static final int DOWNLOADING = 2;
        public static final int COMPLETE = 3;

        public ArrayList<OnDownloadListener> listeners;
        public Experience experience;
        public long totalSize;
        public long previousBytes;
        public int status;
        public String file;
        public String thumbURL;
        public String nvmPath;
        public String nvmFile;
        public boolean isNVM;
        public long nvmRequestID;

        public DownloadItem()
        {
            listeners = new ArrayList<OnDownloadListener>();
            experience = null;
            totalSize = 0;
            previousBytes = 0;
            status = PENDING;
            file = null;
            thumbURL = null;
            nvmPath = null;
            nvmFile = null;
            isNVM = false;
            nvmRequestID = -1;
        }

        public void addListener(OnDownloadListener listener)
        {
            if(!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }

        /**
         * Equality is by experience id only, so the movie and NVM items of one experience compare
         * equal. Both sides need a non-null experience.
         */
        @Override
        public boolean equals(Object obj)
        {
            if(!(obj instanceof DownloadItem))
            {
                return false;
            }
            DownloadItem d = (DownloadItem)obj;
            return (this.experience.getId().compareTo(d.experience.getId())==0);
        }
    }

    /**
     * onProgress and onOutOfSpace run on the watcher thread, and onDownloadComplete on the main
     * thread. onDownloadIDReceived and onCancel run on the calling thread.
     */
    public interface OnDownloadListener
    {
        void onProgress(long downloadID,
                               String experienceID,
                               long bytesSoFar,
                               long totalBytes,
                               int status,
                               int reason);
        void onDownloadComplete(long downloadID, String experienceID);
        void onDownloadIDReceived(long downloadID, String experienceID);
        void onCancel(long downID);
        void onOutOfSpace(long downID, String experienceID);
    }

    /**
     * Polls DownloadManager while downloads are tracked and waits on mWaitLock otherwise.
     */
    public class WatcherThread extends Thread
    {
        @Override
        public void run()
        {
            boolean isEmpty = true;

            while(mRunning)
            {
                try
                {
                    boolean hadWork = false;
                    synchronized(pendingDownloads)
                    {
                        hadWork = pendingDownloads.size() > 0;
                    }

                    if(hadWork)
                    {
                        isEmpty = false;

                        // Query for pending, running and failed downloads.
                        DownloadManager.Query downloadQuery = new DownloadManager.Query();

                        // Successful completions are not polled here; they arrive through
                        // DownloadBroadcastReceiver. Failed rows are included so that an
                        // insufficient-space reason is seen.
                        downloadQuery.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_FAILED);

                        Cursor cursor = null;

                        // Need to lock here so multiple threads can't access
                        // this instance of mDownloadManager at the same time,
                        // apparently there are problems with this when you are
                        // doing the custom notifications.
                        synchronized(mDownloadManagerLock)
                        {
                            if(mDownloadManager != null)
                            {
                                cursor = mDownloadManager.query(downloadQuery);
                            }

                        }

                        if (cursor != null)
                        {
                            synchronized(pendingDownloads)
                            {
                                // Go through all downloads in progress and find the ones
                                // that we started with.  For each item found send
                                // progress information to all interrested parties.
                                boolean hasNext;

                                hasNext = cursor.moveToFirst();

                                if(hasNext)
                                {
                                    do
                                    {
                                        long downloadID = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                                        // NVM items share this map but report no progress. Only
                                        // items with isNVM false drive listeners, space checks and
                                        // the manifest.
                                        DownloadItem downloadItem = pendingDownloads.get(downloadID);

                                        // Don't process nvm items...
                                        if(downloadItem != null && !downloadItem.isNVM)
                                        {
                                            long bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                            long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                            boolean checkSpace = false;
                                            boolean sendNotice = false;
                                            boolean outOfSpace = false;

                                            // The delta since the last poll moves from required to
                                            // downloaded. Example: previousBytes 300 and
                                            // bytesSoFar 800 give downloaded +500 and required
                                            // -500.
                                            if (downloadItem.previousBytes != bytesSoFar)
                                            {
                                                sendNotice = true;
                                                mTotalDownloadedBytes += bytesSoFar - downloadItem.previousBytes;
                                                mTotalRequiredBytes -= (bytesSoFar - downloadItem.previousBytes);
                                                downloadItem.previousBytes = bytesSoFar;
                                            }

                                            // If we don't have the totalSize, but it has became available...
                                            if (downloadItem.totalSize == 0 && totalSize > 0)
                                            {
                                                checkSpace = true;   // Time to check for space...
                                            }

                                            // The size check runs once per item, when totalSize
                                            // first becomes known and passes fileSizeAvailable.
                                            // The delta is subtracted before the total is added.
                                            // Example: the first size seen is 1000 after 300
                                            // bytes, so required goes -300 + 1000 = 700.
                                            if (checkSpace)
                                            {
                                                if (!fileSizeAvailable(totalSize))
                                                {
                                                    outOfSpace = true;
                                                }
                                                    else
                                                {
                                                    downloadItem.totalSize = totalSize;

                                                    mTotalRequiredBytes += totalSize;

                                                }

                                            }

                                            // Out of space, either detected here or reported by the download system
                                            if(outOfSpace || reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
                                            {
                                                // Reached either through the local space check or
                                                // when DownloadManager reports
                                                // ERROR_INSUFFICIENT_SPACE as the reason. The
                                                // download and its manifest entry are dropped, and
                                                // listeners get onOutOfSpace instead of onProgress.
                                                downloadItem.status = DownloadItem.OUTOFSPACE;

                                                // Remove the download and its complementary NVM download
                                                mDownloadManager.remove(downloadID);
                                                pendingDownloads.remove(downloadID);

                                                mDownloadManager.remove(downloadItem.nvmRequestID);
                                                pendingDownloads.remove(downloadItem.nvmRequestID);

                                                manifestManager.removeExperience(downloadItem.experience);

                                                sendNotice = true;   // Send the error
                                                outOfSpace = true;
                                            }

                                            // Runs on every poll for every tracked movie row, even
                                            // when nothing changed.
                                            manifestManager.setExperienceStatusTotal(downloadItem.experience, totalSize);

                                            // If the byte count has changed go ahead and send it
                                            // to interested parties.
                                            for(OnDownloadListener listener : downloadItem.listeners)
                                            {
                                                if(listener != null && sendNotice)
                                                {
                                                    if(!outOfSpace)
                                                    {
                                                        listener.onProgress(downloadID,
                                                                downloadItem.experience != null ? downloadItem.experience.getId() : null,
                                                                bytesSoFar,
                                                                totalSize,
                                                                status,
                                                                reason);
                                                    }
                                                    else
                                                    {
                                                        listener.onOutOfSpace(downloadID, downloadItem.experience != null ? downloadItem.experience.getId() : null);
                                                    }
                                                }
                                            }

                                        }

                                        hasNext = cursor.moveToNext();
                                    } while(hasNext);
                                }
                            }

                            cursor.close();
                            cursor = null;
                        }

                        try
                        {
                            // Polls every 200 ms while anything is tracked. An interrupt is logged
                            // and ignored; the loop ends only when mRunning is false.
                            Thread.sleep(200);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Posts the all-done notification once per busy-to-idle change, and only
                        // if a completion was counted. isEmpty and mCompleteCount are reset so the
                        // notification is not repeated.
                        if(!isEmpty && mCompleteCount > 0 && pendingDownloads.size() == 0)
                        {
                            isEmpty = true;

                            mCompleteCount = 0;

                            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(mContext)
                                            .setSmallIcon(R.drawable.ic_notification)
                                            .setColor(mContext.getColor(R.color.nvr_logo_red))
                                            .setContentTitle(mContext.getString(R.string.notification_dl_title))
                                            .setContentText(mContext.getString(R.string.notification_dl_text))
                                            .setSound(notificationSound)
                                            .setAutoCancel(true);

                            NotificationManager mNotificationManager =
                                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                            // A fixed tag and id 0 mean each new notification replaces the
                            // previous one.
                            mNotificationManager.notify(TAG, 0, mBuilder.build());
                        }

                        // When the pending list is empty wait a mo'...
                        synchronized(mWaitLock)
                        {
                            // In this class, only beginDownload and onDestroy notify mWaitLock.
                            boolean stillEmpty;
                            synchronized(pendingDownloads)
                            {
                                stillEmpty = pendingDownloads.isEmpty();
                            }
                            if(mRunning && stillEmpty)
                            {
                                mWaitLock.wait();
                            }
                        }

                    }

                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    public class DownloadBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // We only listen here for when a download is completed, when the
            // complete event is detected we go ahead and respond up the event
            // chain.
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
            {
                // A missing extra yields 0, which is then looked up like any other id.
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                synchronized(pendingDownloads)
                {
                    // If this notification is about one of our downloads...
                    DownloadItem downloadItem = pendingDownloads.get(downloadID);

                    if(downloadItem != null)
                    {
                        // Don't mess with the total required bytes and request next download for
                        // NVM...  This is handled in the else below...
                        if(downloadItem.nvmPath == null)
                        {
                            // Only a movie completion (nvmPath null) settles the byte totals and
                            // starts the next queued pair. An NVM completion is copied to the
                            // cache instead. Example: totalSize 1000 and last polled 900 add the
                            // final 100 to downloaded.
                            long reqd = (downloadItem.totalSize - downloadItem.previousBytes);
                            mTotalDownloadedBytes += reqd;
                            mTotalRequiredBytes -= reqd;
                            if (downloadItem.experience != null)
                            {
                                if (isDownloadSuccessful(downloadID))
                                {
                                    manifestManager.setExperienceComplete(downloadItem.experience.getId());
                                }
                            }
                                else
                            {
                                Log.e("**--**", "MovieDownloader.onReceive() downloadItem.experience is null!");
                            }
                            checkForNextDownload();
                        }
                            else    // Copy the NVM to the cache...
                        {
                            copyNVMToCache(downloadItem);
                        }

                        pendingDownloads.remove(downloadID);

                        // The download we started has completed.  Go ahead
                        // and alert anyone who cares.
                        if(downloadItem.listeners != null)
                        {
                            // mCompleteCount rises once per listener, not once per download; the
                            // watcher only tests whether it is above 0.
                            for(OnDownloadListener listener : downloadItem.listeners)
                            {
                                // Increase the count so we can decide when to notify
                                // the user that ALL downloads have been completed.
                                mCompleteCount++;
                                listener.onDownloadComplete(downloadID, downloadItem.experience != null ? downloadItem.experience.getId() : null);
                            }
                        }

                    }

                }
            }

        }

    }

    private void copyNVMToCache(DownloadItem downloadItem)
    {
        File src;
        File dest;
        String destNvmFile;
        boolean copyFailed = false;
        // The cache copy keeps the file name of the NVM download path, meaning everything after
        // the last '/'. A path ending in '/42/data.bin' gives 'data.bin'.
        String fromDownloadManager = getFullNVMDownloadPath(downloadItem.experience);
        int lastSlash = fromDownloadManager.lastIndexOf("/");
        String downloadMgrFileName = fromDownloadManager.substring(lastSlash + 1, fromDownloadManager.length());

        // Build the final destination
        destNvmFile = DownloadCache.getInstance().getCacheDir() + "/" + downloadMgrFileName;

        // Build a file reference.
        src = new File(fromDownloadManager);
        // An existing cache file is kept as it is and is not overwritten.
        dest = new File(destNvmFile);

        // If the cached file doesn't exist go ahead and copy the NVM.
        if(!dest.exists())
        {
            // Copy the NVM to the cache directory.
            FileInputStream dlNVM = null;
            FileOutputStream dest_fos = null;

            try
            {
                dlNVM = new FileInputStream(src);

                // Create an output stream for the write operation
                dest_fos = new FileOutputStream(dest);

                // Copy file to internal loc
                byte[] buf = new byte[2048];
                int n = 1;
                // read returns -1 at end of stream; n starts at 1 only so the loop is entered.
                while (n > 0)
                {
                    n = dlNVM.read(buf);
                    if (n > 0)
                        dest_fos.write(buf, 0, n);
                }


            }
            catch (IOException e)
            {
                Log.e("**--**", "copyNVMToCache error: " + e.toString());
                copyFailed = true;
            }

            // Streams are closed whatever the outcome. If the copy stopped part way the partial
            // cache file is removed and the source file is kept.
            try
            {
                if (dlNVM != null)
                    dlNVM.close();
                if (dest_fos != null)
                {
                    dest_fos.flush();
                    dest_fos.close();
                }
            }
            catch (IOException e)
            {
                Log.e("**--**", "copyNVMToCache closing error: " + e.toString());
                copyFailed = true;
            }

            if (copyFailed)
            {
                dest.delete();
            }

        }

        // And lastly remove the file from the download system's cache.
        if (!copyFailed)
        {
            src.delete();
        }
    }

    private boolean isDownloadSuccessful(long downloadID)
    {
        boolean result = false;
        Cursor cursor = null;

        synchronized(mDownloadManagerLock)
        {
            if(mDownloadManager != null)
            {
                cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadID));
            }
        }

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                result = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            }
            cursor.close();
        }

        return result;
    }

    private void checkForNextDownload()
    {
        // Take the next queued pair (movie and NVM), remove it from the list
        // and start both downloads.  Once started those items will be picked
        // up by the downloadComplete receiver.
        if(actualPendingDownloads.size() > 0)
        {
            // The queue holds pairs: a movie item followed directly by its NVM item, so indexes 0
            // and 1 are one experience. Index 1 is removed before index 0. Removing 0 first would
            // shift the NVM item down to 0, and the second call would drop the next experience's
            // movie instead.
            DownloadItem item = actualPendingDownloads.get(0);
            DownloadItem nvmItem = actualPendingDownloads.get(1);

            // Remove both of the items
            actualPendingDownloads.remove(1);
            actualPendingDownloads.remove(0);

            Experience experience = item.experience;

            DownloadManager.Request request = makeRequest(experience);
            DownloadManager.Request nvmRequest = makeNVMRequest(experience);

            // Make the request
            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            long downID = manager.enqueue(request);
            long nvmDownID = manager.enqueue(nvmRequest);

            // Assign the NVM request id newly available.
            nvmItem.nvmRequestID = nvmDownID;
            item.nvmRequestID = nvmDownID;

            pendingDownloads.put(downID, item);
            pendingDownloads.put(nvmDownID, nvmItem);

            if(manifestManager.addExperience(experience, "file://"+getFullDownloadPath(experience)) == false)
            {
                // Now that I know the downloadID I can save it to the manifest
                manifestManager.updateRequestID(experience, downID);
            }

            for(OnDownloadListener listener : item.listeners)
            {
                // Call the listener and tell it we got what we wanted
                listener.onDownloadIDReceived(downID, experience.getId());
            }

        }
    }

    /**
     * The receiver is unregistered first so no completion arrives while state is cleared. mRunning
     * is cleared before the notify so a waiting watcher leaves its loop on wakeup; a polling
     * watcher leaves after its current pass.
     */
    public void onDestroy()
    {
        mContext.unregisterReceiver(mOnDownloadCompleteReceiver);

        // Tell the thread to stop and then notify it in case it's waiting.
        mRunning = false;

        synchronized(mWaitLock)
        {
            mWaitLock.notify();
        }

        mDownloadManager = null;

        mContext = null;

        mTotalRequiredBytes = 0;
    }

    /**
     * The completion receiver is registered at once, and onDestroy must run to unregister it. No
     * manifest is set yet, so setManifestManager must be called before download, which writes to
     * the manifest.
     */
    public MovieDownloader(Context context)
    {
        this.mContext = context;

        // Get a reference to the download manager
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        mOnDownloadCompleteReceiver = new DownloadBroadcastReceiver();

        // This is how we know when download is complete
        // ie: when you started your new download and it's now done, or canceled!
        this.mContext.registerReceiver(mOnDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mTotalRequiredBytes = 0;

        // The default is that there is no manifest
        manifestManager = null;

    }

    public void setManifestManager(DLManifestManager manager)
    {
        // Setting a manager rebuilds the state an earlier run left in the manifest. Running
        // downloads are tracked again, pending entries are queued as pairs, and the watcher is
        // started.
        manifestManager = manager;

        // Now is a great time to check for any leftover downloads
        // from a previous use of the app
        if(manifestManager.hasManifest())
        {
            DownloadExperience download;

            ArrayList<DownloadExperience> experiences = manifestManager.getArrayList();

            // Query for running downloads.
            DownloadManager.Query downloadQuery = new DownloadManager.Query();

            downloadQuery.setFilterByStatus(DownloadManager.STATUS_RUNNING);

            Cursor cursor = null;

            // Need to lock here so multiple threads can't access
            // this instance of mDownloadManager at the same time,
            // apparently there are problems with this when you are
            // doing the custom notifications.
            synchronized(mDownloadManagerLock)
            {
                if(mDownloadManager != null)
                {
                    cursor = mDownloadManager.query(downloadQuery);
                }
            }

            if(cursor != null && cursor.getCount()>0)
            {
                // Move the cursor to the first record item, if possible
                if(cursor.moveToFirst())
                {
                    do
                    {
                        // I should have one of the items if it is running
                        long downloadID = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        long total_size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long bytes_so_far = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        String local_uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        // Ok, this one is running, let's find it in our list
                        download = findByRequestID(experiences, downloadID);

                        if(download == null || download.getDownloadRequestID() != downloadID)
                        {
                            continue;
                        }

                        // The download item
                        DownloadItem item = new DownloadItem();
                        // Rebuilt items carry the progress already reached, so the next delta is
                        // measured from bytes_so_far and not from 0.
                        item.experience = download.getExperience();
                        item.file = local_uri;
                        item.totalSize = total_size;
                        item.previousBytes = bytes_so_far;

                        pendingDownloads.put(downloadID, item);

                    } while(cursor.moveToNext());
                }

                for(int j = 0, count = experiences.size(); j < count; ++j)
                {
                    download = experiences.get(j);

                    // 0: pending
                    if(download.getDownloadState() == DownloadExperience.DL_PENDING)
                    {
                        DownloadItem item = new DownloadItem();
                        item.experience = download.getExperience();
                        item.file = "file://" + getFullDownloadPath(download.getExperience());
                        item.thumbURL = download.getThumbnailURL();
                        item.status = DownloadItem.PENDING;

                        actualPendingDownloads.add(item);

                        DownloadItem nvmItem = new DownloadItem();
                        nvmItem.experience = download.getExperience();
                        nvmItem.nvmPath = "file://" + getFullNVMDownloadPath(download.getExperience());
                        nvmItem.status = DownloadItem.PENDING;
                        nvmItem.isNVM = true;

                        actualPendingDownloads.add(nvmItem);
                    }

                }

            }
            else if(cursor.getCount() == 0)
            {
                // Nothing in this cursor so let's go through each item and try
                // and figure out where it is.  If it's not listed let's go ahead
                // and take care of it.

                for(int j = 0, count = experiences.size(); j < count; ++j)
                {

                    download = experiences.get(j);

                    // 1: complete, 0: pending
                    if(download.getDownloadState() == DownloadExperience.DL_ACTIVE)
                    {
                        manifestManager.setExperienceComplete(download.getExperienceID());
                    }
                    else if(download.getDownloadState() == DownloadExperience.DL_PENDING)
                    {
                        DownloadItem item = new DownloadItem();
                        item.experience = download.getExperience();
                        item.file = "file://" + getFullDownloadPath(download.getExperience());
                        item.thumbURL = download.getThumbnailURL();
                        item.status = DownloadItem.PENDING;

                        actualPendingDownloads.add(item);

                        DownloadItem nvmItem = new DownloadItem();
                        nvmItem.experience = download.getExperience();
                        nvmItem.nvmPath = "file://" + getFullNVMDownloadPath(download.getExperience());
                        nvmItem.status = DownloadItem.PENDING;
                        nvmItem.isNVM = true;

                        actualPendingDownloads.add(nvmItem);

                        // Each pending entry is started as soon as it is queued, because
                        // checkForNextDownload does not look at pendingDownloads.
                        checkForNextDownload();
                    }

                }

            }

            if(cursor != null)
            {
                cursor.close();
            }

            if(!hasThread)
            {
                createWatcherThread();
            }

        }

    }

    private DownloadExperience findByRequestID(ArrayList<DownloadExperience> downloads, long downloadID)
    {
        // Linear search by DownloadManager request id. When nothing matches, the last entry
        // examined is returned; the result is null only for an empty list.
        DownloadExperience result = null;

        boolean found = false;
        long requestID;

        for(int j = 0, count = downloads.size(); !found && j < count; ++j)
        {
            result = downloads.get(j);
            requestID = result.getDownloadRequestID();
            if(requestID == downloadID)
            {
                found = true;
            }

        }

        return result;
    }

    public boolean isDownloading()
    {
        synchronized(pendingDownloads)
        {
            return (pendingDownloads.size() > 0 || actualPendingDownloads.size() > 0);
        }
    }

    private void createWatcherThread()
    {
        hasThread = true;

        WatcherThread mThreadWatcher = new WatcherThread();

        mThreadWatcher.setName("MovieDownloadWatcherThread");

        mThreadWatcher.start();

    }

    private DownloadManager.Request makeRequest(Experience experience)
    {
        String url = experience.getDownloadUrl();
        Uri uri = Uri.parse(url);

        // Now create a request to download the file and initiate the download.
        DownloadManager.Request request = new DownloadManager.Request(uri);

        String fileUri = "file://" + getFullDownloadPath(experience);

        // Set a title for the request
        request.setTitle("Downloading " + experience.getName());

        // Set the destination file path.
        request.setDestinationUri(Uri.parse(fileUri));

        return request;
    }

    private DownloadManager.Request makeNVMRequest(Experience experience)
    {
        String url = experience.getNVMUrl();
        Uri uri = Uri.parse(url);

        // Now create a request to download the file and initiate the download.
        DownloadManager.Request request = new DownloadManager.Request(uri);

        String fileUri = "file://" + getFullNVMDownloadPath(experience);

        // Set a title for the request
        request.setTitle("Downloading " + experience.getName() + " data");

        // Set the destination file path.
        request.setDestinationUri(Uri.parse(fileUri));

        return request;
    }


    /**
     * Starts or queues a movie/NVM pair for experience. If its movie URL is already active, it
     * only attaches listener.
     */
    private void beginDownload(Context context,
                               Experience experience,
                               OnDownloadListener listener)
    {
        // The watcher is started at most once per instance, because hasThread is never reset.
        if(!hasThread)
        {
            createWatcherThread();
        }

        String url = experience.getDownloadUrl();
        String file = "file://" + getFullDownloadPath(experience);

        // We need a download manager over here somewhere yo!
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Check to see if it's already being downloaded, because users
        // might try that.
        long currentDownloadID = getCurrentDownloadID(manager, url);

        // NVM destination
        String nvmUrl = experience.getNVMUrl();
        String nvmFile = "file://" + getFullNVMDownloadPath(experience);

        // Create the download items
        DownloadItem downloadItem = new DownloadItem();
        DownloadItem nvmItem = new DownloadItem();

        // We need to add any listeners if they exist to the item so that if
        // the info already exists they will still be processed, as well as
        // inform anyone interested of the downloadID so they can track the
        // progress.
        synchronized(pendingDownloads)
        {
            // testing currentDownloadID != -1 is the same as testing downloadNotStarted
            // but holding the pendingDownloads lock this prevents other threads from
            // interrupting their critical region...

            if(currentDownloadID == -1)
            {
                if(listener != null)
                {
                    downloadItem.listeners.add(listener);
                }

                downloadItem.experience = experience;
                downloadItem.file = file;
                nvmItem.experience = experience;
                nvmItem.nvmPath = nvmFile;
                nvmItem.isNVM = true;

                // Only one movie/NVM pair runs at a time. If anything is in flight, the new pair
                // waits in actualPendingDownloads until a movie completion or a cancel calls
                // checkForNextDownload.
                if(pendingDownloads.size() == 0)
                {
                    DownloadManager.Request request = makeRequest(experience);
                    DownloadManager.Request nvmRequest = makeNVMRequest(experience);

                    // Make the request
                    currentDownloadID = manager.enqueue(request);
                    long nvmDownID = manager.enqueue(nvmRequest);

                    // Both halves record the NVM id so the pair can be matched later.
                    downloadItem.nvmRequestID = nvmDownID;
                    nvmItem.nvmRequestID = nvmDownID;

                    if(listener != null)
                    {
                        // Call the listener and tell it we got what we wanted
                        listener.onDownloadIDReceived(currentDownloadID, downloadItem.experience.getId());

                        downloadItem.status = DownloadItem.DOWNLOADING;
                        nvmItem.status = DownloadItem.DOWNLOADING;
                    }

                    ThumbnailAsset thumbnailAsset = experience.findThumbnailAssetForAspectRatio(Experience.ThumbnailAspectRatio.LANDSCAPE);

                    if(thumbnailAsset != null)
                    {
                        downloadItem.thumbURL = thumbnailAsset.getUrl();
                    }

                    // Now that we've added a listener or not lets add the item to the list
                    pendingDownloads.put(currentDownloadID, downloadItem);

                    pendingDownloads.put(nvmDownID, nvmItem);
                }
                else
                {
                    // A queued pair is written to the manifest below with request ID -1.
                    // checkForNextDownload later stores the real ID through updateRequestID.
                    downloadItem.status = DownloadItem.PENDING;
                    nvmItem.status = DownloadItem.PENDING;

                    ThumbnailAsset thumbnailAsset = experience.findThumbnailAssetForAspectRatio(Experience.ThumbnailAspectRatio.LANDSCAPE);

                    if(thumbnailAsset != null)
                    {
                        downloadItem.thumbURL = thumbnailAsset.getUrl();
                    }

                    // Make sure it isn't already in the list
                    if(!actualPendingDownloads.contains(downloadItem))
                    {
                        // contains() relies on DownloadItem.equals, which compares experience ids,
                        // so a repeated request for the same experience is not queued twice. Both
                        // halves are added together to keep the pairing.
                        actualPendingDownloads.add(downloadItem);
                        actualPendingDownloads.add(nvmItem);
                    }

                }

                // Add an entry to the manifest to show we are downloading
                // this experience.
                manifestManager.addExperience(experience, file, currentDownloadID);


            }
            else
            {
                // Hey, it's already running, go ahead and add this listener
                // if we have one and move on.
                if(listener != null)
                {
                    DownloadItem currentDownload = pendingDownloads.get(currentDownloadID);

                    if(currentDownload != null)
                    {
                        currentDownload.addListener(listener);
                    }
                    else
                    {
                        currentDownload = new DownloadItem();
                        currentDownload.addListener(listener);
                        pendingDownloads.put(currentDownloadID, currentDownload);
                    }

                }

            }

        }

        // Wakes the watcher so it starts polling the new entries.
        synchronized(mWaitLock)
        {
            // Notify the watcher thread that we need to start looking
            mWaitLock.notify();
        }

    }

    /**
     * Finds a pending, running or paused download whose source URI equals url and returns its
     * DownloadManager id, or -1. Completed and failed downloads never match.
     */
    private long getCurrentDownloadID(DownloadManager manager, String url)
    {
        long result = -1;
        String sourceUri;
        boolean found = false;
        DownloadManager.Query downloadQuery = new DownloadManager.Query();

        // Filter on the status
        downloadQuery.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);

        // Do the query
        Cursor cursor = manager.query(downloadQuery);

        // Move the cursor to the top
        boolean hasNext = cursor.moveToFirst();

        // Loop through the list until we match or run out
        if(hasNext)
        {
            do
            {
                // What's the url for the download?
                sourceUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

                if(url.contentEquals(sourceUri))
                {
                    // It matches lets break it down.
                    result = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    found = true;
                }
                else
                {
                    hasNext = cursor.moveToNext();
                }

            } while(!found && hasNext);

        }

        cursor.close();

        return result;
    }

    /**
     * The path is <files dir>/cache/<last segment of the landscape thumbnail URL>, which requires
     * a landscape thumbnail asset.
     */
    private String getThumbCacheFile(Experience experience)
    {
        String httpPath = experience.findThumbnailAssetForAspectRatio(Experience.ThumbnailAspectRatio.LANDSCAPE).getUrl();

        int pos = httpPath.lastIndexOf('/') + 1;
        String fileName = httpPath.substring(pos, httpPath.length());

        return (mContext.getFilesDir() + "/cache/" + fileName);
    }

    /**
     * True only when fileSize is strictly below the free bytes on external storage. A size of 0 or
     * less passes, with a log, as long as any space is free. The free byte count is also kept in
     * mTotalRemainingBytes.
     */
    private boolean fileSizeAvailable(long fileSize)
    {
        boolean result = false;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        mTotalRemainingBytes = stat.getAvailableBytes();

        if (fileSize < mTotalRemainingBytes)
        {
            if (fileSize <= 0)      // Seems to be the case at times...
            {
                Log.e("**--**", "Unable to determine file size, going to try to download anyway");
            }
            result = true;
        }

        return result;
    }

    /**
     * The check is on the local destination path, which is null when the download URL is null or
     * has no '/'.
     */
    public void download(@NonNull Experience experience, OnDownloadListener listener)
    {
        // Get the download URL
        String url = getFullDownloadPath(experience);

        if(url!=null && url.length()>0)
        {
            Log.i("**--**", "MovieDownloader.download() :" + url);
            beginDownload(mContext, experience, listener);
        }
        else
        {
            Log.e("**--**", "Movie can't be downloaded, no url");
        }

    }

    /**
     * id is compared to each active download's source URI, as in getCurrentDownloadID. Unlike
     * DownloadItem.addListener, this appends even if the listener is already present. Returns -1
     * when nothing active matches.
     */
    public long addListener(String id, OnDownloadListener listener)
    {
        DownloadManager mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        long currentDownloadID = getCurrentDownloadID(mDownloadManager, id);

        if(currentDownloadID >= 0)
        {
            synchronized(pendingDownloads)
            {
                DownloadItem downloadItem = pendingDownloads.get(currentDownloadID);

                if(downloadItem != null)
                {
                    ArrayList<OnDownloadListener> listeners = downloadItem.listeners;

                    if(listeners!=null)
                    {
                        downloadItem.listeners.add(listener);
                    }
                }
            }
        }
        return currentDownloadID;
    }

    public void removeListener(@NonNull Experience experience, @NonNull OnDownloadListener listener)
    {
        DownloadManager mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        long currentDownloadID = getCurrentDownloadID(mDownloadManager, experience.getDownloadUrl());

        if(currentDownloadID >= 0)
        {
            synchronized(pendingDownloads)
            {
                DownloadItem downloadItem = pendingDownloads.get(currentDownloadID);

                if(downloadItem != null)
                {
                    ArrayList<OnDownloadListener> listeners = downloadItem.listeners;

                    if(listeners!=null)
                    {
                        listeners.remove(listener);
                    }

                }

            }

        }

    }

    /**
     * downId -1 means the experience never reached DownloadManager, so only its queued pair is
     * removed and no listener hears onCancel. Otherwise the running download is removed, its
     * listeners are told, and the next queued pair starts.
     */
    public void cancel(long downId, String experienceID)
    {
        if(downId != -1)
        {
            DownloadManager mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

            // Remove it from the download queue, we want to cancel it right now.
            mDownloadManager.remove(downId);

            synchronized(pendingDownloads)
            {
                // Now let's remove it from the hash table, we won't get any
                // updates for this moving forward and hence won't be calling
                // anyone anymore
                DownloadItem downloadItem = pendingDownloads.remove(downId);

                if(downloadItem != null && downloadItem.listeners != null)
                {
                    // Go through all the listeners and tell them that we have canceled the download
                    for(OnDownloadListener listener : downloadItem.listeners)
                    {
                        listener.onCancel(downId);
                    }
                }

                // Start the next queued download, if any
                checkForNextDownload();

            }

        }
            else
        {
            boolean found = false;
            int count = actualPendingDownloads.size();

            for(int i = 0; !found && i < count; ++i)
            {
                DownloadItem item = actualPendingDownloads.get(i);

                if(item.experience.getId().compareTo(experienceID)==0)
                {
                    // The NVM item at i+1 is removed first so that index i still points at the
                    // movie. The reverse order would remove this movie and then the following
                    // experience's movie. Because a movie item always precedes its NVM item, the
                    // first match is the movie half.
                    actualPendingDownloads.remove(i+1);
                    actualPendingDownloads.remove(i);
                    found = true;
                }

            }

        }

    }

    /**
     * Finds the active download by the experience's download URL and does nothing if none is
     * active.
     */
    public void cancel(@NonNull Experience experience)
    {
        DownloadManager mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        long currentDownloadID = getCurrentDownloadID(mDownloadManager, experience.getDownloadUrl());

        if(currentDownloadID != -1)
        {
            // Remove it from the download queue, we want to cancel it right now.
            mDownloadManager.remove(currentDownloadID);

            synchronized(pendingDownloads)
            {
                // Now let's remove it from the hash table, we won't get any
                // updates for this moving forward and hence won't be calling
                // anyone anymore
                DownloadItem downloadItem = pendingDownloads.remove(currentDownloadID);

                if(downloadItem != null && downloadItem.listeners != null)
                {
                    // Go through all the listeners and tell them that we have canceled the download
                    for(OnDownloadListener listener : downloadItem.listeners)
                    {
                        listener.onCancel(currentDownloadID);
                    }
                }

                // Start the next queued download, if any
                checkForNextDownload();

            }

        }

    }

    public String getFullDownloadPath(@NonNull Experience experience)
    {
        return getFullDownloadPath(mContext, experience);
    }

    /**
     * The path is <external cache dir>/videos/<experience id>/<last URL segment>. Example: id 42
     * and a URL ending in '/clip.mp4' give '.../videos/42/clip.mp4'. The result is null when the
     * URL is null or contains no '/'.
     */
    public static String getFullDownloadPath(@NonNull Context context, @NonNull Experience experience)
    {
        String downloadURL = experience.getDownloadUrl();
        String result = null;

        if(downloadURL != null)
        {
            int pos = downloadURL.lastIndexOf("/");

            if(pos>-1)
            {
                result = context.getExternalCacheDir() + DOWNLOAD_DIRECTORY
                        + experience.getId() + "/" + experience.getDownloadUrl().substring(pos+1);
            }

        }

        return result;
    }

    public String getFullNVMDownloadPath(@NonNull Experience experience)
    {
        return getFullNVMDownloadPath(mContext, experience);
    }

    /**
     * Uses the same layout as getFullDownloadPath, but for the NVM URL. When that URL is null or
     * has no '/', it is returned unchanged rather than as null.
     */
    public static String getFullNVMDownloadPath(@NonNull Context context, @NonNull Experience experience)
    {
        String downloadURL = experience.getNVMUrl();

        if(downloadURL != null)
        {
            int pos = downloadURL.lastIndexOf("/");

            if(pos>-1)
            {
                downloadURL = context.getExternalCacheDir() + DOWNLOAD_DIRECTORY
                        + experience.getId() + "/" + experience.getNVMUrl().substring(pos+1);
            }

        }

        return downloadURL;
    }

    /**
     * Returns 0 unless the movie file exists and the manifest knows the experience. In that case
     * it returns the manifest's state (0 pending, 1 complete).
     */
    public int isExperienceDownloaded(@NonNull Context context, @NonNull Experience experience)
    {
        int state = 0;

        // First we check to see if there is a downloaded version of the movie
        String path = getFullDownloadPath(context, experience);

        if(path!=null && (new File(path)).exists())
        {
            // It does exist so lets make sure it is in the download manifest
            if(manifestManager.hasExperience(experience.getId()))
            {
                // It's a valid download, it's in the cache and the manifest
                // lookup it's state in the manifest.
                state = manifestManager.getExperienceDownloadState(experience.getId());
            }

        }

        return state;
    }

    /**
     * Attaches listener to every started and queued item, skipping items it is already on.
     */
    public void reconnectListeners(OnDownloadListener listener)
    {
        if(listener == null)
        {
            return;
        }

        synchronized(pendingDownloads)
        {
            for(DownloadItem item : pendingDownloads.values())
            {
                item.addListener(listener);
            }

            for(DownloadItem item : actualPendingDownloads)
            {
                item.addListener(listener);
            }
        }

    }

}
