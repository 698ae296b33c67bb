/*
 * Wraps one download item view as a carousel cell: the constructor loads the item from its asset,
 * attaches it as a child and adds it to the inherited mExperienceViews list. The three carousel
 * callbacks only forward to the superclass.
 */
package com.selrerel.views;

import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

/**
 * Represents a cell in the carousel of DownloadExperienceItemView's.
 */
public class DownloadExperienceCellView extends CarouselCellView {

    private DownloadExperienceItemView dlView = null;
    
    public DownloadExperienceCellView(GVRContext gvrContext) {
        super(gvrContext);
        // Because the item is this cell's child, the item's parent is the cell, which the data
        // source relies on when handling clicks.
        dlView = (DownloadExperienceItemView)ViewFactory.loadFromAssetFile(gvrContext, "views/DownloadExperienceItemView.aquino");
        addChildObject(dlView);
        mExperienceViews.add(dlView);
    }
    
    public DownloadExperienceItemView getBrowseView() {
        return dlView;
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
