package com.selrerel.mediaplayer.exo;

import android.os.SystemClock;

import com.google.android.exoplayer2.util.Clock;

/**
 * The one time base of the player, its bandwidth meter and track selection. It counts time since
 * boot, which network time corrections of the wall clock do not move, so positions never jump.
 */
public class NVR_NTPClock implements Clock {
    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
