// Stand-in for the GearVR framework: a scene object's local position, rotation and scale (angles in degrees).
package org.gearvrf;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GVRTransform extends GVRComponent {
    static final long TYPE = 1;
    private final Vector3f mPosition = new Vector3f();
    private final Quaternionf mRotation = new Quaternionf();
    private final Vector3f mScale = new Vector3f(1, 1, 1);

    GVRTransform(GVRContext gvrContext) {
        super(gvrContext, TYPE);
    }

    public synchronized float getPositionX() { return mPosition.x; }
    public synchronized float getPositionY() { return mPosition.y; }
    public synchronized float getPositionZ() { return mPosition.z; }
    public synchronized float getScaleX() { return mScale.x; }
    public synchronized float getScaleY() { return mScale.y; }
    public synchronized float getScaleZ() { return mScale.z; }

    public synchronized GVRTransform setPosition(float x, float y, float z) {
        mPosition.set(x, y, z);
        return this;
    }

    public synchronized GVRTransform setPositionX(float x) { mPosition.x = x; return this; }
    public synchronized GVRTransform setPositionY(float y) { mPosition.y = y; return this; }
    public synchronized GVRTransform setPositionZ(float z) { mPosition.z = z; return this; }

    public synchronized GVRTransform setScale(float x, float y, float z) {
        mScale.set(x, y, z);
        return this;
    }

    public synchronized GVRTransform setScaleX(float x) { mScale.x = x; return this; }
    public synchronized GVRTransform setScaleY(float y) { mScale.y = y; return this; }

    public synchronized GVRTransform translate(float x, float y, float z) {
        mPosition.add(x, y, z);
        return this;
    }

    /** Sets the rotation quaternion; the host sets the gaze this way on the camera rig's head object. */
    public synchronized GVRTransform setRotation(float w, float x, float y, float z) {
        mRotation.set(x, y, z, w).normalize();
        return this;
    }

    public synchronized void rotateByAxis(float angle, float x, float y, float z) {
        axisAngle(angle, x, y, z).mul(mRotation, mRotation).normalize();
    }

    public synchronized void rotateByAxisWithPivot(float angle, float axisX, float axisY, float axisZ,
                                                   float pivotX, float pivotY, float pivotZ) {
        Quaternionf q = axisAngle(angle, axisX, axisY, axisZ);
        q.mul(mRotation, mRotation).normalize();
        mPosition.sub(pivotX, pivotY, pivotZ).rotate(q).add(pivotX, pivotY, pivotZ);
    }

    private static Quaternionf axisAngle(float angle, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        return len == 0 ? new Quaternionf()
                : new Quaternionf().rotationAxis((float) Math.toRadians(angle), x / len, y / len, z / len);
    }

    public synchronized float getRotationYaw() {
        Quaternionf q = mRotation;
        return (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, -2f * (q.x * q.z - q.w * q.y)))));
    }

    public synchronized float getRotationPitch() {
        Quaternionf q = mRotation;
        return (float) Math.toDegrees(Math.atan2(2f * (q.y * q.z + q.w * q.x), q.w * q.w - q.x * q.x - q.y * q.y + q.z * q.z));
    }

    public synchronized float getRotationRoll() {
        Quaternionf q = mRotation;
        return (float) Math.toDegrees(Math.atan2(2f * (q.x * q.y + q.w * q.z), q.w * q.w + q.x * q.x - q.y * q.y - q.z * q.z));
    }

    public synchronized GVRTransform reset() {
        mPosition.zero();
        mRotation.identity();
        mScale.set(1, 1, 1);
        return this;
    }

    synchronized Matrix4f getLocalMatrix(Matrix4f dest) {
        return dest.translationRotateScale(mPosition, mRotation, mScale);
    }

    /** The world (model) matrix: the local matrices of the owner and all its ancestors. */
    public Matrix4f getModelMatrix4f() {
        Matrix4f world = getLocalMatrix(new Matrix4f());
        GVRSceneObject owner = mOwner;
        Matrix4f parent = new Matrix4f();
        for (GVRSceneObject p = owner == null ? null : owner.mParent; p != null; p = p.mParent) {
            p.mTransform.getLocalMatrix(parent).mul(world, world);
        }
        return world;
    }
}
