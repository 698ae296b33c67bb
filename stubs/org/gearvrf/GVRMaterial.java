// Stand-in for the GearVR framework: a material, the uniforms of one shader, which sets their defaults.
package org.gearvrf;

public class GVRMaterial extends GVRShaderData {
    private static final String OPACITY = "u_opacity";

    public abstract static class GVRShaderType {
        public abstract static class Texture {
            /**
             * Every shader ID here, OES and both stereo ones included, builds the same Unlit
             * template, so no external-texture sampling or per-eye split happens in this stub,
             * unlike the framework, which has a separate shader for each.
             */
            public static final GVRShaderId ID = new GVRShaderId(Unlit.class);
        }

        public abstract static class OES {
            public static final GVRShaderId ID = new GVRShaderId(Unlit.class);
        }

        public abstract static class UnlitHorizontalStereo {
            public static final GVRShaderId ID = new GVRShaderId(Unlit.class);
        }

        public abstract static class UnlitVerticalStereo {
            public static final GVRShaderId ID = new GVRShaderId(Unlit.class);
        }
    }

    /** The built-in shaders: a texture tinted by u_color at u_opacity. */
    static final class Unlit extends GVRShaderTemplate {
        public Unlit(GVRContext gvrContext) {
            super("float3 u_color float u_opacity", "sampler2D u_texture", "float3 a_position float2 a_texcoord", GLSLESVersion.V300);
        }

        @Override
        protected void setMaterialDefaults(GVRShaderData material) {
            material.setVec3("u_color", 1, 1, 1);
            material.setFloat(OPACITY, 1);
        }
    }

    public GVRMaterial(GVRContext gvrContext, GVRShaderId shaderId) {
        super(gvrContext);
        mUniforms.put(OPACITY, new float[] { 1 });
        shaderId.getTemplate(gvrContext).setMaterialDefaults(this);
    }

    public void setOpacity(float opacity) {
        setFloat(OPACITY, opacity);
    }

    public float getOpacity() {
        float[] value = mUniforms.get(OPACITY);
        return value == null ? 1 : value[0];
    }

    public void setColor(float r, float g, float b) {
        setVec3("u_color", r, g, b);
    }
}
