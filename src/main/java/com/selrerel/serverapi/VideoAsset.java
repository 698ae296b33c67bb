/*
 * Describes one video of an experience: its id, streaming, download and model URLs, duration, type
 * and display mode. Instances come either from JSON parsing, which starts from init's defaults, or
 * from the binary stream via fromData. toData writes the same layout that fromData reads. Only the
 * id, the three URLs and the duration are in that layout.
 */
package com.selrerel.serverapi;

import android.util.Log;

import com.selrerel.androidclient.FileUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class VideoAsset implements Serializable, FileUtil.Savable {
    private static String TAG = "VideoAsset";
    private static final long serialVersionUID = 4876272039756895566L;
    public enum VideoType {CONTENT, PREROLL, ADVERT}
    public enum Display {STEREO, MONO}

    public String mId;
    public String mModelUrl;
    public String mUrl;
    public String mDownloadUrl;
    public VideoType mType = VideoType.CONTENT;
    public long mDuration;
    public Display mDisplay;
    public boolean supportSubtitle = false;

    public VideoAsset() {
        init();
    }

    public VideoAsset(DataInputStream in) {
        fromData(in);
    }

    /**
     * Defaults used before JSON parsing and after a failed read: no URLs, duration -1, stereo
     * display.
     */
    private void init() {
        mModelUrl = null;
        mUrl= null;
        mDownloadUrl = null;
        mDuration = -1;
        mDisplay = Display.STEREO;
    }

    public String getStreamingUrl(){
        return mUrl;
    }

    public boolean hasStreamingUrl(){
        // An empty string counts as having no streaming URL.
        return mUrl != null && mUrl.length() > 0;
    }

    public void setSubtitleSupport(boolean value){
        supportSubtitle = value;
    }
    public boolean supportsSubtitle(){
        return mDisplay == Display.MONO;
    }

    /**
     * Read asset from DataInputStream
     */
    @Override
    public DataInputStream fromData(DataInputStream in) {
        try {
            mId = in.readUTF();
            // Each URL is preceded by a boolean presence flag written by toData, so an absent URL
            // stays null instead of being read from the stream.
            if (in.readBoolean()) {
                mModelUrl = FileUtil.readURL(in);
            }
            if (in.readBoolean()) {
                mUrl = FileUtil.readURL(in);
            }
            if (in.readBoolean()) {
                mDownloadUrl = FileUtil.readURL(in);
            }
            mDuration = in.readLong();
        } catch (IOException e) {
            Log.e(TAG, "Error reading data from file - " + e.toString());
            // On failure the URLs and duration are reset to their defaults and null is returned
            // instead of the stream.
            init();
            in = null;
        }
        return in;
    }

    /**
     * Write asset to DataOutputStream
     */
    @Override
    public DataOutputStream toData(DataOutputStream out) {
        try {
            out.writeUTF(mId);
            // The order must match fromData: the id, then a flag and URL for each of model,
            // streaming and download, then the duration.
            if (mModelUrl != null) {
                out.writeBoolean(true);
                FileUtil.writeURL(out, mModelUrl);
            } else {
                out.writeBoolean(false);
            }
            if (mUrl != null) {
                out.writeBoolean(true);
                FileUtil.writeURL(out, mUrl);
            } else {
                out.writeBoolean(false);
            }
            if (mDownloadUrl != null) {
                out.writeBoolean(true);
                FileUtil.writeURL(out, mDownloadUrl);
            } else {
                out.writeBoolean(false);
            }
            out.writeLong(mDuration);
        } catch (IOException e) {
            Log.e(TAG, "Error writing data to file - " + e.toString());
            out = null;
        }
        return out;
    }
}
