/*
 * A carousel cell that hosts one ChannelContentsView loaded from a layout asset and passes
 * carousel lifecycle events on to it. setAppearWithAnimation records how the next appearance
 * should look. With animation, onWillAppear prepares the item animation at the target alpha and
 * onAppeared starts it; without animation, onAppeared sets that alpha at once. Disappearing and
 * reuse both call reset on the contents view.
 */
package com.selrerel.views;

import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.util.ArrayList;

import org.gearvrf.GVRContext;

public class ChannelContentsCarouselCellView extends CarouselCellView {
    ChannelContentsView mContentsView;
    boolean mAppearWithAnimation = false;
    float   mFinalAlpha = 1.f;

    public ChannelContentsCarouselCellView(GVRContext context) {
        super(context);
        // The asset's root must be a ChannelContentsView, or the cast throws.
        mContentsView = (ChannelContentsView) ViewFactory.loadFromAssetFile(context, "views/ChannelContentsView.aquino");
        addChildObject(mContentsView);
    }

    public ChannelContentsView getContentsView() {
        return mContentsView;
    }

    public void setAppearWithAnimation(boolean appearWithAnimation, float finalAlpha) {
        mAppearWithAnimation = appearWithAnimation;
        mFinalAlpha = finalAlpha;

    }

    @Override
    public void onWillAppear(CarouselView carouselView) {
        if (mAppearWithAnimation) {
            // The contents view is prepared before the base class handles the appearance.
            mContentsView.prepareToAppearWithItemsAnimation(mFinalAlpha);
        }

        super.onWillAppear(carouselView);
    }

    @Override
    public void onAppeared(CarouselView carouselView) {
        super.onAppeared(carouselView);
        if (mAppearWithAnimation) {
            mContentsView.startAppearWithItemsAnimation();
        } else {
            mContentsView.setAlpha(mFinalAlpha, false, 0, null);
        }
    }

    @Override
    public void onMoved(CarouselView carouselView) {
        super.onMoved(carouselView);
    }

    @Override
    public void onDisappear() {
        super.onDisappear();
        mContentsView.reset();
    }

    @Override
    public void onDestroy() {
        // Does not call super; only the contents view is told to destroy itself.
        mContentsView.onDestroy();
    }

    @Override
    public void prepareForReuse(CarouselView unboundView)  {
        super.prepareForReuse(unboundView);
        mContentsView.reset();
        // Reused cells are prepared at alpha 0, so they stay hidden until onAppeared applies the
        // final alpha.
        mContentsView.prepareToAppearWithItemsAnimation(0.0f);
    }

    public void forceContentViewsOnLeave() {
        mContentsView.forceContentViewsOnLeave();
    }
    @Override
    public ArrayList<View> getChildViews() {
        return mContentsView.getExperienceViews();
    }
}
