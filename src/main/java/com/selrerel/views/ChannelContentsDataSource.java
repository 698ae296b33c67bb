/*
 * Feeds a carousel in which each cell is a page of up to six experiences, laid out in two rows of
 * three. getViewAt reuses or creates a cell, tags it with its page index and fills its slots. The
 * cell then gets full or dimmed alpha depending on whether it is the current selection, and
 * setCurrentSelection moves that highlight between cells. setExperiences must be called before
 * cells are requested, since the slot filler reads the list.
 */
package com.selrerel.views;

import com.selrerel.serverapi.Experience;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;

import java.util.ArrayList;

public class ChannelContentsDataSource extends ChannelsCarouselDataSource {
    private static final float ALPHA_TRANSPARENCY = 0.2f;
    int mNumExperiencesPerView =  6;
    ArrayList<Experience> mExperiences = null;
    ButtonView.OnClickListener  mOnClickListener  = null;
    boolean mUseAppearingAnimation = false;
    boolean blinkThumbnailOnStart = false;
    String mChannelId = "";

    public void setBlinkThumbnailsOnStart(boolean blinkThumbnails) {
        blinkThumbnailOnStart = blinkThumbnails;
    }

    public int getCount() {
        if (mExperiences == null) return 0;

        // Ceiling division: 13 experiences at 6 per page give (13 + 5) / 6 = 3 pages, and an empty
        // list gives 0.
        return  (mExperiences.size() + mNumExperiencesPerView - 1)  / mNumExperiencesPerView;
    }

    @Override
    public CarouselCellView getViewAt(CarouselView parent, int index) {
        // A recycled cell is prepared for reuse before it is refilled; otherwise a new cell is
        // built from the parent's context.
        ChannelContentsCarouselCellView contentsView = (ChannelContentsCarouselCellView)dequeueViewToBeRecycled();
        if (contentsView == null) {
            contentsView = new ChannelContentsCarouselCellView(parent.getGVRContext());
        } else {
            contentsView.prepareForReuse(parent);
        }
        // setCurrentSelection and updateViewIfNeeded read this page index back.
        contentsView.addUserdata("index", index);
        updateAllExperiences(index, contentsView);
        // While no selection is held, the first cell built becomes the selection.
        if (mCurrentSelection == null)
            mCurrentSelection = contentsView;

        // Other cells are dimmed to 0.2, disabled and cut off from the parent's alpha; the
        // selected cell is enabled, and gets full alpha only if the carousel itself is enabled.
        float finalAlpha = ALPHA_TRANSPARENCY;
        if (contentsView == mCurrentSelection) {
            if (parent.isEnabled()) {
                finalAlpha = 1.f;
            }
            contentsView.setInheritsAlpha(true);
            contentsView.setEnabled(true);
        } else {
            contentsView.setInheritsAlpha(false);
            contentsView.setEnabled(false);
        }
        contentsView.setAppearWithAnimation(mUseAppearingAnimation, finalAlpha);

        return contentsView;
    }

    /**
     * The selected index returns to 0 on every call, but the selected cell is forgotten only when
     * the channel id changes, so refreshing the same channel keeps its highlighted cell.
     */
    public void setExperiences(String id, ArrayList<Experience> experiences) {
        mExperiences = experiences;
        setSelectedIndex(0);
        if (!mChannelId.equals(id)) {
            mCurrentSelection = null;
            mChannelId = id;
        }
    }

    @Override
    public void setOnItemClickedListener(ButtonView.OnClickListener listener) {
        mOnClickListener = listener;
    }

    ChannelContentsCarouselCellView mCurrentSelection = null;


    /**
     * Dims and disables the old selection and forces its contents out of hover, then fades the new
     * cell in over 0.2 and syncs the selected index from its stored page index. Passing the
     * current selection does nothing.
     */
    public void setCurrentSelection(ChannelContentsCarouselCellView contentsView) {
        if (contentsView != mCurrentSelection) {

            if (mCurrentSelection != null) {
                mCurrentSelection.setAlpha(ALPHA_TRANSPARENCY, true, 0.2f, null);
                mCurrentSelection.setInheritsAlpha(false);
                mCurrentSelection.setEnabled(false);
                mCurrentSelection.forceContentViewsOnLeave();
            }

            mCurrentSelection = contentsView;
            mCurrentSelection.setAlpha(1.f, true, 0.2f, null);
            mCurrentSelection.setInheritsAlpha(true);
            mCurrentSelection.setEnabled(true);
            setSelectedIndex((Integer) mCurrentSelection.getUserData("index"));
        }
    }

    private void updateAllExperiences(int index, ChannelContentsCarouselCellView cell) {
        ChannelContentsView contentsView = cell.getContentsView();
        int startIndex = index * mNumExperiencesPerView;
        int totalExperiences = mExperiences.size();
        for (int i = 0; i < mNumExperiencesPerView; ++i) {
            int experienceIndex = startIndex + i;
            // three experiences per line
            int line = i / 3;
            int column = i - line * 3;
            Experience previousExperience = contentsView.getExperience(line, column);
            if (experienceIndex < totalExperiences) {
                Experience newExperience = mExperiences.get(experienceIndex);
                // only update the experience if it changed
                if (newExperience != null && previousExperience != newExperience) {
                    contentsView.setExperience(line, column, experienceIndex, newExperience, mOnClickListener, blinkThumbnailOnStart);
                }
            } else if (previousExperience != null) {
                contentsView.setExperience(line, column, experienceIndex, null, null, false);
            }
        }
    }

    /**
     * Does nothing while the appearing animation is on. Otherwise it refills the cell, then either
     * makes it the selection if it sits at the carousel's current angle or dims it when another
     * cell is there.
     */
    public void updateViewIfNeeded(CarouselView parent, CarouselCellView cell) {
        if (mUseAppearingAnimation) return;

        ChannelContentsCarouselCellView contentsView = (ChannelContentsCarouselCellView)cell;
        int index = (Integer)contentsView.getUserData("index");
        updateAllExperiences(index, contentsView);

        CarouselCellView itemInPosition = parent.getItemAtAngle(parent.getCurrentRotation());
        if (cell == itemInPosition) {
            if (cell != mCurrentSelection) {
                setCurrentSelection(contentsView);
            }
        } else if (itemInPosition != null) {
            cell.setAlpha(ALPHA_TRANSPARENCY, false, ALPHA_TRANSPARENCY, null);
        }
    }

    public void enableAppearingAnimation() {
        mUseAppearingAnimation = true;
    }
    public void disableAppearingAnimation() {
        mUseAppearingAnimation = false;

    }

    public ChannelContentsView getCurrentContentsView() {
        // Null until a cell has been selected.
        return (mCurrentSelection!=null)?mCurrentSelection.getContentsView():null;
    }

}
