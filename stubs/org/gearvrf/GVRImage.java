// Stand-in for the GearVR framework: image data behind a texture.
package org.gearvrf;

public class GVRImage extends GVRHybridObject {
    GVRImage(GVRContext gvrContext) {
        super(gvrContext);
    }
}
