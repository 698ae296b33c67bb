/*
 * Defines a GearVRf shader template that draws a mesh textured from an external OES image, tinted
 * by a color and scaled by opacity. The constructor declares the material's uniforms, texture and
 * vertex attributes, then installs the GLSL source as the vertex and fragment segments.
 * setMaterialDefaults sets a white tint and full opacity, so a material left untouched shows the
 * texture exactly.
 */
package com.selrerel.shaders;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRShader;
import org.gearvrf.GVRShaderData;
import org.gearvrf.GVRShaderId;
import org.gearvrf.GVRShaderTemplate;

public class BasicOESTextureShader extends GVRShaderTemplate
{

    /**
     * A GVRShaderId built from this class. It is static, so every material that selects this
     * shader shares one id.
     */
    static public GVRShaderId ID = new GVRShaderId(BasicOESTextureShader.class);
    /**
     * Passes texcoords through and transforms positions by the MVP matrix. With HAS_MULTIVIEW
     * defined, it picks the per-eye matrix by gl_ViewID_OVR so that two views render in one pass.
     */
    private static final String VERTEX_SHADER =
            "#extension GL_ARB_separate_shader_objects : enable\n" +
            "#extension GL_ARB_shading_language_420pack : enable\n" +
            "#ifdef HAS_MULTIVIEW\n" +
            "#extension GL_OVR_multiview2 : enable\n" +
            "layout(num_views = 2) in;\n" +
            "#endif\n\n" +
            // Input Per-Vertex Attributes
            "layout ( location = 0 ) in vec3 a_position;\n" +
            "layout ( location = 1 ) in vec2 a_texcoord;\n\n" +
            // Universal Uniforms
            "@MATRIX_UNIFORMS\n\n" +
            // Output to Fragment Shader
            "out vec2 diffuse_coord;\n\n" +
            "void main()\n" +
            "{\n" +
            "    diffuse_coord = a_texcoord;\n " +
            "#ifdef HAS_MULTIVIEW\n" +
            "    gl_Position = u_mvp_[gl_ViewID_OVR] * vec4(a_position,1.0);\n " +
            "#else\n" +
            "    gl_Position = u_mvp * vec4(a_position,1.0);\n " +
            "#endif\n}";

    /**
     * Both external-image extensions are marked require, so compilation fails on a driver lacking
     * either one. RGB is scaled by opacity and the tint, and alpha by opacity alone. For example,
     * a texel of (1, 0.5, 0, 1) with opacity 0.5 and tint (1, 1, 0) gives (0.5, 0.25, 0, 0.5).
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external_essl3 : require\n" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "uniform samplerExternalOES u_texture;\n" +
            "uniform float u_opacity;\n" +
            "uniform vec3 u_color;\n\n" +
            "@MATRIX_UNIFORMS\n\n" +
            "in vec2 diffuse_coord;\n"+
            "out vec4 fragColor;\n"+
            "void main() {\n" +
            "    vec4 color = texture( u_texture, diffuse_coord );\n" +
            "    fragColor = vec4( color.r * u_opacity * u_color.r, color.g * u_opacity * u_color.g, color.b * u_opacity * u_color.b, color.a * u_opacity );\n" +
            "}\n";

    public BasicOESTextureShader(GVRContext context)
    {
        // The arguments list the material uniforms, then the textures, then the vertex attributes.
        // The uniform names must match the GLSL declarations.
        super("float u_opacity " +
                "float3 u_color", "sampler2D u_texture", "float3 a_position float2 a_texcoord", GVRShader.GLSLESVersion.V300);
        setSegment("VertexTemplate", VERTEX_SHADER);
        setSegment("FragmentTemplate", FRAGMENT_SHADER);
    }

    /**
     * With a tint of (1, 1, 1) and opacity 1, the fragment output equals the texel.
     */
    protected void setMaterialDefaults(GVRShaderData material)
    {
        material.setFloat("u_opacity", 1.0f);
        material.setVec3("u_color", 1.0f, 1.0f, 1.0f);
    }
}
