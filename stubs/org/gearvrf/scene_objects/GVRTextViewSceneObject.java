// Stand-in for the GearVR framework: a quad showing text; it keeps the text and its style (nothing is drawn).
package org.gearvrf.scene_objects;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRSceneObject;

public class GVRTextViewSceneObject extends GVRSceneObject {
    private volatile String mText;
    private volatile int mTextColor = Color.WHITE;
    private volatile float mTextSize = 16;
    private volatile Typeface mTypeface;
    private volatile int mGravity;
    private volatile IntervalFrequency mRefreshFrequency = IntervalFrequency.REALTIME;
    private volatile BlurMaskFilter.Blur mBlurStyle;
    private volatile float mBlurRadius;
    private volatile int mEllipsizeMode = -1;

    public enum IntervalFrequency {
        REALTIME, HIGH, MEDIUM, LOW, NONE
    }

    public GVRTextViewSceneObject(GVRContext gvrContext, float width, float height, CharSequence text) {
        super(gvrContext, width, height);
        mText = text == null ? "" : text.toString();
    }

    public void setText(CharSequence text) {
        mText = text == null ? "" : text.toString();
    }

    public String getTextString() {
        return mText;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    /** @param unit a TypedValue complex unit (0 = pixels) */
    public void setTextSize(int unit, float size) {
        mTextSize = TypedValue.applyDimension(unit, size, getGVRContext().getContext().getResources().getDisplayMetrics());
    }

    /** The size in pixels. */
    public float getTextSize() {
        return mTextSize;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    public void setRefreshFrequency(IntervalFrequency frequency) {
        mRefreshFrequency = frequency;
    }

    /**
     * Does nothing in this stub, unlike GearVRf, where it redraws the text into the object's
     * texture.
     */
    public void refresh() {
    }

    public void applyBlurMaskFilter(BlurMaskFilter.Blur style, float radius) {
        mBlurStyle = style;
        mBlurRadius = radius;
    }

    public void enableEllipsize(int mode) {
        mEllipsizeMode = mode;
    }
}
