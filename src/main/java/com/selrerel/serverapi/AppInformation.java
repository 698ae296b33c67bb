package com.selrerel.serverapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selrerel.Platform;
import com.selrerel.androidclient.R;

/**
 * AppInformation collects information about the device and App. It has a Platform
 * (specifically what VR HMD it is running on), the version of the APP itself,
 * and finally a DeviceId obtained from the UUIDManager.
 */
public class AppInformation {

    private String mDevicePlatform;
    private String mAppVersion;
    private String mDeviceId;

    public static String OCULUS_GO = "OculusGo";

    public AppInformation(Context context) {

        mDevicePlatform = context.getString(R.string.platformString);
        // On Oculus Go the fixed name replaces the platform string taken from resources.
        if (Platform.isOculusGo()) {
            mDevicePlatform = OCULUS_GO;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mAppVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mDeviceId = UUIDManager.getUUID();

    }

    public String getDevicePlatform() {
        return mDevicePlatform;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
