/*
 * movieplayer_jni: native side of com.selrerel.androidclient.MoviePlayerView.
 * validateVendor(vendorId) is the vendor-key check for encrypted streams. The check stays in
 * force, but no vendor key is built into this app, so it refuses every vendor by returning null
 * (MoviePlayerView then hands the player no key).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_selrerel_androidclient_MoviePlayerView_validateVendor(JNIEnv *env, jobject self,
                                                               jstring vendorId) {
    return NULL;
}
