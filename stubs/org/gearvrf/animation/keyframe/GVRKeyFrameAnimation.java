// Stand-in for the GearVR framework: a key-frame animation of a scene object and its named descendants.
package org.gearvrf.animation.keyframe;

import java.util.ArrayList;
import java.util.List;

import org.gearvrf.GVRHybridObject;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.GVRTransform;
import org.gearvrf.animation.GVRAnimation;

public class GVRKeyFrameAnimation extends GVRAnimation {
    private final String mName;
    private final GVRSceneObject mTarget;
    private final float mDurationTicks;
    private final List<GVRAnimationChannel> mChannels = new ArrayList<>();
    private volatile GVRTransform[] mTransforms = new GVRTransform[0];

    /** The duration is durationTicks / ticksPerSecond seconds. */
    public GVRKeyFrameAnimation(String name, GVRSceneObject target, float durationTicks, float ticksPerSecond) {
        super(target, durationTicks / ticksPerSecond);
        mName = name;
        mTarget = target;
        mDurationTicks = durationTicks;
    }

    public void addChannel(GVRAnimationChannel channel) {
        mChannels.add(channel);
    }

    /** Binds each channel to the target or the descendant that bears its node name. */
    public void prepare() {
        GVRTransform[] transforms = new GVRTransform[mChannels.size()];
        for (int i = 0; i < transforms.length; i++) {
            GVRSceneObject node = mTarget.getSceneObjectByName(mChannels.get(i).getNodeName());
            transforms[i] = node == null ? null : node.getTransform();
        }
        mTransforms = transforms;
    }

    @Override
    protected void animate(GVRHybridObject target, float ratio) {
        GVRTransform[] transforms = mTransforms;
        for (int i = 0; i < transforms.length; i++) {
            if (transforms[i] != null) {
                mChannels.get(i).animate(transforms[i], ratio * mDurationTicks);
            }
        }
    }
}
