// Stand-in for the GearVR framework: mesh geometry; its vertices and indices are what picking tests.
package org.gearvrf;

public class GVRMesh extends GVRHybridObject {
    volatile float[] mVertices = new float[0];
    volatile char[] mIndices = new char[0];
    private float[] mNormals;
    private float[] mTexCoords;

    public GVRMesh(GVRContext gvrContext) {
        super(gvrContext);
    }

    public void setVertices(float[] vertices) {
        mVertices = vertices == null ? new float[0] : vertices;
    }

    public void setIndices(char[] indices) {
        mIndices = indices == null ? new char[0] : indices;
    }

    public void setNormals(float[] normals) {
        mNormals = normals;
    }

    public void setTexCoords(float[] texCoords) {
        mTexCoords = texCoords;
    }
}
