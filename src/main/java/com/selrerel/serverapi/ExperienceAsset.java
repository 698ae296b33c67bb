/*
 * Holds one asset record of id, name, type and URL, built from a Gson JSON object, from a binary
 * stream, or field by field. fromData and toData share a layout of type, id and URL in that order;
 * the name is not part of it, so a stream round trip leaves it empty.
 */
package com.selrerel.serverapi;

import android.util.Log;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.FileUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ExperienceAsset implements Serializable, FileUtil.Savable {
    public static final String TAG = "ExperienceAsset";

	private static final long serialVersionUID = -4594278733117995404L;

    public static final String TYPE_VALUE = "generic_asset";
	
	protected String mId = "";
    protected String mName = "";
    protected String mType = "";
    protected String mUrl = "";
	
	public ExperienceAsset() {
        super();

        mId = "";
        mType = "";
        mUrl = "";
	}

    /**
     * "id", "assetType" and "assetValue" are read unconditionally, while "assetName" is skipped
     * when missing or JSON null, leaving the name as "".
     */
    public ExperienceAsset(JsonObject assetObject) {
        super();
        setId(assetObject.get("id").getAsString());

        if (assetObject.has("assetName") && !assetObject.get("assetName").isJsonNull()) {
            setName(assetObject.get("assetName").getAsString());
        }
        setType(assetObject.get("assetType").getAsString());
        setUrl(assetObject.get("assetValue").getAsString());
    }

    /**
     * A read failure is logged inside fromData and leaves empty id, type and URL instead of
     * throwing.
     */
    public ExperienceAsset(DataInputStream inputStream)
    {
        fromData(inputStream);
    }
    
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getType() {
		return mType;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * The read order must match toData. On failure, id, type and URL are reset to "" and null is
     * returned so callers can detect it.
     */
    @Override
    public DataInputStream fromData(DataInputStream inputStream)
    {
        try {
            mType = inputStream.readUTF();
            mId = inputStream.readUTF();
            mUrl = FileUtil.readURL(inputStream);
        } catch (IOException ioe) {
            Log.e(TAG, "Error reading data from file - " + ioe.toString());
            mId = "";
            mType = "";
            mUrl = "";
            inputStream = null;
        }
        return inputStream;
    }
    /**
     * Returns null after logging an IOException; bytes written before the failure stay in the
     * stream.
     */
    @Override
    public DataOutputStream toData(DataOutputStream stream)
    {
        try {
            stream.writeUTF(mType);
            stream.writeUTF(mId);
            FileUtil.writeURL(stream,mUrl);
        } catch (IOException ioe) {
            Log.e(TAG, "Error writing data to file - " + ioe.toString());
            stream = null;
        }
        return stream;
    }
}
