package com.selrerel.androidclient;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class DownloadCache {

    public interface DownloadHandler{
        void onDownloadSuccessful(String url, String filePath);

        void onDownloadProgress(int progress, int speed);

        void onDownloadFailed(String downloadUrl,String destinationFile);
    }

    private Map<String, String> mFileCache = new TreeMap<String, String>();
    private Map<String, Bitmap> mBitmapCache = new TreeMap<String, Bitmap>();
    private String mCacheDir = null;

    private static DownloadCache   ourInstance = null;


    private DownloadCache() {
    }

    public static DownloadCache getInstance() {
        return ourInstance;
    }

    public static void init(Context context){
        if(ourInstance == null) {
            ourInstance = new DownloadCache();
            if(ourInstance.mCacheDir == null){
                ourInstance.mCacheDir = context.getFilesDir() + "/cache";

                File dir = new File(ourInstance.mCacheDir);
                if(!dir.exists()){
                    dir.mkdirs();
                }
            }
        }
    }

    public String getCacheDir(){
        return mCacheDir;
    }

    public static void onDestroy(){
        if(ourInstance != null){
            ourInstance.mFileCache = null;
            ourInstance.mBitmapCache = null;
        }

        ourInstance = null;
    }

    public boolean isFileCached(String imageUrl){
        return mFileCache.containsKey(imageUrl);
    }

    /**
     * Asynchronous method that downloads a file.
     *
     * @param imageUrl
     * @param handler
     */
    public void getFileForUrl(final String imageUrl, final DownloadHandler handler){
        if(imageUrl == null){

            return;
        }

        // Split the filename  from the url
        String fileName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1, imageUrl.length());

        // Set the destination
        String destFile = mCacheDir+ "/" +fileName;


        // Check if the file exist in the cache but was not set
        File fileToCheck = new File(destFile);
        if(fileToCheck.exists()){
            mFileCache.put(imageUrl, destFile);
        }

        // Check if file is in cache already
        if(mFileCache.containsKey(imageUrl)){
            // Send back the cached file
            if(handler != null){
                handler.onDownloadSuccessful(imageUrl, mFileCache.get(imageUrl));
            }
        }
        else
        {

            // If not download the file
            startDownload(imageUrl, destFile,handler);

        }
    }

    public void startDownload(String imageUrl, String destFile, DownloadHandler handler){

        AssetManager.getInstance().submitBackgroundTask(
                new DownloadFileTaskHTTP(imageUrl,destFile,handler));
    }

    /**
     * Sets the bitmap to the specific url
     * @param aUrl
     * @param aBitmap
     */
    public void setBitmapForUrl(String aUrl, Bitmap aBitmap){

        mBitmapCache.put(aUrl, aBitmap);
    }

    /**
     * Sets the File path to the specific url
     * @param aUrl
     * @param aPath
     */
    public void setFileForUrl(String aUrl, String aPath){

        mFileCache.put(aUrl, aPath);
    }
}
