/*
 * Draws a 2D texture with a level-of-detail bias, u_lod, passed to texture(). A positive bias
 * makes sampling use coarser mipmap levels, which softens the image when the texture has mipmaps.
 * The output is then scaled by opacity, as in the plain texture shader. The constructor registers
 * both float uniforms plus the texture and attributes. Defaults are a bias of 1 and full opacity.
 */
package com.selrerel.shaders;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRShader;
import org.gearvrf.GVRShaderData;
import org.gearvrf.GVRShaderId;
import org.gearvrf.GVRShaderTemplate;

/**
 * Implements a simple, shader with configurable opacity.
 */

public class BlurShader extends GVRShaderTemplate
{
    /**
     * The shared id for this shader class.
     */
    static public GVRShaderId ID = new GVRShaderId(BlurShader.class);

    /**
     * The vertex stage only passes through texcoords and the MVP-transformed position. Multiview
     * uses the per-eye matrix.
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
     * In GLSL ES 3.00, the third argument to texture() is a bias added to the computed LOD. A bias
     * of 0 samples normally, 1 goes about one mip level coarser, and larger values blur more. All
     * channels are then multiplied by opacity.
     */
    private static final String FRAGMENT_SHADER =
            "precision highp float;\n" +
            "uniform sampler2D u_texture;\n" +
            "uniform float u_lod;\n" +
            "uniform float u_opacity;\n\n" +
            "@MATRIX_UNIFORMS\n\n" +
            "in vec2 diffuse_coord;\n"+
            "out vec4 fragColor;\n"+
            "void main() {\n" +
            "    vec4 color = texture( u_texture, diffuse_coord, u_lod );\n" +
            "    fragColor = vec4( color.r*u_opacity, color.g*u_opacity, color.b*u_opacity, color.a*u_opacity );\n" +
            "}\n";

    /**
     * Creates a basic blur shader.
     * param context GVRContext
     */
    public BlurShader(GVRContext context)
    {
        // Both float uniforms share one space-separated descriptor string, and their names match
        // the fragment declarations.
        super("float u_lod float u_opacity ", "sampler2D u_texture", "float3 a_position float2 a_texcoord", GVRShader.GLSLESVersion.V300);
        setSegment("VertexTemplate", VERTEX_SHADER);
        setSegment("FragmentTemplate", FRAGMENT_SHADER);
    }

    protected void setMaterialDefaults(GVRShaderData material)
    {
        // A bias of 1 means new materials come out slightly blurred unless it is changed.
        material.setFloat("u_lod", 1.0f);
        material.setFloat("u_opacity", 1.0f);
    }
}
