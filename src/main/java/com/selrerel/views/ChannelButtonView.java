/*
 * A square channel tile made of a thumbnail, a title and a selection bar, which reacts to hover
 * and to selection. setExperience loads the thumbnail image and re-applies the stored blur level.
 * onEnter, onLeave, setEnabled and setIsSelected move the tile between rest, hover and selected
 * poses with 0.15 s scale and position animations. These are measured against the rest transforms
 * that init captures, so init must run after the children exist. Every setAlpha overload dims the
 * tile in offline mode unless the channel matches one of two fixed ids.
 */
package com.selrerel.views;

import android.view.Gravity;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.common.BlurMaterial;
import com.selrerel.serverapi.ChannelExperience;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ThumbnailAsset;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVRPositionAnimation;
import org.gearvrf.animation.GVRScaleAnimation;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class ChannelButtonView extends ButtonView {
    /**
     * Multiplier applied to every alpha in offline mode for channels other than the two fixed
     * ones.
     */
    private static final float ALPHA_TRANSPARENCY = 0.4f;
    TextView mTitle;
    ImageView mThumbnail;
    Vector4f mHoverDelta;
    Vector4f mOriginalRotation;
    ChannelExperience mExperience = null;
    /**
     * Thumbnail rest depth from init; the hover and selected poses add 0.2 and 0.3 to it, and the
     * selection bar also moves to that depth.
     */
    float originalZ = 0;
    Vector3f originalScaleThumbnail = new Vector3f(1.f, 1.f, 1.f);
    float selectionBarOriginalY = 0;
    Vector3f originalScaleSelectionBar = new Vector3f(1.f, 1.f, 1.f);
    /**
     * onEnter and onLeave swap between these only when stereoMaterial is non-null; setExperience
     * clears both for each new experience.
     */
    GVRMaterial monoMaterial,
            stereoMaterial;
    boolean mIsSelected = false;
    ImageView mSelectionBar;
    /**
     * Lets animateToBigSize and animateToSmallSize ignore repeated calls; animateToExtraBigSize
     * sets it without checking.
     */
    boolean  mIsInScaledState = false;
    /**
     * Latest image request, replaced on each setExperience; its failure listener falls back to the
     * default image.
     */
    private AssetManager.Request mCurrentRequest;
    /**
     * Blur level remembered so that setExperience can apply it to the new thumbnail material.
     */
    private float mCurrentLod = 0;

    /**
     * Builds the layout in code: a 0.7 square thumbnail at z 0.01, and a title below it at y
     * -0.515 (half the height, 0.35, plus 0.165) and further forward; the red bar is created but
     * left detached.
     */
    public ChannelButtonView(GVRContext context) {
        super(context, 0.7f, 0.7f);
        mThumbnail = new ImageView(getGVRContext(), 0.7f, 0.7f);
        mThumbnail.setImage(R.drawable.default_media_squared);
        mThumbnail.getTransform().setPosition(0.f,0.f, 0.01f);
        mTitle = new TextView(getGVRContext(), 0.7f, 0.25f, "");
        mTitle.getTransform().setPosition(0.f, -0.35f - 0.165f, 0.04f);
        mTitle.setTextSize(3f);
        mTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        addChildObject(mThumbnail);
        addChildObject(mTitle);
        // setIsSelected attaches it
        mSelectionBar = new ImageView(getGVRContext(), 0.7f, 0.04f);
        mSelectionBar.setImage("color://nvrRed");
        mSelectionBar.getTransform().setPosition(0.f, -0.4f, 0.01f);
        init();
    }
    /**
     * Children are found by name and cast, so the JSON layout must contain thumbnail, titleView
     * and selectionBar of these types.
     */
    public ChannelButtonView(GVRContext gvrContext, JsonObject jsonObject) {
        super(gvrContext, jsonObject);
        mThumbnail = (ImageView)findChildByName("thumbnail");
        mTitle = (TextView)findChildByName("titleView");
        mTitle.enableEllipsize(1);
        mSelectionBar = (ImageView)findChildByName("selectionBar");
        setUserInteractionEnabled(true);
        init();
    }

    /**
     * Snapshots the rest transforms that every animation returns to; running it again after the
     * children have moved would make the moved pose the new rest pose.
     */
    public void init() {
        mHoverDelta = new Vector4f(0.f,0.f,0.f,0.f);
        mOriginalRotation = new Vector4f(0.f,0.f,0.f,0.f);
        originalZ = mThumbnail.getTransform().getPositionZ();
        originalScaleThumbnail.set(mThumbnail.getTransform().getScaleX(),
                mThumbnail.getTransform().getScaleY(),
                mThumbnail.getTransform().getScaleZ());
        selectionBarOriginalY = mSelectionBar.getTransform().getPositionY();
        originalScaleSelectionBar.set(mSelectionBar.getTransform().getScaleX(),
                mSelectionBar.getTransform().getScaleY(),
                mSelectionBar.getTransform().getScaleZ());
    }
    public void setText(String text) {
        mTitle.setText(text.toUpperCase());
    }

    public ChannelExperience getExperience() {
        return mExperience;
    }

    public void setExperience(ChannelExperience experience) {
        mExperience = experience;
        stereoMaterial = null;
        monoMaterial = null;
        setText(experience.getName().toUpperCase());

        // A squared thumbnail whose URL contains thumb_cat_download marks the downloads tile,
        // which uses the bundled download image instead of a network load.
        ThumbnailAsset thumbnailAsset = experience.findThumbnailAssetForAspectRatio(Experience.ThumbnailAspectRatio.SQUARED);
        boolean isDownloadsThumbnail = false;
        if(thumbnailAsset!=null)
            isDownloadsThumbnail = thumbnailAsset.getUrl() != null && thumbnailAsset.getUrl().contains("thumb_cat_download");

        if (thumbnailAsset != null && !isDownloadsThumbnail && (thumbnailAsset.getUrl()!=null)) {
            // A null request means no load was started, so the default image is set directly;
            // otherwise a later failure swaps in the default image.
            mCurrentRequest = mThumbnail.setImage(thumbnailAsset.getUrl());
            if (mCurrentRequest != null){
                mCurrentRequest.addOnAssetRequestFailureListener(new AssetManager.Request.OnRequestFailureListener() {
                    @Override
                    public void onAssetRequestFailure(Object argument) {
                        mCurrentRequest = mThumbnail.setImage(R.drawable.default_media_squared);
                    }
                });
            } else {
                mCurrentRequest = mThumbnail.setImage(R.drawable.default_media_squared);
            }
        } else {
            if (isDownloadsThumbnail) {
                mThumbnail.setImage(R.drawable.thumb_cat_download);
            } else {
                // With no usable URL there is no request for this experience, so the earlier one is
                // dropped and the default image is applied.
                mCurrentRequest = null;
                if ((mCurrentRequest== null) || (!mCurrentRequest.isLoaded())) {
                    mThumbnail.setImage(R.drawable.default_media_squared);
                }
            }
        }
        // Re-applies the remembered blur, so a tile that is filled while in the background keeps
        // its blur if the new material is a BlurMaterial.
        setLod(mCurrentLod);
    }
    /**
     * Hover pose: the thumbnail grows 2.5% and moves 0.2 forward; the bar widens 2.5% in x only
     * and its y scales by 1.025, so a rest y of -0.4 becomes -0.41, keeping it under the larger
     * thumbnail.
     */
    private void animateToBigSize() {
        if (mIsInScaledState) return;
        mIsInScaledState = true;
        GVRAnimation animation = new GVRScaleAnimation(mThumbnail, 0.150f,
                1.025f * originalScaleThumbnail.get(0),
                1.025f * originalScaleThumbnail.get(1),
                1.025f * originalScaleThumbnail.get(2));
        animation.start(getGVRContext().getAnimationEngine());

        animation = new GVRPositionAnimation(mThumbnail, 0.150f,
                mThumbnail.getTransform().getPositionX(),
                mThumbnail.getTransform().getPositionY(),
                originalZ + 0.2f);
        animation.start(getGVRContext().getAnimationEngine());

        animation = new GVRScaleAnimation(mSelectionBar, 0.150f,
                1.025f * originalScaleSelectionBar.get(0),
                originalScaleSelectionBar.get(1),
                originalScaleSelectionBar.get(2));
        animation.start(getGVRContext().getAnimationEngine());

        animation = new GVRPositionAnimation(mSelectionBar, 0.150f,
                mSelectionBar.getTransform().getPositionX(),
                1.025f * selectionBarOriginalY,
                originalZ + 0.2f);
        animation.start(getGVRContext().getAnimationEngine());
    }

    /**
     * Returns all four transforms to the values from init; a second call does nothing until the
     * tile is scaled again.
     */
    private void animateToSmallSize() {
        if (!mIsInScaledState) return;
        mIsInScaledState = false;
        GVRAnimation animation = new GVRScaleAnimation(mThumbnail, 0.150f,
                1.0f * originalScaleThumbnail.get(0),
                1.0f * originalScaleThumbnail.get(1),
                1.0f * originalScaleThumbnail.get(2));
        animation.start(getGVRContext().getAnimationEngine());

        animation = new GVRPositionAnimation(mThumbnail, 0.150f,
                mThumbnail.getTransform().getPositionX(),
                mThumbnail.getTransform().getPositionY(),
                originalZ);
        animation.start(getGVRContext().getAnimationEngine());

        animation = new GVRScaleAnimation(mSelectionBar, 0.150f,
                1.0f * originalScaleSelectionBar.get(0),
                originalScaleSelectionBar.get(1),
                originalScaleSelectionBar.get(2));
        animation.start(getGVRContext().getAnimationEngine());

        animation = new GVRPositionAnimation(mSelectionBar, 0.150f,
                mSelectionBar.getTransform().getPositionX(),
                selectionBarOriginalY,
                originalZ);
        animation.start(getGVRContext().getAnimationEngine());
    }

    /**
     * Selected pose: the same scaling as hover but 0.3 forward, with no guard, so it also animates
     * from the hover pose and leaves mIsInScaledState true for the next shrink.
     */
    private void animateToExtraBigSize() {
        mIsInScaledState = true;
        GVRAnimation animation = new GVRScaleAnimation(mThumbnail, 0.150f,
                1.025f * originalScaleThumbnail.get(0),
                1.025f * originalScaleThumbnail.get(1),
                1.025f * originalScaleThumbnail.get(2));
        animation.start(getGVRContext().getAnimationEngine());

        animation = new GVRPositionAnimation(mThumbnail, 0.150f,
                mThumbnail.getTransform().getPositionX(),
                mThumbnail.getTransform().getPositionY(),
                originalZ + 0.3f);
        animation.start(getGVRContext().getAnimationEngine());

        animation = new GVRScaleAnimation(mSelectionBar, 0.150f,
                1.025f * originalScaleSelectionBar.get(0),
                originalScaleSelectionBar.get(1),
                originalScaleSelectionBar.get(2));
        animation.start(getGVRContext().getAnimationEngine());

        animation = new GVRPositionAnimation(mSelectionBar, 0.150f,
                mSelectionBar.getTransform().getPositionX(),
                1.025f * selectionBarOriginalY,
                originalZ + 0.3f);
        animation.start(getGVRContext().getAnimationEngine());
    }

    /**
     * Disabling shrinks the tile before the base class records the new state, so a disabled tile
     * returns to its rest pose.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            animateToSmallSize();
        }
        super.setEnabled(enabled);
    }

    /**
     * Ignored while disabled; the selected tile, already in its selected pose, gets no hover sound
     * and no growth.
     */
    @Override
    public void onEnter() {
        if (!isEnabled()) return;
        if (!mIsSelected) {
            SoundManager.getInstance().playSound("Hover");
        }
        if (stereoMaterial != null) {
            mThumbnail.getRenderData().setMaterial(stereoMaterial);
        }
        if (!mIsSelected)
            animateToBigSize();
    }

    @Override
    public void onMoveInside(float x, float y) {

    }

    /**
     * Restores monoMaterial only when a stereo material exists, reversing onEnter; a selected tile
     * keeps its size.
     */
    @Override
    public void onLeave() {
        if (!isEnabled()) return;
        if (stereoMaterial != null) {
            mThumbnail.getRenderData().setMaterial(monoMaterial);
        }
        if (!mIsSelected)
            animateToSmallSize();
    }

    /**
     * Selection attaches the bar and the title, each only if it has no parent yet, and moves to
     * the selected pose; deselection removes both and shrinks.
     */
    public void setIsSelected(boolean b) {
        boolean oldValue = mIsSelected;
        mIsSelected = b;
        if (mIsSelected) {
            if (mSelectionBar.getParent() == null) {
                addChildObject(mSelectionBar);
            }

            if (mTitle.getParent() == null) {
                addChildObject(mTitle);
            }

            animateToExtraBigSize();
        } else {
            removeChildObject(mSelectionBar);
            removeChildObject(mTitle);
            animateToSmallSize();
        }
    }

    /**
     * With offline mode on, alpha is scaled before delegating (1.0 becomes 0.4 for a normal
     * channel); mExperience must already be set, because the checks read its id.
     */
    @Override
    public void setAlpha(float alpha) {
        if (View.offlineMode && (!isDownloadChannel() && !isSideloadChannel())) {
            alpha *= ALPHA_TRANSPARENCY;
        }
        super.setAlpha(alpha);
    }

    @Override
    public void setAlpha(float alpha, boolean animated) {
        if (View.offlineMode && (!isDownloadChannel() && !isSideloadChannel())) {
            alpha *= ALPHA_TRANSPARENCY;
        }
        super.setAlpha(alpha, animated);
    }

    @Override
    public AnimationRunInstance setAlpha(float alpha, boolean animated, float animationDuration, Runnable onTerminatedListener) {
        if (View.offlineMode && !isDownloadChannel() && !isSideloadChannel()) {
            alpha *= ALPHA_TRANSPARENCY;
        }
        return super.setAlpha(alpha, animated, animationDuration, onTerminatedListener);
    }

    @Override
    public void setAlpha(float alpha, boolean animated, float animationDuration, Runnable onTerminatedListener, AnimationRunInstance animationInstance) {
        if (View.offlineMode && (!isDownloadChannel() && !isSideloadChannel())) {
            alpha *= ALPHA_TRANSPARENCY;
        }
        super.setAlpha(alpha, animated, animationDuration, onTerminatedListener, animationInstance);
    }

    /**
     * Exact string match of the experience id against a fixed channel id.
     */
    private boolean isDownloadChannel() {
        return mExperience.getId().compareTo("000000000000000000000000") == 0 ;
    }
    private boolean isSideloadChannel() {
        return mExperience.getId().compareTo("000000000000000000000001") == 0 ;
    }
    /**
     * Stores the level first, so setExperience can re-apply it, then applies it only if the
     * thumbnail's current material is a BlurMaterial.
     */
    private synchronized void setLod(float lod) {
        mCurrentLod = lod;
        if (mThumbnail != null) {
            GVRMaterial m = mThumbnail.getRenderData().getMaterial();
            if ((m!= null) && (m instanceof BlurMaterial)) {

                ((BlurMaterial) m).setLod(lod);
            }
        }
    }

    /**
     * Moving to the background blurs the thumbnail at level 2.5, and returning to the foreground
     * clears it to 0.
     */
    @Override
    public void onWillMoveToBackground() {
        setLod(2.5f);
    }

    @Override
    public void onWillMoveToForeground() {
        setLod(0);
    }
}
