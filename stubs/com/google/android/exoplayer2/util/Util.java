/*
 * Has only three of the helpers of ExoPlayer's Util, which holds many more.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;
import java.util.MissingResourceException;

/** Stand-in for ExoPlayer 2.8's Util: the helpers ExoMoviePlayer and the stand-ins call. */
public final class Util {
    private Util() {}

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.8.4";
    }

    public static @C.ContentType int inferContentType(Uri uri) {
        String path = uri.getPath();
        if (path == null) return C.TYPE_OTHER;
        path = path.toLowerCase(Locale.US);
        if (path.endsWith(".mpd")) return C.TYPE_DASH;
        if (path.endsWith(".m3u8")) return C.TYPE_HLS;
        if (path.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) return C.TYPE_SS;
        return C.TYPE_OTHER;
    }

    /** The ISO 639-2/T code of a language ("en" and "eng" both give "eng"), or null. */
    public static String normalizeLanguageCode(String language) {
        if (language == null) return null;
        try {
            return new Locale(language).getISO3Language();
        } catch (MissingResourceException e) {
            return language.toLowerCase(Locale.US);
        }
    }
}
