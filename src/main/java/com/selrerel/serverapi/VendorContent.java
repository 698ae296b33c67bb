/*
 * Holds a vendor's access state for an experience and moves it between JSON and a binary stream.
 * The JSON path fills the string fields by Gson reflection and keeps the whole source object for
 * getAdditionalProperty lookups. fromData and toData use a fixed order of four UTF strings:
 * vendorId, accessStatus, message, title. Only those four fields travel through the stream.
 */
package com.selrerel.serverapi;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrerel.androidclient.FileUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class VendorContent implements Serializable, FileUtil.Savable {
    private static final String TAG = "VendorContent";
    private static final long serialVersionUID = 3129533542070295392L;
    private String vendorId;
    /**
     * Gson uses the no-argument constructor, so a Gson-built instance keeps this default when the
     * JSON has no accessStatus key.
     */
    private String accessStatus = "not_authenticated";
    private String message;
    private String title;
    private JsonObject additionalProperties;

    public VendorContent() {}

    public VendorContent(DataInputStream in) {
        fromData(in);
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getAccessStatus() {
        return accessStatus;
    }

    public void setAccessStatus(String accessStatus) {
        this.accessStatus = accessStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAdditionalProperties(JsonObject additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public JsonElement getAdditionalProperty(String key) {
        // Returns null both when no properties were set and when the key is absent.
        return additionalProperties != null ? additionalProperties.get(key) : null;
    }

    @Override
    public DataInputStream fromData(DataInputStream in) {
        try {
            this.vendorId = in.readUTF();
            this.accessStatus = in.readUTF();
            this.message = in.readUTF();
            this.title = in.readUTF();
        }
        catch (IOException e) {
            // On any read failure every field is cleared, including accessStatus's default, and
            // null is returned in place of the stream so the caller can stop reading.
            Log.e(TAG, "Error reading vendor data from file - " + e.toString());
            this.vendorId = null;
            this.accessStatus = null;
            this.message = null;
            this.title = null;
            in = null;
        }
        return in;
    }

    @Override
    public DataOutputStream toData(DataOutputStream out) {
        try {
            // Null fields are written as empty strings because writeUTF cannot take null; reading
            // them back yields "" rather than null.
            if (this.vendorId == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(this.vendorId);
            }
            if (this.accessStatus == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(this.accessStatus);
            }
            if (this.message == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(this.message);
            }
            if (this.title == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(this.title);
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Error writing vendor data to file - " + e.toString());
            // Returning null in place of the stream signals the failure to the caller.
            out = null;
        }
        return out;
    }
}
