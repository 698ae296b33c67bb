// Stand-in for the GearVR framework: named shader uniforms and textures (stored, never drawn).
package org.gearvrf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GVRShaderData extends GVRHybridObject {
    static final String MAIN_TEXTURE = "u_texture";
    final Map<String, float[]> mUniforms = new ConcurrentHashMap<>();
    private final Map<String, GVRTexture> mTextures = new ConcurrentHashMap<>();

    GVRShaderData(GVRContext gvrContext) {
        super(gvrContext);
    }

    public void setFloat(String key, float value) {
        mUniforms.put(key, new float[] { value });
    }

    public void setVec3(String key, float x, float y, float z) {
        mUniforms.put(key, new float[] { x, y, z });
    }

    public void setVec4(String key, float x, float y, float z, float w) {
        mUniforms.put(key, new float[] { x, y, z, w });
    }

    public void setTexture(String key, GVRTexture texture) {
        if (texture == null) {
            mTextures.remove(key);
        } else {
            mTextures.put(key, texture);
        }
    }

    public void setMainTexture(GVRTexture texture) {
        setTexture(MAIN_TEXTURE, texture);
    }

    public GVRTexture getMainTexture() {
        return mTextures.get(MAIN_TEXTURE);
    }
}
