/*
 * Shows a horizontally scrollable strip of child views that sit on an inner content view placed
 * slightly in front of the scroll view's own surface. Children added through addSubView are
 * attached to that content view and also tracked in a list. An Android GestureDetector drives the
 * horizontal offset: drags shift the content view immediately, and flings animate it.
 */
package com.selrerel.uicontrols;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.animation.GVRPositionAnimation;

public class ScrollView extends View {
    View mContentView = null;
    ArrayList<GVRSceneObject> mChildren = new ArrayList<>();

    /**
     * Only the inner content view moves when scrolling, so the outer view, which has a transparent
     * background, keeps its place. The content view is offset by 0.25 on z.
     */
    public ScrollView(GVRContext gvrContext, float width, float height) {
        super(gvrContext, width, height);
        setUserInteractionEnabled(true);
        mContentView = new View(gvrContext, width, height);
        mContentView.setUserInteractionEnabled(true);
        mContentView.getTransform().setPositionZ(.25f);
        addChildObject(mContentView);
        addGestureDetector(new GestureDetector(listener));
        setBackgroundColor(0, 0, 0, 0);
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Children must be added here rather than directly to the scroll view, so that they move with
     * the content view.
     */
    public void addSubView(View child) {
        mChildren.add(child);
        mContentView.addChildObject(child);
    }

    public void removeSubView(View child) {
        mChildren.remove(child);
        mContentView.removeChildObject(child);
    }

    private void updateVisibleViews() {
        // visibility of the children is not updated yet
        for (GVRSceneObject sceneObject : mChildren) {
        }
    }

    private GestureDetector.OnGestureListener listener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        // Each pixel of drag moves the content by 0.02 units, so distanceX of 50 shifts it by 1.0.
        // The return value of true marks the scroll as consumed.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float xPos = mContentView.getTransform().getPositionX() + (distanceX * 0.02f);
            mContentView.getTransform().setPositionX(xPos);
            updateVisibleViews();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        // A fling to velocityX of 700 animates the content over 0.2 seconds to its current x minus
        // 2.0. Android gives distanceX and velocityX opposite signs for the same finger direction,
        // so drag and fling move the content the same way.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float toX = mContentView.getTransform().getPositionX() - (velocityX / 350.0f);
            new GVRPositionAnimation(mContentView, 0.2f, toX, mContentView.getTransform().getPositionY(), mContentView.getTransform().getPositionZ()).start(getGVRContext().getAnimationEngine());
            return true;
        }
    };
}
