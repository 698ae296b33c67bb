/*
 * Base data source for a carousel. getCount and getViewAt return zero and null here. A FIFO pool
 * holds up to five cell views for reuse, and an optional observer is notified when
 * triggerDatasetChangedEvent is called.
 */
package com.selrerel.uicontrols;

import java.util.ArrayList;

public class CarouselViewDataSource {

    /**
     * Cells offered once five are pooled are not kept.
     */
    static final int MAX_NUM_VIEWS_TO_RECYCLE = 5;

    private ArrayList<CarouselCellView> mViewsToRecycle;
    protected DataSetChangedObserver mChangeObserver;

    interface DataSetChangedObserver {
        void onDatasetChanged();
    }

    public CarouselViewDataSource() {
        mViewsToRecycle = new ArrayList<CarouselCellView>();
        mChangeObserver = null;
    }

    public int getCount() {
        return 0;
    }

    public CarouselCellView getViewAt(CarouselView carouselView, int index) {
        return null;
    }

    public void onDestroy() {
        // Destroys only the pooled cells; cells handed out by dequeue are not tracked here.
        for (CarouselCellView cell : mViewsToRecycle) {
            cell.onDestroy();
        }
    }

    public void addViewToBeRecycled(CarouselCellView experienceView) {
        if (mViewsToRecycle.size() < MAX_NUM_VIEWS_TO_RECYCLE) {
            mViewsToRecycle.add(experienceView);
        }
    }

    /**
     * Returns the oldest pooled cell and removes it from the pool, or returns null when the pool
     * is empty.
     */
    public CarouselCellView dequeueViewToBeRecycled() {
        CarouselCellView cellView = null;

        if (mViewsToRecycle.size() > 0) {
            cellView = mViewsToRecycle.get(0);
            mViewsToRecycle.remove(0);
        }

        return cellView;
    }

    public void setDatasetChangedObserver(DataSetChangedObserver changeObserver) {
        mChangeObserver = changeObserver;
    }

    public void triggerDatasetChangedEvent() {
        // With no observer set, the change event is silently dropped.
        if (mChangeObserver != null) {
            mChangeObserver.onDatasetChanged();
        }
    }
}
