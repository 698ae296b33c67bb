/*
 * Carousel cell that holds one ChannelBrowseItemView loaded from an asset layout.
 * ChannelDetailsDataSource recycles these cells and reaches the item through getBrowseView to set
 * its experience and selection state. The lifecycle overrides only delegate to the superclass.
 */
package com.selrerel.views;

import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

public class ChannelDetailsCellView extends CarouselCellView {
    private ChannelBrowseItemView mView = null;
    public ChannelDetailsCellView(GVRContext gvrContext) {
        super(gvrContext);
        mView = (ChannelBrowseItemView) ViewFactory.loadFromAssetFile(gvrContext, "views/ChannelBrowseItemView.aquino");
        this.addChildObject(mView);
        // Besides being a scene child, the item is put in the inherited mExperienceViews list.
        mExperienceViews.add(mView);
    }

    public ChannelBrowseItemView getBrowseView() {
        return mView;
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
        super.onMoved(carouselView);
    }
}
