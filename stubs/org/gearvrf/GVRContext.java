// Stand-in for the GearVR framework: the context; it runs the GL (frame) thread and the framework thread in real time.
package org.gearvrf;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import org.gearvrf.animation.GVRAnimationEngine;
import org.gearvrf.io.GVRInputManager;

public class GVRContext {
    private static final String TAG = "GVRContext";
    /**
     * Frames are paced by this fixed 60-per-second timer rather than by the headset display, as in
     * the framework, and a frame here only runs the queued work, listeners, pickers and onStep:
     * nothing is rendered.
     */
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private static final long SHUTDOWN_MILLIS = 5000;

    final Map<GVRShaderId, GVRShader> mShaders = new ConcurrentHashMap<>();
    final List<GVRPicker> mPickers = new CopyOnWriteArrayList<>();
    private final List<GVRDrawFrameListener> mDrawFrameListeners = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> mGlQueue = new ConcurrentLinkedQueue<>();
    private final Queue<Job> mPostRender = new ConcurrentLinkedQueue<>();
    private final Object mLock = new Object();
    private final GVRActivity mActivity;
    private final GVRAnimationEngine mAnimationEngine;
    private final GVRScene mMainScene;
    private final GVRAssetLoader mAssetLoader;
    private final GVRInputManager mInputManager;
    private final HandlerThread mFrameworkThread;
    private final Handler mFrameworkHandler;
    private volatile Thread mGlThread;
    private volatile boolean mPaused = true;
    private volatile boolean mStopped;
    private volatile boolean mPositionalTracking;

    private static final class Job implements Delayed {
        private static final AtomicLong sSequence = new AtomicLong();
        final Runnable mRunnable;
        final long mDue;
        final long mSequence = sSequence.incrementAndGet();
        int mFrames;

        Job(Runnable runnable, long due, int frames) {
            mRunnable = runnable;
            mDue = due;
            mFrames = frames;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(mDue - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            Job job = (Job) other;
            int order = Long.compare(mDue, job.mDue);
            return order != 0 ? order : Long.compare(mSequence, job.mSequence);
        }
    }

    GVRContext(GVRActivity activity) {
        mActivity = activity;
        mAnimationEngine = new GVRAnimationEngine(this);
        mMainScene = new GVRScene(this);
        mAssetLoader = new GVRAssetLoader(this);
        mInputManager = new GVRInputManager(this);
        // a Looper thread, as the framework's own (the app makes Handlers on it)
        mFrameworkThread = new HandlerThread("GVRFrameworkThread");
        mFrameworkThread.setDaemon(true);
        mFrameworkThread.start();
        mFrameworkHandler = new Handler(mFrameworkThread.getLooper());
    }

    public GVRActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public GVRScene getMainScene() {
        return mMainScene;
    }

    public GVRAnimationEngine getAnimationEngine() {
        return mAnimationEngine;
    }

    public GVRAssetLoader getAssetLoader() {
        return mAssetLoader;
    }

    public GVRInputManager getInputManager() {
        return mInputManager;
    }

    /** A width x height quad centred at the origin in the XY plane, facing +Z. */
    public GVRMesh createQuad(float width, float height) {
        float x = width / 2, y = height / 2;
        GVRMesh mesh = new GVRMesh(this);
        mesh.setVertices(new float[] { -x, y, 0, -x, -y, 0, x, y, 0, x, -y, 0 });
        mesh.setNormals(new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 });
        mesh.setTexCoords(new float[] { 0, 0, 0, 1, 1, 0, 1, 1 });
        mesh.setIndices(new char[] { 0, 1, 2, 1, 3, 2 });
        return mesh;
    }

    /** Runs on the GL thread before the next frame's listeners, in order. */
    public void runOnGlThread(Runnable runnable) {
        mGlQueue.add(runnable);
    }

    /** Runs on the GL thread once delayFrames more frames have completed (0: at the end of the current frame). */
    public void runOnGlThreadPostRender(int delayFrames, Runnable runnable) {
        mPostRender.add(new Job(runnable, 0, delayFrames));
    }

    public void runOnTheFrameworkThread(Runnable runnable) {
        runOnTheFrameworkThreadDelayed(runnable, 0);
    }

    public void runOnTheFrameworkThreadDelayed(Runnable runnable, long delayMillis) {
        mFrameworkHandler.postAtTime(() -> run(runnable), runnable, SystemClock.uptimeMillis() + delayMillis);
    }

    public void cancelRunOnFrameworkThread(Runnable runnable) {
        mFrameworkHandler.removeCallbacksAndMessages(runnable);
    }

    public void registerDrawFrameListener(GVRDrawFrameListener listener) {
        mDrawFrameListeners.add(listener);
    }

    public void unregisterDrawFrameListener(GVRDrawFrameListener listener) {
        mDrawFrameListeners.remove(listener);
    }

    public void assertGLThread() {
        // A call off the GL thread, or any call before the GL thread starts, only logs a warning
        // here, whereas the framework's check throws a RuntimeException.
        if (Thread.currentThread() != mGlThread) {
            Log.w(TAG, "not on the GL thread", new IllegalStateException(Thread.currentThread().getName()));
        }
    }

    public void setPerformanceParams(int cpuLevel, int gpuLevel) {
    }

    public void usePositionalTracking(boolean enable) {
        mPositionalTracking = enable;
    }

    /** Starts the frame loop (first call: onInit, then ~60 frames a second) or resumes it. */
    void resumeFrames() {
        synchronized (mLock) {
            mPaused = false;
            mLock.notifyAll();
            if (mGlThread == null && !mStopped) {
                mGlThread = new Thread(this::frameLoop, "GVRGLThread");
                mGlThread.setDaemon(true);
                mGlThread.start();
            }
        }
    }

    void pauseFrames() {
        mPaused = true;
    }

    /** Stops both threads; the framework thread first runs what is due. Nothing queued runs afterwards. */
    void shutdown() {
        Thread glThread;
        synchronized (mLock) {
            mStopped = true;
            mLock.notifyAll();
            glThread = mGlThread;
        }
        mFrameworkHandler.post(() -> Looper.myLooper().quit());
        join(glThread);
        join(mFrameworkThread);
        mGlQueue.clear();
        mPostRender.clear();
    }

    private static void join(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(SHUTDOWN_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive()) {
            Log.e(TAG, thread.getName() + " did not stop");
            thread.interrupt();
        }
    }

    private static void run(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            Log.e(TAG, "uncaught in " + Thread.currentThread().getName(), t);
        }
    }

    /** The GL thread is a Looper thread (the app makes Handlers in onInit); each frame is a message that posts the next. */
    private void frameLoop() {
        Looper.prepare();
        GVRMain main = mActivity.getMain();
        Handler handler = new Handler(Looper.myLooper());
        run(() -> {
            try {
                main.onInit(this);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        });
        long[] last = {System.nanoTime()};
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    boolean waited = false;
                    while (mPaused && !mStopped) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            mStopped = true;
                        }
                        waited = true;
                    }
                    if (waited) {
                        last[0] = System.nanoTime() - FRAME_NANOS;
                    }
                }
                long wait = last[0] + FRAME_NANOS - System.nanoTime();
                if (wait > 0) {
                    LockSupport.parkNanos(wait);
                }
                if (mStopped) {
                    Looper.myLooper().quit();
                    return;
                }
                long now = System.nanoTime();
                doFrame((now - last[0]) / 1e9f, main);
                last[0] = now;
                handler.post(this);
            }
        });
        Looper.loop();
    }

    private void doFrame(float frameTime, GVRMain main) {
        for (int n = mGlQueue.size(); n > 0; n--) {
            Runnable runnable = mGlQueue.poll();
            if (runnable == null) {
                break;
            }
            run(runnable);
        }
        for (GVRDrawFrameListener listener : mDrawFrameListeners) {
            run(() -> listener.onDrawFrame(frameTime));
        }
        for (GVRPicker picker : mPickers) {
            run(picker::doPick);
        }
        run(main::onStep);
        for (Iterator<Job> it = mPostRender.iterator(); it.hasNext(); ) {
            Job job = it.next();
            if (job.mFrames-- <= 0 && mPostRender.remove(job)) {
                run(job.mRunnable);
            }
        }
    }
}
