// Stand-in for the GearVR framework: a texture with a GL-style id and its image.
package org.gearvrf;

import java.util.concurrent.atomic.AtomicInteger;

public class GVRTexture extends GVRHybridObject {
    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private final int mId = sNextId.getAndIncrement();
    private volatile GVRImage mImage;

    public GVRTexture(GVRContext gvrContext) {
        super(gvrContext);
    }

    public void setImage(GVRImage image) {
        mImage = image;
    }

    public int getId() {
        return mId;
    }
}
