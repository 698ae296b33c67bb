/*
 * Shows one download experience as a clickable item whose thumbnail is dimmed unless the item is
 * selected. setExperience records the experience and asks AssetManager for its thumbnail URL;
 * onAssetReady later applies the texture on the GL thread. Selection state only changes the
 * thumbnail's alpha and whether hovering plays a sound.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.DownloadExperience;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.common.BlurMaterial;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageView;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRTexture;

/**
 * Represents a single item in a DownloadExperienceCellView of a carousel.
 */
public class DownloadExperienceItemView extends ButtonView implements
  AssetManager.AssetManagerClient {

  /**
   * Alpha of the thumbnail when not selected; a selected item uses full alpha 1.
   */
  private static final float ALPHA_TRANSPARENCY = 0.4f;

  private BlurMaterial blurMaterial;
  private DownloadExperience experience = null;
  private boolean mIsSelected = false;
  private ImageView thumbnail;
  private GVRTexture thumbnailTexture;

  public DownloadExperienceItemView(final GVRContext gvrContext, final JsonObject jsonObject) {
    super(gvrContext, jsonObject);
    init();
  }

  public DownloadExperienceItemView(GVRContext context) {
    super(context);
    init();
  }

  private void init() {
      thumbnail = (ImageView) findChildByName("ExperienceThumbnail");
      // The thumbnail ignores input and does not take the item's alpha, so setIsSelected alone
      // decides how dim it looks.
      thumbnail.setUserInteractionEnabled(false);
      thumbnail.setInheritsAlpha(false);
  }

    public void setExperience(DownloadExperience exp) {
        experience = exp;
        // A null experience is stored but nothing is requested, so the thumbnail keeps its old
        // texture.
        if (exp != null) {
            AssetManager.getInstance().getTextureForUrl(getGVRContext(), exp.getThumbnailURL(), this);
        }
    }

    public DownloadExperience getExperience() {
        return experience;
    }

    @Override
    public void onEnter() {
        if (!isEnabled()) {
            return;
        }
        // The hover sound plays only for an enabled item that is not the current selection.
        if (!mIsSelected) {
            SoundManager.getInstance().playSound("Hover");
        }
    }

    @Override
    public void onLeave() {
    }

  public void setIsSelected(boolean isSelected, boolean animated) {
    mIsSelected = isSelected;
    if (isSelected) {
        // Both branches pass the same 0.1 duration and the caller's animated flag; only the target
        // alpha differs.
        thumbnail.setAlpha(1, animated, 0.1f, null);
    } else {
        thumbnail.setAlpha(ALPHA_TRANSPARENCY, animated, 0.1f, null);
    }
  }

  @Override
  public void onAssetReady(final Object key, Object asset) {
      // Applied on the GL thread only if it still belongs to the current experience.
      final GVRTexture texture = (GVRTexture) asset;
      getGVRContext().runOnGlThread(new Runnable() {  // coming from another thread need to get back to GL thread here
          @Override
          public void run() {
              if (experience == null || !key.equals(experience.getThumbnailURL())) {
                  return;
              }
              thumbnailTexture = texture;
              thumbnail.getRenderData().getMaterial().setMainTexture(thumbnailTexture);
              blurMaterial = (BlurMaterial) thumbnail.getMaterial();
          }
      });
  }

  @Override
  public void onAssetProgress(final int currentSize,final int totalSize) {

  }

  /**
   * Failures are ignored, so the thumbnail keeps whatever texture it already had.
   */
  @Override
  public void onAssetRequestFailure(final Object key) {

  }
}
