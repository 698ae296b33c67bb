/*
 * Supplies GearVRf shader templates that show one eye's half of a stereo movie frame held in an
 * external OES texture. getShader chooses between Horizontal, for side-by-side frames, and
 * Vertical, for stacked frames. Both share one vertex stage and one attribute layout, and differ
 * only in which texture axis the fragment stage halves. Each constructor registers the uniforms
 * and sampler and installs both source segments, and setMaterialDefaults makes a fresh material
 * show the frame unaltered.
 */
package com.selrerel.shaders;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRShader;
import org.gearvrf.GVRShaderData;
import org.gearvrf.GVRShaderId;
import org.gearvrf.GVRShaderTemplate;

public class OESStereoShader {

    /**
     * Hands back the class rather than an instance; the constructors need a GVRContext, so
     * creating the shader is left to the caller.
     */
    public static Class<? extends GVRShader> getShader(boolean isVertical) {
        if (isVertical) {
            return Vertical.class;
        }
        return Horizontal.class;
    }

    /**
     * With HAS_MULTIVIEW both eyes render in one pass, each picking its matrix from u_mvp_ by
     * gl_ViewID_OVR; otherwise the single u_mvp applies. Texture coordinates pass through
     * unchanged, so eye selection happens entirely in the fragment stage.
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
     * Names the two attributes VERTEX_SHADER reads, so a mesh drawn with these templates has to
     * provide both.
     */
    private static final String VERTEX_DESCRIPTION = "" +
          "float3 a_position " +
          "float2 a_texcoord";

    /**
     * Horizontal stereo shader for OES movies
     */
    public static class Horizontal extends GVRShaderTemplate {

        private static final String FRAGMENT_SHADER = "" +
              "#extension GL_OES_EGL_image_external : enable\n" +
              "#extension GL_OES_EGL_image_external_essl3 : enable\n" +
              "precision highp float;\n" +
              "uniform samplerExternalOES u_texture;\n" +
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
            // Passes the uniform layout, the external sampler layout, the attribute layout and the
            // GLSL version; these names must match the uniforms the fragment source declares.
            super("float3 u_color float u_opacity",
                  "samplerExternalOES u_texture",
                  VERTEX_DESCRIPTION,
                  GLSLESVersion.VULKAN);
            setSegment("VertexTemplate", VERTEX_SHADER);
            setSegment("FragmentTemplate", FRAGMENT_SHADER);
        }

        /**
         * A white color and opacity 1 turn every multiplier in the fragment stage into 1, so the
         * sampled texel is output as is.
         */
        @Override
        protected void setMaterialDefaults(GVRShaderData material) {
            material.setFloat("u_opacity", 1);
            material.setVec3("u_color", 1, 1, 1);
        }
    }

    /**
     * Vertical stereo shader for OES movies
     */
    public static class Vertical extends GVRShaderTemplate {

        /**
         * Mirrors the horizontal version but halves y instead: u_right 0 keeps y between 0 and
         * 0.5, and u_right 1 moves it to 0.5 to 1.
         */
        private static final String FRAGMENT_SHADER = "" +
              "#extension GL_OES_EGL_image_external : enable\n" +
              "#extension GL_OES_EGL_image_external_essl3 : enable\n" +
              "precision highp float;\n" +
              "uniform samplerExternalOES u_texture;\n" +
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
            super("float3 u_color float u_opacity",
                  "samplerExternalOES u_texture",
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
