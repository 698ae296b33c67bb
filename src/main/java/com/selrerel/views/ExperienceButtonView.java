/*
 * Shows one experience as a hoverable tile made of a thumbnail child, a title, an optional text
 * background and an overlay image that blinks for live or featured experiences. setExperience
 * decides whether a blink is wanted by setting hasBlinker, then posts mBlinkerStartRunnable to the
 * framework thread four seconds later. That runnable, the foreground and background callbacks and
 * startBlinker/stopBlinker all read or change hasBlinker and the blinker under
 * mExperienceStateLock. The blink is a repeating opacity animation on a throwaway material, and
 * its BlinkInterpolator writes the visible opacity onto the blinker's own material. Hover and
 * leave animate the thumbnail's scale and depth relative to values captured once in init.
 */
package com.selrerel.views;

import android.view.Gravity;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.Experience;
import com.selrerel.shaders.BasicTextureShader;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ExperienceThumbView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import java.util.ArrayList;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;
import org.gearvrf.animation.GVRAnimationEngine;
import org.gearvrf.animation.GVRInterpolator;
import org.gearvrf.animation.GVROpacityAnimation;
import org.gearvrf.animation.GVRPositionAnimation;
import org.gearvrf.animation.GVRRepeatMode;
import org.gearvrf.animation.GVRScaleAnimation;
import org.joml.Vector4f;

public class ExperienceButtonView extends ButtonView {
    public static final String TAG = ExperienceButtonView.class.getSimpleName();

    /**
     * Null means no experience: setExperience(null) disables the button and clears the title and
     * thumbnail.
     */
    Experience mExperience = null;

    ImageView mBlinker;
    BlinkInterpolator mBlinkInterpolator;
    private ExperienceThumbView mThumbnailContainer;
    private TextView mTitle;
    ImageView mTextBackground = null;
    Vector4f mOriginalRotation;
    Vector4f mHoverDelta;
    /**
     * Resting depth and scale of the thumbnail, read in init; hover targets are computed from
     * these rather than from the current transform, so repeated enter/leave cycles never compound.
     */
    float originalZ = 0;
    float originalScale = 1.0f;

    /**
     * Held only while the thumbnail is destroyed.
     */
    private final Object mDestroyLock = new Object();

    private GVRAnimationEngine mAnimEngine = getGVRContext().getAnimationEngine();
    GVROpacityAnimation mBlinkAnim;

    /**
     * Length in seconds of one blink cycle; the BlinkInterpolator ratios are fractions of it.
     */
    private static final float ANIM_DURATION = 5.0f;

    /**
     * True while the current experience wants a blinker; cleared for a null experience,
     * non-blinking types, offline mode and destroy, but left set on moving to background so the
     * foreground callback can restart it.
     */
    boolean hasBlinker;

    /**
     * Declares a setter for a runnable to be called when loading completes.
     */
    public interface ExperienceButtonLoadable {
        public void setLoadCompleteRunnable(Runnable loadCompleteRunnable);
    }

    /**
     * Builds the tile in code at 2 x 1.125 units; the blinker is created but not added as a child,
     * because startBlinker adds it, and the z offsets put the blinker 0.01 and the title 0.04 in
     * front of the thumbnail.
     */
    public ExperienceButtonView(GVRContext context) {
        super(context, 2.0f, 1.125f);

        mBlinker = new ImageView(getGVRContext(), 2.0f, 1.125f);
        mBlinker.getTransform().setPosition(0, 0, 0.01f);
        mThumbnailContainer = new ExperienceThumbView(getGVRContext());

        mTitle = new TextView(getGVRContext(), 2f, .5f, "");
        mTitle.getTransform().setPosition(0, -0.8f, 0.04f);
        mTitle.setTextSize(6);
        mTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        mTitle.enableEllipsize(2);

        addChildObject(mThumbnailContainer);
        addChildObject(mTitle);

        init();
    }

    /**
     * Builds the tile from a layout descriptor and looks the children up by name; only this
     * constructor sets mTextBackground, so the other form leaves it null and setExperience checks
     * for that.
     */
    public ExperienceButtonView(GVRContext context, JsonObject descriptor) {
        super(context, descriptor);

        mBlinker = (ImageView) findChildByName("BlinkView");

        mThumbnailContainer = (ExperienceThumbView) findChildByName("thumbnailContainer");
        mTitle = (TextView) findChildByName("TitleView");
        mTitle.enableEllipsize(2);

        mTextBackground = (ImageView) findChildByName("DetailsBackground");

        init();
    }

    /**
     * Must run after mThumbnailContainer is assigned, since it reads that child's transform; the
     * interpolator starts with a maximum opacity of 1 until setAlpha changes it.
     */
    public void init() {
        mHoverDelta = new Vector4f(0, 0, 0, 0);
        mOriginalRotation = new Vector4f(0, 0, 0, 0);

        originalZ = mThumbnailContainer.getTransform().getPositionZ();
        originalScale = mThumbnailContainer.getTransform().getScaleX();
        mBlinkInterpolator = new BlinkInterpolator(1);
        hasBlinker = false;

        // Start blinker turned off
        mBlinker.setAlpha(0.0f);
    }

    /**
     * Maps a cycle ratio to blinker opacity: fade in over 0 to 0.1, hold to 0.5, fade out to 0.6,
     * dark to 1.0; with the 5 s cycle that is 0.5 s in, 2 s on, 0.5 s out, 2 s off. Example at max
     * 1: ratio 0.05 gives 0.5, ratio 0.55 gives 1 - 0.05/0.1 = 0.5.
     */
    public class BlinkInterpolator implements GVRInterpolator {

        private static final float RATIO_BLINK_SWITCH = 0.1f;
        private static final float RATIO_BLINKER_OFF = 0.5f;
        private static final float RATIO_BLINK_FADE_OUT = 0.6f;
        private float maxValue;

        public BlinkInterpolator(float max) {
            this.maxValue = max;
        }

        public void setMax(float max) {
            this.maxValue = max;
        }

        @Override
        public float mapRatio(float ratio) {
            float opacity = 0;

            if (ratio <= RATIO_BLINK_SWITCH) {
                // fade-in from 0 to max
                opacity = maxValue * (ratio / RATIO_BLINK_SWITCH);
            } else if (RATIO_BLINK_SWITCH < ratio && ratio <= RATIO_BLINKER_OFF) {
                // hold at max
                opacity = maxValue;
            } else if (RATIO_BLINKER_OFF < ratio && ratio <= RATIO_BLINK_FADE_OUT) {
                // fade-out from max to 0
                opacity = maxValue * (1.0f - (ratio - RATIO_BLINKER_OFF) / RATIO_BLINK_SWITCH);
            } else {
                // otherwise turn off
                opacity = 0.0f;
            }

            // clamp it
            opacity = (opacity > 1.0f) ? 1.0f : opacity;

            // The opacity is written straight onto the blinker's material as a side effect, while
            // the ratio is returned unchanged, so the animation's own material follows a plain
            // linear curve.
            GVRMaterial mat = mBlinker.getMaterial();
            mat.setOpacity(opacity);

            return ratio;
        }
    }

    /**
     * Dims only the thumbnail material; the button's enabled state is not changed.
     */
    public void disable() {
        mThumbnailContainer.getRenderData().getMaterial().setOpacity(0.2f);
    }

    public void enable() {
        mThumbnailContainer.getRenderData().getMaterial().setOpacity(1f);
    }

    @Override
    public void onDestroy() {
        // Make sure blinker is stopped so it is not using GVRF when destroyed.
        getGVRContext().cancelRunOnFrameworkThread(mBlinkerStartRunnable);
        // Cleared before stopping so a start runnable already taken off the queue finds it false
        // and does nothing.
        hasBlinker = false;
        stopBlinker();
        synchronized (mDestroyLock) {
            mThumbnailContainer.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onWillMoveToBackground() {
        // Stops the blinker but leaves hasBlinker set, so onWillMoveToForeground knows to restart
        // it.
        synchronized (mExperienceStateLock) {
            // Stop the blinker to allow it to get safely destroyed when moved to background
            getGVRContext().cancelRunOnFrameworkThread(mBlinkerStartRunnable);
            stopBlinker();
            if (mThumbnailContainer != null) {
                mThumbnailContainer.onWillMoveToBackground();
            }
        }
    }

    @Override
    public void onWillMoveToForeground() {
        synchronized (mExperienceStateLock) {
            // On return to foreground restart the blinker
            if (hasBlinker) {
                // Restarts at once, without the four-second delay that setExperience uses.
                startBlinker();
            }
            if (mThumbnailContainer != null) {
                mThumbnailContainer.onWillMoveToForeground();
            }
        }
    }

    public Experience getExperience() {
        return mExperience;
    }

    public void setExperience(Experience x) {
        setExperience(x, false);
    }

    /**
     * Cancels any start still pending from the previous experience first, so a blink meant for an
     * old experience cannot fire after reassignment.
     */
    public void setExperience(final Experience x, boolean reloadThumb) {
        synchronized (mExperienceStateLock) {
            getGVRContext().cancelRunOnFrameworkThread(mBlinkerStartRunnable);

            mExperience = x;
            if (x == null) {
                setEnabled(false);
                mTitle.setText("");
                mThumbnailContainer.setExperience(null);
                if (mTextBackground != null) {
                    removeChildObject(mTextBackground);
                }
                hasBlinker = false;
                stopBlinker();
            } else {
                int blinkResourceId = 0;
                // Only live and featured types blink, each with its own overlay image; any other
                // type stops a running blinker.
                switch (x.getBlinkType()) {
                    case Experience.BLINKTYPE_LIVE:
                        hasBlinker = true;
                        blinkResourceId = R.drawable.thumb_live_256x144;
                        break;
                    case Experience.BLINKTYPE_FEATURED:
                        hasBlinker = true;
                        blinkResourceId = R.drawable.thumb_featured_256x144;
                        break;
                    default:
                        hasBlinker = false;
                        stopBlinker();
                }

                // Offline mode overrides the type and never blinks.
                if (View.offlineMode) {
                    hasBlinker = false;
                    stopBlinker();
                }

                if (hasBlinker) {
                    mBlinker.setImage(blinkResourceId);
                    // The new image is loaded while hidden; the visible blink waits for the
                    // delayed start.
                    mBlinker.setAlpha(0f);
                }

                mTitle.setText(x.getName());
                setEnabled(true);

                // The parent check keeps the background from being added twice when an experience
                // replaces another.
                if (mTextBackground != null && mTextBackground.getParent() == null) {
                    addChildObject(mTextBackground);
                }

                if (hasBlinker) {
                    // Delays the first blink by 4000 ms.
                    getGVRContext()
                            .runOnTheFrameworkThreadDelayed(mBlinkerStartRunnable, 4000);
                }

                mThumbnailContainer.setExperience(x);
            }
        }
    }

    private final Object mExperienceStateLock = new Object();

    /**
     * Runs on the framework thread; rechecks hasBlinker under the lock because the experience may
     * have changed or been cleared during the delay.
     */
    private Runnable mBlinkerStartRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (mExperienceStateLock) {
                // Only start if the current experience still wants a blinker
                if (hasBlinker) {
                    startBlinker();
                }
            }
        }
    };

    @Override
    public void onEnter() {
        // Disabled tiles neither play the hover sound nor animate.
        if (!isEnabled()) {
            return;
        }

        SoundManager.getInstance().playSound("Hover");

        float newScale = 1.1f;
        float zpos = originalZ;

        // Example with originalScale 1 and originalZ 0: the thumbnail grows to 1.1 and moves to z
        // 0.1 over 0.15 s, keeping its x and y.
        new GVRScaleAnimation(mThumbnailContainer, 0.15f, originalScale * newScale, originalScale
                * newScale, originalScale * newScale).start(mAnimEngine);

        new GVRPositionAnimation(mThumbnailContainer, 0.15f, mThumbnailContainer.getTransform()
                .getPositionX(), mThumbnailContainer.getTransform().getPositionY(), zpos + 0.1f)
                .start(mAnimEngine);
    }

    @Override
    public void onLeave() {
        onLeave(false);
    }

    /**
     * force returns the thumbnail to rest even when the button is disabled; super.onLeave runs
     * first so the parent's leave handling happens either way.
     */
    public void onLeave(boolean force) {
        super.onLeave(); // Be sure to call up the chain.
        if (!isEnabled() && !force) {
            return;
        }

        new GVRScaleAnimation(mThumbnailContainer, 0.15f, originalScale * 1.0f, originalScale
                * 1.0f, originalScale * 1.0f).start(mAnimEngine);

        new GVRPositionAnimation(mThumbnailContainer, 0.15f, mThumbnailContainer.getTransform()
                .getPositionX(), mThumbnailContainer.getTransform().getPositionY(), originalZ)
                .start(mAnimEngine);
    }

    @Override
    public void onClick() {
        // Returns the thumbnail to its resting scale and depth before the click is passed on.
        onLeave();
        super.onClick();
    }

    /**
     * In offline mode, experiences whose first channel id matches neither of the two fixed ids are
     * drawn at 40 percent; for example a requested 1.0 is applied as 0.4.
     */
    @Override
    public void setAlpha(float opacity, boolean animate, float duration, Runnable onComplete,
                         AnimationRunInstance runInstance) {
        boolean isInSideloadChannel = false;
        boolean isInDownloadsChannel = false;
        ArrayList<String> channels;

        if (mExperience != null &&
                (channels = mExperience.getChannels()) != null &&
                channels.size() > 0) {
            String uid = channels.get(0);
            isInDownloadsChannel = (uid.compareTo("000000000000000000000000") == 0);
            isInSideloadChannel = (uid.compareTo("000000000000000000000001") == 0);
        }

        float appliedOpacity = opacity;
        if (View.offlineMode && !isInDownloadsChannel && !isInSideloadChannel) {
            appliedOpacity *= .40f;
        }

        super.setAlpha(appliedOpacity, animate, duration, onComplete, runInstance);

        // The blink maximum uses the requested opacity, not the dimmed one, times 1.5; for example
        // 0.8 gives a maximum of 1.2, which mapRatio clamps to 1 during the hold.
        if (opacity > 0.0f && hasBlinker) {
            mBlinkInterpolator.setMax(opacity * 1.5f);
        }
    }

    /**
     * Stops any running blink first, so only one repeating animation drives the interpolator at a
     * time.
     */
    private void startBlinker() {
        synchronized (mExperienceStateLock) {
            stopBlinker();
            addChildObject(mBlinker);

            // This material is not attached to anything and only carries the animation; the
            // visible opacity comes from BlinkInterpolator.
            GVRMaterial matVideo =
                    new GVRMaterial(getGVRContext(), BasicTextureShader.ID);
            matVideo.setOpacity(0.0f);

            mBlinkAnim =
                    new GVROpacityAnimation(matVideo, ANIM_DURATION,
                            1.0f);
            mBlinkAnim.setRepeatMode(GVRRepeatMode.REPEATED);
            // repeat forever
            mBlinkAnim.setRepeatCount(-1);
            mBlinkAnim.setInterpolator(mBlinkInterpolator);

            mBlinker.setAlpha(0.0f);
            mBlinker.setEnable(true);

            mAnimEngine.start(mBlinkAnim);
        }
    }

    /**
     * Hides the blinker, detaches it if attached and stops its animation; called before every
     * start and whenever the blink is no longer wanted.
     */
    private void stopBlinker() {
        synchronized (mExperienceStateLock) {
            mBlinker.setAlpha(0.0f);

            if (mBlinker.getParent() != null) {
                removeChildObject(mBlinker);
            }

            mAnimEngine.stop(mBlinkAnim);
        }
    }
}
