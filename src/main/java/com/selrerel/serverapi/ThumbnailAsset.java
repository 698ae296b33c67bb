package com.selrerel.serverapi;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Only the aspect ratio is added to the binary form, so layout and data are lost after a
 * toData/fromData round trip.
 */
public class ThumbnailAsset extends ExperienceAsset {
	public static final String TAG = "ThumbnailAsset";
	public static final String TYPE_VALUE = "thumbnail";

	/**
	 * Stays 1 when the JSON has no aspectRatio; a failed binary read sets it to 0.
	 */
	private double mAspectRatio = 1.f;
	private String mLayout;
	private JsonElement mData;

	public ThumbnailAsset() {

	}

	public ThumbnailAsset(JsonObject jsonObject) {
		super(jsonObject);
		if (jsonObject.has("aspectRatio") && !jsonObject.get("aspectRatio").isJsonNull()) {
			setAspectRatio(jsonObject.get("aspectRatio").getAsDouble());
		}
		if( jsonObject.has("assetLayout") && !jsonObject.get("assetLayout").isJsonNull()) {
			mLayout = jsonObject.get("assetLayout").getAsString();
		}
		if( jsonObject.has("data")) {
			mData = jsonObject.get("data");
		}
	}

	public ThumbnailAsset(DataInputStream in) {
		fromData(in);
	}

	public double getAspectRatio() {
		return mAspectRatio;
	}

	public void setAspectRatio(double aspectRatio) {
		this.mAspectRatio = aspectRatio;
	}

	public String getLayout() {
		return mLayout;
	}

	/**
	 * Return the 'data' portion of the thumbnail as a generic element. Its contents depend on
	 * the asset layout, so downstream code should be prepared to handle whatever is presented here.
	 * @return The JsonElement representing the 'data' field of the thumbnail
	 */
	public JsonElement getData() {
		return mData;
	}

	/**
	 * Look up a single entry of the 'data' object
	 * @param key
	 * 		The name of the entry inside the asset data
	 * @return
	 *      The entry, or null if there is no data object or no such entry
	 */
	public JsonElement getDataExtra( String key ) {
		if( mData == null || !mData.isJsonObject() ) {
			return null;
		}
		else {
			return mData.getAsJsonObject().get( key );
		}
	}

	/**
	 * Read asset from DataInputStream
	 */
	@Override
	public DataInputStream fromData(DataInputStream in) {
		in = super.fromData(in);
		try {
			// This double comes after the base-class fields, so toData must write them in the same
			// order.
			mAspectRatio = in.readDouble();
		} catch (IOException e) {
			Log.e(TAG, "Error reading data from file - " + e.toString());
			// A failed read blanks the base fields and returns null so the caller stops reading
			// this stream.
			mId = "";
			mType = "";
			mUrl = "";
			mAspectRatio = 0.f;
			in = null;
		}
		return in;
	}

	/**
	 * Write asset to DataOutputStream
	 */
	@Override
	public DataOutputStream toData(DataOutputStream out) {
		out = super.toData(out);
		try {
			out.writeDouble(mAspectRatio);
		} catch (IOException e) {
			Log.e(TAG, "Error writing data to file - " + e.toString());
			out = null;
		}
		return out;
	}
}
