/*
 * Lays out six experience buttons as a grid of two rows by three columns. The buttons are either
 * built in code by init, with positions computed from fixed cell sizes, or found by name in a
 * JSON-built layout. They are kept in mExperienceViews in row-major order, which getExperience and
 * setExperience address as row * 3 + column. To show the grid, call
 * prepareToAppearWithItemsAnimation (or reset), then startAppearWithItemsAnimation, which queues
 * one fade-in task per button on the framework thread. A timestamp shared by these methods lets a
 * later prepare or reset make earlier queued tasks return without showing anything. Lifecycle
 * callbacks go to every button before the superclass.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.serverapi.Experience;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.util.ArrayList;

import org.gearvrf.GVRContext;

// A grid of experience buttons, numRows rows by numColunms columns.
public class ChannelContentsView extends View {

    /**
     * Cell size in scene units: three columns of 2.1 give 6.3 and two rows of 1.6 give 3.2, which
     * are the sizes passed to super and set in init.
     */
    private static final float colunmWidth = 2.1f;
    private static final float rowHeight = 1.6f;
    private static final int numColunms = 3;
    private static final int numRows = 2;

    /**
     * Row-major order is required, because index = row * numColunms + column; both constructors
     * add buttons in that order.
     */
    private ArrayList<View> mExperienceViews = new ArrayList<View>();

    /**
     * Set only by init; a view built from JSON keeps 0 here.
     */
    private float mWidth = 0f;
    private float mHeight = 0f;

    public ChannelContentsView(GVRContext gvrContext) {
        super(gvrContext, 6.2999997f, 3.2f);
        init();
    }

    public ChannelContentsView(GVRContext gvrContext, JsonObject jsonView) {
        super(gvrContext, jsonView);

        // Six equals numRows × numColunms. The layout must hold ExperienceButtonView children
        // named experience0 to experience5, or the cast or the setUserInteractionEnabled call
        // fails.
        for(int i = 0; i < 6; i++) {
            ExperienceButtonView b = (ExperienceButtonView) findChildByName("experience" + i);
            b.setUserInteractionEnabled(true);
            this.mExperienceViews.add(b);
        }
    }

    public void init() {
        mWidth = 6.2999997f;
        mHeight = 3.2f;

        setBackgroundColor(1f,1f,0f,1f);

        float itemWidth = colunmWidth;
        float itemHeight = rowHeight;

        for(int i = 0; i < numRows; i++) {
            for(int j = 0; j < numColunms; j++) {
                // Centres the grid on the origin. For x, column 0 gives 0 - 3.15 + 1.05 = -2.1 and
                // column 2 gives 4.2 - 3.15 + 1.05 = 2.1. For y, row 0 gives 1.6 - 0.8 = 0.8 and
                // row 1 gives -1.6 + 1.6 - 0.8 = -0.8, so row 0 is on top.
                float x = (itemWidth * j) - (mWidth/2f) + (itemWidth / 2f);
                float y = -(itemHeight * i) + (mHeight/2f) - (itemHeight / 2f);

                // Each cell gets its own freshly loaded copy of the button layout.
                ExperienceButtonView ev = (ExperienceButtonView) ViewFactory.loadFromAssetFile(getGVRContext(), "views/ExperienceButtonView.aquino");
                ev.getTransform().setPosition(x, y, 0);
                ev.setUserInteractionEnabled(true);
                this.addChildObject(ev);
                this.mExperienceViews.add(ev);
            }
        }
    }

    /*
    Get the experience shown by an experience button. Rows and columns are 0-based.
     */
    public Experience getExperience(int row, int column) {
        // There is no range check. Row 1, column 2 gives 5, while row 0, column 3 gives 3, which
        // is row 1, column 0. An index past 5 makes ArrayList.get throw.
        int index = (row * numColunms) + column;
        ExperienceButtonView experienceButtonView = (ExperienceButtonView) mExperienceViews.get(index);
        if(experienceButtonView != null) {
            return experienceButtonView.getExperience();
        }
        return null;
    }

    /*
   Set the experience shown by an experience button. Rows and columns are 0-based.
    */
    public void setExperience(int row, int column, int globalIndex, Experience experience, ButtonView.OnClickListener listener, boolean force) {

        int index = (row * numColunms) + column;

        ExperienceButtonView experienceButtonView = (ExperienceButtonView) mExperienceViews.get(index);
        experienceButtonView.setExperience(experience, force);

        experienceButtonView.addUserdata("experience_index", globalIndex);

        // With a null listener, any listener set earlier stays on the button.
        if(listener != null) {
            experienceButtonView.setOnClickListener(listener);
        }
    }

    public ArrayList<View> getExperienceViews() {
        return mExperienceViews;
    }

    public void reset() {
        // Changing the stamp makes every task still queued by startAppearWithItemsAnimation return
        // early, so no cleared button fades back in.
        mLastPrepareAnimationTime = System.currentTimeMillis();
        for(View view : mExperienceViews) {
            ExperienceButtonView experienceButtonView = (ExperienceButtonView) view;
            experienceButtonView.setExperience(null);
            view.setAlpha(0f, false, 0f, null);
        }
    }
    /**
     * Generation stamp compared by queued appear tasks; -1 until the first prepare or reset.
     */
    private long mLastPrepareAnimationTime = -1;
    /**
     * Target alpha for the fade-in. Queued tasks reset it to 1 when this view is enabled, so
     * fromAlpha is used only while the view is disabled.
     */
    private float mFinalAlpha = 1f;


    public void prepareToAppearWithItemsAnimation(final float fromAlpha) {

        // This must run before startAppearWithItemsAnimation, which copies the stamp it finds.
        mLastPrepareAnimationTime = System.currentTimeMillis();
        mFinalAlpha = fromAlpha;

        for(View view : mExperienceViews) {
            view.setAlpha(0f, false, 0f, null);
        }
    }

    public void startAppearWithItemsAnimation() {

        // Once a loop step sees a changed stamp, no further buttons are queued. The button queued
        // in that same step returns on its own stamp check.
        final long thisAnimationTime = mLastPrepareAnimationTime;
        boolean cancel = false;
        for(int i = 0; i < mExperienceViews.size() && !cancel; i++) {
            final View view = mExperienceViews.get(i);
            view.setAlpha(0f, false, 0f, null);

            if(thisAnimationTime != mLastPrepareAnimationTime) {
                cancel = true;
            }

            // Each task checks the stamp again when it runs, because a reset may happen between
            // queuing and running.
            getGVRContext().runOnTheFrameworkThread(new Runnable() {
                @Override
                public void run() {
                    boolean animate = true;
                    try {
                        if(thisAnimationTime != mLastPrepareAnimationTime) {
                            // bail if another state change has happened
                            return;
                        }
                        if(!ChannelContentsView.this.isEnabled()) {
                            // if the view is not enabled, display immediately.
                            animate = false;
                        } else {
                            // start
                            mFinalAlpha = 1f;
                        }
                        if(animate) {
                            // Each enabled task blocks the framework thread for 100 ms, which
                            // spaces out the fade-ins in row-major order.
                            Thread.sleep(100);
                        }
                        ExperienceButtonView experienceButtonView = (ExperienceButtonView) view;
                        // Buttons without an experience stay hidden instead of fading in empty.
                        if (experienceButtonView.getExperience() != null) {
                            // if an experience is set, animate it
                            view.setAlpha(mFinalAlpha, animate, 0.2f, null);
                        } else {
                            // if an experience is not set, make it invisible
                            experienceButtonView.setExperience(null);
                            view.setAlpha(0f, false, 0f, null);
                        }
                    } catch(InterruptedException e) {
                        // If interrupted, the button stays at alpha 0.
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        // Buttons are destroyed before the superclass tears this view down.
        for(View view : mExperienceViews) {
            view.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onWillMoveToBackground() {
        for(View view : mExperienceViews) {
            view.onWillMoveToBackground();
        }
        super.onWillMoveToBackground();
    }

    @Override
    public void onWillMoveToForeground() {
        for(View view : mExperienceViews) {
            view.onWillMoveToForeground();
        }
        super.onWillMoveToForeground();
    }

    @Override
    public void onMovedToBackground() {
        super.onMovedToBackground();
    }
    @Override
    public void onMovedToForeground() {
        super.onMovedToForeground();
    }

    /**
     * Every button gets onLeave(true), whether or not it holds an experience.
     */
    public void forceContentViewsOnLeave() {
        for(View view : mExperienceViews) {
            ExperienceButtonView b = (ExperienceButtonView) view;
            b.onLeave(true);
        }
    }
}
