package com.selrerel.utils;

import java.util.HashSet;

/**
 * This class allows you to aggregate multiple Completable objects together; the callback runnable
 * provided to the constructor can be run through runOnComplete().
 */
public class CompletionCollectionCallback implements Completable
{
    /**
     * A set, so adding the same completable twice counts it once.
     */
    private HashSet<Completable> mCompletables = new HashSet<>();
    private Runnable mOnComplete;

    //  use this constructor to block on the collection being complete in isComplete()
    public CompletionCollectionCallback() {
    }

    //  use this constructor to set a completion callback when the collection is considered complete.
    public CompletionCollectionCallback(Runnable runnable)
    {
        if (runnable == null)
        {
            throw new NullPointerException("CompletionCollectionCallback runnable must not be null");
        }

        mOnComplete = runnable;
    }

    public void addCompletable(Completable completable)
    {
        mCompletables.add(completable);
    }

    @Override
    public boolean isComplete()
    {
        // Stops at the first pending item. Finished items are removed only once all are done,
        // after which the set is empty. An empty collection reports complete.
        HashSet<Completable> removeCompletables = null;
        for (Completable completable : mCompletables)
        {
            if (!completable.isComplete())
            {
                return false;
            }

            if (removeCompletables == null)
            {
                removeCompletables = new HashSet<>();
            }

            removeCompletables.add(completable);
        }

        if (removeCompletables != null)
        {
            for (Completable completable : removeCompletables)
            {
                mCompletables.remove(completable);
            }
        }

        return true;
    }

    /**
     * Runs the Runnable provided to the constructor.
     */
    public void runOnComplete()
    {
        // Valid only after the Runnable constructor; with the no-argument constructor mOnComplete
        // is null. isComplete() never calls this itself.
        mOnComplete.run();
    }
}
