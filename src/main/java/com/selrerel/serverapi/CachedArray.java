package com.selrerel.serverapi;

import com.selrerel.serverapi.serialization.ResultMetadata;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * This class provides a mechanism to hold on to the arrays to/from the server.
 * It brings in information in pages, as needed, and batches server requests behind the scenes.
 * Once the total size is known the array is padded with null placeholders; reading a placeholder
 * returns null and issues a request to the server for the page containing it.
 * Once the data has been brought in, the registered observers are alerted that the data has changed.
 * Note also that the observer pattern is implemented here, allowing multiple clients, at multiple points to the
 * same data to implement their UI.
 */
public abstract class CachedArray<T> extends ArrayList<T> {
    /**
     * Pages with a server request in flight; subclasses add a page before requesting it and remove
     * it when the reply or error arrives.
     */
    protected TreeSet<Integer> mPendingRequests = new TreeSet<>();
    protected int mPageSize = 10;
    protected boolean mInitialRequestMade = false;
    /**
     * While true, the next processResult sizes the array from meta.total before filling entries.
     */
    protected boolean mIsInitialRequest = true;
    protected long mInvalidatePeriod = -1;              //cache invalidate period, -1 means never invalidate
    /**
     * Starting at -1 means the first checkAndInvalidateIfNeeded call with a period set always
     * clears the array.
     */
    protected long mlastInvalidateTime = -1;            //time of last cache invalidation
    protected boolean offlineMode = false;
    protected boolean sideloadMode = false;

    CachedArray(int pageSize) {
        super();
        mPageSize = pageSize;
    }

    CachedArray(int pageSize, long invalidatePeriod) {
        super();
        mPageSize = pageSize;
        mInvalidatePeriod = invalidatePeriod;
    }

    /**
     * Requests page 0 at most once per fill cycle, and never in offline or sideload mode.
     */
    public void initRequests() {
        if ((offlineMode != true) && (sideloadMode != true)) {
            if (!mInitialRequestMade) {
                mInitialRequestMade = true;
                mIsInitialRequest = true;
                requestPage(0);
            }
        }
    }

    public boolean checkAndInvalidateIfNeeded() {
        if ((offlineMode != true) && (sideloadMode != true)) {
            if (mInvalidatePeriod != -1) {
                //check if needs invalidation
                long currentTime = System.currentTimeMillis();
                // On expiry the array is emptied and page 0 is requested again without notifying
                // observers. The true result tells the caller the contents were dropped.
                if ((currentTime - mlastInvalidateTime) > mInvalidatePeriod) {
                    mlastInvalidateTime = currentTime;
                    //clear
                    clear();
                    //can start again requests here
                    mInitialRequestMade = false;
                    initRequests();

                    return true;
                }
            }
        }
        return false;
    }

    // Override to trigger the initial page request on first access
    @Override
    public boolean isEmpty() {
        // Unlike size and initRequests, this does not check offline or sideload mode before
        // requesting page 0.
        if (!mInitialRequestMade) {
            mInitialRequestMade = true;
            mIsInitialRequest = true;
            requestPage(0);
        }
        return super.isEmpty();
    }

    public void setOfflineMode(boolean newMode) {
        offlineMode = newMode;
    }

    public boolean isOffline() {
        return offlineMode;
    }

    public void setSideloadMode(boolean newMode) {
        sideloadMode = newMode;
    }

    public boolean isSideLoad() {
        return sideloadMode;
    }

    // Override to allow us to fetch more info as we run
    @Override
    public int size() {
        if (!mInitialRequestMade) {
            if ((offlineMode != true) && (sideloadMode != true)) {
                mInitialRequestMade = true;
                mIsInitialRequest = true;
                requestPage(0);
            }
        }

        return super.size();
    }

    /**
     * Plain size with no side effects; use it where a server request must not be triggered.
     */
    public int count() {
        return super.size();
    }


    public void hardRefresh() {
        // size may itself request page 0 here before the clear. Afterwards the next access starts
        // a new fill cycle.
        int previousSize = size();
        clear();
        mInitialRequestMade = false;
        triggerChangeObservers(0, previousSize);
    }

    @Override
    public T get(int index) {
        // Indices past the current size throw; a null entry is a placeholder. For example, with
        // page size 10, index 23 requests page 2.
        T item = super.get(index);
        if (item == null) {
            int iPage = (index / mPageSize);
            requestPage(iPage);
        }
        return item;
    }

    /**
     * Pads the array with null placeholders up to the given size.
     *
     * @param end
     */
    public void reserveWithPlaceholders(int end) {
        // Adds nulls only when end exceeds the current size; otherwise nothing changes.
        ensureCapacity(end);
        final int existingSize = super.size();
        final int additionalNewItemsNeeded = end - existingSize;
        for (int i = 0; i < additionalNewItemsNeeded; i++) {
            add(null);
        }
    }

    /**
     * Callers pass (start, count) as well as (start, end), so the third argument's meaning depends
     * on the caller.
     */
    public void triggerChangeObservers(int start, int end) {
        for (CachedArrayChangeObserver observer : mObservers) {
            observer.onDataSetChanged(this, start, end);
        }
    }

    // Support for observers
    private ArrayList<CachedArrayChangeObserver> mObservers = new ArrayList<>();
    public void addMediaSetObserver(CachedArrayChangeObserver observer) {
        // By default, notify
        addMediaSetObserver(observer, true);
    }
    /**
     * An observer already registered is ignored. The initial notification uses size, which may
     * trigger the first request.
     */
    public void addMediaSetObserver(CachedArrayChangeObserver observer, boolean notifyExistingContent) {
        // Synch
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
                // If there is current content, send the changes to the observer
                if (notifyExistingContent && this.size() > 0) {
                    observer.onDataSetChanged(this, 0, this.size());
                }
            }
        }
    }
    public void removeMediaSetObserver(CachedArrayChangeObserver observer) {
        // Synch
        synchronized (mObservers) {
            if (mObservers.contains(observer)) {
                mObservers.remove(observer);
            }
        }
    }

    public void processError() {
        for (CachedArrayChangeObserver observer : mObservers) {
            observer.onDataSetUpdateError(this);
        }
    }

    // Must be overriden by implementers
    protected abstract void requestPage(int iPage);

    /**
     * Requires result to hold meta.count entries and meta.start + meta.count to be within the
     * reserved size, or set throws. Observers receive meta.count, not an end index; for example,
     * start 20 with count 10 reports (20, 10).
     */
    protected void processResult(T[] result, ResultMetadata meta) {
        if (mIsInitialRequest) {
            // Update the max size of the array, perform once per array
            reserveWithPlaceholders(meta.total);
            mIsInitialRequest = false;
        }

        int start = meta.start;
        for (int i = 0; i < meta.count; i++) {
            // Assign to the array
            set(start + i, result[i]);
        }
        // Notify observers that data has changed
        triggerChangeObservers(start, meta.count);
    }

    // Interface to be handled by the observers
    public interface CachedArrayChangeObserver {
        // No special logic here, we'll leave the detail of how to handle the update to
        // the concrete implementation
        public void onDataSetChanged(CachedArray cachedArray, int start, int end);

        // Local errors generated to any update failure...
        public void onDataSetUpdateError(CachedArray cachedArray);
    }
}
