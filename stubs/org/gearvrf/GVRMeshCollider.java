// Stand-in for the GearVR framework: a collider shaped by a mesh (its own, else its owner's render mesh).
package org.gearvrf;

public class GVRMeshCollider extends GVRCollider {
    final boolean mUseMeshBounds;
    volatile GVRMesh mMesh;

    public GVRMeshCollider(GVRContext gvrContext, boolean useMeshBounds) {
        super(gvrContext);
        mUseMeshBounds = useMeshBounds;
    }

    public void setMesh(GVRMesh mesh) {
        mMesh = mesh;
    }
}
