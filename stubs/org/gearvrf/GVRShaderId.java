// Stand-in for the GearVR framework: names a shader class; its instance is made once per context, on first use.
package org.gearvrf;

public class GVRShaderId {
    private final Class<? extends GVRShader> mShaderClass;

    public GVRShaderId(Class<? extends GVRShader> shaderClass) {
        mShaderClass = shaderClass;
    }

    GVRShader getTemplate(GVRContext gvrContext) {
        return gvrContext.mShaders.computeIfAbsent(this, id -> {
            try {
                return mShaderClass.getConstructor(GVRContext.class).newInstance(gvrContext);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot make shader " + mShaderClass.getName(), e);
            }
        });
    }
}
