package com.selrerel.utils;

import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

/**
 * DeferredManager whose combined promises call back through the framework's handler, as
 * FrameworkDeferredObject does, instead of on the Android UI thread.
 */
public class FrameworkDeferredManager extends DefaultDeferredManager
{
    private final FrameworkDeferredObject.FrameworkRunnableHandler mHandler;

    public FrameworkDeferredManager(FrameworkDeferredObject.FrameworkRunnableHandler handler)
    {
        mHandler = handler;
    }

    /**
     * An empty list, which DefaultDeferredManager refuses, resolves at once with no results.
     */
    @Override
    public Promise<MultipleResults, OneReject, MasterProgress> when(Promise... promises)
    {
        if (promises.length == 0)
        {
            FrameworkDeferredObject<MultipleResults, OneReject, MasterProgress> empty = new FrameworkDeferredObject<>(mHandler);
            empty.resolve(new MultipleResults(0));
            return empty.promise();
        }
        return new FrameworkDeferredObject<>(mHandler, super.when(promises)).promise();
    }
}
