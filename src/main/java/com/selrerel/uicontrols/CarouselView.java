/*
 * Arranges cells from a data source around a vertical axis at a fixed radius and turns a child
 * container about the Y axis in response to scroll and fling gestures or to calls that rotate it.
 * Touch events enter through onPreMotionEvent and feed gesture detectors; the detector listener
 * posts handleOnScroll or handleOnFling to the GL thread. Those methods start rotation animations
 * whose interpolators call updateVisibleViews at each step, so cells are created and recycled as
 * they enter and leave the visible arc. The logical rotation is the container's yaw plus
 * mCarouselAngleDelta, and recenter moves large yaws into that delta so the container stays near
 * zero. Visible cells are keyed by data index in mVisibleItems under mVisibleItemsLock, and
 * mLastFlingAnimationTime lets the finish callback of a replaced animation bail out.
 */
package com.selrerel.uicontrols;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.SceneManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRPicker;
import org.gearvrf.animation.GVRAccelerateDecelerateInterpolator;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVRInterpolator;
import org.gearvrf.animation.GVROnFinish;
import org.gearvrf.animation.GVRRotationByAxisWithPivotAnimation;

// TODO: Make sure items are in correct order when creating / destroying

public class CarouselView extends
        View
{
    /**
     * Supplies the item count, the cell view for each index and the recycling of cells;
     * updateVisibleViews calls getCount on it without a null check, so it has to be set through
     * setDataSource before a layout pass.
     */
    CarouselViewDataSource mDataSource = null;
    /**
     * Pivot distance for every rotation: the container and its cells turn about the Y axis through
     * the point (0, 0, radius).
     */
    private float mCarouselRadius = 100.0f;
    /**
     * Degrees between neighbouring cells; dividing the logical rotation by it gives the item
     * index, so at 10 per item a rotation of 25 snaps to item 3 in getDistanceToSnapCentralItem.
     */
    private float mAnglePerItem = 10.0f;
    /**
     * Only used in the constructors, multiplied by mAnglePerItem to give the default fling cap; 10
     * items at 10 degrees allow at most 100 degrees per fling.
     */
    private int mNumVisibleItems = 10;
    /**
     * Set by onScroll and cleared by onFling; if it is still set on ACTION_UP, onPreMotionEvent
     * stops the scroll animation and snaps to the nearest item.
     */
    private boolean mNeedsCheckSnapPosition = false;
    /**
     * Arc in degrees in which cells are kept alive; updateVisibleViews takes half of it on each
     * side of the current rotation and widens that by anglePerItem - 1.
     */
    private float mVisibilityAngle = 98.4f;
    /**
     * When true, indices wrap modulo the item count. When false, rotation is held between item 0
     * and item count-1, with off-limits and bounce callbacks near the ends.
     */
    private boolean mCyclesThrough = true;
    /**
     * Largest turn in degrees that one fling may make, applied in both directions in
     * handleOnFling.
     */
    private float mScrollLimit  = 0; 
    private boolean mEnablePagination = false;
    private int mPageSize = 0;
    /**
     * Start time of the newest fling, snap, rotateLeft or rotate-to-element animation; each finish
     * callback compares its own start time with this and stops early when a newer animation has
     * replaced it.
     */
    private long mLastFlingAnimationTime = 0;
    /**
     * Time of the last accepted fling; onFling ignores flings that arrive within 200 ms of it.
     */
    private long mLastScrollTime = 0;
    /**
     * X of the last ACTION_DOWN. onScroll measures the finger's travel from here against
     * MINIMUM_MOVE_DISTANCE.
     */
    private float mStartX;
    private OnScrollStarted mOnScrollStarted; 
    /**
     * Animation now driving the container; scroll, fling and clear stop it first so two rotations
     * never overlap.
     */
    GVRAnimation mCurrentAnimation = null;
    /**
     * Cells on screen keyed by data index as a Float. updateVisibleViews reuses an entry when its
     * index stays in range and recycles entries whose angle leaves the arc; access goes through
     * mVisibleItemsLock.
     */
    TreeMap<Float, CarouselCellView> mVisibleItems = new TreeMap<Float, CarouselCellView>();
    /**
     * Visible cells keyed by their placement angle, emptied and refilled on every
     * updateVisibleViews pass.
     */
    TreeMap<Float, CarouselCellView> mVisibleItemsByAngle = new TreeMap<Float, CarouselCellView>();
    
    /**
     * Tracks how much the carousel has been rotated up to this moment. This is a delta 
     * with respect to the original carousel state before the first animation was applied
     * to the carousel.
     */
    float mCarouselAngleDelta = 0.0f;
    
    /**
     * Optional callbacks; each one is null-checked before it is called, so leaving any of them
     * unset just skips that notification.
     */
    private OnScrollFinished mOnScrollFinishedListener = null;
    private OnScrolled mOnScrolledListener = null;
    private OnItemPositionChangedListener mOnItemPositionChangeListener = null;
    private OnBounced mOnBounceListener = null;
    private OnScrolledOfflimits mOnOfflimitsListener = null;
    /**
     * Only the size-based constructor keeps the detector here; both constructors register one
     * through addGestureDetector.
     */
    GestureDetector mGestureDetector = null;
    /**
     * Yaw beyond which recenter moves rotation into mCarouselAngleDelta; recenter rounds it down
     * to whole items, so 45 at 10 per item gives a threshold of 40.
     */
    private float mAngleToTriggerRecenter = 45.0f;
    /**
     * Accelerate-decelerate interpolator used by flings, snaps and rotateLeft; on every step it
     * also refreshes the cells and reports the rotation.
     */
    private InterpolatorWithProgress mInterpolator = null;
    /**
     * Linear interpolator used by finger-driven scroll steps, with the same refresh and report on
     * each step.
     */
    private ConstantInterpolatorWithProgress mConstantInterpolator = new ConstantInterpolatorWithProgress();
    /**
     * Child that actually rotates and holds the cells, so turning it turns every cell at once.
     */
    private View mCarouselContainer;
    /**
     * View that received the press. Later move, up and release events go to it until a scroll or
     * fling passes the slop distance, sends it ACTION_CANCEL and clears it.
     */
    private View mCurrentResponder = null;
    /**
     * These two flags are set while a drag goes past the first or last item without cycling; the
     * finish of snapToCenterItem reports the bounce and clears them.
     */
    private boolean mIsOffLimitsToLeft = false;
    private boolean mIsOffLimitsToRight = false;
    /**
     * Set on every press before the detectors run. onDown clears it again for ACTION_DOWN, so a
     * press seen only as ACTION_BUTTON_PRESS leaves scroll and fling handling off until the next
     * ACTION_DOWN.
     */
    private boolean mScrollCancelled = false;
    /**
     * When false, onScroll and onFling return false and rotateLeft returns false without
     * animating.
     */
    private boolean mScrollEnabled = true;
    /**
     * Guards mVisibleItems, which GL-thread layout and the public lifecycle and lookup methods all
     * touch.
     */
    private final Object mVisibleItemsLock = new Object();
    /**
     * Slop distance in pixels, 100 times the display density, so density 2 gives 200. The first
     * constructor computes it once and every instance shares it.
     */
    private static Float MINIMUM_MOVE_DISTANCE; 
    private static final float MINIMUM_MOVE_DISTANCE_BASE = 100;
    /**
     * Becomes true once a gesture passes MINIMUM_MOVE_DISTANCE and is reset by onDown. It makes
     * onScrollStarted fire once per gesture, lets onScroll rotate, and makes onLeave snap.
     */
    private boolean mMinDistanceMoved = false;
    
    public CarouselView(GVRContext context, float width, float height, int numVisibleItemsCount, float carouselRadius, float anglePerItem) {
        super(context, width, height);
        // Computed once from the activity's display metrics and then kept for all instances.
        if(MINIMUM_MOVE_DISTANCE == null){
            MINIMUM_MOVE_DISTANCE = MINIMUM_MOVE_DISTANCE_BASE * context.getActivity().getResources().getDisplayMetrics().density;
        }
        
        mNumVisibleItems = numVisibleItemsCount;
        mCarouselRadius = carouselRadius;
        mAnglePerItem  = anglePerItem;
        this.setUserInteractionEnabled(true);
        mCarouselContainer = new View(context, width, height);
        mCarouselContainer.setUserInteractionEnabled(true);
        mCarouselContainer.getTransform().setPositionZ(0);
        this.addChildObject(mCarouselContainer);
        
        // The listener field initializer has already run at this point, since field initializers
        // run before the constructor body, so this.listener is not null.
        this.mGestureDetector = new GestureDetector(this.listener);
        addGestureDetector(this.mGestureDetector);
        this.setBackgroundColor(0,0,0,0);
        mCarouselContainer.setBackgroundColor(0,0,0,0);
        // As in the JSON constructor: the fling limit, and cells refilled and the rotation
        // reported on each step of an animation.
        mScrollLimit = mNumVisibleItems * mAnglePerItem;
        mInterpolator = new InterpolatorWithProgress();
        // One step callback serves both interpolators, so scroll and fling steps refresh cells the
        // same way.
        OnProgress onStep = new OnProgress() {
            @Override
            public void OnStep(float progress) {
                updateVisibleViews();
                final float rot = mCarouselContainer.getTransform().getRotationYaw() + mCarouselAngleDelta;
                if(mOnScrolledListener != null){
                    mOnScrolledListener.OnScrolled(rot);
                }
            }
        };
        mInterpolator.setOnProgressListener(onStep);
        mConstantInterpolator.setOnProgressListener(onStep);
    }
    
    /**
     * Reads carouselRadius, numVisibleItems, anglePerItem and visibilityAngle. All four keys must
     * be present, because Gson's get returns null for a missing member.
     */
    public CarouselView(GVRContext context, JsonObject json) {
        super(context, json);
        
        if(MINIMUM_MOVE_DISTANCE == null){
            MINIMUM_MOVE_DISTANCE = MINIMUM_MOVE_DISTANCE_BASE * context.getActivity().getResources().getDisplayMetrics().density;
        }
        
        mCarouselRadius = json.get("carouselRadius").getAsFloat();
        mNumVisibleItems = json.get("numVisibleItems").getAsInt();
        mAnglePerItem = json.get("anglePerItem").getAsFloat();
        mVisibilityAngle = json.get("visibilityAngle").getAsFloat();
        this.setUserInteractionEnabled(true);
        
        mCarouselContainer = new View(context);
        mCarouselContainer.setUserInteractionEnabled(true);
        mCarouselContainer.getTransform().setPositionZ(0);
        mCarouselContainer.setFixedAlpha(false);
        this.addChildObject(mCarouselContainer);
        
        // The detector is registered but not kept in mGestureDetector here.
        this.addGestureDetector(new GestureDetector(this.listener));
        this.setFixedAlpha(true);
        // Default fling cap, as in the other constructor.
        mScrollLimit = mNumVisibleItems * mAnglePerItem;
        
        mInterpolator = new InterpolatorWithProgress();
        
        // Same step behaviour as the other constructor: refresh the cells, then report the logical
        // rotation.
        mInterpolator.setOnProgressListener(new OnProgress() {
            @Override
            public void OnStep(float progress) {
                updateVisibleViews();
                final float rot = mCarouselContainer.getTransform().getRotationYaw() + mCarouselAngleDelta;
                if(mOnScrolledListener != null){
                    mOnScrolledListener.OnScrolled(rot);
                }
            }
            
        });
        
        mConstantInterpolator.setOnProgressListener(new OnProgress() {
            @Override
            public void OnStep(float progress) {
                updateVisibleViews();
                final float rot = mCarouselContainer.getTransform().getRotationYaw() + mCarouselAngleDelta;
                if(mOnScrolledListener != null){
                    mOnScrolledListener.OnScrolled(rot);
                }
            }
            
        });
    }
    
    /**
     * Only flips the flag; an animation that is already running keeps going.
     */
    public void setScrollEnabled(boolean isEnabled){
        mScrollEnabled = isEnabled;
    }
    
    /**
     * The new source is stored before clear runs, so cells still on screen are handed to the new
     * source's recycler. Layout is then posted to the GL thread.
     */
    public void setDataSource(CarouselViewDataSource dataSource){
        mDataSource = dataSource;
        clear();
        updateVisibleViewsOnGlThread();
        
        dataSource.setDatasetChangedObserver(new CarouselViewDataSource.DataSetChangedObserver(){
            @Override
            public void onDatasetChanged() {
                
            }
        });
    }
    
    @Override
    public void onDestroy() {
        
        // Each visible cell is destroyed under the lock before the data source is destroyed.
        synchronized (this.mVisibleItemsLock) {
            for (Map.Entry<Float, CarouselCellView> entry : mVisibleItems.entrySet()) {
                View view = entry.getValue();
                view.onDestroy();
            }
        }
        
        mDataSource.onDestroy();
        super.onDestroy();
    }
    
    @Override
    public void onWillMoveToBackground() {
        super.onWillMoveToBackground();
        // The notice goes to the children of each visible cell, not to the cells themselves.
        synchronized (this.mVisibleItemsLock) {
            for (CarouselCellView cellView : this.mVisibleItems.values()) {
                for (View childView : cellView.getChildViews()) {
                    childView.onWillMoveToBackground();
                }
            }
        }
    }
    
    @Override
    public void onWillMoveToForeground() {
        super.onWillMoveToForeground();
        // Mirrors onWillMoveToBackground for the children of each visible cell.
        synchronized (this.mVisibleItemsLock) {
            for (CarouselCellView cellView : this.mVisibleItems.values()) {
                for (View childView : cellView.getChildViews()) {
                    childView.onWillMoveToForeground();
                }
            }
        }
    }
    
    public float getAnglePerItem(){
        return mAnglePerItem;
    }
    
    /**
     * Returns the visible cell whose logical angle (negated yaw plus mCarouselAngleDelta) lies
     * within half an item of angle, lower bound included, or null. At 10 per item, a cell at 30
     * covers [25, 35).
     */
    public CarouselCellView getItemAtAngle(float angle){
        synchronized (this.mVisibleItemsLock) {
            for(float itemAngle : mVisibleItems.keySet()){
                final float ang = -this.mVisibleItems.get(itemAngle).getTransform().getRotationYaw() + this.mCarouselAngleDelta;
                
                if(angle >= ang - this.mAnglePerItem/2 && angle < ang + this.mAnglePerItem/2){
                    return this.mVisibleItems.get(itemAngle);
                }
            }
            
            return null;
        }
    }
    
    /**
     * Same logical-angle formula as getItemAtAngle. It equals index times mAnglePerItem for a cell
     * placed by updateVisibleViews.
     */
    public float getAngleForItem(CarouselCellView item){
        return -item.getTransform().getRotationYaw() + mCarouselAngleDelta;
    }
    
    /**
     * Flings then turn a full page of pageNumItems items, and rotateLeft counts a move as
     * multi-item only above this page size.
     */
    public void enablePagination(int pageNumItems){
        mEnablePagination = true;
        mPageSize = pageNumItems;
    }
    
    /**
     * Relayout is posted because the wrap rule changes which indices fill the arc.
     */
    public void  setCyclesThrough(boolean value){
        
        mCyclesThrough = value;
        this.updateVisibleViewsOnGlThread();
    }

    /**
     * updateVisibleViews asserts the GL thread, so callers on other threads post it through here.
     */
    private void updateVisibleViewsOnGlThread(){
        getGVRContext().runOnGlThread( new Runnable() {
            public void run() {
                updateVisibleViews();
            }
        } );
    }
    
    /**
     * Tells each visible cell it will disappear, detaches and recycles it, then stops the current
     * animation and resets mCarouselAngleDelta and the container transform, so the logical
     * rotation returns to zero.
     */
    public void clear(){
        ArrayList<Float> itemsToRemove = new ArrayList<Float>(); 
       
        synchronized (this.mVisibleItemsLock) {
            for(float itemAngle : mVisibleItems.keySet()){
                CarouselCellView item  = this.mVisibleItems.get(itemAngle);
                item.onWillDisappear();
                mCarouselContainer.removeChildObject(mVisibleItems.get(itemAngle));
                item.onDisappear();
                mDataSource.addViewToBeRecycled(item);
                itemsToRemove.add(itemAngle);
            }
            
            for(Float item : itemsToRemove){
                mVisibleItems.remove(item);
            }
            
            mVisibleItems.clear();
            mVisibleItemsByAngle.clear();
        }
        
        if(mCurrentAnimation != null){
            getGVRContext().getAnimationEngine().stop(mCurrentAnimation);
            mCurrentAnimation = null;
        }
        
        mCarouselAngleDelta = 0.0f;
        mCarouselContainer.getTransform().reset();
    }
    
    /**
     * Like clear but without the disappear callbacks and without touching the rotation; rotateLeft
     * uses it so the next layout pass rebuilds every cell at fresh angles.
     */
    private void removeAllVisibleItems(){
        ArrayList<Float> itemsToRemove = new ArrayList<Float>(); 
        
        synchronized (this.mVisibleItemsLock) {
            for(float itemAngle : mVisibleItems.keySet()){
                CarouselCellView item  = this.mVisibleItems.get(itemAngle);
                mCarouselContainer.removeChildObject(mVisibleItems.get(itemAngle));
                mDataSource.addViewToBeRecycled(item);
                itemsToRemove.add(itemAngle);
            }
            
            for(Float item : itemsToRemove){
                mVisibleItems.remove(item);
            }
            
            mVisibleItems.clear();
            mVisibleItemsByAngle.clear();
        }
    }
    
    /**
     * Fling cap given in items: 5 items at 10 degrees allow 50 degrees per fling.
     */
    public void setScrollLimit(int numItemsToScrollThrough){
        mScrollLimit = numItemsToScrollThrough * mAnglePerItem;
    }
    
    private void setScrollLimit(float radians){
        mScrollLimit = radians;
    }
    
    /**
     * Returns how far the logical rotation lies past the nearest item centre, rounding half away
     * from zero. At 10 per item, 27 gives item (27+5)/10 = 3 and returns -3, and -27 gives
     * (-27-5)/10 = -3 and returns 3. Without cycling the item is clamped to 0..count-1, so 95 with
     * 5 items picks item 4 and returns 55.
     */
    private float getDistanceToSnapCentralItem(){
        float currentRotation = this.mCarouselContainer.getTransform().getRotationYaw() + this.mCarouselAngleDelta;
        
        int currentItem = 0;
        if(currentRotation > 0){
            currentItem = (int)((currentRotation + this.mAnglePerItem/2)/mAnglePerItem); 
        }
        else {
            currentItem = (int)((currentRotation - this.mAnglePerItem/2)/mAnglePerItem); 
        }
        
        if(!mCyclesThrough){
            if(currentItem > mDataSource.getCount()-1){
                currentItem = mDataSource.getCount()-1;
            }
            
            if(currentItem < 0){
                currentItem = 0;
            }
        }
        
        currentRotation = currentRotation - currentItem * mAnglePerItem;
        
        return currentRotation;
    }
    
    /**
     * Turns the container by minus that distance over 0.15 seconds, then reports finish, scroll
     * and any pending bounce.
     */
    public void snapToCenterItem(){
        getGVRContext().assertGLThread();
        
        float currentRotation = getDistanceToSnapCentralItem();
        
        // Already centred: no animation runs and no finished or bounce callbacks fire.
        if(currentRotation == 0.0f){
            return;
        }
        
        final long animationStart = System.currentTimeMillis();
        // Marks this snap as the newest animation, so the finish of an earlier fling or snap stops
        // at its stale check.
        mLastFlingAnimationTime = animationStart;
        
        GVRRotationByAxisWithPivotAnimation animation = new GVRRotationByAxisWithPivotAnimation(mCarouselContainer, 0.15f, -currentRotation, 0, 1, 0, 0, 0, mCarouselRadius);
        animation.setInterpolator(mInterpolator);
        
        animation.setOnFinish(new GVROnFinish() {
            @Override
            public void finished(GVRAnimation arg0) {
                
                // The finish work is posted to the GL thread, where updateVisibleViews is allowed
                // to run.
                getGVRContext().runOnGlThread(new Runnable() {
                    public void run() {
                        
                        if(animationStart != mLastFlingAnimationTime){
                            return;
                        }
                        
                        updateVisibleViews();
                        final float rot = mCarouselContainer.getTransform().getRotationYaw() + mCarouselAngleDelta;
                        
                        if(mOnScrollFinishedListener != null){
                            mOnScrollFinishedListener.OnScrollFinished(rot);
                        }
                        
                        if(mOnScrolledListener != null){
                            mOnScrolledListener.OnScrolled(rot);
                        }
                        
                        // A bounce is reported once per off-limits drag; when both flags are set,
                        // the right side is handled and the left flag is kept.
                        if(mIsOffLimitsToRight){
                            mIsOffLimitsToRight = false;
                            
                            if(mOnBounceListener != null){
                                mOnBounceListener.OnBouncedRight();
                            }
                        }
                        else if(mIsOffLimitsToLeft){
                            mIsOffLimitsToLeft = false;
                            
                            if(mOnBounceListener != null){
                                mOnBounceListener.OnBouncedLeft();
                            }
                        }
                    }
                });
                
            }
        });

        this.mCurrentAnimation = animation;
        animation.start(getGVRContext().getAnimationEngine());
    }
    
    public void setOnItemPositionChangeListener(OnItemPositionChangedListener listener){
        mOnItemPositionChangeListener = listener;
    }
    
    public void setOnScrollFinishedListener(OnScrollFinished listener){
        mOnScrollFinishedListener = listener;
    }
    
    public void setOnScrolledListener(OnScrolled listener){
        mOnScrolledListener = listener;
    }
    
    public void setOnBounceListener(OnBounced listener){
        mOnBounceListener = listener;
    }
    
    public void setOnScrolledOffLimitsListener(OnScrolledOfflimits listener){
        mOnOfflimitsListener = listener;
    }
    
    public void setOnScrollStartedListener(OnScrollStarted listener){
        mOnScrollStarted = listener; 
    }
    
    @Override
    /**
     * Override to intercept motion events and process fling and scroll
     * manually.
     */
    public boolean onPreMotionEvent(GVRPicker.GVRPickedObject[] hit, MotionEvent event){
        
        switch( event.getAction() )
        {
        // ACTION_DOWN records the start X for onScroll's travel test, then shares the press
        // handling below.
        case MotionEvent.ACTION_DOWN:
            this.mStartX = event.getX();
            // fall through
        case MotionEvent.ACTION_BUTTON_PRESS:
            // remember which view handles the events until a scroll takes over
            this.mCurrentResponder = SceneManager.getMotionHandler(hit, event);
            // The detectors run after this switch, so for a normal ACTION_DOWN onDown clears this
            // again straight away.
            this.mScrollCancelled = true;
            break;
            
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_BUTTON_RELEASE:
            // While a responder holds the gesture, it sees the moves and the release as well as
            // this view.
            if(this.mCurrentResponder != null){
                this.mCurrentResponder.onMotionEvent(event);
            }
            break;
        }
        
        // Every registered detector sees the raw event, including the one built on this.listener.
        for (GestureDetector d : this.mGestureDetectors) {
            d.onTouchEvent(event);
        }
        
        // The finger lifted after a scroll that no fling took over: on the GL thread the running
        // step is stopped and the carousel settles on the nearest item.
        if(event.getAction() == MotionEvent.ACTION_UP && this.mNeedsCheckSnapPosition){
            this.mNeedsCheckSnapPosition = false;
            this.getGVRContext().runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    if(mCurrentAnimation != null){
                        getGVRContext().getAnimationEngine().stop(mCurrentAnimation);
                        mCurrentAnimation = null;
                    }
                    snapToCenterItem();
                }   
            }); 
        }
        
        // Always consumes the event.
        return true;
    }
    
    /**
     * Turns the container by a third of this event's finger delta, clamped to ±10 pixels first, so
     * each event moves at most about 3.33 degrees; distanceX 6 gives -2 degrees. Each event starts
     * one short linear animation.
     */
    private void handleOnScroll(float distanceX) {
        getGVRContext().assertGLThread();
        
        float rewind = distanceX;
        
        if(rewind > 10){
            rewind = 10;
        }
        if (rewind < -10){
            rewind = -10;
        }
        
        // Recentering first keeps the container yaw small before the rotation is read.
        this.recenter();
        
        float currentRotation = this.mCarouselContainer.getTransform().getRotationYaw() + this.mCarouselAngleDelta;
        
        float amountToRotate = -rewind/3;
        float hypotheticalCurrentRotation = currentRotation + amountToRotate;
        
        // Without cycling, the drag may overshoot an end by up to 5 degrees; past that the step is
        // dropped. At item 0 the left limit works out to 0, so at 10 per item a rotation of -3
        // with a step of -3 gives -6, which is dropped and reported as off-limits with -6.
        if(!mCyclesThrough)
        {
            int currentElement = (int) (currentRotation/mAnglePerItem);
            
            float limitsAngleRight = currentElement * mAnglePerItem;
            
            if(currentElement == 0){
                float limitLeftAngle = -limitsAngleRight;
                float approxBelowLimit = limitLeftAngle - 5;
                
                if(hypotheticalCurrentRotation < approxBelowLimit){
                    amountToRotate = 0;
                }
                
                if(hypotheticalCurrentRotation < limitLeftAngle){
                    this.mIsOffLimitsToLeft = true;
                    
                    if(mOnOfflimitsListener != null){
                        mOnOfflimitsListener.OnOffLimits(hypotheticalCurrentRotation);
                    }
                }
                else  {
                    // Make off limits focus not appear
                    this.mIsOffLimitsToLeft = false;
                    if(mOnOfflimitsListener != null){
                        mOnOfflimitsListener.forceOff(hypotheticalCurrentRotation);
                    }
                }
            }
            
            // At the last item the overshoot past (count-1)*mAnglePerItem is reported; back
            // inside, forceOff hides the off-limits state.
            if(currentElement == this.mDataSource.getCount()-1){
                if(hypotheticalCurrentRotation > limitsAngleRight + 5){
                    amountToRotate = 0;
                }
                if(hypotheticalCurrentRotation > limitsAngleRight){
                    this.mIsOffLimitsToRight = true;
                    
                    if(mOnOfflimitsListener != null){
                        mOnOfflimitsListener.OnOffLimits(hypotheticalCurrentRotation - limitsAngleRight);
                    }
                }
                else{
                    // Make off limits focus not appear
                    this.mIsOffLimitsToRight = false;
                    if(mOnOfflimitsListener != null){
                        mOnOfflimitsListener.forceOff(hypotheticalCurrentRotation - limitsAngleRight);
                    }
                }
            }
        }
        
        if(amountToRotate != 0){
            // 0.02 seconds per degree, so a 2 degree step lasts 0.04 seconds.
            float speed = 0.02f * Math.abs(amountToRotate);
            
            GVRRotationByAxisWithPivotAnimation animation = new GVRRotationByAxisWithPivotAnimation( mCarouselContainer, 
                                                                                                    speed,
                                                                                                    amountToRotate,
                                                                                                    0, 1, 0, 0, 0, 
                                                                                                    mCarouselRadius);
                
            animation.setInterpolator(mConstantInterpolator);
            animation.setOnFinish( new GVROnFinish()
            {
                @Override
                public void finished( GVRAnimation animation )
                {
                    final float rot = mCarouselContainer.getTransform().getRotationYaw() + mCarouselAngleDelta;
                    updateVisibleViews();
                    
                    if(mOnScrolledListener != null){
                        mOnScrolledListener.OnScrolled(rot);
                    }
                }
            } );
            
            this.mCurrentAnimation = animation;
            animation.start(getGVRContext().getAnimationEngine());
            // Refreshes the cells immediately as well, not only on the interpolator's steps.
            this.updateVisibleViews();
        }
    }
    
    /**
     * Turns the container by velocity/150 degrees, so 3000 gives 20, or by a page when paging. The
     * turn is held at the ends when not cycling, capped at mScrollLimit, and animated with a
     * duration that grows with the angle. Always returns true.
     */
    private boolean handleOnFling(float distanceX, float velocityX, float moveX, float moveY, long moveTimeStamp, long timeDown){
        // The sign of the velocity is forced to match the direction the finger actually moved.
        if(distanceX > 0 && velocityX < 0){
            velocityX*=-1;
        }
        
        if(distanceX < 0 && velocityX > 0){
            velocityX*=-1;
        }
        
        
        // A long move takes the gesture away from the pressed view by sending it a cancel built
        // from the original down time.
        if(this.mCurrentResponder != null && Math.abs(distanceX) > MINIMUM_MOVE_DISTANCE){
            MotionEvent cancelEvent = MotionEvent.obtain(timeDown, moveTimeStamp, MotionEvent.ACTION_CANCEL, moveX, moveY, 0);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            this.mCurrentResponder.onMotionEvent(cancelEvent);
            cancelEvent.recycle();
            this.mCurrentResponder = null;
        }
        
        // The running animation is stopped before the rotation is read, so the new turn starts
        // from where the carousel is now.
        if(mCurrentAnimation != null){
            getGVRContext().getAnimationEngine().stop(mCurrentAnimation);
            mCurrentAnimation = null;
        }
        
        this.recenter();
        
        float currentRotation = this.mCarouselContainer.getTransform().getRotationYaw() + this.mCarouselAngleDelta;
        
        // For example, a velocity of 3000 gives a 20 degree turn.
        float ammountToRotate = velocityX/150;
        
        // A page turn ends on an item boundary. At 10 per item with a rotation of 23 and pages of
        // 3, a forward fling turns 30-3 = 27 to reach 50, and a backward fling turns -30+7 = -23
        // to reach 0.
        if(this.mEnablePagination){
            int currentItem = (int)(currentRotation/this.mAnglePerItem); 
            float itemCenterPositionDistance = currentRotation-currentItem*this.mAnglePerItem; 
            
            if(velocityX < 0){
                ammountToRotate = -this.mPageSize*this.mAnglePerItem + (mAnglePerItem - itemCenterPositionDistance);
                if(Math.abs(ammountToRotate) < mAnglePerItem){
                    ammountToRotate = -this.mAnglePerItem ;
                }
            }
            else {
                ammountToRotate = this.mPageSize*this.mAnglePerItem - (itemCenterPositionDistance);
                if(Math.abs(ammountToRotate) < mAnglePerItem){
                    ammountToRotate = this.mAnglePerItem ;
                }
            }
        }
        
        float hypotheticalCurrentRotation = currentRotation + ammountToRotate;
        
        // Without cycling, a turn that would pass item 0 or the last item is cut to land on it.
        // With 5 items at 10 degrees, a rotation of 38 and a turn of 20 is cut to 2; that is under
        // half an item, so the bounce fires at once.
        if(!mCyclesThrough)
        {   
            float limitLeftAngle = 0;
            float limitsAngleRight = (this.mDataSource.getCount()-1) * mAnglePerItem; 
            
            if(hypotheticalCurrentRotation < -limitLeftAngle){
                
                ammountToRotate = -limitLeftAngle - currentRotation;
                
                if(Math.abs(ammountToRotate) < mAnglePerItem / 2){
                    this.mIsOffLimitsToLeft = false;
                    
                    if(mOnBounceListener != null){
                        mOnBounceListener.OnBouncedLeft();
                    }
                }
            }
            else if(hypotheticalCurrentRotation > limitsAngleRight + limitLeftAngle){
                ammountToRotate = (limitsAngleRight + limitLeftAngle) - currentRotation;
                Log.d("FAB-ROTATE", "ammountToRotate = " + ammountToRotate);
                
                if(Math.abs(ammountToRotate) < mAnglePerItem / 2){
                    this.mIsOffLimitsToRight = false;
                    
                    if(mOnBounceListener != null){
                        mOnBounceListener.OnBouncedRight();
                    }
                }
                
                
            }
            else {
                // Normal case
                // If not cycling through the items, we adjust the ammountToRotate so that 
                // the items always finish spinning at centered exact positions
                // Not that this does not mean that item with index 0 will always be first
                // in position, we could have scrolled to any position where we see item 0
                
                if(!mEnablePagination){
                    // Truncates to whole items, so 27 becomes 20 and 8 becomes 0, which then ends
                    // in a snap.
                    ammountToRotate = ((int) (ammountToRotate / mAnglePerItem)) * mAnglePerItem;
                }
            }
        }
        
        // mScrollLimit caps the turn symmetrically in both directions.
        if(ammountToRotate > mScrollLimit){
            ammountToRotate = mScrollLimit;
        }
        
        if(ammountToRotate < -mScrollLimit){
            ammountToRotate = -mScrollLimit;
        }
        
        // Moves the end of the paged turn to the nearest item boundary, which matters when the
        // scroll limit has cut the turn.
        if(mEnablePagination){
            // With a rotation of 23 and a page turn of 27 capped to 20, the end would be 43, so 3
            // is taken off and the carousel lands on 40.
            float endRotation = currentRotation + ammountToRotate;
            ammountToRotate -= endRotation - Math.round(endRotation / mAnglePerItem) * mAnglePerItem;
        }
        
        if(ammountToRotate != 0){
            // 0.02 seconds per degree, kept between 0.2 and 0.5 seconds: 20 degrees lasts 0.4, 5
            // degrees is raised to 0.2, and 50 is cut to 0.5.
            float speed = 0.02f * Math.abs(ammountToRotate);
            
            if(speed < 0.2f){
                speed = 0.2f;
            }
            
            if(speed > 0.5f){
                speed = 0.5f;
            }
            
            final long animationStart = System.currentTimeMillis();
            mLastFlingAnimationTime = animationStart;
            
            GVRRotationByAxisWithPivotAnimation animation 
                = new GVRRotationByAxisWithPivotAnimation(mCarouselContainer, 
                                                          speed,
                                                          ammountToRotate,
                                                          0, 1, 0, 0, 0, mCarouselRadius);
            
            animation.setInterpolator(mInterpolator);
            animation.setOnFinish( new GVROnFinish()
            {
                @Override
                public void finished( GVRAnimation animation )
                {
                    // Posted to the GL thread and skipped when a newer animation has started.
                    // Otherwise it recenters, refreshes, snaps to the nearest item and reports the
                    // logical rotation.
                    getGVRContext().runOnGlThread( (new Runnable()
                    {
                        public void run() {
                            if(animationStart != mLastFlingAnimationTime){
                                return;
                            }
                            
                            recenter();
                            updateVisibleViews();
                            snapToCenterItem();
                            float rot = mCarouselContainer.getTransform().getRotationYaw() + mCarouselAngleDelta;
                            
                            if(mOnScrollFinishedListener != null){
                                mOnScrollFinishedListener.OnScrollFinished(rot);
                            }
                            
                            if(mOnScrolledListener != null){
                                mOnScrolledListener.OnScrolled(rot);
                            }
                        }
                    }) );
                }
            } );
            
            this.mCurrentAnimation = animation;
            animation.start(getGVRContext().getAnimationEngine());
            
            // One immediate refresh and report so listeners see the fling begin.
            getGVRContext().runOnGlThread( (new Runnable()
            {
                public void run() {
                    final float rot = mCarouselContainer.getTransform().getRotationYaw() + mCarouselAngleDelta;
                    
                    updateVisibleViews();
                    
                    if(mOnScrolledListener != null){
                        mOnScrolledListener.OnScrolled(rot);
                    }

                }
            }) );
        }
        else {
            // With nothing left to turn, the carousel still settles on the nearest item.
            this.snapToCenterItem();
        }
        
        return true;
    }
    
    /**
     * Converts detector callbacks into carousel motion. Flings and scrolls are checked on the
     * input thread and then posted to the GL thread, where handleOnFling and handleOnScroll do the
     * rotation.
     */
    private GestureDetector.OnGestureListener listener = new GestureDetector.OnGestureListener(){

        @Override
        public boolean onDown(MotionEvent e) {
            // Each gesture starts with the travel gate closed and scroll handling on.
            mMinDistanceMoved = false;
            mScrollCancelled = false;
            return false;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
            if(!mScrollEnabled){
                return false;
            }
            if(e1 == null || e2 == null){
                return false;
            }
            
            if(mScrollCancelled){
                return false;
            }

            // The move data are copied into finals because the work runs later on the GL thread.
            final float distanceX = e2.getX() - e1.getX();
            final float moveX = e2.getX();
            final float moveY = e2.getY();
            // The detector's velocity is replaced with one computed from the two events, in pixels
            // per millisecond times 2000, so 300 pixels in 150 ms gives 4000.
            velocityX = distanceX / (float)(e2.getEventTime() - e1.getEventTime()) * 2000;
            
            // Slow flings and flings shorter than the slop distance are left to the scroll and
            // snap path.
            if(Math.abs(velocityX) < 200){
                return false;
            }
            
            if(Math.abs(distanceX) < MINIMUM_MOVE_DISTANCE){
                return false;
            }
            
            if(e2.getEventTime() <= e1.getEventTime())
                return false;

            // The scroll-started callback fires once per gesture, whether the gesture is first
            // recognised as a scroll or as a fling.
            if(!mMinDistanceMoved){
                mMinDistanceMoved = true;
                if(mOnScrollStarted != null){
                    mOnScrollStarted.onStarted();
                }
            }
            
            final long now = System.currentTimeMillis();
            
            // A second fling within 200 ms of the last accepted one is ignored.
            if(now - mLastScrollTime < 200){
                return false;
            }
            
            mLastScrollTime = now;
            
            // The fling takes over, so lifting the finger does not queue a separate snap.
            mNeedsCheckSnapPosition = false;
            final long moveTimeStamp = e2.getEventTime();
            final long timeDown = e2.getDownTime();
            final float finalVelocityX = velocityX;
            getGVRContext().runOnGlThread( (new Runnable()
            {
                public void run() {
                    handleOnFling(distanceX, finalVelocityX, moveX, moveY, moveTimeStamp, timeDown);
                }
            }) );
            
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
          
        }

        @Override
        public boolean onScroll(MotionEvent e1, final MotionEvent e2, final float distanceX, float distanceY) {
            if(mScrollCancelled){
                return false;
            }
            
            if(!mScrollEnabled){
                return false;
            }
            
            //TODO: check incoming event is on this view
            long eventTime = e2.getEventTime();
            long downTime = e2.getDownTime();
            // Once the finger has moved past the slop distance from the ACTION_DOWN X, a copy of
            // e2 marked ACTION_CANCEL is sent to the pressed view, so it does not also act on this
            // gesture.
            if(!mMinDistanceMoved && Math.abs(mStartX - e2.getX()) > MINIMUM_MOVE_DISTANCE){
                mMinDistanceMoved = true;
                if(mCurrentResponder != null){
                    // now I can safely cancel any input from the actual scrolling if necessary
                    MotionEvent e4 = MotionEvent.obtain(e2);
                    e4.setAction(MotionEvent.ACTION_CANCEL);
                    mCurrentResponder.onMotionEvent(e4);
                    e4.recycle();
                    mCurrentResponder = null;
                }
                if(mOnScrollStarted != null){
                    mOnScrollStarted.onStarted();
                }
            }
            
            // For the first 100 ms after the press no rotation happens, though the cancel above
            // may already have been sent.
            if((eventTime - downTime) < 100){
                return false;
            }
 
            // The previous step animation is stopped so steps do not stack on the container.
            if(mCurrentAnimation != null){
                getGVRContext().getAnimationEngine().stop(mCurrentAnimation);
                mCurrentAnimation = null;
            }
            
            // Set even before the slop is passed, so releasing the finger after any scroll
            // callback triggers a snap.
            mNeedsCheckSnapPosition = true;
            if(mMinDistanceMoved){
                getGVRContext().runOnGlThread( (new Runnable(){
                public void run() {
                    handleOnScroll(distanceX);
                }
                }) );
            }
            
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
        
    };
    
    /**
     * When the container's yaw passes the threshold in either direction, the container turns back
     * by one threshold, every visible cell turns forward by it, and mCarouselAngleDelta takes up
     * the difference. The logical rotation and each cell's logical angle stay the same. With a
     * threshold of 40, a yaw of 47 becomes 7 and the delta grows by 40.
     */
    private void recenter(){
        getGVRContext().assertGLThread();
        
        // Rounded down to whole items, so the cells keep landing on exact item angles after the
        // shift.
        float threshold = (int) (mAngleToTriggerRecenter/mAnglePerItem ) *  mAnglePerItem;
        float currentRotation = this.mCarouselContainer.getTransform().getRotationYaw();
        
        if(currentRotation > threshold || currentRotation < -threshold){
            // For a positive yaw the threshold is negated, so the container turns back toward zero
            // and the delta grows; for a negative yaw it stays positive and the delta shrinks.
            if(currentRotation >= -threshold){
                threshold = -threshold;
            }
            
            this.mCarouselAngleDelta += -threshold;
            
            synchronized (this.mVisibleItemsLock) {
                for( float angle : this.mVisibleItems.keySet()){
                    View item = this.mVisibleItems.get(angle);
                    item.getTransform().rotateByAxisWithPivot(-threshold, 0, 1, 0, 0, 0, mCarouselRadius);
                }
            }
            
            this.mCarouselContainer.getTransform().rotateByAxisWithPivot(threshold, 0, 1, 0, 0, 0, mCarouselRadius);
            currentRotation = this.mCarouselContainer.getTransform().getRotationYaw();
        }   
    }
    
    /**
     * The logical rotation in degrees, the same sum that all the callbacks report.
     */
    public float getCurrentRotation(){
        return this.mCarouselContainer.getTransform().getRotationYaw() + this.mCarouselAngleDelta;
    }

    /**
     * Works out which unwrapped slot indices fall inside the visible arc, recycles cells whose
     * angle has left it, and creates or reuses a cell for each slot. A new cell's logical angle
     * equals its slot index times mAnglePerItem. Returns early when the source is empty.
     */
    private void updateVisibleViews(){
        getGVRContext().assertGLThread();
        
        float angle = mAnglePerItem;
        int count = mDataSource.getCount();
        if(count == 0){
            return;
        }
        
        float currentRotation = this.mCarouselContainer.getTransform().getRotationYaw() + this.mCarouselAngleDelta;
        float anglePerItem =  this.mAnglePerItem;

        // At rotation 0, with a visibility of 98.4 and 10 per item, this is 49.2 + 9 = 58.2,
        // giving slots ceil(-5.82) = -5 through floor(5.82) = 5, 11 in all.
        float totalVisibilityAngle = (mVisibilityAngle/2 + (anglePerItem-1));
        
        int firstIndex = (int) (Math.ceil((currentRotation - totalVisibilityAngle) / angle));
        int lastIndex = (int) (Math.floor((currentRotation + totalVisibilityAngle) / angle));
        
        int currentNumItems = lastIndex - firstIndex  + 1;
        
        // When cycling and the arc holds more slots than items, the arc shrinks to the item count,
        // rounded up to odd. With 3 items at 10 per item and rotation 0, the span is ±15 and the
        // slots are -1 through 1.
        if(count < currentNumItems && this.mCyclesThrough){
            int numFixedItems = count;
            
            if(count != 0 && count % 2 == 0){
                numFixedItems+=1;
            }
            
            currentNumItems = numFixedItems;
            
            float fixedTotalAngle = numFixedItems * angle / 2;
            
            float startAngle = currentRotation - fixedTotalAngle;
            float endAngle = currentRotation + fixedTotalAngle;
            
            firstIndex = (int) (Math.ceil((startAngle) / angle));
            lastIndex = (int) (Math.floor((endAngle) / angle));
        }
        
        // Slot angles are turned into container-relative angles by subtracting the delta that
        // recenter has built up.
        float deltaAngleBetweenCurrentItemAndFirst = firstIndex * angle - this.mCarouselAngleDelta;
        float deltaAngleBetweenCurrentItemAndLast = lastIndex * angle - this.mCarouselAngleDelta;
        
        synchronized (this.mVisibleItemsLock) {
            // Collect all Angles to be removed
            
            ArrayList<Float> toRemove = new ArrayList<Float>();
    
            // A cell is removed when its half-item span lies wholly outside the first to last slot
            // range, measured by its negated yaw in the container.
            for(float itemAngle : this.mVisibleItems.keySet()){
                final float ang = -this.mVisibleItems.get(itemAngle).getTransform().getRotationYaw();
                
                if(ang + this.mAnglePerItem/2 < deltaAngleBetweenCurrentItemAndFirst ||
                   ang - this.mAnglePerItem/2 > deltaAngleBetweenCurrentItemAndLast){
                    CarouselCellView item = this.mVisibleItems.get(itemAngle);
                    mCarouselContainer.removeChildObject(item);
                    mDataSource.addViewToBeRecycled(item);
                    toRemove.add(itemAngle);
                }
            }
            
            // Remove them from map
            for(Float itemAngle : toRemove){
                this.mVisibleItems.remove(itemAngle);
            }
        }
        
        this.mVisibleItemsByAngle.clear();
        
        for(int item = 0; item < currentNumItems; item++){
            int index = firstIndex + item;
            
            if(this.mCyclesThrough)
            {
                // Java's % keeps the sign, so with 3 items slot -1 gives -1 and then 2 after
                // adding the count.
                index = index % count;
                
                if(index < 0){
                    index += count;
                }
                
                if(index > count){
                    index -= count;
                }
            }
            else {
                // Without cycling, slots before item 0 or past the last item stay empty.
                if(index < 0 || index >= count){
                    continue;
                }
            }
            
            float itemAngle = -(item * anglePerItem + deltaAngleBetweenCurrentItemAndFirst); 
            CarouselCellView view = null; 
            synchronized (this.mVisibleItemsLock) {
                // A new cell is reset and turned about the pivot to its slot, and the appear hooks
                // run around adding it to the container. A cell already present keeps its
                // transform, since the container's rotation moves it.
                if(this.mVisibleItems.get((float)index) == null){
                    view = mDataSource.getViewAt(this,index);
                    view.getTransform().reset();
                    view.getTransform().rotateByAxisWithPivot(itemAngle, 0, 1, 0, 0, 0, mCarouselRadius);
                    
                    view.onWillAppear(this);
                    mCarouselContainer.addChildObject(view);
                    view.onAppeared(this);
                    this.mVisibleItems.put((float)index, view);
                }
                else {
                    view = this.mVisibleItems.get((float)index);
                }
                
                // onMoved and the position listener run for every placed cell on every pass,
                // whether it is new or reused.
                view.onMoved(this);
                
                if(this.mOnItemPositionChangeListener != null){
                    this.mOnItemPositionChangeListener.OnItemPositionChanged( this,view );
                }
                
                mVisibleItemsByAngle.put(itemAngle, view);
            }
        }
        
    }
    
    /**
     * Animates a turn of items × mAnglePerItem degrees; a negative count turns the other way.
     * Returns false, without animating, if scrolling is off or the turn is zero. Also returns
     * false, after animating, when a non-cycling turn had to be cut at an end, in which case the
     * bounce listener is told right away.
     */
    public boolean rotateLeft(int items){
        if(!mScrollEnabled){
            return false;
        }
        
        getGVRContext().assertGLThread();
        
        float angleToRotate = items * mAnglePerItem;
        
        if(angleToRotate == 0){
            return false;
        }
        
        boolean success = true;
        
        if(!mCyclesThrough){
            float currentRotation = this.mCarouselContainer.getTransform().getRotationYaw() + this.mCarouselAngleDelta;
            float hypotheticalCurrentRotation = currentRotation + angleToRotate;
            
            float limitLeftAngle = 0;
            float limitsAngleRight = (this.mDataSource.getCount()-1) * mAnglePerItem;
            
            // With 5 items at 10 degrees, a rotation of 30 and a turn of 3 items would reach 60,
            // so it is cut to 10 and a right bounce is reported.
            if(hypotheticalCurrentRotation < -limitLeftAngle){
                angleToRotate = -currentRotation - limitLeftAngle; 
                if(mOnBounceListener != null){
                    mOnBounceListener.OnBouncedLeft();
                }
                success = false;
            }
            else if(hypotheticalCurrentRotation > limitsAngleRight + limitLeftAngle){
                angleToRotate = (limitsAngleRight + limitLeftAngle) - currentRotation;
                
                if(mOnBounceListener != null){
                    mOnBounceListener.OnBouncedRight();
                }
                success = false;
            }
            else {
                // Normal case
                // If not cycling through the items, we adjust the ammountToRotate so that 
                // the items always finish spinning at centered exact positions
                // Not that this does not mean that item with index 0 will always be first
                // in position, we could have scrolled to any position where we see item 0
                
                if(!mEnablePagination){
                    angleToRotate = ((int) (angleToRotate / mAnglePerItem)) * mAnglePerItem;
                }
            }
            
        }
        
        
        final long animationStart = System.currentTimeMillis();
        mLastFlingAnimationTime = animationStart;
        // 0.3 seconds per item, capped at 0.4, so one item lasts 0.3 seconds and any longer turn
        // lasts 0.4.
        float speed = 0.3f * Math.abs(items);
        
        if(speed > 0.4f){
            speed = 0.4f;    
        }
        
        // Only a positive angle above mAngleToTriggerRecenter is folded here. For 100 degrees with
        // a 45 degree trigger, 90 is added to mCarouselAngleDelta and only 10 is animated.
        if(angleToRotate > this.mAngleToTriggerRecenter){
            
            int recenterMultiplier = (int)(angleToRotate / this.mAngleToTriggerRecenter);
            angleToRotate = angleToRotate - this.mAngleToTriggerRecenter * recenterMultiplier;
            this.mCarouselAngleDelta += recenterMultiplier * this.mAngleToTriggerRecenter;
            // The cells are dropped because their logical angles, yaw plus delta, have just
            // shifted by the amount moved into the delta; the next layout pass rebuilds them.
            this.removeAllVisibleItems();
        }
        
        boolean isMultiItemScroll = (mEnablePagination ? items > this.mPageSize :  items > 1);
        
        if(isMultiItemScroll){
            this.removeAllVisibleItems();
        }            
            
        GVRRotationByAxisWithPivotAnimation animation 
            = new GVRRotationByAxisWithPivotAnimation(mCarouselContainer, 
                                                      speed,
                                                      angleToRotate,
                                                      0, 1, 0, 0, 0, 
                                                      mCarouselRadius);
        
        animation.setInterpolator(mInterpolator);
        
        animation.setOnFinish( new GVROnFinish()
        {
            @Override
            public void finished( GVRAnimation animation )
            {   
                // Recentering and relayout happen even for a replaced animation; only the finished
                // report is skipped.
                recenter();
                updateVisibleViews();
                
                if(animationStart != mLastFlingAnimationTime){
                    return;
                }

                if(mOnScrollFinishedListener != null){
                    float rot = mCarouselContainer.getTransform().getRotationYaw() + mCarouselAngleDelta;
                    mOnScrollFinishedListener.OnScrollFinished(rot);
                }
            }
        } );
        
        this.mCurrentAnimation = animation;
        animation.start(getGVRContext().getAnimationEngine());
        
        
        return success;
    }
    
    /**
     * Same as rotateLeft with the count negated, so its return value and limits follow rotateLeft.
     */
    public boolean rotateRight(int items){
        return rotateLeft(-items);
    }
    
    /**
     * Turns the container until its yaw cancels the cell's yaw, which puts the cell at the current
     * rotation. With a container yaw of 7 and a cell yaw of -30, the turn is 23 and the container
     * ends at 30. No interpolator is set, so cells refresh only in the finish callback.
     */
    private void handleRotateToElement(CarouselCellView elem){
        getGVRContext().assertGLThread();
        
        recenter();
        float currentRotationY = this.mCarouselContainer.getTransform().getRotationYaw();
        float requestedRotationY = elem.getTransform().getRotationYaw();
        float angleToRotate = -currentRotationY - requestedRotationY;
        
        final long animationStart = System.currentTimeMillis();
        mLastFlingAnimationTime = animationStart;
        
        GVRRotationByAxisWithPivotAnimation animation 
            = new GVRRotationByAxisWithPivotAnimation(mCarouselContainer, 
                                                      0.3f,
                                                      angleToRotate,
                                                      0, 1, 0, 0, 0, 
                                                      mCarouselRadius);
     
        animation.setOnFinish( new GVROnFinish()
        {
            @Override
            public void finished( GVRAnimation animation )
            {    
                recenter();
                updateVisibleViews();
                
                if(animationStart != mLastFlingAnimationTime){
                    return;
                }

                if(mOnScrollFinishedListener != null){
                    float rot = mCarouselContainer.getTransform().getRotationYaw() + mCarouselAngleDelta;
                    mOnScrollFinishedListener.OnScrollFinished(rot);
                }
            }
        } );
        
        this.mCurrentAnimation = animation;
        animation.start(getGVRContext().getAnimationEngine());
    }
    
    /**
     * Posted because handleRotateToElement asserts the GL thread.
     */
    public void rotateToElement(final CarouselCellView elem){
        getGVRContext().runOnGlThread( (new Runnable()
        {
            public void run() {
                handleRotateToElement(elem);
            }
        }) );
    }
    
    /**
     * Safe to call from any thread; the relayout is posted to the GL thread.
     */
    public void refresh(){
        this.updateVisibleViewsOnGlThread();
    }
    
    /**
     * Runs the layout at once, so it must be called on the GL thread, which updateVisibleViews
     * asserts.
     */
    public void refreshVisibleViews(){
        updateVisibleViews();
    }
    
    public interface OnScrollStarted {
        void onStarted();
    }
    
    /**
     * Receives the logical rotation in degrees once an animation has settled.
     */
    public interface OnScrollFinished {
        void OnScrollFinished(float rotation);
    }
    
    /**
     * Receives the logical rotation on each animation step and at the end of flings and snaps.
     */
    public interface OnScrolled {
        void OnScrolled(float rotation);
    }
   
    public interface OnItemPositionChangedListener {
        void OnItemPositionChanged(CarouselView carousel, CarouselCellView cell);
    }
    
    public interface OnBounced {
        void OnBouncedRight();
        void OnBouncedLeft();
    }
    
    /**
     * OnOffLimits gets the overshoot: the negative rotation past item 0, or the distance past the
     * last item. forceOff is called while the drag stays inside the limit at an end item.
     */
    public interface OnScrolledOfflimits {
        void OnOffLimits(float rotation);
        void forceOff(float rotation);
    }
    
    /**
     * Receives the mapped ratio; the callbacks in this class ignore it and read the transform
     * instead.
     */
    private interface OnProgress {
        void OnStep(float progress);
    }
    
    @Override
    public void onLeave() {
        // A gesture that moved but may not have ended in a snap settles on the nearest item;
        // snapToCenterItem asserts the GL thread, so this must run there.
        if (this.mMinDistanceMoved) {
            this.snapToCenterItem();
        }
        super.onLeave();
    }
    
    /**
     * Identity interpolator whose only extra work is calling the step listener each time the
     * animation engine samples it.
     */
    class ConstantInterpolatorWithProgress implements GVRInterpolator {
        OnProgress mOnProgressListener = null;
        
        private ConstantInterpolatorWithProgress(){
        }
        
        public void setOnProgressListener(OnProgress listener){
            mOnProgressListener = listener;
        }
        
        @Override
        public float mapRatio(float ratio) {
            
            if(mOnProgressListener != null){
                mOnProgressListener.OnStep(ratio);
            }
            
            return ratio;
        }
        
    };
    
    /**
     * Delegates the curve to the shared accelerate-decelerate interpolator and reports the mapped
     * ratio to the step listener.
     */
    class InterpolatorWithProgress implements GVRInterpolator {
        OnProgress mOnProgressListener = null;
        GVRAccelerateDecelerateInterpolator mInterpolator = null;
        
        private InterpolatorWithProgress(){
            mInterpolator = GVRAccelerateDecelerateInterpolator.getInstance();
        }
        
        public void setOnProgressListener(OnProgress listener){
            mOnProgressListener = listener;
        }
        
        @Override
        public float mapRatio(float ratio) {
            float newRatio = mInterpolator.mapRatio(ratio);
            
            if(mOnProgressListener != null){
                mOnProgressListener.OnStep(newRatio);
            }
            
            return newRatio;
        }
        
    };
}
