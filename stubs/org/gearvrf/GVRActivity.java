// Stand-in for the GearVR framework: the VR activity; it creates the context and runs its main while resumed.
package org.gearvrf;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class GVRActivity extends Activity {
    private GVRMain mMain;
    private GVRContext mGVRContext;
    private FrameLayout mViewContainer;
    private boolean mShutDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Creates the context and its main scene now; main.onInit runs on the GL thread once the activity resumes. */
    public void setMain(GVRMain main, String configAsset) {
        mMain = main;
        mGVRContext = new GVRContext(this);
        main.mContext = mGVRContext;
    }

    public final GVRMain getMain() {
        return mMain;
    }

    public GVRContext getGVRContext() {
        return mGVRContext;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGVRContext != null) {
            mGVRContext.resumeFrames();
        }
    }

    @Override
    protected void onPause() {
        if (mGVRContext != null) {
            mGVRContext.pauseFrames();
        }
        super.onPause();
    }

    /** Stops the GL and framework threads, then calls onThreadingShutdown, once. */
    @Override
    protected void onDestroy() {
        if (!mShutDown) {
            mShutDown = true;
            if (mGVRContext != null) {
                mGVRContext.shutdown();
            }
            onThreadingShutdown();
        }
        super.onDestroy();
    }

    protected void onThreadingShutdown() {
    }

    /** A back key goes to the main; when it does not handle it, the activity finishes. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP && (mMain == null || !mMain.onBackPress())) {
            finish();
        }
        return true;
    }

    public void delegateBackPress(int inputSource) {
        if (mMain != null) {
            mMain.onBackPress();
        }
    }

    /** Resets the head's orientation, keeping its position. */
    public void recenter() {
        if (mGVRContext != null) {
            mGVRContext.getMainScene().getMainCameraRig().getHeadTransformObject().getTransform().setRotation(1, 0, 0, 0);
        }
    }

    public View getFullScreenView() {
        return null;
    }

    /** Attaches an Android view to a hidden container of this activity, so it is laid out. */
    public void registerView(View view) {
        if (mViewContainer == null) {
            mViewContainer = new FrameLayout(this);
            mViewContainer.setVisibility(View.INVISIBLE);
            addContentView(mViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (view.getParent() == null) {
            mViewContainer.addView(view);
        }
    }

    public void unregisterView(View view) {
        if (mViewContainer != null) {
            mViewContainer.removeView(view);
        }
    }
}
