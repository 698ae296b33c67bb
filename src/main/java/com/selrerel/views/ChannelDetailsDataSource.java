/*
 * Feeds a carousel with one ChannelDetailsCellView per experience, in list order, reusing recycled
 * cells. Selection is kept in two forms. mSelectedIndex is a list position that survives
 * recycling, and mCurrentSelection is the cell currently showing that position. getViewAt links
 * the two when the selected position gets a cell, and addViewToBeRecycled unlinks them.
 * updateViewIfNeeded selects whichever cell lies within half an item's angle of the carousel's
 * rotation, and refreshes a cell's experience when the id has changed.
 */
package com.selrerel.views;

import com.selrerel.serverapi.Experience;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;

import java.util.ArrayList;

public class ChannelDetailsDataSource extends ChannelsCarouselDataSource {
    /**
     * Null counts as empty in getCount, but getViewAt and updateViewIfNeeded need setExperiences
     * called first.
     */
    ArrayList<Experience> mExperiences = null;
    ButtonView.OnClickListener mOnClickListener = null;
    private ChannelDetailsCellView mCurrentSelection = null;
    private int mSelectedIndex = -1;

    public int getCount() {
        if (mExperiences == null) {
            return 0;
        }
        return mExperiences.size();
    }

    public void addViewToBeRecycled(CarouselCellView view) {
        // Unlinking keeps a reused cell from being taken as selected at its new position.
        // mSelectedIndex is kept, so the highlight comes back when that position gets a cell
        // again.
        if(view == mCurrentSelection) {
            ((ChannelDetailsCellView)view).getBrowseView().setIsSelected(false, false);
            mCurrentSelection = null;
        }
        super.addViewToBeRecycled(view);
    }

    public CarouselCellView getViewAt(CarouselView carouselView, int position) {
        Experience experience = mExperiences.get(position);
        ChannelDetailsCellView cellView = (ChannelDetailsCellView) this.dequeueViewToBeRecycled();
        if (cellView == null) {
            cellView = new ChannelDetailsCellView(carouselView.getGVRContext());
        }
        cellView.getBrowseView().setExperience(experience);
        // The stored position lets setSelectedItem and updateViewIfNeeded map the cell back to
        // mExperiences.
        cellView.addUserdata("index", new Integer(position));
        if(mSelectedIndex == position) {
            mCurrentSelection = cellView;
            cellView.getBrowseView().setIsSelected(true, true);
        } else {
            cellView.getBrowseView().setIsSelected(false, true);
        }
        return cellView;
    }

    public void setExperiences(ArrayList<Experience> experiences) {
        mExperiences = experiences;
    }

    public void setOnItemClickedListener(ButtonView.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
    }

    /**
     * selectedItem must not be null, since it is dereferenced after the swap; the old cell is
     * deselected first.
     */
    public void setSelectedItem(ChannelDetailsCellView selectedItem) {
        if(mCurrentSelection != selectedItem) {
            if (mCurrentSelection != null) {
                mCurrentSelection.getBrowseView().setIsSelected(false, true);
            }
            mCurrentSelection = selectedItem;
            mCurrentSelection.getBrowseView().setIsSelected(true, true);
            mSelectedIndex = (Integer) mCurrentSelection.getUserData("index");
        }
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    public void updateViewIfNeeded(CarouselView carouselView, CarouselCellView cellViewIn) {
        ChannelDetailsCellView cellView = (ChannelDetailsCellView) cellViewIn;
        float angleForItem = carouselView.getAngleForItem(cellView);
        float anglePerItem = carouselView.getAnglePerItem();
        float currentAngle = carouselView.getCurrentRotation();
        float distance = Math.abs(currentAngle - angleForItem);

        // Example: with anglePerItem 30, a cell 10 away from the current rotation is selected and
        // one 20 away is deselected. The distance is a plain absolute difference.
        if(distance < anglePerItem * 0.5f) {
            if(cellView != mCurrentSelection) {
                setSelectedItem(cellView);
            }
        } else {
            cellView.getBrowseView().setIsSelected(false, false);
        }

        int cellIndex = (Integer) cellView.getUserData("index");
        Experience experience = mExperiences.get(cellIndex);

        // The experience is replaced only when the cell has none or the ids differ. A null entry
        // in the list leaves the cell unchanged.
        if (cellView.getBrowseView().getExperience() == null ||
                (experience != null && !cellView.getBrowseView().getExperience().getId().equals(experience.getId()))) {
            if(experience != null) {
                cellView.getBrowseView().setExperience(experience);
            }
        }
    }
    /**
     * Returns null when no cell is linked, even if mSelectedIndex is set.
     */
    public Experience getCurrentSelection() {
        if(mCurrentSelection != null) {
            return mCurrentSelection.getBrowseView().getExperience();
        }
        return null;
    }

    public ChannelDetailsCellView getCurrentSelectedItem() {
        return mCurrentSelection;
    }
}
