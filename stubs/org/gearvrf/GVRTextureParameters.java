// Stand-in for the GearVR framework: texture sampling parameters (stored only).
package org.gearvrf;

public class GVRTextureParameters {
    private TextureFilterType mMinFilterType = TextureFilterType.GL_LINEAR;

    public enum TextureFilterType {
        GL_LINEAR
    }

    public GVRTextureParameters(GVRContext gvrContext) {
    }

    public void setMinFilterType(TextureFilterType minFilterType) {
        mMinFilterType = minFilterType;
    }
}
