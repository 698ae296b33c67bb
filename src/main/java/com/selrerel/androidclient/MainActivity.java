/*
 * Starts the VR app when the framework calls onInit: it sets up a deferred manager that runs
 * callbacks on the framework thread, initialises Platform and the scene manager, and then reads
 * the launching Intent's "action" extra. That extra chooses between playing one video directly and
 * pushing the root menu scene. Each direct-launch path builds a SequencedScene holding one
 * MovieSequencedEvent and reports back to the calling activity through setResult; the downloaded
 * and packaged paths also finish the activity. Each frame, onStep runs and drops the completion
 * checks registered through addCompletionCallbackCheck under a shared lock, and it forces garbage
 * collection every so often. Battery and wireless updates are passed to the root scene, which
 * exists only on the default launch path.
 */
package com.selrerel.androidclient;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;

import com.selrerel.Platform;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.CachedExperienceArray;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.serverapi.VideoAsset;
import com.selrerel.uicontrols.Scene;
import com.selrerel.uicontrols.TextView;
import com.selrerel.utils.CompletionCollectionCallback;
import com.selrerel.utils.FrameworkDeferredManager;
import com.selrerel.utils.FrameworkDeferredObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gearvrf.GVRCameraRig;
import org.gearvrf.GVRContext;
import org.gearvrf.GVRMain;
import org.gearvrf.GVRScene;
import org.gearvrf.GVRSceneObject;
import org.jdeferred.DeferredManager;

/**
 * Application main activity
 */

public class MainActivity extends GVRMain
{
    static private final String TAG = "MainActivity";
    private static final String OCULUS_APP_ID = "YOUR_OCULUS_APP_ID";
    /**
     * Number of onStep calls between forced collections. The counter must exceed this value, so a
     * collection runs on every 121st step.
     */
    private static final int STEPS_PER_GC = 120;

    /**
     * Values of the launching Intent's int "action" extra, read in onInit. Any other value,
     * including the -1 used when the extra is missing, shows the root scene instead.
     */
    public static final int LAUNCH_DIRECT_VIDEO = 1;
    public static final int LAUNCH_DIRECT_DOWNLOADED_VIDEO = 2;
    public static final int LAUNCH_DIRECT_PACKAGED_VIDEO = 3;

    private GVRContext mGVRContext;
    private GVRScene mAppScene;
    /**
     * Set only by the default branch of onInit. It stays null after a direct video launch, so the
     * status-forwarding methods below do nothing then.
     */
    private RootScene mRootScene = null;
    private DebugSocketServer mSocketServer;
    private DeferredManager mDeferredManager;

    /**
     * Every read and write of mCompletionChecks goes through this monitor, so additions and the
     * sweep in onStep never interleave.
     */
    private final Object mCompletionChecksLock = new Object();
    private ArrayList<CompletionCollectionCallback> mCompletionChecks =
            new ArrayList<>();

    // counter to trigger garbage collection every n steps:
    private int mStepGCCounter = 0;

    /**
     * No framework splash screen is shown, so the first scene pushed in onInit is the first thing
     * the user sees.
     */
    @Override
    public SplashMode getSplashMode()
    {
        return SplashMode.NONE;
    }

    @Override
    public void onInit(GVRContext gvrContext)
    {
        // store the GVRF instance
        mGVRContext = gvrContext;

        // initialize app singletons
        mDeferredManager = new FrameworkDeferredManager(new FrameworkDeferredObject.FrameworkRunnableHandler() {
            @Override
            public void runOnFramework(Runnable runnable) {
                // Hands every deferred callback to the framework thread, so promises resolved
                // through getDeferredManager call their handlers there instead of on the resolving
                // thread.
                getGVRContext().runOnTheFrameworkThread(runnable);
            }
        });
        Platform.init(gvrContext, OCULUS_APP_ID);

        mAppScene = mGVRContext.getMainScene();

        // disable the pick visibility bit
        mAppScene.setPickVisible(false);

        // init the scene manager:
        SceneManager.getInstance().setGVRScene(mAppScene);
        // Created before the launch switch on every path, so onDestroy can stop it even when a
        // direct launch returns early.
        mSocketServer = new DebugSocketServer(gvrContext.getActivity(), gvrContext, new org.mozilla.javascript.engine.RhinoScriptEngineFactory().getScriptEngine());

        // direct launch a video
        Intent intentExtras = mGVRContext.getActivity().getIntent();
        // getIntExtra returns -1 when "action" is absent, which falls through to the default
        // branch.
        int launchType = intentExtras.getIntExtra("action", -1);
        switch (launchType) {
            case LAUNCH_DIRECT_VIDEO:
                Experience exp = (Experience) intentExtras.getSerializableExtra("Experience");
                if (exp != null) {
                    SequencedScene vrScene = new SequencedScene(getGVRContext());
                    vrScene.setHasCursor(false);

                    // When a ChannelId is given, that channel's cached experiences become the
                    // queue handed to the movie event and its next-up handler. Without one, the
                    // queue stays null.
                    String playListId = intentExtras.getStringExtra("ChannelId");
                    CachedExperienceArray playlist = null;
                    if (playListId != null) {
                        playlist = ExperienceManager.getInstance().getExperiencesForChannel(playListId);
                    }
                    ArrayList<VideoAsset> videos = exp.getVideos();
                    // Only the first video of the experience is played.
                    VideoAsset asset = videos.get(0);
                    MovieSequencedEvent movieEvent = new MovieSequencedEvent(getGVRContext(), asset, exp, playlist, intentExtras.getStringExtra("origin"));
                    vrScene.queueEvent(movieEvent);

                    // The preview-complete message and the showPostRoll result are set only for a
                    // single non-live experience, so a playlist or a live stream ends without
                    // them. The activity is not finished here, so the message stays on screen.
                    if (playlist == null && !exp.isLive()) {
                        vrScene.setOnCompleteListener(new EventSequencer.OnSequenceComplete() {
                            @Override
                            public void onSequenceComplete() {
                                TextView textView = new TextView(getGVRContext(), 2.0f, 2.0f, getGVRContext().getContext().getResources().getText(R.string.preview_vr_complete).toString());
                                textView.setTextSize(4);
                                // Places the message 3.5 units in front of the camera and 0.3
                                // units up, facing the viewer.
                                textView.getTransform().setPositionZ(-3.5f);
                                textView.getTransform().setPositionY(0.3f);
                                textView.setTextColor(ContextCompat.getColor(getGVRContext().getContext(), R.color.nvrWhiteText));
                                textView.setGravity(Gravity.CENTER);
                                vrScene.pushCameraView(textView);
                                Intent resultData = new Intent();
                                resultData.putExtra("showPostRoll", true);
                                mGVRContext.getActivity().setResult(Activity.RESULT_OK, resultData);
                            }
                        });
                    }
                    SceneManager.pushScene(vrScene);
                }
                else {
                    // something went wrong if we got here:
                    Log.d(TAG, "Did not find experience in intent extras to launch directly.");
                    // Returning here also skips the clipping and background setup at the end of
                    // onInit.
                    return;
                }
                break;
            case LAUNCH_DIRECT_DOWNLOADED_VIDEO:
                ExperienceManager experienceManager = ExperienceManager.getInstance();
                Experience experience = null;
                Log.e(TAG, "launch downloaded video");
                // readCacheData must succeed before any lookup. When it returns false, the else
                // branch finishes the activity with status "not found".
                if(experienceManager.readCacheData(getGVRContext().getContext().getExternalCacheDir().getPath())) {
                    String id = intentExtras.getStringExtra("ID");
                    if (id != null) {
                        // Looks up the requested ID under the same channel key that the fallback
                        // lists downloads from.
                        experience = experienceManager.findExperience("000000000000000000000000", id);
                    }
                    // Also reached when an ID was given but no experience under that key matched
                    // it.
                    if(experience == null){
                        // fall back to the first downloaded experience
                        CachedExperienceArray downloads = experienceManager.getExperiencesForChannel("000000000000000000000000");
                        if(downloads != null && downloads.count() > 0) {
                            experience = downloads.get(0);
                        }
                    }
                    if(experience != null) {
                        SequencedScene vrScene = new SequencedScene(getGVRContext());
                        vrScene.setHasCursor(false);
                        ArrayList<VideoAsset> videos = experience.getVideos();
                        VideoAsset asset = videos.get(0);
                        MovieSequencedEvent
                                movieEvent = new MovieSequencedEvent(getGVRContext(), asset, experience, null, intentExtras.getStringExtra("origin"));
                        vrScene.queueEvent(movieEvent);
                        // Unlike the streamed path, completion always finishes the activity and
                        // returns status "complete".
                        vrScene.setOnCompleteListener(new EventSequencer.OnSequenceComplete() {
                            @Override
                            public void onSequenceComplete() {
                                Intent resultData = new Intent();
                                resultData.putExtra("status", "complete");


                                mGVRContext.getActivity().setResult(Activity.RESULT_OK, resultData);
                                mGVRContext.getActivity().finish();
                            }
                        });
                        SceneManager.pushScene(vrScene);
                    }
                    else{
                        // Both failure branches report status "not found" with RESULT_OK rather
                        // than a cancel code, so callers must read the status extra to tell
                        // success from failure.
                        Intent resultData = new Intent();
                        Log.e(TAG, "launch downloaded video exiting 1");

                        resultData.putExtra("status", "not found");
                        mGVRContext.getActivity().setResult(Activity.RESULT_OK, resultData);
                        mGVRContext.getActivity().finish();
                        return;
                    }
                }
                else{
                    Intent resultData = new Intent();
                    Log.e(TAG, "launch downloaded video exiting 2");

                    resultData.putExtra("status", "not found");
                    mGVRContext.getActivity().setResult(Activity.RESULT_OK, resultData);
                    mGVRContext.getActivity().finish();
                    return;
                }

                break;
            case LAUNCH_DIRECT_PACKAGED_VIDEO:
                launchDirectPackagedVideo(intentExtras);
                break;
            default:
                // show loading, and start up
                SceneManager.getInstance().showLoadingAnimation( 1.0f );
                mRootScene = new RootScene(getGVRContext());
                SceneManager.pushScene(mRootScene);
                break;
        }

        // maximize drawing distance
        GVRCameraRig rig = mAppScene.getMainCameraRig();
        rig.setNearClippingDistance(0.1f);
        rig.setFarClippingDistance(10000f);
        // An opaque black background for both eyes, applied only when onInit reaches the end
        // without an early return.
        rig.getLeftCamera().setBackgroundColor(0xFF000000);
        rig.getRightCamera().setBackgroundColor(0xFF000000);
    }

    /**
     * Tears down without assuming onInit ran. The scene root is cleared only if mAppScene was set,
     * and the socket server is stopped only if it exists. The references are then cleared, so
     * getDeferredManager returns null afterwards.
     */
    public void onDestroy()
    {
        if (mAppScene != null) {
            List<GVRSceneObject> children = mAppScene.getRoot().getChildren();
            for (GVRSceneObject sceneObj : children) {
                mAppScene.getRoot().removeChildObject(sceneObj);
            }
        }
        mDeferredManager = null;
        if (mSocketServer != null){
            mSocketServer.onDestroy();
        }
        mAppScene = null;
        mGVRContext = null;
        mRootScene = null;
    }

    private void launchDirectPackagedVideo(Intent intentExtras) {
        SequencedScene vrScene = new SequencedScene(getGVRContext());
        vrScene.setHasCursor(false);

        String videoName = intentExtras.getStringExtra("video");
        boolean videoAvailable = false;
        if (videoName != null && !videoName.isEmpty()) {
            try {
                // Lists only top-level asset names. An IOException leaves videoAvailable false, so
                // the "not available" result follows.
                List<String> assetList = Arrays.asList(mGVRContext.getContext().getResources().getAssets().list(""));
                videoAvailable = assetList.contains(videoName + ".nvm") && assetList.contains(videoName + ".mp4");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (videoAvailable) {
                String videoWithExtension = videoName + ".mp4";
                // The copy must happen before the cache path below is used as the asset URL.
                AssetManager.getInstance().copyLocalNVMAssetToCache(mGVRContext, videoWithExtension);
                String videoFullPath = mGVRContext.getContext().getCacheDir() + "/" + videoWithExtension;
                VideoAsset asset = new VideoAsset();
                // The bare name becomes the video id that MovieTracker receives when playback
                // starts.
                asset.mId = videoName;
                asset.mDisplay = VideoAsset.Display.STEREO;
                asset.mModelUrl = "assets://" + videoName + ".nvm";
                asset.mUrl = videoFullPath;
                MovieSequencedEvent
                        movieEvent = new MovieSequencedEvent(mGVRContext, asset, null, null, intentExtras.getStringExtra("origin"));
                vrScene.queueEvent(movieEvent);
                vrScene.setOnCompleteListener(new EventSequencer.OnSequenceComplete() {
                    @Override
                    public void onSequenceComplete() {
                        Intent resultData = new Intent();
                        resultData.putExtra("status", "complete");
                        mGVRContext.getActivity().setResult(Activity.RESULT_OK, resultData);
                        mGVRContext.getActivity().finish();
                    }
                });

                SceneManager.pushScene(vrScene);
            }
            else {
                Intent resultData = new Intent();
                // For example, the name "intro" yields the status "intro video not available".
                resultData.putExtra("status", videoName + " video not available");
                mGVRContext.getActivity().setResult(Activity.RESULT_OK, resultData);
                mGVRContext.getActivity().finish();
            }
        } else {
            // something went wrong if we got here:
            Intent resultData = new Intent();
            resultData.putExtra("status", "video not specified");
            mGVRContext.getActivity().setResult(Activity.RESULT_OK, resultData);
            mGVRContext.getActivity().finish();
        }
    }

    /**
     * Sets the internal battery icon state.
     *
     * @param level   	charge level
     * @param charging  if the battery is charging
     */
    public void updateBatteryStatus(int level, boolean charging)
    {
        // Does nothing unless the default launch created the root scene.
        if (mRootScene != null)
            mRootScene.updateBatteryStatus(level, charging);
    }

    /**
     * Sets the internal wireless icon state.
     *
     * @param strength  the wireless signal strength
     * @param connected if wifi is connected
     */
    public void updateWirelessStatus(int strength, boolean connected)
    {
        if (mRootScene != null)
            mRootScene.updateWirelessStatus(strength, connected);
    }

    /**
     * Sends a "back" tap tagged with the current scene's name to analytics, then lets that scene
     * decide. It returns false, meaning not handled, when no scene is current.
     */
    @Override
    public boolean onBackPress()
    {
        boolean result = false;
        Scene curScene =  SceneManager.getCurrentScene();
        if (curScene != null)
        {
            AnalyticsServerProxy
                .getInstance()
                .sendUIButtonTap("back", curScene.getName());
        }

        if (curScene != null)
            result = curScene.onBackPress();


        return result;
    }

    public void addCompletionCallbackCheck(CompletionCollectionCallback check){
        synchronized (mCompletionChecksLock){
            mCompletionChecks.add(check);
        }
    }


    @Override
    public void onStep()
    {
        super.onStep();

        // Callbacks run while the lock is held. A callback that adds a new check re-enters this
        // same monitor on the same thread, and the new check is appended beyond numChecks, so it
        // is first examined on the next step.
        synchronized (mCompletionChecksLock){
            ArrayList<Integer> removeIndices = null;
            int numChecks = mCompletionChecks.size();
            for (int i = 0; i < numChecks; i++){
                CompletionCollectionCallback check = mCompletionChecks.get(i);
                if (check.isComplete()){
                    if (removeIndices == null){
                        removeIndices = new ArrayList<>();
                    }
                    check.runOnComplete();
                    removeIndices.add(i);
                }
            }

            if (removeIndices != null){
                // Indices are removed from highest to lowest so that earlier removals never shift
                // positions still waiting to be removed. For example, finished checks at 1 and 3
                // remove 3 first, then 1.
                for(int j = removeIndices.size() - 1; j >= 0; j--){
                    int index = removeIndices.get(j);
                    // index is an int, so this calls remove(int), which removes by position rather
                    // than by object equality.
                    mCompletionChecks.remove(index);
                }
            }
        }

        // manually trigger garbage collection every n steps:
        mStepGCCounter++;
        // runFinalization runs pending finalizers before gc is requested.
        if (mStepGCCounter > STEPS_PER_GC){
            mStepGCCounter = 0;
            // trigger GC on Java side:
            System.runFinalization();
            System.gc();
        }
    }

    /**
     * Retrieves the application's DeferredManager instance
     *
     * @return DeferredManager instance
     */
    public DeferredManager getDeferredManager() {
        // Null before onInit and after onDestroy.
        return mDeferredManager;
    }

    /**
     * Shows/hides the downloading indicator image
     * @param show true to show the indicator, false to hide it
     */
    public void showDownloadingIndicator(boolean show)
    {
        // Relies on mRootScene, which only the default launch path creates.
        if(show == true) {
            mRootScene.showDownloading();
        }
        else
            mRootScene.hideDownloading();
    }


}
