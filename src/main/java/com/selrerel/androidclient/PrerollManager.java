/*
 * Decides from a counter in the app's private shared preferences whether a pre-roll plays; it
 * plays only when the counter is 0. Each onPreRollComplete call moves 0 to
 * PRE_ROLL_INTERMISSION_COUNT and otherwise decrements, never below 0. With a count of 2 the
 * stored values run 0, 2, 1, 0.
 */
package com.selrerel.androidclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PrerollManager {
    private static final String PRE_ROLL_SHARED_PREFS_KEY = "preroll_intermission_count";

    public static boolean shouldShowPreRoll(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // A missing key reads as 0, so the first check on a fresh install shows the pre-roll.
        int itemsShowed = sharedPreferences.getInt(PRE_ROLL_SHARED_PREFS_KEY, 0);
        Log.d("DEBUGGG", "Preroll Count on check: " + itemsShowed);
        return itemsShowed == 0;
    }

    public static void onPreRollComplete(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int itemsShowed = sharedPreferences.getInt(PRE_ROLL_SHARED_PREFS_KEY, 0);

        int newCount;
        if (itemsShowed == 0) {
            newCount = Configuration.PRE_ROLL_INTERMISSION_COUNT;
        } else {
            newCount = itemsShowed - 1;

            //If the new count is less than 0, reset it
            if (newCount < 0)
                newCount = 0;
        }

        Log.d("DEBUGGG", "Preroll Count Update: " + newCount);

        // apply writes the new count asynchronously.
        sharedPreferences.edit().putInt(PRE_ROLL_SHARED_PREFS_KEY, newCount).apply();

    }


}
