/*
 * Downloads one URL to a file path as a background Runnable, which DownloadCache.startDownload
 * submits through AssetManager. run opens an HTTP GET, streams the body into the destination file
 * in 4096-byte chunks, and calls updateProgress after each chunk to report percentage and speed to
 * the handler. Only when the whole body has been copied and flushed is the path recorded in
 * DownloadCache and onDownloadSuccessful called. Any exception instead leads to onDownloadFailed
 * with the intended destination.
 */
package com.selrerel.androidclient;

import android.os.SystemClock;
import android.util.Log;

import com.selrerel.serverapi.AnalyticsServerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

class DownloadFileTaskHTTP implements Runnable {

    int                 mFileSize = 0;
    int                 mPercentageProgressUpdated = 0;
    int                 mTotalReadBytes = 0;
    long                mStartTime = 0;
    long                mSpeed     = DEFAULT_SPEED;
    private static final int DEFAULT_SPEED = -1;
    private static final int PERCENTAGE_MIN_CHANGE = 1;

    DownloadCache.DownloadHandler mHandler;
    String          mImageUrl;
    String          mDestFile;

    public DownloadFileTaskHTTP(String imageUrl, String destFile , DownloadCache.DownloadHandler handler){
        mImageUrl = imageUrl;
        mHandler = handler;
        mDestFile = destFile;
    }

    @Override
    public void run() {

        /* Create http connection */
        String destFile = null;
        try
        {
            URL url = new URL(mImageUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            // getContentLength returns -1 when the length is unknown, and updateProgress then
            // never reports.
            mFileSize = c.getContentLength();

            InputStream is = c.getInputStream();
            try( InputStream in = is) {
                Log.d("", "http download size: " + mFileSize + " URL " + mImageUrl);
                OutputStream fos = new FileOutputStream(new File(mDestFile));
                try( OutputStream out = fos) {
                    byte[] buffer = new byte[4096];
                    int len1 = 0;

                    mStartTime = SystemClock.elapsedRealtimeNanos();
                    while ((len1 = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len1);
                        mTotalReadBytes += len1;
                        updateProgress();
                    }
                    out.flush();
                    // Set only after the loop ends and the output is flushed, so a failure
                    // anywhere earlier leaves destFile null and selects the failure callback
                    // below.
                    destFile = mDestFile;
                } catch (SocketTimeoutException e)
                {
                    // A read timeout is also reported as a client error when an analytics proxy
                    // instance exists.
                    final AnalyticsServerProxy an = AnalyticsServerProxy.getInstance();
                    if (an != null)
                        an.sendGeneralClientError(null, "Timeout exception loading", mImageUrl);
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                is.close();
            }
            c.disconnect();

        }
        catch (Exception e)
        {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        if(destFile != null){
            // Set the image
            DownloadCache.getInstance().setFileForUrl(mImageUrl, destFile);

            if( mHandler != null ) {
                mHandler.onDownloadSuccessful(mImageUrl, destFile);
            }
        }else {
            if( mHandler != null ) {
                mHandler.onDownloadFailed(mImageUrl, mDestFile);
            }
        }
    }

    private void updateProgress() {
        if (mFileSize > 0) {
            // Multiplying by 100L does the arithmetic in long, so large byte counts cannot
            // overflow int before the division.
            int progress = (int) ((mTotalReadBytes * 100L) / mFileSize);
            // Reports at 100% or when progress has risen by more than one point since the last
            // report: after a report at 10, a reading of 11 is skipped and 12 is reported.
            if (progress == 100 ||
                    progress - mPercentageProgressUpdated > PERCENTAGE_MIN_CHANGE) {
                mPercentageProgressUpdated = progress;

                // Speed in bits per millisecond (kbit/s)
                long timeElapsed = SystemClock.elapsedRealtimeNanos() - mStartTime;
                long totalBits = mTotalReadBytes * 8L;
                if (timeElapsed > 0) {
                    // Bits times one million over nanoseconds gives bits per millisecond:
                    // 1,000,000 bytes in 2 s is 8,000,000 × 1,000,000 / 2,000,000,000 = 4,000.
                    // mSpeed stays -1 until some time has elapsed.
                    mSpeed = 1000L * 1000L * totalBits / timeElapsed;
                }
                if (mHandler != null) {
                    mHandler.onDownloadProgress(progress, (int)mSpeed);
                }
            }
        }
    }
}
