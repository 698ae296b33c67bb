/*
 * Fills a mesh with a single flat color. It uses no texture, only vertex positions transformed by
 * the MVP matrix, with a per-eye matrix under multiview. The fragment output multiplies RGB by
 * both opacity and the color's own alpha, and alpha by opacity. The constructor passes an empty
 * texture list because nothing is sampled. The defaults are opaque white at full opacity.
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

public class ColorShader extends GVRShaderTemplate
{
    static public GVRShaderId ID = new GVRShaderId(ColorShader.class);

    /**
     * Declares only a position attribute, because no texcoords are needed for a flat fill.
     */
    private static final String VERTEX_SHADER =
            "#ifdef HAS_MULTIVIEW\n" +
            "#extension GL_OVR_multiview2 : enable\n" +
            "layout(num_views = 2) in;\n" +
            "#endif\n" +
            "precision mediump float;\n" +
            "\n" +
            "in vec3 a_position;\n" +
            "\n" +
            "@MATRIX_UNIFORMS\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            " #ifdef HAS_MULTIVIEW\n" +
            "    gl_Position = u_mvp_[gl_ViewID_OVR] * vec4(a_position,1.0);\n" +
            " #else\n" +
            "   gl_Position = u_mvp * vec4(a_position,1.0);\n" +
            " #endif\n" +
            "}";


    /**
     * For example, u_color of (1, 0, 0, 0.5) with opacity 0.8 gives (0.4, 0, 0, 0.4), so RGB ends
     * up premultiplied by the final alpha.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "\n" +
            "uniform vec4 u_color;\n" +
            "uniform float u_opacity;\n" +
            "\n" +
            "@MATRIX_UNIFORMS\n" +
            "\n" +
            "out vec4 fragColor;\n" +
            "void main()\n" +
            "{\n" +
            "    fragColor = vec4(u_color.r * u_opacity * u_color.a, u_color.g * u_opacity * u_color.a, u_color.b * u_opacity * u_color.a, u_color.a * u_opacity);\n" +
            "}\n";

    public ColorShader(GVRContext context)
    {
        // The empty second argument means the material declares no textures. u_color is declared
        // as a float4 to carry its alpha.
        super("float4 u_color float u_opacity","", "float3 a_position", GVRShader.GLSLESVersion.V300);
        setSegment("VertexTemplate", VERTEX_SHADER);
        setSegment("FragmentTemplate", FRAGMENT_SHADER);
    }

    /**
     * With opaque white at opacity 1, the output is (1, 1, 1, 1).
     */
    protected void setMaterialDefaults(GVRShaderData material)
    {
        material.setVec4("u_color", 1.0f, 1.0f, 1.0f, 1.0f);
        material.setFloat("u_opacity", 1.0f);
    }
}
