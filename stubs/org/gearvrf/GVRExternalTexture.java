// Stand-in for the GearVR framework: a texture that a SurfaceTexture (video, Android views) fills.
package org.gearvrf;

public class GVRExternalTexture extends GVRTexture {
    public GVRExternalTexture(GVRContext gvrContext) {
        super(gvrContext);
    }
}
