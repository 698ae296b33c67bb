/*
 * Samples an external OES texture with texture coordinates multiplied by u_blur_scaled, then
 * scales all channels by opacity. The constructor registers the uniforms, the external sampler and
 * the attributes, and installs the vertex and fragment source. The coordinate scale changes which
 * region of the image covers the mesh. With a factor of 0.5, a texcoord of (1, 1) samples (0.5,
 * 0.5), so only the quarter of the image nearest the coordinate origin is stretched over the whole
 * surface.
 */
package com.selrerel.shaders;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRShader;
import org.gearvrf.GVRShaderId;
import org.gearvrf.GVRShaderTemplate;

public class BlurShaderOES extends GVRShaderTemplate
{

    /**
     * An id keyed by this class and shared by every material using this shader.
     */
    static public GVRShaderId ID = new GVRShaderId(BlurShaderOES.class);

    /**
     * The vertex stage transforms positions, using the per-eye matrix under multiview, and passes
     * texcoords through unchanged.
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
     * Both extension lines use require, so compilation fails if the driver lacks either one. The
     * scale is applied per fragment before the lookup.
     */
    private static final String FRAGMENT_SHADER =
            // Samples an external OES texture
            "#extension GL_OES_EGL_image_external_essl3 : require\n" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "uniform float u_blur_scaled;\n" +
            "uniform samplerExternalOES u_texture;\n" +
            "uniform float u_opacity;\n\n" +
            "@MATRIX_UNIFORMS\n\n" +
            "in vec2 diffuse_coord;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "  vec4 color = texture(u_texture, diffuse_coord * u_blur_scaled);\n" +
            "  fragColor = vec4(color.r*u_opacity, color.g*u_opacity, color.b*u_opacity, color.a*u_opacity);\n" +
            "}\n";

    /**
     * Holds only the ESSL 3 external-image directive, one of the two lines the fragment source
     * already begins with.
     */
    private static final String ADRENO_FRAGMENT_PREFIX =
            "#extension GL_OES_EGL_image_external_essl3 : require\n";

    /**
     * Holds only the non-ESSL3 external-image directive, the other line at the top of the fragment
     * source.
     */
    private static final String MALI_FRAGMENT_PREFIX =
            "#extension GL_OES_EGL_image_external : require\n";

    public BlurShaderOES(GVRContext context)
    {
        // The texture is declared as samplerExternalOES here, matching the GLSL uniform type.
        super("float u_blur_scaled; float u_opacity", "samplerExternalOES u_texture", "float3 a_position float2 a_texcoord", GVRShader.GLSLESVersion.V300);
        setSegment("VertexTemplate", VERTEX_SHADER);
        setSegment("FragmentTemplate", FRAGMENT_SHADER);
    }
}
