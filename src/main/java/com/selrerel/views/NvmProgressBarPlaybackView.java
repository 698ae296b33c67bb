/*
 * Drives a horizontal progress bar by scaling and shifting its foreground image so the bar fills
 * from the left as progress grows. Download progress fills the first 80% of the bar and a second
 * loading phase fills the remaining 20%; progressComplete collapses the bar to zero width.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRTransform;

public class NvmProgressBarPlaybackView extends View {

    private static final float sNvmLoadingStartProgressRelative = 0.8f;

    private ImageView mProgressFG;

    public NvmProgressBarPlaybackView(GVRContext gvrContext, JsonObject jsonObject) {
        super(gvrContext, jsonObject);
        mProgressFG = (ImageView)findChildByName("progressFG");
        updateDownloadProgress(0);
    }

    public void progressComplete() {
        mProgressFG.getTransform().setScaleX(0);
    }

    public void updateDownloadProgress(int progress) {
        // Maps a 0–100 percentage into the first 80% of the bar: for example, 50 becomes 0.5 × 0.8
        // = 0.4.
        updateProgress(progress / 100.0f * sNvmLoadingStartProgressRelative);
    }

    public void updateNVMLoadingProgress(float relativeProgress) {
        // Maps 0..1 onto 0.8..1.0: for example, 0.5 becomes 0.8 + 0.1 = 0.9.
        updateProgress(sNvmLoadingStartProgressRelative + relativeProgress * 0.2f);
    }

    private void updateProgress(float relativeProgress) {
        GVRTransform myTransform = mProgressFG.getTransform();
        GVRTransform parentTransform = getTransform();
        // Shifts the bar left by half the missing width, so at 0.4 it sits at -0.3 × width and
        // keeps the left edge fixed while the scale grows.
        myTransform.setPositionX(-0.5f * getWidth() * (1.0f - relativeProgress));
        myTransform.setScale(relativeProgress * parentTransform.getScaleX(), parentTransform.getScaleY(), parentTransform.getScaleZ());
    }
}
