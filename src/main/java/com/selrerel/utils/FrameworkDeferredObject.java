/*
 * Extends jdeferred's AndroidDeferredObject so that done, fail, progress and always callbacks are
 * handed to a FrameworkRunnableHandler instead of going through Android's dispatch. Each trigger
 * method tags its callback kind with an integer code. executeInUiThread wraps the code, callback
 * and values in a CallbackRunnable and passes it to the handler. The runnable's run method later
 * casts the callback back by that code. The handler decides when and on which thread the callbacks
 * run.
 */
package com.selrerel.utils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredObject;
import org.jdeferred.android.AndroidExecutionScope;

/**
 * Handles (using a callback) converting thread handling through your framework.
 */
public class FrameworkDeferredObject<D, F, P> extends AndroidDeferredObject<D, F, P>
{
    /**
     * Interface that provides access to pass your runnable through to your framework rather than a standard Android recipient
     */
    public interface FrameworkRunnableHandler
    {
        /**
         * Invoked by FrameworkDeferredObject to tell the callback runnable to be executed on your context
         * rather than the UI thread
         * @param runnable - runnable to be run on your framework context
         */
        void runOnFramework(Runnable runnable);
    }

    //  hooks to our framework (ex, onStep, etc)
    private FrameworkRunnableHandler mMessageHandler;

    /**
     * The handler may be null; then executeInUiThread queues nothing and callbacks are not
     * invoked.
     */
    public FrameworkDeferredObject(FrameworkRunnableHandler messageHandler)
    {
        mMessageHandler = messageHandler;
    }

    public FrameworkDeferredObject(FrameworkRunnableHandler messageHandler, Promise<D, F, P> promise)
    {
        super(promise);
        mMessageHandler = messageHandler;
    }

    /**
     * Passes the promise and scope to the parent and sets no handler, so mMessageHandler stays
     * null.
     */
    public FrameworkDeferredObject(Promise<D, F, P> androidDeferred, AndroidExecutionScope androidExecutionScope)
    {
        super(androidDeferred, androidExecutionScope);
    }

    @Override
    protected void triggerDone(DoneCallback<D> callback, D resolved)
    {
        // Codes are 1 done, 2 progress, 3 fail and 4 always, and they must match the switch in
        // CallbackRunnable.run.
        executeInUiThread(1, callback, Promise.State.RESOLVED, resolved, null, null);
    }

    @Override
    protected void triggerFail(FailCallback<F> callback, F rejected)
    {
        executeInUiThread(3, callback, Promise.State.REJECTED, null, rejected, null);
    }

    @Override
    protected void triggerProgress(ProgressCallback<P> callback, P progress)
    {
        executeInUiThread(2, callback, Promise.State.PENDING, null, null, progress);
    }

    @Override
    protected void triggerAlways(AlwaysCallback<D, F> callback, Promise.State state, D resolved, F rejected)
    {
        // The always callback gets the state supplied by the caller along with both the resolved
        // and rejected values.
        executeInUiThread(4, callback, state, resolved, rejected, null);
    }

    /**
     * The method name is fixed by the overridden parent method; here the target is the framework
     * handler, not the UI thread.
     */
    @Override
    protected <Callback> void executeInUiThread(int what, Callback callback, Promise.State state, D resolved, F rejected, P progress)
    {
        if (mMessageHandler != null)
        {
            // The values are captured now, so the handler may run the callback later, for example
            // on a later frame step.
            mMessageHandler.runOnFramework(new CallbackRunnable<>(what, this, callback, state, resolved, rejected, progress));
        }
    }


    /**
     * Carries one pending callback invocation; all values are final and set once in the
     * constructor.
     */
    private static class CallbackRunnable<Callback, D, F, P> implements Runnable
    {
        final Deferred deferred;
        final Callback callback;
        final D resolved;
        final F rejected;
        final P progress;
        final Promise.State state;
        private int mWhat;

        public CallbackRunnable(int what, Deferred deferred, Callback callback,
                                Promise.State state, D resolved, F rejected, P progress)
        {
            this.mWhat = what;
            this.deferred = deferred;
            this.callback = callback;
            this.state = state;
            this.resolved = resolved;
            this.rejected = rejected;
            this.progress = progress;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public void run()
        {
            // A code outside 1 to 4 matches no case, and the callback is silently skipped.
            switch (mWhat)
            {
                case 1:
                    ((DoneCallback) callback).onDone(resolved);
                    break;
                case 2:
                    ((ProgressCallback) callback).onProgress(progress);
                    break;
                case 3:
                    ((FailCallback) callback).onFail(rejected);
                    break;
                case 4:
                    ((AlwaysCallback) callback).onAlways(state, resolved, rejected);
                    break;
            }
        }
    }
}
