/*
 * Drives a three-part loading spinner and a percentage label inside a view built from a
 * descriptor. start builds one looping keyframe rotation for each child named spinner0 to spinner2
 * and collects them, and stop halts every collected animation. setProgress writes the label, and a
 * private Euler-to-quaternion helper supplies the rotation keys.
 */
package com.selrerel.views;

import android.opengl.GLES20;

import com.google.gson.JsonObject;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import java.util.ArrayList;

import org.gearvrf.GVRContext;
import org.gearvrf.animation.GVRAccelerateDecelerateInterpolator;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVRRepeatMode;
import org.gearvrf.animation.keyframe.GVRAnimationChannel;
import org.gearvrf.animation.keyframe.GVRKeyFrameAnimation;
import org.joml.Quaternionf;

public class LoadingView extends View
{
	/**
	 * Filled by start, which adds three animations per call; stop acts on everything in the list.
	 */
	ArrayList<GVRKeyFrameAnimation> mAnimations = new ArrayList<GVRKeyFrameAnimation>();

	public LoadingView(GVRContext gvrContext, JsonObject descriptor)
	{
		super(gvrContext, descriptor);
	}

	public void start()
	{
		for (int i = 0; i < 3; ++i) {

			View view = findChildByName("spinner" + i);
			// Premultiplied-alpha blending: the source color is added as is and the destination is
			// scaled by one minus source alpha.
			view.getRenderData().setAlphaBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			// 120 ticks at 60 ticks per second make a two-second cycle.
			GVRKeyFrameAnimation myAnimation = new GVRKeyFrameAnimation("rotation", view, 120, 60);

			// build animation channels according to every model's need
			GVRAnimationChannel channel = new GVRAnimationChannel("spinner" + i, 1,
					8, 1, null, null);

			float start = 0;
			float v_empty = 0.0f;

			// One position key at the origin and one scale key that keeps the current X scale on X
			// and Y, with Z at 1.
			channel.setPosKeyVector(0, start, v_empty, v_empty, v_empty);

			float scale = view.getTransform().getScaleX();
			channel.setScaleKeyVector(0, start, scale,
					scale, 1.0f);

			float duration = 12f * (float) i; // spinner 0 waits for 0 seconds, spinner 1 waits for 0.2 seconds, and spinner 2 waits for 0.4 seconds before starting
			// Ticks left after the delay. For spinner 1, pause = 108, so the keys fall at 0, 12,
			// 39, 39, 66, 93, 93 and 120.
			float pause = 120 - duration;

			start = 0;
			channel.setRotKeyQuaternion(0, start, EulerToQuat(0.0, 0.0, 0.0));
			start = duration;
			channel.setRotKeyQuaternion(1, start, EulerToQuat(0.0, 0.0, 0.0));
			start = duration + (pause * 0.25f);
			// Keys 2 and 3 share a time and jump from roll +3.142 to −3.142, the same orientation
			// with the opposite quaternion sign. The next segment therefore keeps turning the same
			// way instead of swinging back; keys 5 and 6 repeat this, giving two turns per cycle.
			channel.setRotKeyQuaternion(2, start, EulerToQuat(0.0, 0.0, 3.142f));
			start = duration + (pause * 0.25f);
			channel.setRotKeyQuaternion(3, start, EulerToQuat(0.0, 0.0, -3.142f));
			start = duration + (pause * 0.5f);
			channel.setRotKeyQuaternion(4, start, EulerToQuat(0.0, 0.0, 0.0));
			start = duration + (pause * 0.75f);
			channel.setRotKeyQuaternion(5, start, EulerToQuat(0.0, 0.0, 3.142f));
			start = duration + (pause * 0.75f);
			channel.setRotKeyQuaternion(6, start, EulerToQuat(0.0, 0.0, -3.142f));
			start = duration + (pause * 1f);
			channel.setRotKeyQuaternion(7, start, EulerToQuat(0.0, 0.0, 0.0));

			myAnimation.addChannel(channel);
			myAnimation.prepare();
			// REPEATED with a count of -1 keeps cycling until stop, with accelerate-decelerate
			// easing over each cycle.
			myAnimation.setRepeatMode(GVRRepeatMode.REPEATED);
			myAnimation.setRepeatCount(-1);
			myAnimation.setInterpolator(GVRAccelerateDecelerateInterpolator.getInstance());
			myAnimation.start(getGVRContext().getAnimationEngine());
			mAnimations.add(myAnimation);
		}
	}

	public void stop()
	{
        for(GVRAnimation a : mAnimations)
            getGVRContext().getAnimationEngine().stop(a);
	}

	public void setProgress(int progress)
	{
		TextView tf = ((TextView)findChildByName("progressText"));
		tf.setEnable(true);
		// A progress of 42, for example, shows as "42%".
		tf.setText(Integer.toString(progress)+"%");

	}

	/**
	 * Only roll is non-zero in the calls here, which reduces to w = cos(roll/2) and z =
	 * sin(roll/2), a rotation about Z. Roll 3.142 gives z ≈ 1 and w ≈ 0, a half turn; Quaternionf
	 * takes x, y, z, w in that order.
	 */
	private static Quaternionf EulerToQuat(double azimuth,double pitch,double roll) {
		double cosyaw = Math.cos(azimuth / 2);
		double sinyaw = Math.sin(azimuth / 2);
		double cospitch = Math.cos(pitch / 2);
		double sinpitch = Math.sin(pitch / 2);
		double cosrol = Math.cos(roll / 2);
		double sinrol = Math.sin(roll / 2);

		float w = (float) (cosyaw * (cospitch * cosrol) + sinyaw * (sinpitch * sinrol));
		float x = (float) (sinyaw * (cospitch * cosrol) - cosyaw * (sinpitch * sinrol));
		float y = (float) (cosyaw * sinpitch * cosrol + sinyaw * cospitch * sinrol);
		float z = (float) (cosyaw * cospitch * sinrol - sinyaw * sinpitch * cosrol);
		return new Quaternionf(x, y, z, w);
	}
}
