// Stand-in for the GearVR framework: casts a ray each frame against the scene's colliders and sends pick events.
package org.gearvrf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GVRPicker extends GVRComponent {
    static final long TYPE = 4;
    private static final GVRPickedObject[] NONE = new GVRPickedObject[0];
    private final GVRScene mScene;
    private volatile GVRPickedObject[] mPicked = NONE;

    public static class GVRPickedObject {
        private final GVRSceneObject mHitObject;
        private final float mHitDistance;
        private final float[] mHitLocation;

        GVRPickedObject(GVRSceneObject hitObject, float hitDistance, float[] hitLocation) {
            mHitObject = hitObject;
            mHitDistance = hitDistance;
            mHitLocation = hitLocation;
        }

        public GVRSceneObject getHitObject() {
            return mHitObject;
        }

        /** Distance from the ray origin, in world units. */
        public float getHitDistance() {
            return mHitDistance;
        }

        /** The hit point in the hit object's own coordinates. */
        public float[] getHitLocation() {
            return mHitLocation.clone();
        }
    }

    /** Picks in the scene every frame; the ray is the owner's -Z axis, or the camera rig's head without an owner. */
    public GVRPicker(GVRContext gvrContext, GVRScene scene) {
        super(gvrContext, TYPE);
        mScene = scene;
        gvrContext.mPickers.add(this);
    }

    /** The hits of the last frame, nearest first. */
    public GVRPickedObject[] getPicked() {
        return mPicked;
    }

    void doPick() {
        GVRPickedObject[] previous = mPicked;
        GVRPickedObject[] picked = NONE;
        if (mEnabled) {
            GVRSceneObject origin = mOwner != null ? mOwner : mScene.getMainCameraRig().getHeadTransformObject();
            Matrix4f eye = origin.mTransform.getModelMatrix4f();
            Vector3f from = eye.getTranslation(new Vector3f());
            Vector3f dir = eye.transformDirection(new Vector3f(0, 0, -1)).normalize();
            List<GVRPickedObject> hits = new ArrayList<>();
            collect(mScene.getRoot(), from, dir, hits);
            hits.sort(Comparator.comparingDouble(GVRPickedObject::getHitDistance));
            picked = hits.toArray(NONE);
        }
        mPicked = picked;
        if (!mEnabled) {
            return;
        }
        List<IEvents> listeners = mScene.getEventReceiver().mListeners;
        for (GVRPickedObject p : previous) {
            if (find(picked, p.mHitObject) == null) {
                for (IEvents l : listeners) {
                    if (l instanceof IPickEvents) ((IPickEvents) l).onExit(p.mHitObject);
                }
            }
        }
        for (GVRPickedObject p : picked) {
            if (find(previous, p.mHitObject) == null) {
                for (IEvents l : listeners) {
                    if (l instanceof IPickEvents) ((IPickEvents) l).onEnter(p.mHitObject, p);
                }
            }
        }
        for (GVRPickedObject p : picked) {
            for (IEvents l : listeners) {
                if (l instanceof IPickEvents) ((IPickEvents) l).onInside(p.mHitObject, p);
            }
        }
        for (IEvents l : listeners) {
            if (!(l instanceof IPickEvents)) continue;
            if (picked.length > 0) ((IPickEvents) l).onPick(this);
            else ((IPickEvents) l).onNoPick(this);
        }
    }

    private static GVRPickedObject find(GVRPickedObject[] picks, GVRSceneObject obj) {
        for (GVRPickedObject p : picks) {
            if (p.mHitObject == obj) return p;
        }
        return null;
    }

    /** Tests the enabled subtree of obj; internal flags are read, not the overridable isEnabled(). */
    private static void collect(GVRSceneObject obj, Vector3f from, Vector3f dir, List<GVRPickedObject> hits) {
        if (!obj.mEnabled) {
            return;
        }
        GVRComponent collider = obj.mComponents.get(GVRCollider.TYPE);
        // Only mesh colliders are tested, so an object whose collider has another shape, such as a
        // sphere, is never hit in this stub, whereas the framework picks those shapes too.
        if (collider instanceof GVRMeshCollider && collider.mEnabled) {
            GVRMeshCollider meshCollider = (GVRMeshCollider) collider;
            GVRMesh mesh = meshCollider.mMesh;
            GVRComponent renderData = obj.mComponents.get(GVRRenderData.TYPE);
            if (mesh == null && renderData != null) {
                mesh = ((GVRRenderData) renderData).getMesh();
            }
            Matrix4f world = obj.mTransform.getModelMatrix4f();
            if (mesh != null && world.determinant() != 0) {
                Matrix4f inverse = world.invert(new Matrix4f());
                Vector3f o = inverse.transformPosition(new Vector3f(from));
                Vector3f d = inverse.transformDirection(new Vector3f(dir));
                float t = meshCollider.mUseMeshBounds || mesh.mIndices.length < 3
                        ? hitBounds(mesh.mVertices, o, d) : hitTriangles(mesh, o, d);
                if (t >= 0) {
                    Vector3f at = new Vector3f(d).mul(t).add(o);
                    hits.add(new GVRPickedObject(obj, t, new float[] { at.x, at.y, at.z }));
                }
            }
        }
        for (GVRSceneObject child : obj.mChildren) {
            collect(child, from, dir, hits);
        }
    }

    /** Ray against the mesh's bounding box; a box must span at least two axes. Returns the ray parameter or -1. */
    private static float hitBounds(float[] v, Vector3f o, Vector3f d) {
        if (v.length < 3) return -1;
        float[] min = { v[0], v[1], v[2] };
        float[] max = { v[0], v[1], v[2] };
        for (int i = 3; i + 2 < v.length; i += 3) {
            for (int a = 0; a < 3; a++) {
                min[a] = Math.min(min[a], v[i + a]);
                max[a] = Math.max(max[a], v[i + a]);
            }
        }
        float[] origin = { o.x, o.y, o.z };
        float[] direction = { d.x, d.y, d.z };
        int spanned = 0;
        float near = 0, far = Float.POSITIVE_INFINITY;
        for (int a = 0; a < 3; a++) {
            if (max[a] > min[a]) spanned++;
            if (direction[a] == 0) {
                if (origin[a] < min[a] || origin[a] > max[a]) return -1;
                continue;
            }
            float t1 = (min[a] - origin[a]) / direction[a];
            float t2 = (max[a] - origin[a]) / direction[a];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return -1;
        }
        return spanned >= 2 ? near : -1;
    }

    /** Ray against each triangle (Moller-Trumbore); returns the nearest ray parameter or -1. */
    private static float hitTriangles(GVRMesh mesh, Vector3f o, Vector3f d) {
        float[] v = mesh.mVertices;
        char[] idx = mesh.mIndices;
        float best = -1;
        Vector3f a = new Vector3f(), e1 = new Vector3f(), e2 = new Vector3f(), p = new Vector3f(), s = new Vector3f(), q = new Vector3f();
        for (int i = 0; i + 2 < idx.length; i += 3) {
            int i0 = idx[i] * 3, i1 = idx[i + 1] * 3, i2 = idx[i + 2] * 3;
            if (Math.max(i0, Math.max(i1, i2)) + 2 >= v.length) continue;
            a.set(v[i0], v[i0 + 1], v[i0 + 2]);
            e1.set(v[i1], v[i1 + 1], v[i1 + 2]).sub(a);
            e2.set(v[i2], v[i2 + 1], v[i2 + 2]).sub(a);
            d.cross(e2, p);
            float det = e1.dot(p);
            if (Math.abs(det) < 1e-12f) continue;
            o.sub(a, s);
            float u = s.dot(p) / det;
            if (u < 0 || u > 1) continue;
            s.cross(e1, q);
            float w = d.dot(q) / det;
            if (w < 0 || u + w > 1) continue;
            float t = e2.dot(q) / det;
            if (t >= 0 && (best < 0 || t < best)) best = t;
        }
        return best;
    }
}
