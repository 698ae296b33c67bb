// Stand-in for the GearVR framework: a resource to load, from a file, an APK asset or an Android resource id.
package org.gearvrf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GVRAndroidResource {
    private final GVRContext mContext;
    private final String mPath;
    private final int mResourceId;

    public interface TextureCallback {
        void loaded(GVRImage image, GVRAndroidResource resource);

        void failed(Throwable t, GVRAndroidResource resource);

        boolean stillWanted(GVRAndroidResource resource);
    }

    /** A file-system path; the file must exist. */
    public GVRAndroidResource(String path) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        mContext = null;
        mPath = path;
        mResourceId = 0;
    }

    /** An asset of the APK; it must open. */
    public GVRAndroidResource(GVRContext gvrContext, String assetPath) throws IOException {
        gvrContext.getContext().getAssets().open(assetPath).close();
        mContext = gvrContext;
        mPath = assetPath;
        mResourceId = 0;
    }

    /** A raw or drawable resource. */
    public GVRAndroidResource(GVRContext gvrContext, int resourceId) {
        mContext = gvrContext;
        mPath = null;
        mResourceId = resourceId;
    }

    InputStream openStream() throws IOException {
        if (mContext == null) {
            return new FileInputStream(mPath);
        }
        if (mPath != null) {
            return mContext.getContext().getAssets().open(mPath);
        }
        return mContext.getContext().getResources().openRawResource(mResourceId);
    }

    @Override
    public String toString() {
        return mPath != null ? mPath : "resource 0x" + Integer.toHexString(mResourceId);
    }
}
