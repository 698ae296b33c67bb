/*
 * Loads images, textures, zip bundles and NVM model files for the client, caches them, and reports
 * results asynchronously through AssetManagerClient callbacks. init builds a single instance and
 * getInstance returns it; its four cache handlers share the logic in SingleRequestCacheHandler.
 * There, the first request for a key starts one fetch, later requests for the same key join a
 * pending list, and the finished asset is stored and handed to every waiter. URL-keyed handlers
 * fetch through DownloadCache, while resource-keyed ones read raw resources on the helper pool.
 * Zip and NVM loads bypass the handlers and call the client directly, and onDestroy frees cached
 * assets and cancels pending requests.
 */
package com.selrerel.androidclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.utils.Completable;
import com.selrerel.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gearvrf.GVRBitmapTexture;
import org.gearvrf.GVRContext;
import org.gearvrf.GVRTexture;
import org.gearvrf.utility.FileNameUtils;

public class AssetManager {

    /**
     * Static, so it is shared by getNVMModelForUrl and cleanUpNVMCache; the copy of an asset into
     * the cache directory and the deletion of cached .nvm files never interleave.
     */
    private static final Object mCacheCleanUpLock = new Object();

    /**
     * Handle that a handler gives back for one asset; it passes the handler's result to its client
     * unless cancel was called first. Client callbacks run while this request's lock is held, so a
     * cancel from another thread waits for a running callback to return.
     */
    public static class Request implements Completable {
        public interface OnRequestFailureListener {
            void onAssetRequestFailure(Object identifier);
        }

        /**
         * Guards the four flags and the listener list; isCancelled and isLoaded read their flags
         * without taking it.
         */
        private final Object lock = new Object();
        private boolean mIsLoaded = false;
        private boolean mIsCancelled = false;
        private boolean isCompleted = false;
        private boolean isFailed = false;
        private Object mResourceIdentifier;
        private ArrayList<OnRequestFailureListener> mRequestFailureListeners;
        private AssetManagerClient mClient;

        private Request(Object identifier, AssetManagerClient client) {
            mResourceIdentifier = identifier;
            mClient = client;
        }

        /**
         * Only stops later callbacks; the fetch keeps running, and the handler still stores the
         * loaded asset in its cache.
         */
        public void cancel(){
            synchronized (lock) {
                mIsCancelled = true;
            }
        }

        public boolean isCancelled() {
            return mIsCancelled;
        }

        public boolean isLoaded() {
            return mIsLoaded;
        }

        public Object getIdentifier() {
            return mResourceIdentifier;
        }

        /**
         * Sets loaded and complete even when cancelled, so isLoaded can be true for a request
         * whose client was never told.
         */
        void onAssetReady(Object identifier, Object resource) {
            synchronized (lock) {
                mIsLoaded = true;
                isCompleted = true;

                if(!mIsCancelled) {
                    mClient.onAssetReady(identifier, resource);
                }
            }
        }

        /**
         * The client hears first, then each failure listener in the order added; none of them
         * hears if the request was cancelled.
         */
        void onAssetRequestFailure(Object identifier) {
            synchronized (lock) {
                isCompleted = true;
                isFailed = true;

                if(!mIsCancelled) {
                    mClient.onAssetRequestFailure(identifier);

                    if(mRequestFailureListeners != null) {
                        for(OnRequestFailureListener listener: mRequestFailureListeners) {
                            listener.onAssetRequestFailure(identifier);
                        }
                    }
                }
            }
        }

        /**
         * Progress changes no completion state and reaches the client only while the request is
         * not cancelled.
         */
        void onAssetProgress(int progress, int max) {
            synchronized (lock) {
                if(!mIsCancelled) {
                        mClient.onAssetProgress(progress, max);
                }
            }
        }

        /**
         * Four cases: cancelled drops the listener; already failed calls it at once on this thread
         * with the stored identifier; completed successfully drops it, since it can no longer
         * fail; still pending stores it for onAssetRequestFailure.
         */
        public void addOnAssetRequestFailureListener(OnRequestFailureListener listener) {
            synchronized (lock) {
                if(!mIsCancelled) {
                    if (isFailed && isCompleted) {
                        listener.onAssetRequestFailure(mResourceIdentifier);
                    } else if (!isCompleted) {
                        if (mRequestFailureListeners == null) {
                            mRequestFailureListeners = new ArrayList<>();
                        }

                        mRequestFailureListeners.add(listener);
                    }
                }
            }
        }

        /**
         * A cancelled request counts as complete, so anything waiting on the Completable stops
         * waiting even though no callback will come.
         */
        @Override
        public boolean isComplete() {
            return mIsCancelled || isCompleted;
        }

    }

    /**
     * The resource passed to onAssetReady depends on the call: a Bitmap, a GVRTexture, the
     * extraction directory path of a zip, or an NVMModel.
     */
    public interface AssetManagerClient {
        public void onAssetReady(Object identifier, Object resource);
        public void onAssetRequestFailure(Object identifier);
        public void onAssetProgress(int progress, int max);
    }

    /**
     * Network pool taken from WorkerManager; it runs raw-resource loads, NVM decoding and
     * submitBackgroundTask jobs, and getNVMModelForUrl fails at once when it is terminated.
     */
    private ExecutorService mHelperService;


    private static final String TAG = "AssetManager";

    private GVRContext mContext;
    private BitmapSingleRequestCacheHandler mBitmapCache;
    private TextureSingleRequestCacheHandler mTextureCache;
    private TextureResourceCacheHandler mResourceTextureCache;
    private TextureResourceFileHandler mResourceFileCache;

    /**
     * Maps a zip URL to its extraction directory. An entry is added only when a call finds that
     * directory already on disk.
     */
    private Map<String, String> mZipCache = new TreeMap<String, String>();

    /**
     * onDestroy walks this list to release every handler, in the order they are added in the
     * constructor.
     */
    private ArrayList<SingleRequestCacheHandler> mCacheHandlers = new ArrayList<SingleRequestCacheHandler>();

    private AssetManager(WorkerManager workerManager, GVRContext context) {
        mContext = context;
        mHelperService = workerManager.getNetworkPool();

        mBitmapCache = new BitmapSingleRequestCacheHandler(mContext);
        mCacheHandlers.add(mBitmapCache);

        mTextureCache = new TextureSingleRequestCacheHandler(mContext);
        mCacheHandlers.add(mTextureCache);

        mResourceTextureCache = new TextureResourceCacheHandler(mContext, mHelperService);
        mCacheHandlers.add(mResourceTextureCache);

        mResourceFileCache = new TextureResourceFileHandler(mContext, mHelperService);
        mCacheHandlers.add(mResourceFileCache);
    }

    /**
     * Null until init runs and again after onDestroy; getInstance returns whatever is held here.
     */
    private static AssetManager ourInstance;

    /**
     * Remote address that getNVMModelForUrl replaces with DEFAULT_NVM_FILE, so the default model
     * is read from the app's assets instead of downloaded.
     */
    public static final String DEFAULT_NVM_URL = "http://asset.media-host.example/nvms/_default";

    /**
     * Marks an NVM stored in the app's assets; the part after the prefix is the asset path, which
     * is copied into the cache directory before decoding.
     */
    public static final String ASSET_SCHEME = "assets://";

    public static final String DEFAULT_NVM_FILE = ASSET_SCHEME + "default.nvm";

    /**
     * Marks an NVM given by a plain file path after the prefix.
     */
    public static final String LOCAL_SCHEME = "local://";

    /**
     * Sizes match the URL suffixes _M, _L and _XL through getImageSuffix. The default size is
     * static, so setDefaultImageSize affects every later call that passes no size.
     */
    public enum IMAGE_SIZE {NORMAL, LARGE, XLARGE};
    private static IMAGE_SIZE mDefaultImageSize = IMAGE_SIZE.NORMAL;
	
	/**
	 * One step smaller: XLARGE gives LARGE and LARGE gives NORMAL. NORMAL stays NORMAL through the
	 * initial value, and the bitmap fallback treats NORMAL as its last attempt.
	 */
	private static IMAGE_SIZE getReducedSize(IMAGE_SIZE size){
    	IMAGE_SIZE newSize = IMAGE_SIZE.NORMAL;
    	
		switch(size){
    		case LARGE:
    			newSize = IMAGE_SIZE.NORMAL;
    			break;
    		case XLARGE:
    			newSize = IMAGE_SIZE.LARGE;
    			break;
    	}    	
		
		return newSize;
	}
	
	/**
	 * NORMAL, and anything not listed, falls to "_M", the suffix that size rewriting searches for
	 * in URLs.
	 */
	private static String getImageSuffix(IMAGE_SIZE size){
    	String ext = "_M";
    	
		switch(size){
    		case LARGE:
    			ext = "_L";
    			break;
    		case XLARGE:
    			ext = "_XL";
    			break;			
    	}    	
		
		return ext;
	}    

    public static AssetManager getInstance() {
        return ourInstance;
    }

    /**
     * Replaces any existing instance without destroying its handlers, so onDestroy has to run
     * first when re-initialising.
     */
    public static void init(WorkerManager workerManager, GVRContext context) {
        ourInstance = new AssetManager(workerManager, context);
    }

    /**
     * Each handler frees its cached assets (bitmaps are recycled) and cancels its pending requests
     * before the singleton is dropped. With no instance, only the field is set to null.
     */
    public static void onDestroy() {
        if(ourInstance != null) {
            
        	for(SingleRequestCacheHandler handler : ourInstance.mCacheHandlers) {
                handler.onDestroy();
            }

            ourInstance.mCacheHandlers.clear();
            ourInstance.mTextureCache = null;
            ourInstance.mBitmapCache = null;
            ourInstance.mResourceTextureCache = null;
            ourInstance.mResourceFileCache = null;
        }

        ourInstance = null;
    }

    public void submitBackgroundTask(Runnable runnable){
    	mHelperService.submit(runnable);
    }

    /**
     * Uses the static default size, so the URL may be rewritten to a _L or _XL variant.
     */
    public Request getBitmapForUrl(String url, AssetManagerClient mClient) {
        return getBitmapForUrl(url, mClient, mDefaultImageSize, null);
    }
	
	public Request getBitmapForUrl(String url, AssetManagerClient mAssetManagerClient, IMAGE_SIZE imgSize) {
		return getBitmapForUrl(url, mAssetManagerClient, imgSize, null);
	}

    /**
     * When prevRequest is non-null it is reused and returned, which lets the smaller-size retries
     * keep the caller's original Request handle.
     */
    public Request getBitmapForUrl(String url, AssetManagerClient mAssetManagerClient, IMAGE_SIZE imgSize, Request prevRequest) {
        return mBitmapCache.getFromUrl(url, mAssetManagerClient, imgSize, prevRequest);
    }

    /**
     * Cache lookup only; returns null until an earlier asynchronous load has finished and never
     * starts a download.
     */
    public GVRTexture getTextureForUrlSync(String url){
        return mTextureCache.getFromCacheSync(url);
    }

    public Request getTextureForUrl(GVRContext ctx, String url, AssetManagerClient textureClient) {
        return mTextureCache.getFromUrl(url, textureClient);
    }

    public GVRTexture getTextureForResourceIdSync(Integer resourceId){
        return mResourceTextureCache.getFromCacheSync(resourceId);
    }

    public Request getTextureForResourceId(GVRContext ctx, Integer resourceId, AssetManagerClient client){
        return mResourceTextureCache.getFromUrl(resourceId, client);
    }

	/**
	 * Decodes on the calling thread, is not cached, and returns null when the file is missing or
	 * is not a decodable image.
	 */
	public GVRTexture getTextureForLocalFile(String file){
		return mResourceFileCache.createFromLocalFile(file);
	}

    /**
     * The zip is extracted into a cache-directory folder named after FileNameUtils.getFilename of
     * the URL, and that folder existing counts as "already extracted". Two URLs with the same file
     * name therefore share one folder. The handler receives the folder path, with a trailing
     * slash, as the resource.
     */
    public void getZipFileContents(final GVRContext ctx, final String zipUrl, final AssetManagerClient handler) {

        try {
            final String filename = FileNameUtils.getFilename(zipUrl);
            final String localZipCache = ctx.getContext().getCacheDir() + "/" + filename + "/";
            File directory = new File(localZipCache);

            // Finding the folder on disk turns this into an immediate cache hit without
            // downloading.
            if(directory.isDirectory()) {
                mZipCache.put(zipUrl, localZipCache);
            }

            if(mZipCache.containsKey(zipUrl)) {
                handler.onAssetReady(zipUrl, mZipCache.get(zipUrl));
            } else {
                // Created before the download starts. On every failure path it is deleted again,
                // so a partial extraction is not taken as finished by a later call.
                directory.mkdirs();

                DownloadCache.getInstance().getFileForUrl(zipUrl, new DownloadCache.DownloadHandler() {
                    @Override
                    public void onDownloadSuccessful(final String url, String filePath) {
                        try {
                            // Extraction runs on whatever thread DownloadCache uses for its
                            // callback, and the handler is called on that same thread.
                            unzipFile(filePath, localZipCache);
                            handler.onAssetReady(zipUrl, localZipCache);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileUtils.deleteDir(new File(localZipCache));
                            // The failure reports the URL that DownloadCache passes back, while
                            // the outer catch reports zipUrl.
                            handler.onAssetRequestFailure(url);
                        }
                    }

                    public void onDownloadFailed(final String url, String cachePath){
                        FileUtils.deleteDir(new File(localZipCache));
                        handler.onAssetRequestFailure(url);
                    }

                    // Download progress is not forwarded to the zip handler.
                    @Override
                    public void onDownloadProgress(int progress, int max) {

                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
            handler.onAssetRequestFailure(zipUrl);
        }
    }

    /**
     * Writes each entry under outputDirectory, keeping its relative path and copying 8 KiB at a
     * time. An entry that fails the path check stops the whole extraction, and entries already
     * written are kept.
     */
    private void unzipFile(String zipFilePath, String outputDirectory) throws IOException {
        ZipFile zipFile = new ZipFile(zipFilePath);
        try {
        String basePath = new File(outputDirectory).getCanonicalPath();
        // The separator is appended so that a sibling folder is not accepted as inside: with base
        // /cache/pack, /cache/packX/a has no /cache/pack/ prefix.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        Enumeration<?> enu = zipFile.entries();
        while (enu.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry) enu.nextElement();

            String name = zipEntry.getName();
            File file = new File(outputDirectory, name);
            String entryPath = file.getCanonicalPath();
            // With base /cache/pack, entry a/b.png resolves to /cache/pack/a/b.png and passes,
            // while ../x resolves to /cache/x and throws.
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                zipFile.close();
                throw new IOException("Zip entry is outside of the target directory: " + name);
            }
            // A directory entry is created when it does not exist yet, and is always skipped.
            if (zipEntry.isDirectory()) {
                if (!file.exists())
                    file.mkdirs();
                continue;
            }

            // File entries can come without any directory entry for their folders, so the parent
            // folders are made here.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();

            // Nested finally blocks close the entry stream and the output file even when a write
            // throws; the outer finally closes the ZipFile.
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            try {
                BufferedOutputStream fileOutputStream = new BufferedOutputStream(new java.io.FileOutputStream(file));
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, len);
                    }
                } finally {
                    fileOutputStream.close();
                }
            } finally {
                inputStream.close();
            }
        }
        } finally {
            zipFile.close();
        }
    }

    /**
     * A null model or an exception is reported to mHandler as a failure; an exception is also
     * logged.
     */
    class DecodeNVMTask implements Runnable {

        GVRContext mContext;
        String mNVMUrl;
        AssetManagerClient mHandler;

        public DecodeNVMTask(GVRContext context, String nvmUrl, AssetManagerClient handler){
            mContext = context;
            mNVMUrl = nvmUrl;
            mHandler = handler;
        }

        @Override
        public void run() {
            try{
                // Runs on the helper pool and always gets a local file path, never a scheme URL.
                NVMModel model = NVMModel.decodeFromFile(mContext, mNVMUrl);

                // With a null handler, the outcome is not reported to anyone.
                if(model != null && mHandler != null) {
                    mHandler.onAssetReady(mNVMUrl, model);
                } else if(mHandler != null) {
                    mHandler.onAssetRequestFailure(mNVMUrl);
                }
            }catch(Exception e){
                if(mHandler != null) {
                    mHandler.onAssetRequestFailure(mNVMUrl);
                }
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * A null nvmUrl returns without any callback. Each branch reports through DecodeNVMTask, so
     * the identifier passed to theHandler is the local file path that was decoded, not the nvmUrl
     * the caller gave.
     */
    public void getNVMModelForUrl(final GVRContext ctx, final String experienceID, String nvmUrl, final AssetManagerClient theHandler) {

        if(nvmUrl == null) {
            return;
        }

        // Only the setup runs under the cleanup lock: the asset copy and the scheduling. Decoding
        // happens later on the pool, outside the lock.
        synchronized (mCacheCleanUpLock) {
            if (mHelperService.isTerminated()) {
                // Once the pool is terminated nothing can be decoded, so the failure is reported
                // at once with the caller's URL.
                theHandler.onAssetRequestFailure(nvmUrl);
                return;
            }

            if (nvmUrl.equals(DEFAULT_NVM_URL)) {
                nvmUrl = DEFAULT_NVM_FILE;
            }

            if (nvmUrl.startsWith(ASSET_SCHEME) || nvmUrl.startsWith(LOCAL_SCHEME) ||
                    nvmUrl.compareToIgnoreCase(DEFAULT_NVM_URL) == 0 || nvmUrl.compareToIgnoreCase(DEFAULT_NVM_FILE) == 0) {
                if (nvmUrl.startsWith(ASSET_SCHEME)) {
                    String assetPath = nvmUrl.substring(ASSET_SCHEME.length());
                    copyLocalNVMAssetToCache(ctx, assetPath);
                    String localNVMCache = ctx.getContext().getCacheDir() + "/" + assetPath;

                    DecodeNVMTask decodeNVM = new DecodeNVMTask(ctx, localNVMCache, new AssetManagerClient() {
                        @Override
                        public void onAssetReady(Object identifier, Object resource) {
                            theHandler.onAssetReady(identifier, resource);
                        }

                        @Override
                        public void onAssetRequestFailure(Object identifier) {
                            Log.d(TAG, "Failed down decode NVM: " + identifier);
                            theHandler.onAssetRequestFailure(identifier);
                        }

                        @Override
                        public void onAssetProgress(int progress, int max){
                            theHandler.onAssetProgress(progress, max);
                        }
                    });

                    // Progress from decoding is passed on, but DecodeNVMTask never reports any.
                    mHelperService.execute(decodeNVM);
                } else if (nvmUrl.startsWith(LOCAL_SCHEME)) {

                    // The asset with this name is copied into the cache if present, but decoding
                    // reads localNVM itself as the path.
                    String localNVM = nvmUrl.substring(LOCAL_SCHEME.length());
                    copyLocalNVMAssetToCache(ctx, localNVM);

                    DecodeNVMTask decodeNVM = new DecodeNVMTask(ctx, localNVM, new AssetManagerClient() {
                        @Override
                        public void onAssetReady(Object identifier, Object resource) {
                            theHandler.onAssetReady(identifier, resource);
                        }

                        @Override
                        public void onAssetRequestFailure(Object identifier) {
                            Log.d(TAG, "Failed down decode NVM: " + identifier);
                            theHandler.onAssetRequestFailure(identifier);
                        }

                        @Override
                        public void onAssetProgress(int progress, int max){
                            theHandler.onAssetProgress(progress, max);
                        }
                    });

                    mHelperService.execute(decodeNVM);
                }
            } else {

                // Any other URL is downloaded through DownloadCache first. Download progress
                // reaches theHandler, and a download or decode failure is also sent to analytics
                // when an experienceID is given.
                DownloadCache.getInstance().getFileForUrl(nvmUrl, new DownloadCache.DownloadHandler() {
                    @Override
                    public void onDownloadSuccessful(final String url, String nvmFile) {
                        DecodeNVMTask decodeNVM = new DecodeNVMTask(ctx, nvmFile, new AssetManagerClient() {
                            @Override
                            public void onAssetReady(Object identifier, Object resource) {
                                theHandler.onAssetReady(identifier, resource);
                            }

                            @Override
                            public void onAssetRequestFailure(Object identifier) {
                                theHandler.onAssetRequestFailure(identifier);
                                AnalyticsServerProxy aSP = AnalyticsServerProxy.getInstance();
                                if(aSP != null && experienceID != null) {
                                    aSP.sendGeneralClientError(experienceID, "Failed to parse NVM", identifier.toString());
                                }
                            }

                            @Override
                            public void onAssetProgress(int progress, int max){

                            }
                        });

                        // Decoding is moved off the download callback thread onto the helper pool.
                        mHelperService.execute(decodeNVM);
                    }

                    public void onDownloadFailed(final String url, String cachePath) {
                        theHandler.onAssetRequestFailure(url);
                        AnalyticsServerProxy aSP = AnalyticsServerProxy.getInstance();
                        if(aSP != null && experienceID != null) {
                            aSP.sendGeneralClientError(experienceID, "Failed to download NVM", url);
                        }
                    }

                    @Override
                    public void onDownloadProgress(int progress, int max) {
                        theHandler.onAssetProgress(progress, max);
                    }
                });
            }
        }
    }

	/**
	 * Deletes every cache-directory file whose text after the last dot is "nvm", together with the
	 * folder named after its base name under files/nvmTextureCache.
	 */
	public static void cleanUpNVMCache(Context context){
		synchronized(mCacheCleanUpLock){
			File[] nvms = context.getCacheDir().listFiles(new FilenameFilter(){
					@Override
					public boolean accept(File dir, String name){
						boolean mReturn = false;
						// For abc.nvm, lastIndexOf gives 3 and ext is "nvm". A name with no dot
						// gives index -1 + 1 = 0, so the whole name is compared.
						String ext = name.substring(name.lastIndexOf(".")+1,name.length());
						if((ext != null) && (ext.contentEquals("nvm"))){
							mReturn = true;
						}
						return mReturn;
					}
				}
			);
			
			for(int nvm=0; nvm < nvms.length; nvm++){
				File mFile = nvms[nvm];
				// abc.nvm gives abc, so files/nvmTextureCache/abc is removed with it.
				String name = mFile.getName().lastIndexOf('.') == -1 ? mFile.getName() : mFile.getName().substring(0,mFile.getName().lastIndexOf('.'));
				mFile.delete();
				
				String nvmFilesToDelete = context.getFilesDir() + "/nvmTextureCache/" + name;
				File fileToDelete = new File(nvmFilesToDelete);
                FileUtils.deleteDir(fileToDelete);
			}
		}
	}
	
    /**
     * Returns true when the cache file already exists or the copy finishes. An IOException, such
     * as a missing asset, is printed and gives false. The path inside the assets and inside the
     * cache directory is the same string.
     */
    public boolean copyLocalNVMAssetToCache(GVRContext ctx, String file) {
        boolean isCopied = false;

        String localNVMCache = ctx.getContext().getCacheDir() + "/" + file;
        File fileToCheck = new File(localNVMCache);

        // The existence check is all that marks the asset as copied, so a cached file is never
        // refreshed from the assets.
        if(!fileToCheck.exists()) {
            InputStream myInput;

            try {
                myInput = ctx.getContext().getAssets().open(file);

                try {
                    // create a dst stream to the cache
                    String outFileName = localNVMCache;
                    FileOutputStream myOutput = new FileOutputStream(outFileName);

                    // transfer buffer
                    byte[] buffer = new byte[1024];
                    int length;
                    try {
                        while ((length = myInput.read(buffer)) > 0) {
                            myOutput.write(buffer, 0, length);
                        }
                        isCopied = true;
                    }
                    finally {
                        myOutput.close();
                    }
                }
                finally {
                    myInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            isCopied = true;
        }

        return isCopied;
    }

    public void setDefaultImageSize(IMAGE_SIZE size){
    	mDefaultImageSize = size;
    }

    /**
     * Always looks up the NORMAL, unrewritten URL, not the size set by setDefaultImageSize, so a
     * bitmap loaded at LARGE is not found here.
     */
    public Bitmap getBitmapFromCacheSync(String url) {
        return getBitmapFromCacheSync(url, IMAGE_SIZE.NORMAL);
    }

	public Bitmap getBitmapFromCacheSync(String url, IMAGE_SIZE imgSize) {
		return mBitmapCache.getFromCacheSync(url, imgSize);
	}

    /**
     * Handler keyed by raw resource id. A load runs on the worker pool and goes through
     * downloadSuccess with the id as both keys; getResultOnSuccess then opens and decodes the
     * resource while holding the destroy lock.
     */
    private abstract static class ResourcesCacheRequestCacheHandler<T> extends SingleRequestCacheHandler<Integer, T> {

        private GVRContext mContext;
        private ExecutorService mWorkerService;

        public ResourcesCacheRequestCacheHandler(boolean progressEnabled, GVRContext context, ExecutorService workerService) {
            super(progressEnabled, context);
            mWorkerService = workerService;
            mContext = context;
        }

        protected abstract T createFromStream(final InputStream identifier);

        @Override
        protected void getAsync(final Integer identifier) {
            mWorkerService.submit(new Runnable() {
                @Override
                public void run() {
                    downloadSuccess(identifier, identifier);
                }
            });
        }

        /**
         * Opens the resource through the activity each time; a null from createFromStream makes
         * downloadSuccess fail all requests waiting on this id.
         */
        @Override
        public T getResultOnSuccess(Integer identifier, Integer cacheIdentifier) {
            InputStream stream = mContext.getActivity().getResources().openRawResource(identifier);
            try {
                return createFromStream(stream);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works the same way as the resource cache handler; its subclass also offers
     * createFromLocalFile, which skips the cache entirely.
     */
    private abstract static class ResourcesCacheRequestFileHandler<T> extends SingleRequestCacheHandler<Integer, T> {

        private GVRContext mContext;
        private ExecutorService mWorkerService;

        public ResourcesCacheRequestFileHandler(boolean progressEnabled, GVRContext context, ExecutorService workerService) {
            super(progressEnabled, context);
            mWorkerService = workerService;
            mContext = context;
        }

        protected abstract T createFromStream(final InputStream identifier);

        @Override
        protected void getAsync(final Integer identifier) {
            mWorkerService.submit(new Runnable() {
                @Override
                public void run() {
                    downloadSuccess(identifier, identifier);
                }
            });
        }

        @Override
        public T getResultOnSuccess(Integer identifier, Integer cacheIdentifier) {
            InputStream stream = mContext.getActivity().getResources().openRawResource(identifier);
            try {
                return createFromStream(stream);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads a URL and wraps the decoded bitmap in a GVRTexture. It keeps the base
     * onDestroyFromCache, so cached textures are only dropped from the map on destroy.
     */
    private static class TextureSingleRequestCacheHandler extends DownloadCacheRequestCacheHandler<GVRTexture> {

        public TextureSingleRequestCacheHandler(GVRContext mContext) {
            super(false, mContext);
        }

        @Override
        public GVRTexture getResultOnSuccess(String url, String cache){
            Bitmap bmp = BitmapFactory.decodeFile(cache);
            if (bmp == null) {
                return null; // not an image: the request fails
            }
            GVRTexture tex = new GVRTexture(mContext);
            GVRBitmapTexture bitmapTex = new GVRBitmapTexture(mContext, bmp);
            tex.setImage(bitmapTex);
            return tex;
        }

    }

    /**
     * Bitmap handler that rewrites URLs by size and retries at a smaller size when a download or
     * decode fails. It keeps per-request metadata keyed by the rewritten URL.
     */
    private static class BitmapSingleRequestCacheHandler extends DownloadCacheRequestCacheHandler<Bitmap> {

        /**
         * Both maps are keyed by the rewritten URL: the requested size, and the caller's URL that
         * the fallback rewrites again.
         */
        HashMap<String, IMAGE_SIZE> requestImageSizeMetadata = new HashMap<String, IMAGE_SIZE>();
        HashMap<String, String> requestOriginalUrl = new HashMap<String, String>();

        public BitmapSingleRequestCacheHandler(GVRContext mContext) {
            super(false, mContext);
        }

        /**
         * Example: photo_M.png with XLARGE splits at the last "_M" and becomes photo_XL.png.
         * NORMAL, or a URL without "_M", is returned unchanged.
         */
        private static String getAdjustedUrlForSize(String url, IMAGE_SIZE imgSize){
        	if (imgSize != IMAGE_SIZE.NORMAL) {
        		int mIndex = url.lastIndexOf("_M");
        		if(mIndex != -1){
        			String originalUrl = url;
        			String regex = "_M";
        			originalUrl = originalUrl.substring(0, mIndex) + originalUrl.substring(mIndex).replace(regex, getImageSuffix(imgSize));
        			url = originalUrl;
        		}
        	}
        	return url;
        }

        public Bitmap getFromCacheSync(String url, IMAGE_SIZE imgSize) {
        	return getFromCacheSync(getAdjustedUrlForSize(url, imgSize));
        }

        @Override
        public void onDestroyFromCache(Bitmap resource) {
            resource.recycle();
        }

        /**
         * Reads the static default size at call time.
         */
        @Override
        public Request getFromUrl(String url, AssetManagerClient client, Request ret) {
        	 return getFromUrl(url, client, mDefaultImageSize, ret);
        }
        
    	/**
    	 * The size and the caller's URL are recorded under the rewritten URL. This is done under
    	 * mRequestLock, the same lock downloadSuccess uses to remove it.
    	 */
    	public Request getFromUrl(String url, AssetManagerClient client, IMAGE_SIZE imgSize, Request ret) { 	  		
            synchronized (mRequestLock) {
            	String adjustedUrl = getAdjustedUrlForSize(url, imgSize);
            	requestImageSizeMetadata.put(adjustedUrl, imgSize);
            	requestOriginalUrl.put(adjustedUrl, url);
            	return super.getFromUrl(adjustedUrl, client, ret);
            }
        }

        @Override
        public Bitmap getResultOnSuccess(String url, String cache){
            Bitmap bmp;
            String[] int_splits = cache.split("\\.");

            if("svg".contentEquals(int_splits[int_splits.length - 1])) {
                bmp = getSVGFromFile(cache);
            } else {
                bmp = BitmapFactory.decodeFile(cache);
            }

            return bmp;
        }

        @Override
        protected void downloadSuccess(String url, String cache) {
        	// Takes mDestroyLock before mRequestLock, the same order that onDestroy uses. Metadata
        	// is removed only after the base class has handled the result, because a failed decode
        	// there leads into downloadFailed, which still needs it.
        	synchronized(mDestroyLock){
        	synchronized(mRequestLock){
	        	super.downloadSuccess(url, cache);
	        	requestImageSizeMetadata.remove(url);
	        	requestOriginalUrl.remove(url);
        	}
        	}
        }
        
        /**
         * A missing size entry or NORMAL takes the ordinary failure path. A larger size resubmits
         * each uncancelled pending request at the next smaller size (XLARGE to LARGE, LARGE to
         * NORMAL), reusing the same Request object and its client. The pending list and the size
         * entry are dropped before resubmitting.
         */
        @Override
        protected void downloadFailed(String url, String cache) {
        	Log.e(TAG, "BitmapSingleRequestCacheHandler Failed - url:"+url+"  cache:"+cache);
        	// Example: an XLARGE request for a_M.png fetches a_XL.png. If that fails, a_M.png is
        	// resubmitted at LARGE as a_L.png; if that fails too, it is resubmitted at NORMAL as
        	// a_M.png, and a failure there is final.
        	IMAGE_SIZE imgSize = requestImageSizeMetadata.get(url);
        	if(imgSize == null || imgSize == IMAGE_SIZE.NORMAL){
        		super.downloadFailed(url, cache);
        	}else{
        		synchronized(mRequestLock){
        			if(mRequests != null){
        				ArrayList<Request> requestList = mRequests.remove(url);
        				String originalUrl = requestOriginalUrl.remove(url);
                    	requestImageSizeMetadata.remove(url);
        				if(requestList != null){
		                	for(Request r: requestList){
		                		if(!r.isCancelled()) {
		                			// The resubmit goes through the singleton and passes the same
		                			// Request, so the client sees only the final result, never the
		                			// failed sizes.
		                			AssetManager.getInstance().getBitmapForUrl(originalUrl, r.mClient, getReducedSize(imgSize), r);
		                		}
		                    }
        				}
        			}
        		}
        	}
        }
        
    }

    /**
     * Handler whose key is a URL and whose cache key is the local file path that DownloadCache
     * returns; that path is passed to getResultOnSuccess.
     */
    private abstract static class DownloadCacheRequestCacheHandler<T> extends SingleRequestCacheHandler<String, T> {
        public DownloadCacheRequestCacheHandler(boolean progressEnabled, GVRContext mContext){
            super(progressEnabled, mContext);
        }

        @Override
        protected void getAsync(final String identifier) {
            DownloadCache.getInstance().getFileForUrl(identifier, new DownloadCache.DownloadHandler() {
                @Override
                public void onDownloadSuccessful(final String url, String cache) {
                    downloadSuccess(url, cache);
                }

                public void onDownloadFailed(final String url, String cache) {
                    Log.e(TAG, "DownloadCacheRequestCacheHandler Failed - url:"+url+"  cache:"+cache);
                    // Pending requests are failed first; the analytics report sends the requested
                    // identifier rather than the URL from the callback.
                    downloadFailed(url, cache);
                	AnalyticsServerProxy aSP = AnalyticsServerProxy.getInstance();
					if(aSP != null) {
						aSP.sendGeneralClientError(null, "Failed to download asset", identifier);
					}
                }

                @Override
                public void onDownloadProgress(int progress, int max) {
                    // Both subclasses in this class pass false, so download progress is not
                    // forwarded for them.
                    if(mProgressEnabled) {
                        synchronized (mRequestLock) {
                            if(mRequests != null) {
                                ArrayList<Request> requestList = mRequests.get(identifier);

                                if(requestList != null) {
                                    for(Request r : requestList) {
                                        r.onAssetProgress(progress, max);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Core of every handler: mCache holds finished assets, and mRequests holds the requests
     * waiting on each key. The first request for a key calls getAsync, and the subclass later
     * calls downloadSuccess or downloadFailed once for that key.
     */
    private abstract static class SingleRequestCacheHandler<K, T> {

        protected GVRContext mContext;
        protected boolean mProgressEnabled;

        /**
         * mRequestLock guards the pending map. mDestroyLock is held while a result is built, so
         * onDestroy waits for a load in progress.
         */
        protected final Object mRequestLock = new Object();
        protected final Object mDestroyLock = new Object();

        protected HashMap<K, T> mCache = new HashMap<K, T>();
        protected HashMap<K, ArrayList<Request>> mRequests = new HashMap<K, ArrayList<Request>>();

        /**
         * Set once by onDestroy and never cleared, so a destroyed handler ignores any later
         * results.
         */
        private boolean mDestroyed = false;

        /**
         * Does nothing by default, so a subclass that does not override it never completes its
         * requests.
         */
        protected void getAsync(K identifier) {
        }

        public T getFromCacheSync(K identifier) {
            if(identifier != null && mCache.containsKey(identifier)) {
                return mCache.get(identifier);
            }
            return null;
        }

        public Request getFromUrl(K identifier, AssetManagerClient client) {
            return getFromUrl(identifier, client, null);
        }

        /**
         * A null key fails at once. A cached key is delivered on the framework thread. Otherwise
         * the request joins the pending list, and only the call that creates that list starts a
         * fetch. A null client is not queued, but it still starts or shares a fetch, which
         * preloads the cache.
         */
        public Request getFromUrl(K identifier, AssetManagerClient client, Request ret) {
            if(ret == null){
                ret = new Request(identifier, client);
            }

            if(identifier == null) {
                if(client!=null) {
                    ret.onAssetRequestFailure(null);
                }
            }else if(mCache.containsKey(identifier) == true){
                if(client!=null) {
                    onAssetReady(ret, identifier);
                }
            } else {
                boolean shouldGet = false;
                ArrayList<Request> requestList;
                synchronized (mRequestLock) {
                    requestList = mRequests.get(identifier);

                    if(requestList == null) {
                        requestList = new ArrayList<Request>();
                        shouldGet = true;
                        mRequests.put(identifier, requestList);
                    }

                    if(client!=null) {
                        requestList.add(ret);
                    }
                }

                // getAsync is called after the lock is released, so a subclass that finishes
                // synchronously can take mRequestLock again without waiting on another thread.
                if(shouldGet){
                    getAsync(identifier);
                }
            }

            return ret;
        }

        /**
         * Posts to the framework thread and reads mCache only when the posted task runs. A
         * destroyed handler posts nothing.
         */
        protected void onAssetReady(Request r, final K identifier) {
            synchronized (mDestroyLock) {
                if (!mDestroyed) {
                    final Request rF = r;
                    mContext.runOnTheFrameworkThread(new Runnable() {
                        @Override
                        public void run() {
                            rF.onAssetReady(identifier, mCache.get(identifier));
                        }
                    });
                }
            }
        }

        /**
         * Builds the asset while holding the destroy lock, then under the request lock stores it
         * and notifies every pending request. A null asset is routed to downloadFailed, with the
         * cache key converted to a string for logging.
         */
        protected void downloadSuccess(K identifier, K cacheIdentifier) {
            synchronized (mDestroyLock) {
                if (!mDestroyed) {
                    final T asset = getResultOnSuccess(identifier, cacheIdentifier);
                    if (asset == null){
                        Log.d("DEBUGGG", "BROKEN");
                        downloadFailed(identifier, String.valueOf(cacheIdentifier));
                        return;
                    }

                    synchronized (mRequestLock) {
                        if (mDestroyed) {
                            if (asset != null) {
                                onDestroyFromCache(asset);
                            }

                            return;
                        }

                        mCache.put(identifier, asset);

                        if (mRequests != null) {
                            ArrayList<Request> requestList = mRequests.get(identifier);

                            if (requestList != null) {
                                for (Request r : requestList) {
                                    onAssetReady(r, identifier);
                                }
                            }

                            // Removing the key means the next request for it is served from mCache
                            // instead of waiting.
                            mRequests.remove(identifier);
                        }
                    }
                }
            }
        }

        /**
         * Unlike success, failure calls each pending request directly on the calling thread rather
         * than posting to the framework thread, then removes the key so a later request can try
         * again.
         */
        protected void downloadFailed(K identifier, String cache) {
        	 Log.e(TAG, "SingleRequestCacheHandler - downloadFailed - cacheIdentifier:"+cache);
            synchronized (mRequestLock) {
                if(mRequests != null) {
                    ArrayList<Request> requestList = mRequests.get(identifier);

                    if(requestList != null) {
                        for(Request r : requestList) {
                            r.onAssetRequestFailure(identifier);
                        }
                    }

                    mRequests.remove(identifier);
                }
            }
        }

        public SingleRequestCacheHandler(boolean progressEnabled, GVRContext mContext) {
            this.mProgressEnabled = progressEnabled;
            this.mContext = mContext;
        }

        public void onDestroyFromCache(T resource){

        }

        /**
         * Frees each cached asset through onDestroyFromCache and cancels every pending request, so
         * late results produce no callbacks.
         */
        public void onDestroy() {
            synchronized (mDestroyLock) {
                synchronized (mRequestLock) {
                    mDestroyed = true;

                    for (Map.Entry<K, T> entry : mCache.entrySet()) {
                        T resource = entry.getValue();

                        if (resource != null) {
                            onDestroyFromCache(resource);
                        }
                    }

                    mCache.clear();

                    for (Map.Entry<K, ArrayList<Request>> entry : mRequests.entrySet()) {
                        ArrayList<Request> requestList = entry.getValue();

                        for (Request r : requestList) {
                            r.cancel();
                        }
                    }

                    mRequests.clear();
                }
            }
        }

        /**
         * Returns the loaded asset for a finished fetch, or null to mark the request as failed.
         */
        public abstract T getResultOnSuccess(K identifier, K cacheIdentifier);

    }

    private static class TextureResourceCacheHandler extends ResourcesCacheRequestCacheHandler<GVRTexture> {


        private GVRContext mContext;
        public TextureResourceCacheHandler(GVRContext context, ExecutorService workerService) {
            super(false, context, workerService);
            mContext = context;
        }

        /**
         * Returns null when the stream is not a decodable image, which fails the request.
         */
        @Override
        protected GVRTexture createFromStream(InputStream stream){
            Bitmap bmp = BitmapFactory.decodeStream(stream);

            if (bmp != null) {
                GVRTexture asset = new GVRTexture(mContext);
                GVRBitmapTexture tex = new GVRBitmapTexture(mContext, bmp);
                asset.setImage(tex);
                return asset;
            }

            return null;
        }

    }

    private static class TextureResourceFileHandler extends ResourcesCacheRequestFileHandler<GVRTexture> {

        private GVRContext mContext;
        public TextureResourceFileHandler(GVRContext context, ExecutorService workerService) {
            super(false, context, workerService);
            mContext = context;
        }

        @Override
        protected GVRTexture createFromStream(InputStream stream){
            Bitmap bmp = BitmapFactory.decodeStream(stream);

            if (bmp != null) {
                GVRTexture asset = new GVRTexture(mContext);
                GVRBitmapTexture tex = new GVRBitmapTexture(mContext, bmp);
                asset.setImage(tex);
                return asset;
            }

            return null;
        }

        /**
         * Reads a file synchronously with the same decoding, outside the cache and request
         * tracking. It returns null when the file is missing or cannot be decoded.
         */
        public GVRTexture createFromLocalFile(String pathToFile){
            GVRTexture asset = null;
            InputStream stream = null;
            try {
                stream = new FileInputStream(pathToFile);
                asset = createFromStream(stream);
            } catch (FileNotFoundException e) {
				Log.e(TAG, "Loading thumbnail from local file not found:"+pathToFile);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return asset;
        }

    }

    /**
     * Renders an SVG at one tenth of its document size into a transparent ARGB_8888 bitmap. It
     * returns null when parsing fails, the file is missing, or the document has no width.
     */
    private static Bitmap getSVGFromFile(String file) {
        Bitmap image = null;

        File mFile = new File(file);
        FileInputStream is = null;

        try {
        	is = new FileInputStream(mFile);
            SVG svg;
            svg = SVG.getFromInputStream(is);
            
            if(svg.getDocumentWidth() != -1) {
            	// Example: a 1200 by 800 document gives a 120 by 80 bitmap. The render DPI and
            	// document size are scaled by the same factor so the drawing fills that rectangle.
            	float scaleFactor = 0.1f;
                image = Bitmap.createBitmap((int)Math.ceil(svg.getDocumentWidth() * scaleFactor),
                        (int)Math.ceil(svg.getDocumentHeight() * scaleFactor), Bitmap.Config.ARGB_8888);
                Canvas bitCanvas = new Canvas(image);
                bitCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                RectF mRect = new RectF(0,0, (float)(Math.ceil(svg.getDocumentWidth()) * scaleFactor), (float)(Math.ceil(svg.getDocumentHeight()) * scaleFactor));
                svg.setRenderDPI(svg.getRenderDPI() * scaleFactor);
                svg.setDocumentWidth(svg.getDocumentWidth() * scaleFactor);
                svg.setDocumentHeight(svg.getDocumentHeight() * scaleFactor);
                svg.renderToCanvas(bitCanvas, mRect);
            }
        } catch(SVGParseException | FileNotFoundException ex) {
        	ex.printStackTrace();
        } finally {
			if (is != null) {
			     try {
			    	 is.close();
			     } catch (IOException e) {
			            e.printStackTrace();
			     }
			}
        }

        return image;
    }
}
