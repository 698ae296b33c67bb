// Stand-in for the GearVR framework: a shader described by its uniform, texture and vertex descriptors.
package org.gearvrf;

public class GVRShaderTemplate extends GVRShader {
    private final String mUniformDescriptor;
    private final String mTextureDescriptor;
    private final String mVertexDescriptor;
    private final GLSLESVersion mGLSLVersion;

    public GVRShaderTemplate(String uniformDescriptor, String textureDescriptor, String vertexDescriptor,
                             GLSLESVersion glslVersion) {
        mUniformDescriptor = uniformDescriptor;
        mTextureDescriptor = textureDescriptor;
        mVertexDescriptor = vertexDescriptor;
        mGLSLVersion = glslVersion;
    }
}
