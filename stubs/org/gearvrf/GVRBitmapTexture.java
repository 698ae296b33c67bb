// Stand-in for the GearVR framework: an image held as an Android bitmap.
package org.gearvrf;

import android.graphics.Bitmap;

public class GVRBitmapTexture extends GVRImage {
    private final Bitmap mBitmap;

    public GVRBitmapTexture(GVRContext gvrContext, Bitmap bitmap) {
        super(gvrContext);
        mBitmap = bitmap;
    }
}
