/*
 * Carousel cell that wraps one ChannelButtonView. On each carousel move it fades and disables
 * itself according to its angular distance from the carousel's current rotation. Cells within two
 * and a half items of the rotation are enabled at full alpha, and farther ones fade toward zero.
 */
package com.selrerel.views;

import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.util.ArrayList;

import org.gearvrf.GVRContext;

public class ChannelsCarouselCellView extends CarouselCellView {

    private ChannelButtonView mChannelView = null ;
    private long mLastUpdate = -1;

    private static final float ALPHA_TRANSPARENCY = 0.2f;

    public ChannelsCarouselCellView(GVRContext gvrContext) {
        super(gvrContext);
        mChannelView = (ChannelButtonView) ViewFactory.loadFromAssetFile(gvrContext, "views/ChannelButtonView.aquino");
        this.addChildObject(mChannelView);
        mExperienceViews.add(mChannelView);
    }

    @Override
    public void onWillAppear(CarouselView carouselView) {
        super.onWillAppear(carouselView);
    }

    @Override
    public void onAppeared(CarouselView carouselView) {
        super.onAppeared(carouselView);
    }

    @Override
    public void onMoved(CarouselView carouselView) {
        long curTime = System.currentTimeMillis();
        // throttle updates
        if(curTime - mLastUpdate < 50) {
            // do not update that often
            return;
        }

        mLastUpdate = curTime;

        float angleForItem = carouselView.getAngleForItem(this);

        float anglePerItem = carouselView.getAnglePerItem();
        float delta = Math.abs(carouselView.getCurrentRotation() - angleForItem);
        // Example: with anglePerItem 20, the threshold is 50. A delta of 75 gives x = 25 and 1 -
        // 25/50 = 0.5, which is scaled to 0.15. A delta of 100 or more gives 0.
        float threshold = anglePerItem * 2.5f;
        float maxAlphaSkip =  1f;
        if(delta > threshold) {
            float x = delta - threshold;
            maxAlphaSkip = Math.max(0f, 1f - (x / threshold));
            maxAlphaSkip *= 0.3f;
            setEnabled(false);
        } else {
            setInheritsAlpha(true);
            setEnabled(true);
            // ALPHA_TRANSPARENCY replaces full alpha only if isEnabled still reports false right
            // after setEnabled(true).
            if(!this.isEnabled()) {
                maxAlphaSkip = ALPHA_TRANSPARENCY;
            }
        }

        setAlpha(maxAlphaSkip, true, 0.1f, null);
        super.onMoved(carouselView);
    }

    public ChannelButtonView getChannelView() {
        return mChannelView;
    }

    @Override
    public ArrayList<View> getChildViews() {
        return mExperienceViews;
    }
}
