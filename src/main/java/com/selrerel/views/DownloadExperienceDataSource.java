/*
 * Supplies a carousel of download experiences and tracks which cell is selected. getViewAt reuses
 * recycled cells, binds the experience at the requested index, tags the cell with that index and
 * restores the selection by comparing the index with selectedIndex. Clicks and updateViewIfNeeded
 * both change the selection through setSelectedItem, which keeps selectedIndex and
 * currentSelectedView in step. Recycling the selected cell drops the view reference but keeps the
 * index, so the cell built later for that index is selected again.
 */
package com.selrerel.views;

import com.selrerel.androidclient.DownloadExperience;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.CarouselViewDataSource;

import java.util.ArrayList;

public class DownloadExperienceDataSource extends CarouselViewDataSource {

    /**
     * The caller's list is stored as given, not copied, so later changes to it show through here;
     * while it is null getCount reports 0.
     */
    ArrayList<DownloadExperience> dlExperiences = null;
    
    /**
     * -1 means no selection.
     */
    private int selectedIndex=-1;
    ButtonView.OnClickListener onClickListener;
    DownloadExperienceCellView currentSelectedView;
    
    @Override
    public int getCount() {
      if (dlExperiences == null)
          return 0;
      return dlExperiences.size();  
    }

    @Override
    public void addViewToBeRecycled(CarouselCellView view) {
        // Deselect without animation and forget the cell, so a recycled cell does not enter the
        // pool still marked as the selection.
        if (view == currentSelectedView) {
            DownloadExperienceCellView eiv = (DownloadExperienceCellView)view;
            eiv.getBrowseView().setIsSelected(false, false);
            currentSelectedView = null;
        }
        super.addViewToBeRecycled(view);
    }

    @Override
    public CarouselCellView getViewAt(CarouselView carouselView, int index) {
        DownloadExperience coll = dlExperiences.get(index);
        // Takes a cell from the recycle pool if one is waiting; otherwise builds a new one.
        DownloadExperienceCellView retval = (DownloadExperienceCellView)dequeueViewToBeRecycled();
        if (retval == null) {
            retval = new DownloadExperienceCellView(carouselView.getGVRContext());
        }
        retval.getBrowseView().setExperience(coll);
        // setSelectedItem and updateViewIfNeeded read this stored index back.
        retval.addUserdata("index", new Integer(index));
        // A new listener replaces any listener from the cell's earlier use; the clicked item's
        // parent is its cell, which becomes the selection before the external listener runs.
        retval.getBrowseView().setOnClickListener(new ButtonView.OnClickListener() {
            @Override
            public void onClick(ButtonView button) {
                setSelectedItem((DownloadExperienceCellView) button.getParent());
                if (onClickListener != null) {
                    onClickListener.onClick(button);
                }
            }
        });
        // setSelectedIndex only changes the field, so its effect shows when cells for that index
        // are next built here.
        if (selectedIndex == index) {
            currentSelectedView = retval;
            retval.getBrowseView().setIsSelected(true, true);
        } else {
            retval.getBrowseView().setIsSelected(false, true);
        }
        return retval;
    }

    public void setExperiences(ArrayList<DownloadExperience> dlExperiences) {
        this.dlExperiences = dlExperiences;
    }

    public void setOnItemClickedListener(ButtonView.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setSelectedItem(DownloadExperienceCellView cellView) {
        // Selecting the cell that is already selected does nothing; passing null deselects and
        // resets the index to -1.
        if (currentSelectedView != cellView) {
            if (currentSelectedView != null){
                currentSelectedView.getBrowseView().setIsSelected(false, true);
            }
            currentSelectedView = cellView;
            if (currentSelectedView != null) {
                currentSelectedView.getBrowseView().setIsSelected(true, true);
                selectedIndex = (Integer) currentSelectedView.getUserData("index");
            } else
                selectedIndex = -1;
        }

    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    public void updateViewIfNeeded(final CarouselView carouselView, CarouselCellView cell) {
      DownloadExperienceCellView cellView = (DownloadExperienceCellView) cell;
      // A cell counts as centred when its angle is within half an item's step of the rotation:
      // with 30 per item and rotation 100, a cell at 110 (diff 10 < 15) is selected and a cell at
      // 120 (diff 20) is dimmed.
      float currentFloat = carouselView.getCurrentRotation();
      float currentNearItem = carouselView.getAngleForItem(cell);
      float diff = Math.abs(currentNearItem - currentFloat);
      float anglePerItem = carouselView.getAnglePerItem();
      if (diff < anglePerItem * .5) {
          if (cellView != currentSelectedView) {
              setSelectedItem(cellView);
          } else {
              cellView.getBrowseView().setIsSelected(true, false);
          }
      } else {
        cellView.getBrowseView().setIsSelected(false, false);
      }
      Integer index = (Integer) cellView.getUserData("index");
      // The cell is rebound only if it has no experience or its experience ID differs from the
      // list entry at the stored index; a null list entry never clears the cell.
      DownloadExperience experience = dlExperiences.get(index);

      // determine if we need to swap bitmaps.
      if (cellView.getBrowseView().getExperience() == null ||
              (
                      (experience != null) &&
                              (!cellView.getBrowseView().getExperience().getExperienceID().equals(experience.getExperienceID()))
              )
              ) {
          if (experience != null){
            cellView.getBrowseView().setExperience(experience);
          }
      }
  }

    public DownloadExperience getCurrentSelection() {
        DownloadExperience exp = null;
        if (currentSelectedView != null)
            exp = currentSelectedView.getBrowseView().getExperience();            
        return exp;
    }

    public DownloadExperienceCellView getCurrentSelectedItem() {
        return currentSelectedView;
    }

    public DownloadExperience getExperienceByRequestID(long currentId) {
        // -1 is treated as "no request" and returns null without scanning; otherwise the first
        // experience with that request ID is returned, or null if none matches.
        if (currentId == -1L) {
            return null;
        }
        int count = dlExperiences.size();
        DownloadExperience retval = null;
        boolean found = false;
        for (int i=0; !found && i<count; i++) {
            DownloadExperience exp = dlExperiences.get(i);
            if (exp.getDownloadRequestID() == currentId) {
                found = true;
                retval = exp;
            }
        }
        return retval;
    }
}
