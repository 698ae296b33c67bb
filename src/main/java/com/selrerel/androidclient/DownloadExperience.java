/*
 * Holds one downloaded Experience together with its local video file, a download state (pending,
 * active or complete), a request ID, and byte progress against a total. Instances are built empty,
 * from an Experience and a file path, or from a stream written by toFile. The stream constructor
 * and toFile must keep the same field order: video file path, state, total bytes, request ID, then
 * the Experience's own data. Progress is kept in memory only and is never written, so a reloaded
 * entry always starts at zero progress.
 */
package com.selrerel.androidclient;

import android.util.Log;

import com.selrerel.serverapi.Experience;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *
 * Data class that stores a single downloaded Experience.
 *
 */
public class DownloadExperience
{
    public static final String TAG = "DownloadExperience";

    /**
     * Values stored in downloadState and written to the stream as an int; a new entry starts at
     * DL_PENDING.
     */
    public static final int DL_PENDING = 0;
    public static final int DL_ACTIVE = 1;
    public static final int DL_COMPLETE = 2;

    private Experience experience;
    private String videoFile;

    private int downloadState;
    /**
     * Set to -1 by both plain constructors until setDownloadRequestID assigns a value.
     */
    private long downloadRequestID;

    private long currentProgress;
    /**
     * Starts at 1, not 0, in both plain constructors and in the failed-read path.
     */
    private long totalBytes;

    public DownloadExperience()
    {
        experience = null;
        videoFile = null;
        downloadState = DL_PENDING;
        downloadRequestID = -1;
        currentProgress = 0;
        totalBytes = 1;
    }

    public DownloadExperience(Experience exp, String file)
    {
        experience = exp;
        videoFile = file;
        downloadState = DL_PENDING;
        downloadRequestID = -1;
        currentProgress = 0;
        totalBytes = 1;
    }

    /**
     * Reads the fields in the order toFile writes them, and resets currentProgress to 0 because it
     * is not stored. If any read fails, the error is logged and the entry falls back to an empty
     * pending state with no Experience or video file.
     */
    public DownloadExperience(DataInputStream dataInputStream)
    {
        try {
            videoFile = dataInputStream.readUTF();

            downloadState = dataInputStream.readInt();
            totalBytes = dataInputStream.readLong();
            downloadRequestID = dataInputStream.readLong();

            experience = new Experience(dataInputStream);

            currentProgress = 0;
        } catch (IOException e) {
            Log.e(TAG, "Error reading download entry from file.  " + e.toString());
            experience = null;
            videoFile = null;
            downloadState = DL_PENDING;
            currentProgress = 0;
            totalBytes = 1;
        }
    }

    public void toFile(DataOutputStream dataOutputStream)
    {
        try {
            dataOutputStream.writeUTF(videoFile);

            dataOutputStream.writeInt(downloadState);
            dataOutputStream.writeLong(totalBytes);
            dataOutputStream.writeLong(downloadRequestID);

            // The Experience serializes itself last, matching the stream constructor, which builds
            // it from the stream after the four fixed fields.
            experience.toData(dataOutputStream);
        } catch (IOException e)
        {
            Log.e(TAG, "Error writing download entry to file.  " + e.toString());
        }
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "ConstantConditions"})
    public boolean equals(DownloadExperience expToCompare)
    {
        if(expToCompare == null) {
            return false;
        }
        return expToCompare.getExperience().getId().compareTo(this.experience.getId()) == 0;
    }

    public Experience getExperience()
    {
        return experience;
    }

    public String getExperienceID()
    {
        return experience.getId();
    }

    public String getExperienceTitle()
    {
        return experience.getName();
    }

    public String getDownloadURL()
    {
        return experience.getDownloadUrl();
    }

    public String getVideoFile()
    {
        return videoFile;
    }

    public String getThumbnailURL()
    {
        // Returns the URL of the Experience's landscape thumbnail asset.
        return experience.findThumbnailAssetForAspectRatio(Experience.ThumbnailAspectRatio.LANDSCAPE).getUrl();
    }

    public int getDownloadState()
    {
        return downloadState;
    }

    public long getDownloadRequestID()
    {
        return downloadRequestID;
    }

    public void setDownloadState(int value)
    {
        downloadState = value;
    }

    public void setDownloadRequestID(long value)
    {
        downloadRequestID = value;
    }

    /**
     * Progress is set from outside and, unlike totalBytes, is never written by toFile.
     */
    public void setCurrentProgress(long value)
    {
        currentProgress = value;
    }

    public long getCurrentProgress()
    {
        return currentProgress;
    }

    public void setTotalBytes(long value)
    {
        totalBytes = value;
    }

    public long getTotalBytes()
    {
        return totalBytes;
    }

    private String readURL(DataInputStream dataInputStream)
    {
        byte[] streamData = null;
        try {
            int arraySize = dataInputStream.readInt();
            streamData = new byte[arraySize];

            dataInputStream.read(streamData);
        } catch (IOException e) {
            Log.e("**--**", "Error reading URL from file.  " + e.toString());
            streamData = null;
        }

        if(streamData == null)
        {
            return null;
        }

        // Decode!
        int strlen = streamData.length;
        int xorbuff = DLManifestManager.HEADER24.length;

        byte[] destbuff = new byte[streamData.length];

        for(int loop = 0; loop < strlen; loop++)
        {
            destbuff[strlen - loop - 1] = streamData[loop];
            destbuff[strlen - loop - 1] = (byte)(streamData[loop] ^ DLManifestManager.HEADER24[loop % xorbuff]);
        }

        String newURL = new String(destbuff);

        return newURL;
    }

    private void writeURL(DataOutputStream dataOutputStream, String url)
    {
        byte[] streamData = url.getBytes();

        // Encode!
        int strlen = streamData.length;
        int xorbuff = DLManifestManager.HEADER24.length;

        byte[] destbuff = new byte[strlen];

        for(int loop = 0; loop < strlen; loop++)
        {
            destbuff[loop] = (byte)(streamData[strlen - loop - 1] ^ DLManifestManager.HEADER24[loop % xorbuff]);
        }

        try {
            dataOutputStream.writeInt(destbuff.length);
            dataOutputStream.write(destbuff);
        } catch (IOException e) {
            Log.e(TAG, "Error writing URL:" + url + " - " + e.toString());
        }
    }
}
