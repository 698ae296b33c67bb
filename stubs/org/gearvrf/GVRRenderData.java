// Stand-in for the GearVR framework: how a scene object is drawn (mesh, material and render state, stored only).
package org.gearvrf;

public class GVRRenderData extends GVRComponent {
    static final long TYPE = 2;
    private volatile GVRMaterial mMaterial;
    private volatile GVRMesh mMesh;
    private volatile int mRenderingOrder = GVRRenderingOrder.GEOMETRY;
    /**
     * The blend, depth, shadow, mask and cull settings below are stored and never read, so in this
     * stub none of them changes anything, unlike the framework, which applies them when drawing.
     */
    private boolean mAlphaBlend;
    private int mSourceBlend = 1;
    private int mDestBlend;
    private boolean mDepthTest = true;
    private boolean mCastShadows = true;
    private int mRenderMask = 3;
    private GVRRenderPass.GVRCullFaceEnum mCullFace = GVRRenderPass.GVRCullFaceEnum.Back;

    public abstract static class GVRRenderingOrder {
        public static final int BACKGROUND = 1000;
        public static final int GEOMETRY = 2000;
        public static final int TRANSPARENT = 3000;
        public static final int OVERLAY = 4000;
    }

    public GVRRenderData(GVRContext gvrContext) {
        super(gvrContext, TYPE);
        mMaterial = new GVRMaterial(gvrContext, GVRMaterial.GVRShaderType.Texture.ID);
    }

    public GVRMaterial getMaterial() {
        return mMaterial;
    }

    public void setMaterial(GVRMaterial material) {
        mMaterial = material;
    }

    public GVRMesh getMesh() {
        return mMesh;
    }

    public void setMesh(GVRMesh mesh) {
        mMesh = mesh;
    }

    public int getRenderingOrder() {
        return mRenderingOrder;
    }

    public void setRenderingOrder(int order) {
        mRenderingOrder = order;
    }

    public void setAlphaBlend(boolean alphaBlend) {
        mAlphaBlend = alphaBlend;
    }

    public void setAlphaBlendFunc(int sourceBlend, int destBlend) {
        mSourceBlend = sourceBlend;
        mDestBlend = destBlend;
    }

    public void setDepthTest(boolean depthTest) {
        mDepthTest = depthTest;
    }

    public void setCastShadows(boolean castShadows) {
        mCastShadows = castShadows;
    }

    /** 1 = left eye, 2 = right eye, 3 = both. */
    public void setRenderMask(int renderMask) {
        mRenderMask = renderMask;
    }

    public void setCullFace(GVRRenderPass.GVRCullFaceEnum cullFace) {
        mCullFace = cullFace;
    }
}
