// Stand-in for the GearVR framework: a mesh showing video; the player draws into a Surface on its external texture.
package org.gearvrf.scene_objects;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRExternalTexture;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRMesh;
import org.gearvrf.GVRSceneObject;

public class GVRVideoSceneObject extends GVRSceneObject {
    private GVRVideoSceneObjectPlayer<?> mPlayer;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    /** A new OES material on a new external texture, handed to the player as a Surface. */
    public GVRVideoSceneObject(GVRContext gvrContext, GVRMesh mesh, GVRVideoSceneObjectPlayer<?> player, int videoType) {
        this(gvrContext, mesh, player, new GVRMaterial(gvrContext, GVRMaterial.GVRShaderType.OES.ID));
    }

    /** The given material gets a new external texture, handed to the player as a Surface. */
    public GVRVideoSceneObject(GVRContext gvrContext, GVRMesh mesh, GVRVideoSceneObjectPlayer<?> player, GVRMaterial material) {
        this(gvrContext, mesh, material);
        GVRExternalTexture texture = new GVRExternalTexture(gvrContext);
        material.setMainTexture(texture);
        mPlayer = player;
        if (player != null) {
            mSurfaceTexture = new SurfaceTexture(texture.getId());
            mSurface = new Surface(mSurfaceTexture);
            player.setSurface(mSurface);
        }
    }

    /** Shares a texture that another video object feeds; the player stays that object's to release. */
    public GVRVideoSceneObject(GVRContext gvrContext, GVRMesh mesh, GVRVideoSceneObjectPlayer<?> player,
                               GVRExternalTexture texture, int videoType) {
        this(gvrContext, mesh, new GVRMaterial(gvrContext, GVRMaterial.GVRShaderType.OES.ID));
        getRenderData().getMaterial().setMainTexture(texture);
    }

    public GVRVideoSceneObject(GVRContext gvrContext, GVRMesh mesh, GVRMaterial material) {
        super(gvrContext, mesh);
        getRenderData().setMaterial(material);
    }

    /** Runs done on the GL thread at the next frame. */
    public void loadRenderCache(Runnable done) {
        getGVRContext().runOnGlThread(done);
    }

    /** Without decoding, the next video frame is the next GL frame. */
    public void setOnNextFrameCallback(Runnable callback) {
        getGVRContext().runOnGlThread(callback);
    }

    /** Frames decoded per second: none, as nothing is decoded for drawing. */
    public float getCurrentFPS() {
        return 0;
    }

    /** Frees the surface and texture and releases the player this object owns. */
    public void release() {
        GVRVideoSceneObjectPlayer<?> player = mPlayer;
        mPlayer = null;
        if (mSurface != null) {
            mSurface.release();
            mSurfaceTexture.release();
            mSurface = null;
            mSurfaceTexture = null;
        }
        if (player != null) {
            player.release();
        }
    }
}
