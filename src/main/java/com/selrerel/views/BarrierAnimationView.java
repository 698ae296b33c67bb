/*
 * Plays a sweep across three named child images. play picks the starting end from the configured
 * direction, then animateCurrentItem fades each item in; when that fade completes, the item is
 * hidden and the chain moves to its neighbour. The shared index mCurrentHighlightedItem carries
 * the position from one completion callback to the next.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.View;

import java.util.ArrayList;

import org.gearvrf.GVRContext;

public class BarrierAnimationView extends View {
    boolean mLeftToRight = true;
    ArrayList<ImageView> mItems = new ArrayList<>();
    int mCurrentHighlightedItem =  0 ;

    public BarrierAnimationView(GVRContext context, JsonObject jsonObject) {
        super(context, jsonObject);

        // Any direction value other than left_to_right selects right-to-left order.
        if (jsonObject.get("direction").getAsString().equals("left_to_right")) {
            mLeftToRight = true;
        } else {
            mLeftToRight = false;
        }

        ImageView item;

        item = (ImageView)findChildByName("item1");
        mItems.add(item);

        item = (ImageView)findChildByName("item2");
        mItems.add(item);

        item = (ImageView)findChildByName("item3");
        mItems.add(item);

        getGVRContext().runOnGlThread(new Runnable() {
            @Override
            public void run() {
                for (View i : mItems) {
                    i.setAlpha(0.f);
                }
            }
        });
    }

    /**
     * Sets alpha on the item the sweep starts from: index 0 for left-to-right, otherwise the last
     * index (2 with three items).
     */
    public void startShowing(float alpha) {
        int index =  0;
        if (!mLeftToRight) {
            index = mItems.size() - 1;
        }

        ImageView item = mItems.get(index);

        item.setAlpha(alpha);
    }

    private void  animateCurrentItem() {
        final View item = mItems.get(mCurrentHighlightedItem);
        final float alphaTransitionTime = 0.08f;
        // The runnable fires once the 0.08 fade-in ends, hides the item and recurses on the next
        // index, so completion callbacks drive the chain rather than a loop.
        item.setAlpha(1.f, true, alphaTransitionTime , new Runnable() {
            @Override
            public void run() {
                item.setAlpha(0.f);
                if (mLeftToRight) {
                    mCurrentHighlightedItem++;
                    // Left-to-right with three items visits 0, 1 and 2; the index then reaches 3
                    // and the chain stops there.
                    if (mCurrentHighlightedItem < mItems.size()) {
                        animateCurrentItem();
                    }
                } else {
                    mCurrentHighlightedItem--;
                    if (mCurrentHighlightedItem >= 0) {
                        animateCurrentItem();
                    }
                }
            }
        });
    }

    /**
     * Makes the start item transparent and resets the index to the start end before starting,
     * since a finished chain leaves the index at 3 or -1.
     */
    public void play() {

        startShowing(0.f);
        if (mLeftToRight) {
            mCurrentHighlightedItem = 0;
        } else {
            mCurrentHighlightedItem = mItems.size() - 1;
        }
        animateCurrentItem();
    }
}
