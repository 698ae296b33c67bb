/*
 * Plays a video on meshes taken from a downloaded NVM model inside a GearVRf scene, behind one
 * MoviePlayer wrapper (Java or Exo) adapted to GVRVideoSceneObjectPlayer. preloadNvm fetches the
 * model through AssetManager, then on the framework thread builds either one shared video object
 * or two per-eye objects, attaches them and the model as children, and moves the head transform by
 * the model's eye offset. onReady combines the first positive video size, the model preload and
 * the player's prepare promise, waits for the primary object's render cache, and maps any failure
 * to an ErrorInterface. setVideoAsset must come before loadVideo's fallback and before the
 * preload, and startPlaying needs a loaded model; video objects stay disabled until the first
 * decoded frame after startPlaying. Player errors are passed on to registered OnErrorListeners.
 */
package com.selrerel.androidclient;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.selrerel.mediaplayer.ExoMoviePlayer;
import com.selrerel.mediaplayer.JavaMoviePlayer;
import com.selrerel.mediaplayer.MoviePlayer;
import com.selrerel.serverapi.VendorContent;
import com.selrerel.serverapi.VideoAsset;
import com.selrerel.shaders.OESStereoShader;
import com.selrerel.shaders.StereoShader;
import com.selrerel.uicontrols.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRRenderData;
import org.gearvrf.GVRExternalTexture;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRMesh;
import org.gearvrf.GVRRenderPass;
import org.gearvrf.GVRShaderId;
import org.gearvrf.animation.GVRAnimationEngine;
import org.gearvrf.animation.GVROpacityAnimation;
import org.gearvrf.scene_objects.GVRVideoSceneObject;
import org.gearvrf.scene_objects.GVRVideoSceneObjectPlayer;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.joml.Vector3f;

/**
 * Implements MoviePlayer.OnErrorListener because both player factories register this view on the
 * wrapper they create, so raw player error codes come back here as onError(what, extra).
 */
public class MoviePlayerView extends View implements MoviePlayer.OnErrorListener {
    private static final String TAG = "MoviePlayerView";
    // called to validate a vendor use.
    private native String validateVendor( String vendorID );
    static {
        // Runs once when the class is initialized, before any instance exists, so validateVendor
        // can be bound; if the library cannot be found, loading this class fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("movieplayer_jni");
    }

    /**
     * Selects between two render setups. When true, objects use a Texture or
     * StereoShader.Horizontal material built here, and getCurrentFPS reads object 0. When false,
     * each object's own OES external texture is moved into an OES or OESStereoShader material, and
     * FPS comes from object 1.
     */
    private boolean useFPSFix = true;

    /**
     * Exception wrapper to allow us to query the VideoPlayer's media error.
     */
    public static class VideoSteamException implements ErrorInterface {
        /**
         * Raw codes from the player's error callback or from MoviePlayer.MediaError, copied
         * unchanged.
         */
        public int what, extra;
        VideoSteamException( int w,int e ) {
            what = w;
            extra = e;
        }

        @Override
        public String getErrorMessage() {
            // Formats the two codes as given; for example, what 1 and extra -1004 produce "Media
            // Player Error - what: 1, extra: -1004".
            return String.format("Media Player Error - what: %d, extra: %d", what, extra);
        }
    }

    /**
     * Rejection value put on the preload promise when prepare returns false or throws while that
     * promise is still pending.
     */
    public static class VideoPrepareException extends SimpleError {
        VideoPrepareException( String message ) {
            super(message);
        }
    }

    /**
     * Rejection value for preloadNvm when fetching the model, building the objects or loading the
     * model's async assets fails.
     */
    public static class PreloadNVMException extends SimpleError {
        PreloadNVMException( String message ) {
            super(message);
        }
    }

    /**
     * Supplies the vendor ID to validateVendorKey, which only reads it when mStreamEncrypted is
     * also true.
     */
    private VendorContent mVendorContent = null;

    /**
     * if video source is encrypted, this should be set to true so the vendor
     * is validated when the stream is set on the player.
     */
    private boolean mStreamEncrypted = false;

    /**
     * NVM model holding the video meshes of the experience.
     */
    private NVMModel mNvmModel = null;

    /**
     * List of display objects used to draw/display video output
     */
    private ArrayList<GVRVideoSceneObject> mVideoObjects = new ArrayList<>();
    /**
     * The left-eye object in the two-mesh case, or the single shared object otherwise; onReady
     * waits for its render cache. It stays null until the preload has built the objects.
     */
    private GVRVideoSceneObject mPrimaryVideoObject;

    /**
     * Guards mFadeAnimations. Java monitors are reentrant, so startFadeAnimation and
     * resetFadeAnimation can call stopFadeAnimations while already holding this lock.
     */
    private final Object mVideoFadeLock = new Object();
    private ArrayList<GVROpacityAnimation> mFadeAnimations = new ArrayList<>();

    /**
     * Object responsible for maintaining the video stream.
     * Wraps either a {@link JavaMoviePlayer} or an {@link ExoMoviePlayer}.
     */
    private GVRVideoSceneObjectPlayer<?> mMediaPlayer;

    /**
     * Package-visible. Provides the mono or stereo display mode for the shader choice, the model
     * URL, and the streaming URL that loadVideo falls back to.
     */
    VideoAsset mVideoAsset;
    /**
     * Passed to AssetManager together with the model path when the model is requested.
     */
    private String mExperienceId;
    private String mVideoPath = null;

    /**
     * Copied from the asset's model URL by setVideoAsset; used as the request URL and quoted in
     * rejection messages.
     */
    private String mModelNVMPath = null;

    /**
     * Receives download progress; cleared in onDestroy, and every use checks it for null.
     */
    private OnNvmDownloadProgress nvmProgressListener = null;
    /**
     * Handed to the model before load() starts, or straight away by setNvmLoadProgressListener if
     * the model already exists.
     */
    private NVMModel.OnNVMLoadingListener nvmLoadProgressListener = null;

    /**
     * Set when a model request is sent, so a later preloadNvm that creates a new deferred does not
     * send a second request. onReady clears it together with a rejected promise to allow a retry.
     */
    private boolean mNvmPreloading = false;

    /**
     * Created only in the constructor and resolved the first time the player reports a positive
     * width and height. Later onReady calls therefore find it already resolved.
     */
    private DeferredObject<Void,ErrorInterface,Void> mVideoSizeDetermined;
    /**
     * The interface for the movie player
     */
    private MoviePlayer mPlayerWrapper;
    /**
     * Set by onReady and cleared by stop and pause. startPlaying passes it to the player, so a
     * stop or pause between onReady and startPlaying keeps playback from starting automatically.
     */
    private boolean mPlayWhenReady = false;
    /**
     * Guards the two cancelable callbacks, so that stop's cancel and a callback's body never run
     * at the same time.
     */
    private final Object mStartPlayingLock = new Object();
    private CancelableDoneCallback mCurrentCancelableCallback;
    private CancelableFailCallback mCurrentCancelableFailCallback;

    /**
     * Each factory also creates mPlayerWrapper and registers this view for its errors, so the
     * wrapper is non-null once construction finishes. The size listener is attached here, before
     * any loadVideo or prepare, so no size report is missed.
     */
    public MoviePlayerView( GVRContext gvrContext, boolean useExoPlayer ) {
        super(gvrContext, 1, 1);

        if(!useExoPlayer) {

            this.mMediaPlayer = makeMediaPlayer();
        } else {
            this.mMediaPlayer = makeExoPlayer();
        }
        mVideoSizeDetermined = new DeferredObject<>();
        mMediaPlayer.addOnVideoSizeChangedListener(new GVRVideoSceneObjectPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                Log.d("DEBUGGG","Size Changed: "+width+", "+height);
                // Sizes of zero are ignored. The isPending check stops a second size report (for
                // example 1920x1080 followed by 3840x2160) from resolving the deferred again,
                // because a DeferredObject can only be settled once.
                if(width > 0 && height > 0) {
                    if(mVideoSizeDetermined.isPending()) {
                        mVideoSizeDetermined.resolve(null);
                    }
                }
            }
        });
    }

    /**
     * Picks index 0 with the FPS fix and index 1 without it, and returns 0 when that index does
     * not exist. This happens before the preload has built objects, or without the fix when only
     * one shared object was made.
     */
    public float getCurrentFPS() {
        int index = useFPSFix ? 0 : 1;
        return mVideoObjects.size() > index && mVideoObjects.get(index) != null
                ? mVideoObjects.get(index).getCurrentFPS()
                : 0f;

    }


    /**
     * Call to asynchronously preload the NVM model and configure player to handle
     * async assets.
     */
    private DeferredObject<Void, ErrorInterface, Void> mPreloadDeferredPromise;
    /**
     * Synchronized, so callers get one shared deferred: the first call creates it and sends the
     * request, and later calls get the same promise whether it is pending, resolved or rejected,
     * until onReady drops a rejected one. The promise resolves only after the model's async assets
     * have loaded as well, not just after the download.
     */
    public synchronized Promise preloadNvm() {
        if(mPreloadDeferredPromise != null) {
            return mPreloadDeferredPromise.promise();
        }

        mPreloadDeferredPromise = new DeferredObject<>();
        if(!mNvmPreloading) {
            mNvmPreloading = true;
            AssetManager.AssetManagerClient client = new AssetManager.AssetManagerClient() {
                @Override
                public void onAssetReady(Object k, Object v) {
                    // Treats the delivered value as an NVMModel. The call with 100 and -1 tells
                    // the download listener the fetch is complete; it is not a byte count.
                    mNvmModel = (NVMModel) v;
                    if(nvmProgressListener != null) {
                        nvmProgressListener.updateProgress(100,-1);
                    }
                    /**
                     * We'll set MoviePlayer as the parent of both the left and right eyes
                     * video mesh. Each video mesh is masked for its respective eye.
                     */
                    MoviePlayerView.this.getGVRContext().runOnTheFrameworkThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The loading listener is attached before load() so the listener
                                // can receive the model's load progress from the start.
                                mNvmModel.setNVMLoadingListener(nvmLoadProgressListener);
                                // The delegate will be called when async assets (i.e. textures) are downladed..
                                Promise<MultipleResults,OneReject,MasterProgress> loadPromise = mNvmModel.load();
                                GVRMesh leftVideoMesh = mNvmModel.getLeftVideoMesh();
                                GVRMesh rightVideoMesh = mNvmModel.getRightVideoMesh();

                                // Mesh fallback: a missing right mesh reuses the left one. If both
                                // are missing, the common mesh serves both eyes. For example, a
                                // model with only a left mesh ends up with equal references, which
                                // selects the single-object branch below.
                                if(rightVideoMesh == null) {
                                    rightVideoMesh = leftVideoMesh;
                                }

                                if(leftVideoMesh == null && rightVideoMesh == null) {
                                    leftVideoMesh = mNvmModel.getCommonVideoMesh();
                                    rightVideoMesh = leftVideoMesh;
                                }

                                GVRShaderId shader;
                                // Configure shader
                                if(useFPSFix) {
                                    // MONO display uses a plain texture shader. Any other display
                                    // mode uses the horizontal stereo variant. The OES forms below
                                    // are used when sampling the decoder's external texture
                                    // directly.
                                    shader = (mVideoAsset.mDisplay == VideoAsset.Display.MONO) ?
                                            GVRMaterial.GVRShaderType.Texture.ID :
                                            StereoShader.Horizontal.ID;

                                } else {
                                    shader = (mVideoAsset.mDisplay == VideoAsset.Display.MONO) ?
                                            GVRMaterial.GVRShaderType.OES.ID :
                                            OESStereoShader.Horizontal.ID;
                                }


                                // The same material instance is given to every object created
                                // below, so in the two-eye case both eyes share its texture and
                                // uniforms.
                                GVRMaterial material = new GVRMaterial(getGVRContext(), shader);

                                // Create the video object(s)
                                if(leftVideoMesh != rightVideoMesh) {
                                    GVRVideoSceneObject left;
                                    GVRVideoSceneObject right;
                                    if(useFPSFix) {
                                        left = new GVRVideoSceneObject(getGVRContext(), leftVideoMesh, mMediaPlayer, material);
                                    } else {
                                        // Without the fix, the object makes its own external
                                        // texture. That texture is moved into the stereo material,
                                        // and the material then replaces the object's default one.
                                        left = new GVRVideoSceneObject(getGVRContext(), leftVideoMesh, mMediaPlayer, 1);
                                        material.setMainTexture(left.getRenderData().getMaterial().getMainTexture());
                                        left.getRenderData().setMaterial(material);
                                    }

                                    // Only the left object is always built with the player, so it
                                    // becomes the primary object whose render cache onReady waits
                                    // on.
                                    mPrimaryVideoObject = left;

                                    // With depth testing off, draw order alone decides what covers
                                    // what, which is why the rendering order set below matters.
                                    left.getRenderData().setDepthTest(false);
                                    left.getRenderData().setAlphaBlend(false);
                                    left.getRenderData().setCullFace(GVRRenderPass.GVRCullFaceEnum.None);
                                    // The model below is given GearVRf's BACKGROUND order, which
                                    // is 1000. So 999 draws the video before the model when the
                                    // model has an alpha mask, and 1001 draws it after the model
                                    // otherwise.
                                    if(mNvmModel.hasAlphaMask()) {
                                        left.getRenderData().setRenderingOrder(999);
                                    } else {
                                        left.getRenderData().setRenderingOrder(1001);
                                    }

                                    // left eye only
                                    left.getRenderData().setRenderMask(1);
                                    // Starts disabled; showMovieWhenReady enables it only after a
                                    // decoded frame arrives, so no blank mesh is shown.
                                    left.setEnable(false);
                                    mVideoObjects.add(left);
                                    addChildObject(left);

                                    if(useFPSFix) {
                                        // With the fix, the right object gets no player and only
                                        // the shared material, so it shows whatever the left
                                        // object's player writes into that material.
                                        right = new GVRVideoSceneObject(getGVRContext(), rightVideoMesh, material);
                                    } else {
                                        // Without the fix, the right object reuses the left
                                        // object's external texture, so both eyes sample the
                                        // single decoded stream.
                                        right = new GVRVideoSceneObject(getGVRContext(), rightVideoMesh, mMediaPlayer, (GVRExternalTexture)left.getRenderData().getMaterial().getMainTexture(), 1);
                                        right.getRenderData().setMaterial(material);
                                    }

                                    right.getRenderData().setDepthTest(false);
                                    right.getRenderData().setAlphaBlend(false);
                                    // right eye only
                                    right.getRenderData().setRenderMask(2);
                                    right.getRenderData().setCullFace(GVRRenderPass.GVRCullFaceEnum.None);
                                    if(mNvmModel.hasAlphaMask()) {
                                        right.getRenderData().setRenderingOrder(999);
                                    } else {
                                        right.getRenderData().setRenderingOrder(1001);
                                    }
                                    right.setEnable(false);
                                    mVideoObjects.add(right);
                                    addChildObject(right);
                                } else {
                                    GVRVideoSceneObject common;
                                    if(useFPSFix) {
                                        // The single-object branch builds and swaps the material
                                        // in the same way as the left object above, and becomes
                                        // the primary object.
                                        common = new GVRVideoSceneObject(getGVRContext(), leftVideoMesh, mMediaPlayer, material);
                                    } else {
                                        common = new GVRVideoSceneObject(getGVRContext(), leftVideoMesh, mMediaPlayer, 1);
                                        material.setMainTexture(common.getRenderData().getMaterial().getMainTexture());
                                        common.getRenderData().setMaterial(material);
                                    }
                                    mPrimaryVideoObject = common;
                                    common.getRenderData().setDepthTest(false);
                                    common.getRenderData().setCullFace( GVRRenderPass.GVRCullFaceEnum.None );

                                    if(mNvmModel.hasAlphaMask()) {
                                        common.getRenderData().setRenderingOrder(999);
                                    } else {
                                        common.getRenderData().setRenderingOrder(1001);
                                    }

                                    common.setEnable(false);

                                    mVideoObjects.add(common);
                                    addChildObject(common);
                                }

                                // Detaches the model from any earlier parent before it is added
                                // under this view, so it ends up with a single parent.
                                if( mNvmModel.getParent() != null ) {
                                    mNvmModel.getParent().removeChildObject(mNvmModel);
                                }
                                // Draws as background and stays hidden until startPlaying enables
                                // it.
                                mNvmModel.getRenderData().setRenderingOrder(GVRRenderData.GVRRenderingOrder.BACKGROUND);
                                mNvmModel.setEnable(false);

                                // Add to the scene
                                addChildObject(mNvmModel);

                                // Configure whether or not to use positional tracking
                                getGVRContext().usePositionalTracking(mNvmModel.mUsePositionalTracking);

                                // Copies the model's eye offset into the head transform; for
                                // example, (0, 1.6, 0) lifts the head 1.6 units. onDisappear
                                // resets this transform.
                                Vector3f eyeOffset = mNvmModel.getEyeOffset();
                                getGVRContext().getMainScene().getMainCameraRig().getHeadTransformObject().getTransform().setPositionX(eyeOffset.get(0));
                                getGVRContext().getMainScene().getMainCameraRig().getHeadTransformObject().getTransform().setPositionY(eyeOffset.get(1));
                                getGVRContext().getMainScene().getMainCameraRig().getHeadTransformObject().getTransform().setPositionZ(eyeOffset.get(2));

                                // The preload resolves only when every async asset succeeds. Any
                                // single rejection rejects the preload with the model path in the
                                // message.
                                loadPromise.then(new DoneCallback<MultipleResults>() {
                                    @Override
                                    public void onDone(MultipleResults multipleResults) {
                                        mPreloadDeferredPromise.resolve(null);
                                    }
                                }, new FailCallback<OneReject>() {
                                    @Override
                                    public void onFail(OneReject oneReject) {
                                        mPreloadDeferredPromise.reject(new PreloadNVMException("Failed to load async assets "+mModelNVMPath));
                                    }
                                });

                            } catch( Exception e ) {
                                e.printStackTrace();
                                // An exception while building rejects the promise instead of
                                // leaving it pending forever, so onReady still settles.
                                mPreloadDeferredPromise.reject(new PreloadNVMException("Exception thrown loading NVM: "+e.getLocalizedMessage()));
                            }
                        }
                    });
                }

                @Override
                public void onAssetRequestFailure(Object k) {
                    Log.d(TAG, "Failed to get asset for url: "+k);
                    // Rejects with the model path. mNvmPreloading stays true, so only onReady's
                    // reset lets a new request go out.
                    mPreloadDeferredPromise.reject(new PreloadNVMException("Failed to fetch nvm: "+mModelNVMPath));
                }

                @Override
                public void onAssetProgress(int cur, int max) {
                    // Passes on the raw current and maximum values; the (100, -1) completion call
                    // comes from onAssetReady.
                    if(nvmProgressListener != null) {
                        nvmProgressListener.updateProgress(cur,max);
                    }
                }
            };

            // Request asset
            AssetManager.getInstance().getNVMModelForUrl(getGVRContext(), mExperienceId, mModelNVMPath, client);
        }

        return mPreloadDeferredPromise.promise();
    }

    /**
     * Sets the ID of the active video experience.
     **/
    public void setExperienceId( String id ) {
        mExperienceId = id;
    }

    /**
     * Sets the video asset and takes the NVM model path from it.
     */
    public void setVideoAsset( VideoAsset va ) {
        mVideoAsset = va;

        // A null asset is stored but leaves the previous model path unchanged.
        if(mVideoAsset != null) {
            mModelNVMPath = mVideoAsset.mModelUrl;
        }
    }

    public void setVendorContent( VendorContent vc ) { mVendorContent = vc; }

    public void encryptStream( boolean val ) {
        mStreamEncrypted = val;
    }

    /**
     * When providing encrypted video streams to the MoviePlayer it needs the contextual
     * vendor information. This method validates it with the underlying native library.
     *
     * @return validation result (null if nothing to validate)
     */
    private String validateVendorKey() {
        // Returns null unless a vendor is set and encryption is on. Only setMovieUri receives the
        // result, so assets loaded from a descriptor never use it.
        if( mVendorContent != null && mStreamEncrypted ) {
            return validateVendor( mVendorContent.getVendorId() );
        }
        return null;
    }

    /**
     * Load a video by passing in the path of the video asset.
     * @param path Absolute path to a video asset on the file system.
     *             If the path doesn't exist, the streaming URL of the video asset
     *             is used instead.
     *
     * Video assets will be loaded inside the assets folder:
     *
     *      loadVideo("assets://"+filePath);
     */
    public void loadVideo( String path ) {
        // Any path that is not an existing file is replaced by the asset's streaming URL, and that
        // includes a non-file URL string. This makes mVideoAsset required whenever the given path
        // is missing.
        File videoFile =(path != null) ? new File(path) : null;
        if(videoFile == null || !videoFile.exists()) {
            path = mVideoAsset.getStreamingUrl();
        }

        mVideoPath = path;
        // Resets the wrapper before setting the new source so the previous stream is dropped
        // first.
        mPlayerWrapper.reset();

        if(!path.startsWith("assets://")) {
            mPlayerWrapper.setMovieUri(Uri.parse(path), validateVendorKey());
        } else {
            try {
                path = path.substring("assets://".length());
                AssetFileDescriptor fd = getGVRContext().getContext().getAssets().openFd(path);

                // Android N (API 24) and later use setMovieAsset; older versions use setMovieFile,
                // both with the same descriptor. The descriptor is closed right afterwards. An
                // IOException is only logged and leaves the player reset with no source.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    mPlayerWrapper.setMovieAsset(fd);
                } else {
                    mPlayerWrapper.setMovieFile(fd);
                }
                fd.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public MoviePlayer getMoviePlayer() {
        // Delegating methods like this one use mPlayerWrapper, which onDestroy and the Java
        // adapter's release set to null, so they must not be called after that.
        return mPlayerWrapper;
    }

    /**
     * Adds a listener invoked when playback starts.
     */
    public void addOnPlayStartedListener(MoviePlayer.OnPlayStartedListener listener) {
        mPlayerWrapper.addOnPlayStartedListener(listener);
    }

    public void setNvmDownloadProgressListener( OnNvmDownloadProgress progressListener ) {
        nvmProgressListener = progressListener;
    }

    /**
     * Applies the listener to an existing model at once; otherwise the preload attaches it before
     * load() runs.
     */
    public void setNvmLoadProgressListener( NVMModel.OnNVMLoadingListener loadProgressListener ) {
        nvmLoadProgressListener = loadProgressListener;

        if(mNvmModel != null) {
            mNvmModel.setNVMLoadingListener(nvmLoadProgressListener);
        }
    }

    public void addOnPlayCompletedListener(MoviePlayer.OnPlayCompletedListener listener) {
        mPlayerWrapper.addOnPlayCompletedListened(listener);
    }

    public void addOnBufferingUpdatedListener(MoviePlayer.OnBufferingUpdatedListener listener) {
        mPlayerWrapper.addOnBufferingUpdatedListener(listener);
    }

    @Override
    public boolean onBackPressed(){
        // Always reports the back press as handled after leaving the scene.
        popScene();
        return true;
    }

    @Override
    public void onDisappear() {
        // Undoes the eye offset that the preload applied to the head transform, then stops and
        // resets the player.
        getGVRContext().getMainScene().getMainCameraRig().getHeadTransformObject().getTransform().reset();
        stop();
        super.onDisappear();
    }

    @Override
    public void onDestroy() {
        // Teardown order: first the model and its listener, then pausing through the adapter, then
        // releasing the video objects, and last destroying the wrapper. Afterwards mMediaPlayer
        // and mPlayerWrapper are null, so playback methods must not be called again.
        if(mNvmModel != null) {
            mNvmModel.setNVMLoadingListener(null);
            removeChildObject(mNvmModel);
            mNvmModel = null;
        }

        // Pauses before the adapter is dropped and the objects that render its output are
        // released.
        mMediaPlayer.pause();
        mMediaPlayer = null;

        for(GVRVideoSceneObject obj : mVideoObjects) {
            removeChildObject(obj);
            obj.release();
        }

        if( mPlayerWrapper != null ) {
            mPlayerWrapper.destroy();
            mPlayerWrapper = null;
        }

        nvmProgressListener = null;
        nvmLoadProgressListener = null;

        setScene(null);
    }

    public void prepare() {
        try{
            // A false return or an exception rejects the pending preload promise with
            // VideoPrepareException, so onReady's combined promise fails. With no pending preload,
            // a false return is ignored and an exception is only printed.
            if( !mPlayerWrapper.prepare() && mPreloadDeferredPromise != null && mPreloadDeferredPromise.isPending() ) {
                mPreloadDeferredPromise.reject(new VideoPrepareException("Failed to prepare experience. URI: "+mVideoPath));
            }
        } catch( Exception e ) {
            if( mPreloadDeferredPromise != null && mPreloadDeferredPromise.isPending() ) {
                mPreloadDeferredPromise.reject(new VideoPrepareException("Exception thrown on .prepare() call: "+e.getLocalizedMessage()));
            }
            e.printStackTrace();
        }
    }

    private Promise<Void, MoviePlayer.MediaError, Void> preparePromise() {
        // Settles when the wrapper finishes preparing; its MediaError rejection is turned into
        // VideoSteamException by onReady.
        return mPlayerWrapper.preparePromise();
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void resume() {
        // Goes through the adapter, which for both player kinds sets play-when-ready to true on
        // the wrapper.
        mMediaPlayer.start();
    }

    private void showMovieWhenReady() {
        // One runnable is shared by all video objects. Whichever object first gets a new frame
        // triggers showMovieMesh once, and later callbacks do nothing. Showing is posted to the GL
        // thread after rendering.
        ConsumableRunnable runnable = new ConsumableRunnable() {
            @Override
            public void onRun() {
                MoviePlayerView.this.getGVRContext().runOnGlThreadPostRender(1,new Runnable() {
                    @Override
                    public void run() {
                        showMovieMesh();
                    }
                });
            }
        };

        for(GVRVideoSceneObject obj : mVideoObjects) {
            obj.setOnNextFrameCallback(runnable);
        }
    }

    /**
     * Resolves when the video size is known, the NVM model is loaded, the player
     * is prepared and the render cache of the primary video object is loaded.
     * On error, the promise is rejected with an {@link ErrorInterface}.
     */
    public Promise<MultipleResults,ErrorInterface,Void> onReady() {
        // Dropping a rejected preload lets preloadNvm send a new request; a pending or resolved
        // preload is reused as is.
        if(mPreloadDeferredPromise != null && mPreloadDeferredPromise.isRejected()) {
            // Discard a failed preload so it is requested again.
            mPreloadDeferredPromise = null;
            mNvmPreloading = false;
        }

        // Allows startPlaying to begin playback unless stop or pause clears this first.
        mPlayWhenReady = true;

        Promise nvmPromise = preloadNvm();
        Promise<Void,MoviePlayer.MediaError,Void> playerPromise = preparePromise();

        DeferredObject<Void,ErrorInterface,Void>nextFramePendingCheck = mVideoSizeDetermined;

        // First stage: waits for the video size, the model and prepare, then returns a promise
        // that resolves when the primary object's render cache has loaded. This requires the
        // activity's main object to be a MainActivity, which supplies the DeferredManager.
        Promise resumePendingCheck =  ((MainActivity) getGVRContext().getActivity().getMain())
                .getDeferredManager()
                .when(nextFramePendingCheck, nvmPromise, playerPromise)
                .then(new DonePipe<MultipleResults, Void, Void, Void>() {
                    @Override
                    public Promise<Void,Void,Void> pipeDone(MultipleResults multipleResults) {
                        final DeferredObject<Void, Void, Void> onReadyRenderCachePending = new DeferredObject<>();

                        if(mPrimaryVideoObject != null) {
                            mPrimaryVideoObject.loadRenderCache(new Runnable() {
                                @Override
                                public void run() {
                                    onReadyRenderCachePending.resolve(null);
                                }
                            });

                            return onReadyRenderCachePending;
                        }

                        return null;
                    }
                });

        // Ensure the scene objects are disabled until they are ready to do real
        // work.

        for(GVRVideoSceneObject obj : mVideoObjects) {
            // Disables the objects again so that on a replay they only appear after startPlaying's
            // first-frame callback.
            obj.setEnable(false);
        }

        // Second stage: combines prepare, the model and the first stage. Success passes the
        // results through, and failure is turned into a single ErrorInterface rejection.
        Promise<MultipleResults,ErrorInterface,Void> allMediaResources =  ((MainActivity) getGVRContext().getActivity().getMain())
                .getDeferredManager().when(playerPromise,nvmPromise,resumePendingCheck)
                .then(new DonePipe<MultipleResults, MultipleResults, ErrorInterface, Void>() {
                    @Override
                    public Promise<MultipleResults, ErrorInterface, Void> pipeDone(MultipleResults multipleResults) {
                        DeferredObject<MultipleResults,ErrorInterface,Void> deferredMediaReady = new DeferredObject<MultipleResults,ErrorInterface,Void>();
                        deferredMediaReady.resolve(multipleResults);
                        return deferredMediaReady.promise();
                    }
                }, new FailPipe<OneReject, MultipleResults, ErrorInterface, Void>() {
                    @Override
                    public Promise<MultipleResults, ErrorInterface, Void> pipeFail(OneReject oneReject) {
                        // ErrorInterface rejections such as PreloadNVMException or
                        // VideoPrepareException pass through unchanged. A MediaError becomes
                        // VideoSteamException with the same codes, so what 1, extra -110 reads
                        // "Media Player Error - what: 1, extra: -110". Anything else becomes a
                        // generic SimpleError.
                        Object reject = oneReject.getReject();
                        ErrorInterface errorInterface = null;
                        if(reject != null && reject instanceof ErrorInterface) {
                            errorInterface = (ErrorInterface)reject;
                        } else if(reject instanceof MoviePlayer.MediaError) {
                            MoviePlayer.MediaError mediaError = (MoviePlayer.MediaError)reject;
                            errorInterface = new VideoSteamException(mediaError.what,mediaError.extra);
                        } else {
                            errorInterface = new SimpleError("Unknown error occurred");
                        }

                        DeferredObject<MultipleResults,ErrorInterface,Void> deferredError = new DeferredObject<>();
                        deferredError.reject(errorInterface);
                        return deferredError.promise();
                    }
                });

        return allMediaResources;
    }

    public void startPlaying() {
        // Requires a loaded model. The model is animated in and enabled first, then the player is
        // told whether to play, and then the first-frame callback is armed to reveal the video.
        mNvmModel.animateIn();
        mNvmModel.setEnable(true);
        mPlayerWrapper.setPlayWhenReady(mPlayWhenReady);
        showMovieWhenReady();
    }

    private void showMovieMesh() {
        // Enables every video object; it runs on the GL thread through the runnable built in
        // showMovieWhenReady.
        for(GVRVideoSceneObject obj : mVideoObjects) {
            obj.setEnable(true);
        }
    }

    public boolean isPlaying() {
        // Returns false after onDestroy or the Java adapter's release, instead of calling a null
        // wrapper.
        return mPlayerWrapper != null && mPlayerWrapper.isPlaying();
    }

    /**
     * Stops the current video asset and resets the player.
     */
    public void stop() {
        // Clears the play flag first so a later startPlaying does not start playback
        // automatically. The cancelable callbacks are cancelled under their shared lock, so none
        // of them runs after stop returns.
        mPlayWhenReady = false;

        synchronized(mStartPlayingLock) {
            if(mCurrentCancelableCallback != null) {
                mCurrentCancelableCallback.cancel();
                mCurrentCancelableCallback = null;
            }

            if(mCurrentCancelableFailCallback != null) {
                mCurrentCancelableFailCallback.cancel();
                mCurrentCancelableFailCallback = null;
            }
        }

        // Pauses and stops only when the wrapper is playing, but always resets, so loadVideo and
        // prepare are needed again before playing.
        if (mPlayerWrapper.isPlaying()) {
            mMediaPlayer.pause();
            mPlayerWrapper.stop();
        }

        // Force the movie to be re-loaded.
        mPlayerWrapper.reset();
    }

    public void pause() {
        // Unlike stop, this does not reset the player, so resume continues from the same stream.
        mPlayWhenReady = false;

        if(mPlayerWrapper.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * The adapter reads the mPlayerWrapper field on every call, so after release sets it to null,
     * getPlayer returns null; only release and the two listener methods check for null.
     */
    private GVRVideoSceneObjectPlayer<MoviePlayer> makeMediaPlayer() {
        mPlayerWrapper = new JavaMoviePlayer(this.getGVRContext().getContext());
        mPlayerWrapper.addOnErrorListener(this);
        return new GVRVideoSceneObjectPlayer<MoviePlayer>() {
            @Override
            public MoviePlayer getPlayer() {
                return mPlayerWrapper;
            }

            @Override
            public void setSurface(Surface surface) {
                mPlayerWrapper.setSurface(surface);
            }

            @Override
            public void release() {
                if (mPlayerWrapper != null) {
                    mPlayerWrapper.destroy();
                    mPlayerWrapper = null;
                }
            }

            @Override
            public void pause() {
                // Both clears play-when-ready and pauses the wrapper, so playback stays stopped
                // until start sets the flag again.
                mPlayerWrapper.setPlayWhenReady(false);
                mPlayerWrapper.pause();
            }

            @Override
            public void start() {
                mPlayerWrapper.setPlayWhenReady(true);
            }

            @Override
            public void addOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
                if(mPlayerWrapper != null ) {
                    mPlayerWrapper.addOnVideoSizeChangedListener(listener);
                }
            }

            @Override
            public void removeOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
                if(mPlayerWrapper != null ) {
                    mPlayerWrapper.removeOnVideoSizeChangedListener(listener);
                }
            }

            @Override
            public int getVideoWidth() {
                return mPlayerWrapper.getVideoWidth();
            }

            @Override
            public int getVideoHeight() {
                return mPlayerWrapper.getVideoHeight();
            }

            @Override
            public boolean canReleaseSurfaceImmediately() {
                return false;
            }
        };
    }

    /**
     * Differs from the Java adapter: release does not set the field to null, pause only clears
     * play-when-ready, and the size listener methods do not check for null.
     */
    private GVRVideoSceneObjectPlayer<MoviePlayer> makeExoPlayer() {
        mPlayerWrapper = new ExoMoviePlayer(this.getGVRContext().getContext());
        mPlayerWrapper.addOnErrorListener(this);

        return new GVRVideoSceneObjectPlayer<MoviePlayer>() {
            @Override
            public MoviePlayer getPlayer() {
                return mPlayerWrapper;
            }

            @Override
            public void setSurface(Surface surface) {
                mPlayerWrapper.setSurface(surface);
            }

            @Override
            public void release() {
                mPlayerWrapper.release();
            }

            @Override
            public void pause() {
                mPlayerWrapper.setPlayWhenReady(false);
            }

            @Override
            public void start() {
                mPlayerWrapper.setPlayWhenReady(true);
            }
            @Override
            public void addOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
                mPlayerWrapper.addOnVideoSizeChangedListener(listener);
            }

            @Override
            public void removeOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
                mPlayerWrapper.removeOnVideoSizeChangedListener(listener);
            }
            @Override
            public int getVideoWidth() {
                return mPlayerWrapper.getVideoWidth();
            }

            @Override
            public int getVideoHeight() {
                return mPlayerWrapper.getVideoHeight();
            }

            @Override
            public boolean canReleaseSurfaceImmediately() {
                return false;
            }
        };
    }
    /**
     * Writes the "effect_ratio" float into the material of each video object. Before the preload
     * builds objects, the list is empty and nothing is set; with a shared material the same value
     * is written twice.
     */
    public void setFadeEffectRatio(float ratio){
        for(GVRVideoSceneObject obj : mVideoObjects) {
            obj.getRenderData().getMaterial().setFloat("effect_ratio", ratio);
        }
    }

    /**
     * Writes the "color" vec3 tint the same way, with one write per object into its current
     * material.
     */
    public void setFadeEffectTint(float r, float g, float b){
        for(GVRVideoSceneObject obj : mVideoObjects) {
            obj.getRenderData().getMaterial().setVec3("color", r, g, b);
        }
    }

    /**
     * Stops every animation this class started and clears the list, so a new fade starts from a
     * clean set.
     */
    public void stopFadeAnimations() {
        synchronized (mVideoFadeLock) {
            GVRAnimationEngine animEngine = GVRAnimationEngine.getInstance(getGVRContext());
            for (GVROpacityAnimation anim : mFadeAnimations) {
                animEngine.stop(anim);
            }
            mFadeAnimations.clear();
        }
    }

    /**
     * Replaces any running fades with one opacity animation per video object, built from the two
     * arguments and started immediately.
     */
    public void startFadeAnimation(float from, float to) {
        synchronized (mVideoFadeLock) {
            GVRAnimationEngine animEngine = GVRAnimationEngine.getInstance(getGVRContext());
            stopFadeAnimations();
            for (GVRVideoSceneObject obj : mVideoObjects) {
                GVROpacityAnimation anim = new GVROpacityAnimation(obj, from, to);
                animEngine.start(anim);
                mFadeAnimations.add(anim);
            }
        }
    }

    /**
     * Sets each object's material opacity directly, without taking the fade lock;
     * resetFadeAnimation calls it while holding that lock.
     */
    public void setVideoOpacity(float opacity) {
        for (GVRVideoSceneObject obj : mVideoObjects) {
            obj.getRenderData().getMaterial().setOpacity(opacity);
        }
    }

    public void resetFadeAnimation() {
        // Lock to avoid setting opacity while a fade animation is being started.
        synchronized(mVideoFadeLock) {
            // Stopping the animations first keeps a running fade from overwriting the opacity of 1
            // set next.
            stopFadeAnimations();
            setVideoOpacity(1);
        }
    }

    public void hideNvm() {
        // Only disables the model; the video objects keep their state.
        if (mNvmModel != null) {
            mNvmModel.setEnable(false);
        }
    }

    /**
     * Guarded by mErrorListenerLock. fireErrorListener iterates this list while holding the lock,
     * so a listener must not add or remove listeners from inside onError.
     */
    private ArrayList<OnErrorListener> mErrorListeners = new ArrayList<>();
    private final Object mErrorListenerLock = new Object();
    /**
     * Removes a listener previously attached to video player errors.
     */
    public void removeOnErrorListener(OnErrorListener errorListener) {
        synchronized(mErrorListenerLock) {
            mErrorListeners.remove(errorListener);
        }
    }

    public void addOnErrorListener(OnErrorListener errorListener) {
        synchronized (mErrorListenerLock) {
            mErrorListeners.add(errorListener);
        }
    }

    private void fireErrorListener(ErrorInterface err) {
        synchronized(mErrorListenerLock) {
            for(OnErrorListener listener : mErrorListeners) {
                listener.onError(err);
            }
        }
    }

    /**
     * Native video player error listener
     */
    @Override
    public void onError(int what, int extra) {
        // Wraps the player's raw codes and calls each registered listener, while holding the
        // listener lock, on the thread that reported the error.
        fireErrorListener(new VideoSteamException(what,extra));
    }

    /**
     * Receives every player error as an ErrorInterface, separately from the rejections of
     * onReady's promise.
     */
    public interface OnErrorListener {
        void onError(ErrorInterface exception);
    }

    public static interface ErrorInterface {
        String getErrorMessage();
    }

    /**
     * Carries a fixed message; used for the generic case in onReady's failure mapping and as the
     * base of the prepare and preload errors.
     */
    public static class SimpleError implements ErrorInterface {
        String errorMessage;

        SimpleError( String message ) {
            errorMessage = message;
        }
        @Override
        public String getErrorMessage() {
            return errorMessage;
        }
    }


    /**
     * Shares its lock with whoever cancels it, so cancel and onFail are serialized: once cancel
     * returns, the body no longer runs. cancel waits if the body is already running.
     */
    private abstract class CancelableFailCallback<K> implements FailCallback<K> {
        private boolean mIsCanceled = false;

        private final Object lock;

        CancelableFailCallback( Object lock ) {
            this.lock = lock;
        }

        @Override
        public void onFail(K k) {
            // Runs only if not canceled.
            synchronized(lock) {
                if(!mIsCanceled) {
                    onDoneUncancelled(k);
                }
            }
        }

        public void cancel() {
            synchronized(lock) {
                mIsCanceled = true;
            }
        }

        public abstract void onDoneUncancelled(K k);
    }


    /**
     * Works the same way for done results, using the mStartPlayingLock that stop takes. The
     * MultipleResults argument is not passed to the body.
     */
    private abstract class CancelableDoneCallback implements DoneCallback<MultipleResults> {
        private boolean mIsCanceled = false;

        private final Object lock;

        CancelableDoneCallback( Object lock ) {
            this.lock = lock;
        }

        @Override
        public void onDone(MultipleResults multipleResults) {
            // Runs only if not canceled.
            synchronized(lock) {
                if(!mIsCanceled) {
                    onDoneUncancelled();
                }
            }
        }

        public void cancel() {
            synchronized(lock) {
                mIsCanceled = true;
            }
        }

        public abstract void onDoneUncancelled();
    }


    /**
     * Receives the raw current and maximum values from AssetManager, plus (100, -1) once the model
     * has arrived.
     */
    public static interface OnNvmDownloadProgress {
        void updateProgress( int cur, int max );
    }

    /**
     * The synchronized run guarantees that onRun executes at most once, even when several video
     * objects fire their frame callbacks on different threads.
     */
    private static abstract class ConsumableRunnable implements Runnable {
        private boolean mHasRun = false;

        @Override
        public synchronized void run() {
            if(!mHasRun) {
                mHasRun = true;
                onRun();
            }
        }

        public abstract void onRun();
    }
}
