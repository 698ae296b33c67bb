// Stand-in for the GearVR framework: the position, rotation and scale keys of one named node.
package org.gearvrf.animation.keyframe;

import org.gearvrf.GVRTransform;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GVRAnimationChannel {
    private final String mNodeName;
    private final float[] mPosTimes, mRotTimes, mScaleTimes;
    private final Vector3f[] mPositions, mScales;
    private final Quaternionf[] mRotations;

    /** The pre- and post-behaviors (how to hold outside the keys) are not used: keys are clamped. */
    public GVRAnimationChannel(String nodeName, int numPosKeys, int numRotKeys, int numScaleKeys,
                               Object preBehavior, Object postBehavior) {
        mNodeName = nodeName;
        mPosTimes = new float[numPosKeys];
        mPositions = new Vector3f[numPosKeys];
        mRotTimes = new float[numRotKeys];
        mRotations = new Quaternionf[numRotKeys];
        mScaleTimes = new float[numScaleKeys];
        mScales = new Vector3f[numScaleKeys];
    }

    public void setPosKeyVector(int keyIndex, float time, float x, float y, float z) {
        mPosTimes[keyIndex] = time;
        mPositions[keyIndex] = new Vector3f(x, y, z);
    }

    public void setRotKeyQuaternion(int keyIndex, float time, Quaternionf rotation) {
        mRotTimes[keyIndex] = time;
        mRotations[keyIndex] = new Quaternionf(rotation);
    }

    public void setScaleKeyVector(int keyIndex, float time, float x, float y, float z) {
        mScaleTimes[keyIndex] = time;
        mScales[keyIndex] = new Vector3f(x, y, z);
    }

    String getNodeName() {
        return mNodeName;
    }

    /** Sets transform to the keys' values at time (in ticks): lerp for vectors, slerp for rotations. */
    void animate(GVRTransform transform, float time) {
        int i = key(mPosTimes, time);
        if (i >= 0) {
            Vector3f p = new Vector3f(mPositions[i]).lerp(mPositions[next(mPosTimes, i)], fraction(mPosTimes, i, time));
            transform.setPosition(p.x, p.y, p.z);
        }
        i = key(mRotTimes, time);
        if (i >= 0) {
            Quaternionf q = new Quaternionf(mRotations[i]).slerp(mRotations[next(mRotTimes, i)], fraction(mRotTimes, i, time));
            transform.setRotation(q.w, q.x, q.y, q.z);
        }
        i = key(mScaleTimes, time);
        if (i >= 0) {
            Vector3f s = new Vector3f(mScales[i]).lerp(mScales[next(mScaleTimes, i)], fraction(mScaleTimes, i, time));
            transform.setScale(s.x, s.y, s.z);
        }
    }

    /** The first key of the segment holding time; a single key counts as a segment to itself. -1 if no keys. */
    private static int key(float[] times, float time) {
        if (times.length == 0) {
            return -1;
        }
        int i = 0;
        while (i + 2 < times.length && time >= times[i + 1]) {
            i++;
        }
        return i;
    }

    private static int next(float[] times, int i) {
        return Math.min(i + 1, times.length - 1);
    }

    private static float fraction(float[] times, int i, float time) {
        if (i + 1 >= times.length) {
            return 0;
        }
        float span = times[i + 1] - times[i];
        return span <= 0 ? 1 : Math.max(0, Math.min(1, (time - times[i]) / span));
    }
}
