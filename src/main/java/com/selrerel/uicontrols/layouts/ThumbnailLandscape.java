/*
 * Shows a landscape thumbnail whose URL comes from the controller data, disabling the view while
 * the image loads and re-enabling it once loading completes. A failed remote load falls back to a
 * bundled default landscape drawable through onAssetRequestFailure. The lifecycle callbacks raise
 * the blur level in the background and clear it in the foreground, but only when the image uses a
 * BlurMaterial.
 */
package com.selrerel.uicontrols.layouts;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.R;
import com.selrerel.common.BlurMaterial;
import com.selrerel.uicontrols.ImageView;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;

public class ThumbnailLandscape extends BaseLayoutController implements AssetManager.Request.OnRequestFailureListener {
    private static final String TAG = "ThumbnailLandscape";

    private ImageView mThumbnailImage;

    public ThumbnailLandscape(GVRContext context) {
        super(context);
    }

    @Override
    public void onLoad() {
        mThumbnailImage = (ImageView) getView();
        onUpdateData(getData());
    }

    /**
     * Synchronized on the controller, so concurrent calls run one at a time; with no "url" key,
     * the view is disabled and never re-enabled here.
     */
    public synchronized void onUpdateData(JsonElement jsonElement) {
        JsonObject data = jsonElement.getAsJsonObject();

        // Enabling and disabling are posted to the framework thread rather than done on the
        // calling thread.
        getGVRContext().runOnTheFrameworkThread(new Runnable() {
            @Override
            public void run() {
                mThumbnailImage.setEnable(false);
            }
        });

        String imageUrl = null;
        if (data.has("url")) {
            imageUrl = data.get("url").getAsString();
        }

        if (imageUrl != null) {
            AssetManager.Request request = mThumbnailImage.setImage(imageUrl);
            // The default-image fallback is attached only when setImage returned a request and the
            // URL does not start with "file".
            if (request != null && !imageUrl.startsWith("file")) {
                request.addOnAssetRequestFailureListener(this);
            }

            // Re-enables the view only after loading completes, again posting the change to the
            // framework thread.
            mThumbnailImage.runOnLoadingComplete(new Runnable() {
                @Override
                public void run() {
                    getGVRContext().runOnTheFrameworkThread(new Runnable() {
                        @Override
                        public void run() {
                            mThumbnailImage.setEnable(true);
                        }
                    });
                }
            });
        }
    }

    //region: AssetManager.Request.OnRequestFailureListener

    @Override
    public void onAssetRequestFailure(Object key) {
        Log.e(TAG, "onAssetRequestFailure setting default landscape image");
        mThumbnailImage.setImage(R.drawable.default_media_landscape);
    }

    //endregion: AssetManager.Request.OnRequestFailureListener

    //region: LifecycleListener

    @Override
    public void onWillMoveToBackground() {
        super.onWillMoveToBackground();

        // bump up blur effect if image is blurrable (has BlurMaterial set)
        GVRMaterial mat = mThumbnailImage.getMaterial();
        // A level of 2.5 blurs the image more while in the background; onWillMoveToForeground sets
        // it back to 0.0.
        if (mat instanceof BlurMaterial) {
            ((BlurMaterial) mat).setLod(2.5f);
        }
    }

    @Override
    public void onWillMoveToForeground() {
        super.onWillMoveToForeground();

        // reset blur effect if image is blurrable (has BlurMaterial set)
        GVRMaterial mat = mThumbnailImage.getMaterial();
        if (mat instanceof BlurMaterial) {
            ((BlurMaterial) mat).setLod(0.0f);
        }
    }

    //endregion: LifecycleListener
}
