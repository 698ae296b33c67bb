// Stand-in for the GearVR framework: shader source segments (kept, never compiled) and material defaults.
package org.gearvrf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GVRShader {
    private final Map<String, String> mSegments = new ConcurrentHashMap<>();

    public enum GLSLESVersion {
        V300, VULKAN
    }

    protected void setSegment(String name, String code) {
        mSegments.put(name, code);
    }

    protected void setMaterialDefaults(GVRShaderData material) {
    }
}
