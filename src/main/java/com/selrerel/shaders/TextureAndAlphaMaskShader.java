/*
 * Provides GearVRf shader templates that draw one eye's half of a stereo image and shape its
 * transparency from a second, matching mask texture. getShader picks Horizontal or Vertical by how
 * the eyes are laid out. Both templates share a vertex stage and attribute layout that add an
 * a_normal input, declared only when the pipeline defines HAS_a_normal and HAS_LIGHTSOURCES. Each
 * fragment stage samples the image and the mask at the same halved coordinate, and opacity is the
 * only material default.
 */
package com.selrerel.shaders;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRShader;
import org.gearvrf.GVRShaderData;
import org.gearvrf.GVRShaderTemplate;

public class TextureAndAlphaMaskShader {

    /**
     * Returns the template class for the caller to construct; true selects the stacked layout.
     */
    public static Class<? extends GVRShader> getShader(boolean isVertical) {
        if (isVertical) {
            return Vertical.class;
        }
        return Horizontal.class;
    }


    /**
     * Draws both eyes in one pass under HAS_MULTIVIEW, otherwise a single view, and passes texture
     * coordinates through without change.
     */
    private static final String VERTEX_SHADER = "" +
          "#ifdef HAS_MULTIVIEW\n" +
          "#extension GL_OVR_multiview2 : enable\n" +
          "layout(num_views = 2) in;\n" +
          "#endif\n" +
          "\n" +
          "in vec3 a_position;\n" +
          "in vec2 a_texcoord;\n" +
          "#if defined(HAS_a_normal) && defined(HAS_LIGHTSOURCES)\n" +
          "in vec3 a_normal;\n" +
          "#endif\n" +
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
     * Lists a_normal alongside position and texture coordinates so that meshes carrying normals
     * match the conditional input in VERTEX_SHADER.
     */
    private static final String VERTEX_DESCRIPTION = "" +
          "float3 a_position " +
          "float2 a_texcoord " +
          "float3 a_normal";

    public static class Horizontal extends GVRShaderTemplate {

        /**
         * Only the mask's red channel is used: it multiplies the image's rgb and, scaled by
         * u_opacity, becomes the output alpha, while the image's own alpha is ignored. For
         * example, mask red 0.5 with opacity 0.8 gives half-bright rgb and alpha 0.4. u_opacity
         * scales alpha only, never rgb.
         */
        private static final String FRAGMENT_SHADER = "" +
              "precision highp float;\n" +
              "uniform sampler2D u_texture;\n" +
              "uniform sampler2D a_texture;\n" +
              "uniform float u_opacity;\n" +
              "\n" +
              "@MATRIX_UNIFORMS\n" +
              "in vec2 diffuse_coord;\n" +
              "layout ( location = 0 ) out vec4 fragColor;\n" +
              "void main()\n" +
              "{\n" +
              "  vec2 tex_coord = vec2(0.5 * (diffuse_coord.x + u_right), diffuse_coord.y);\n" +
              "  vec4 color = texture(u_texture, tex_coord);\n" +
              "  vec4 alpha = texture(a_texture, tex_coord);\n" +
              "  fragColor = vec4(color.r * alpha.r, color.g * alpha.r, color.b * alpha.r, alpha.r * u_opacity);\n" +
              "}\n";

        public Horizontal(GVRContext context) {
            // Registers u_opacity as the sole uniform and both u_texture and a_texture as 2D
            // samplers, so a material has to bind both textures.
            super("float u_opacity",
                  "sampler2D u_texture; sampler2D a_texture",
                  VERTEX_DESCRIPTION,
                  GLSLESVersion.VULKAN);
            setSegment("VertexTemplate", VERTEX_SHADER);
            setSegment("FragmentTemplate", FRAGMENT_SHADER);
        }

        @Override
        protected void setMaterialDefaults(GVRShaderData material) {
            material.setFloat("u_opacity", 1);
        }
    }

    public static class Vertical extends GVRShaderTemplate {

        /**
         * Applies the same mask logic after halving y rather than x, with u_right choosing the
         * lower or upper half.
         */
        private static final String FRAGMENT_SHADER = "" +
              "precision highp float;\n" +
              "uniform sampler2D u_texture;\n" +
              "uniform sampler2D a_texture;\n" +
              "uniform float u_opacity;\n" +
              "\n" +
              "@MATRIX_UNIFORMS\n" +
              "in vec2 diffuse_coord;\n" +
              "layout ( location = 0 ) out vec4 fragColor;\n" +
              "void main()\n" +
              "{\n" +
              "  vec2 tex_coord = vec2(diffuse_coord.x, 0.5 * (diffuse_coord.y + u_right));\n" +
              "  vec4 color = texture(u_texture, tex_coord);\n" +
              "  vec4 alpha = texture(a_texture, tex_coord);\n" +
              "  fragColor = vec4(color.r * alpha.r, color.g * alpha.r, color.b * alpha.r, alpha.r * u_opacity);\n" +
              "}\n";

        public Vertical(GVRContext context) {
            // Same layouts as Horizontal, but with a different GLSL version passed.
            super("float u_opacity",
                  "sampler2D u_texture; sampler2D a_texture",
                  VERTEX_DESCRIPTION,
                  GLSLESVersion.V300);
            setSegment("VertexTemplate", VERTEX_SHADER);
            setSegment("FragmentTemplate", FRAGMENT_SHADER);
        }

        @Override
        protected void setMaterialDefaults(GVRShaderData material) {
            material.setFloat("u_opacity", 1);
        }
    }

}
