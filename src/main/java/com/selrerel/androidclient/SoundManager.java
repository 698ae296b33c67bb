/*
 * Plays short UI sound effects by name: each string constant maps to a raw resource, chosen at
 * random among variants for some names, and is played through a four-stream SoundPool on a
 * low-priority HandlerThread. init must be called before getInstance returns anything, and
 * onDestroy releases the pool and quits the thread. Sample IDs are cached per resource, so the
 * first request for a resource only loads it and the load-complete listener plays it, while later
 * requests play the cached sample directly.
 */
package com.selrerel.androidclient;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;

import java.util.Random;

public class SoundManager {
    public static final String SOUND_STOPPER1 = "Stopper1";
    public static final String SOUND_HOVER = "Hover";
    public static final String SELECT_STYLE1 = "SelectChannel";
    public static final String SELECT_STYLE2 = "SelectEvent";
    public static final String SELECT_STYLE3 = "PaginationEvent";
    public static final String SOUND_NEGATIVE1 = "Negative1";
    public static final String SOUND_NEGATIVE2 = "PaginationBounced";
    public static final String SOUND_ALERT1 = "Alert1";

    private static SoundManager mInstance = null;
    /**
     * Guards the pool and cache between the effects thread and onDestroy, so no task touches the
     * pool after it is released.
     */
    private final Object mDestroyLock = new Object();
    private boolean mDestroyed = false;

    private Context mContext = null;
    /**
     * Maps raw resource ID to SoundPool sample ID; an entry is added as soon as a load starts,
     * before the load completes.
     */
    private SparseIntArray mSoundCache;
    private SoundPool mSoundPool;

    private HandlerThread mSoundEffectsThread;
    private Handler mHandler;

    /**
     * Each variant array is picked from uniformly at random in getResource.
     */
    private int hoverSounds [] = {
           R.raw.sfx_a_hover_01,
           R.raw.sfx_a_hover_02,
           R.raw.sfx_a_hover_03
    };

    private int selectSounds [] = {
            R.raw.sfx_a_new_01,
            R.raw.sfx_a_new_02,
            R.raw.sfx_a_new_03

    };

    private int pagingSounds [] = {
            R.raw.sfx_a_action_01,
            R.raw.sfx_a_action_02
    };

    private int negativeActionSounds [] = {
            R.raw.sfx_a_negative_01,
            R.raw.sfx_a_negative_02,
            R.raw.sfx_a_negative_03
    };

    private int positiveActionSounds [] = {
            R.raw.sfx_a_positive_01,
            R.raw.sfx_a_positive_02
    };

    private Random mRandomGen;

    public static SoundManager getInstance() {
        return mInstance;
    }

    /**
     * Public, but mContext, the pool and the handler are set only by init, so only the instance
     * init creates can play sounds.
     */
    public SoundManager() {
        mSoundCache = new SparseIntArray();
        mRandomGen = new Random();
    }

    public static void init(Context context) {
        mInstance = new SoundManager();
        mInstance.mContext = context;
        // 4 sound streams maximum, only used for in-application sound effects
        // and interactions
        AudioAttributes av = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // At most four streams sound at once; every play uses volume 0.4 on both channels,
        // priority 0, no loop and rate 1.
        mInstance.mSoundPool = new SoundPool.Builder().setMaxStreams(4)
                .setAudioAttributes(av).build();
        // A sample is loaded only on its first play request, so play it once loading completes.
        mInstance.mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Status 0 means success. A failed load stays in the cache, so later requests for
                // that resource call play on its sample ID instead of loading it again.
                if (status == 0) {
                    soundPool.play(sampleId, 0.4f, 0.4f, 0, 0, 1f);
                }
            }
        });

        mInstance.mSoundEffectsThread = new HandlerThread("SoundManagerThread");
        mInstance.mSoundEffectsThread.setPriority(Thread.MIN_PRIORITY);

        mInstance.mSoundEffectsThread.start();
        mInstance.mHandler = new Handler(mInstance.mSoundEffectsThread.getLooper());
    }

    /**
     * Throws NullPointerException if init was never called. The pool is released under the lock,
     * so a task already running finishes before the release.
     */
    public static void onDestroy() {
        synchronized (mInstance.mDestroyLock) {
            mInstance.mDestroyed = true;
            mInstance.mSoundPool.release();
            mInstance.mSoundCache = null;
        }

        // quit discards tasks still queued on the looper.
        mInstance.mSoundEffectsThread.quit();
        mInstance.mSoundEffectsThread = null;

        mInstance.mContext = null;
        mInstance = null;
    }

    /**
     * Returns 0 for any name not listed, which playSound treats as unknown. For example, "Hover"
     * returns one of three hover resources, chosen anew on each call.
     */
    private int getResource(String sound) {
        int resID = 0;
        switch (sound) {
            case SOUND_STOPPER1:
                resID = R.raw.sfx_a_stopper1;
                break;
            case "Stopper2":
                resID = R.raw.sfx_a_stopper2;
                break;
            case SOUND_HOVER:
                int rand = mRandomGen.nextInt(hoverSounds.length);
                resID = hoverSounds[rand];
                break;
            case SELECT_STYLE1:
                rand = mRandomGen.nextInt(positiveActionSounds.length);
                resID = positiveActionSounds[rand];
                break;
            case SELECT_STYLE2:
                rand = mRandomGen.nextInt(selectSounds.length);
                resID = selectSounds[rand];
                break;
            case SELECT_STYLE3:
                rand = mRandomGen.nextInt(pagingSounds.length);
                resID = pagingSounds[rand];
                break;
            case SOUND_NEGATIVE1:
                rand = mRandomGen.nextInt(negativeActionSounds.length);
                resID = negativeActionSounds[rand];
                break;
            case SOUND_NEGATIVE2:
                resID = R.raw.sfx_a_actionb_01;
                break;
            case SOUND_ALERT1:
                resID = R.raw.sfx_a_alert_01;
                break;
        }
        return resID;
    }

    public void playSound(String sound) {
        final int res = getResource(sound);

        // unknown sound name
        if (res <= 0) {
            return;
        }

        Runnable soundTask = new Runnable() {
            @Override
            public void run() {
                if (mContext != null) {
                    synchronized (mDestroyLock) {
                        if (mDestroyed) {
                            return;
                        }
                        // -1 marks a resource that has not been requested yet.
                        int soundID = mSoundCache.get(res, -1);
                        if (soundID == -1) {
                            soundID = mSoundPool.load(mContext, res, 0);
                            mSoundCache.put(res, soundID);
                            return;
                        }

                        mSoundPool.play(soundID, 0.4f, 0.4f, 0, 0, 1f);
                    }
                }
            }
        };
        // Returns at once; the sound is played later, off the caller's thread.
        mHandler.post(soundTask);
    }
}
