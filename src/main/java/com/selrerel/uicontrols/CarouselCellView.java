package com.selrerel.uicontrols;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.gearvrf.GVRContext;

/**
 * Base cell. Every callback is an empty hook for subclasses.
 */
public class CarouselCellView extends View {

    /**
     * getChildViews returns this list itself, so changes made by the carousel or a subclass apply
     * to the cell's own list.
     */
    protected ArrayList<View> mExperienceViews = new ArrayList<View>();

    public CarouselCellView(GVRContext context) {
        super(context);
    }

    public CarouselCellView(GVRContext context, JsonObject v) {
        super(context, v);
    }

    // The carousel view will ask for the childViews under the cell.
    public ArrayList<View> getChildViews() {
        return mExperienceViews;
    }

    /**
     * Called prior to changing the dataset. Cells are reused, it might be
     * prudent to remove all the experienceViews here before they ask for
     * them again. You will be passed a reference of the full CarouselView
     * in case you want to remove all of the labels if you are using a
     * generic label set.
     * 
     * @param carousel The CarouselView
     */
    public void prepareForReuse(CarouselView carousel) {

    }

    /**
     * The carousel and the cell are already inflated. Some time before the animation moving
     * the cell, this will be called.
     * 
     * Most commonly you will perform a loadLayout to inflate the experience.
     * 
     * @param carousel The CarouselView
     */
    public void onWillAppear(CarouselView carousel) {

    }

    /**
     * The carousel and the cell are already inflated. The cell is snapping to
     * its position once all velocity is depleted, or the user has masked
     * themselves from viewing other cells. Right before this time, this
     * callback will be called.
     * 
     * @param carousel The CarouselView
     */
    public void onAppeared(CarouselView carousel) {

    }

    /**
     * The carousel and the cell are already inflated. If there is any sliding
     * whatsoever, always except the subsequent callback with some visible
     * change taking place.
     * 
     * @param carousel The CarouselView
     */
    public void onMoved(CarouselView carousel) {

    }
}
