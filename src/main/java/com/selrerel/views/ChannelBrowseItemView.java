/*
 * Wraps a named ExperienceThumbView child as a selectable browse item. init looks that child up
 * once the layout exists. setExperience stores the experience and forwards it to the thumbnail,
 * and setIsSelected fades the thumbnail between full alpha and 0.4 over 0.1.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.common.BlurMaterial;
import com.selrerel.serverapi.Experience;
import com.selrerel.uicontrols.ExperienceThumbView;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;

public class ChannelBrowseItemView extends View{
    ExperienceThumbView mThumbnail;
    Experience mExperience = null;
    BlurMaterial blurMaterial;
    private static final float ALPHA_TRANSPARENCY = 0.4f;

    /**
     * Both constructors run init, which finds and casts the child named ExperienceThumbnail; only
     * the JSON constructor also enables user interaction on the item itself.
     */
    public ChannelBrowseItemView(GVRContext gvrContext) {
        super(gvrContext);
        init();
    }

    public ChannelBrowseItemView(GVRContext gvrContext, JsonObject jsonObject) {
        super(gvrContext, jsonObject);
        init();
        setUserInteractionEnabled(true);
    }

    public void init() {
        mThumbnail = ((ExperienceThumbView)findChildByName("ExperienceThumbnail"));
        mThumbnail.setUserInteractionEnabled(true);
        // The thumbnail keeps its own alpha instead of inheriting the item's, so the selection
        // fade acts on it alone.
        mThumbnail.setInheritsAlpha(false);
        mThumbnail.setLayoutSuffix("-large");
    }

    public void setExperience(Experience experience) {
        mExperience = experience;
        mThumbnail.setExperience(experience);
    }

    public Experience getExperience() {
        return mExperience;
    }

    public void setIsSelected(boolean selected, boolean animated) {
        if (selected) {
            mThumbnail.setAlpha(1.f, animated, 0.1f, null);
        } else {
            mThumbnail.setAlpha(ChannelBrowseItemView.ALPHA_TRANSPARENCY, animated, 0.1f, null);
        }

        if (blurMaterial!=null) {
            blurMaterial.setLod(0.0f);
        }
    }


}
