/*
 * Builds GearVRf shader templates that draw one eye's half of a stereo image stored in an ordinary
 * 2D texture. getShader returns Horizontal for side-by-side layouts and Vertical for stacked ones.
 * Both use the same vertex source and attribute layout, and differ only in the axis the fragment
 * stage divides. Materials start with white color and full opacity through setMaterialDefaults, so
 * an untouched material shows the texture's own colors.
 */
package com.selrerel.shaders;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRShader;
import org.gearvrf.GVRShaderData;
import org.gearvrf.GVRShaderId;
import org.gearvrf.GVRShaderTemplate;

public class StereoShader {

    /**
     * Returns the class itself, which the caller constructs later with a GVRContext.
     */
    public static Class<? extends GVRShader> getShader(boolean isVertical) {
        if (isVertical) {
            return Vertical.class;
        }
        return Horizontal.class;
    }

    /**
     * Applies the per-eye matrix u_mvp_[gl_ViewID_OVR] when multiview is defined, or the shared
     * u_mvp otherwise, and forwards a_texcoord unchanged into diffuse_coord.
     */
    private static final String VERTEX_SHADER = "" +
          "#ifdef HAS_MULTIVIEW\n" +
          "#extension GL_OVR_multiview2 : enable\n" +
          "layout(num_views = 2) in;\n" +
          "#endif\n" +
          "\n" +
          "in vec3 a_position;\n" +
          "in vec2 a_texcoord;\n" +
          "\n" +
          "@MATRIX_UNIFORMS\n" +
          "\n" +
          "out vec2 diffuse_coord;\n" +
          "\n" +
          "void main()\n" +
          "{\n" +
          "    diffuse_coord = a_texcoord;\n" +
          " #ifdef HAS_MULTIVIEW\n" +
          "    gl_Position = u_mvp_[gl_ViewID_OVR] * vec4(a_position,1.0);\n" +
          " #else\n" +
          "    gl_Position = u_mvp * vec4(a_position,1.0);\n" +
          " #endif\n" +
          "}";
    /**
     * Describes the position and texture coordinate inputs that the vertex source expects every
     * mesh to carry.
     */
    private static final String VERTEX_DESCRIPTION = "" +
          "float3 a_position " +
          "float2 a_texcoord";

    /**
     * Horizontal stereo shader for 2D textures
     */
    public static class Horizontal extends GVRShaderTemplate {

        private static final String FRAGMENT_SHADER = "" +
              "#extension GL_OES_EGL_image_external : enable\n" +
              "#extension GL_OES_EGL_image_external_essl3 : enable\n" +
              "precision highp float;\n" +
              "uniform sampler2D u_texture;\n" +
              "uniform vec3 u_color;\n" +
              "uniform float u_opacity;\n" +
              "\n" +
              "@MATRIX_UNIFORMS\n" +
              "in vec2 diffuse_coord;\n" +
              "layout ( location = 0 ) out vec4 fragColor;\n" +
              "void main()\n" +
              "{\n" +
              "  vec2 tex_coord = vec2(0.5 * (diffuse_coord.x + u_right), diffuse_coord.y);\n" +
              "  vec4 color = texture(u_texture, tex_coord);\n" +
              "  fragColor = vec4(color.r * u_color.r * u_opacity, color.g * u_color.g * u_opacity, color.b * u_color.b * u_opacity, color.a * u_opacity);\n" +
              "}\n";

        public static GVRShaderId ID = new GVRShaderId(Horizontal.class);

        public Horizontal(GVRContext context) {
            // Declares u_color and u_opacity as material uniforms and u_texture as a plain 2D
            // sampler, matching the names in the fragment source.
            super("float3 u_color float u_opacity",
                  "sampler2D u_texture",
                  VERTEX_DESCRIPTION,
                  GLSLESVersion.VULKAN);
            setSegment("VertexTemplate", VERTEX_SHADER);
            setSegment("FragmentTemplate", FRAGMENT_SHADER);
        }

        @Override
        protected void setMaterialDefaults(GVRShaderData material) {
            material.setFloat("u_opacity", 1);
            material.setVec3("u_color", 1, 1, 1);
        }
    }

    /**
     * Vertical stereo shader for 2D textures
     */
    public static class Vertical extends GVRShaderTemplate {

        /**
         * Splits the texture along y instead: diffuse_coord.y 0.4 samples at 0.2 with u_right 0,
         * and at 0.7 with u_right 1.
         */
        private static final String FRAGMENT_SHADER = "" +
              "#extension GL_OES_EGL_image_external : enable\n" +
              "#extension GL_OES_EGL_image_external_essl3 : enable\n" +
              "precision highp float;\n" +
              "uniform sampler2D u_texture;\n" +
              "uniform vec3 u_color;\n" +
              "uniform float u_opacity;\n" +
              "\n" +
              "@MATRIX_UNIFORMS\n" +
              "in vec2 diffuse_coord;\n" +
              "layout ( location = 0 ) out vec4 fragColor;\n" +
              "void main()\n" +
              "{\n" +
              "  vec2 tex_coord = vec2(diffuse_coord.x, 0.5 * (diffuse_coord.y + u_right));\n" +
              "  vec4 color = texture(u_texture, tex_coord);\n" +
              "  fragColor = vec4(color.r * u_color.r * u_opacity, color.g * u_color.g * u_opacity, color.b * u_color.b * u_opacity, color.a * u_opacity);\n" +
              "}\n";

        public static GVRShaderId ID = new GVRShaderId(Vertical.class);

        public Vertical(GVRContext context) {
            // Uses the same uniform, sampler and attribute layouts as Horizontal, but passes a
            // different GLSL version.
            super("float3 u_color float u_opacity",
                  "sampler2D u_texture",
                  VERTEX_DESCRIPTION,
                  GLSLESVersion.V300);
            setSegment("VertexTemplate", VERTEX_SHADER);
            setSegment("FragmentTemplate", FRAGMENT_SHADER);
        }

        @Override
        protected void setMaterialDefaults(GVRShaderData material) {
            material.setFloat("u_opacity", 1);
            material.setVec3("u_color", 1, 1, 1);
        }
    }

}
