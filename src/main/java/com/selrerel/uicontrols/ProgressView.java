/*
 * Shows a horizontal progress bar with an optional text label. A child bar is scaled by
 * progress/max from the left edge, and a TextView is moved to that bar's right end. setProgress
 * clamps the value, rebuilds the label text in prepareValue, then applies transforms and text in
 * updateProgress. setMaxValue and setDisplayType only store values, so their effect appears on the
 * next setProgress. Two constructors create fresh child views. The JSON constructor looks its
 * children up by name and reads max, value, display type and colors.
 */
package com.selrerel.uicontrols;

import android.util.Log;

import com.google.gson.JsonObject;
import com.selrerel.common.Color;

import org.gearvrf.GVRContext;

public class ProgressView extends View {
    public static final int HIDE_VALUE = 0;
    public static final int SHOW_VALUE = 1;
    public static final int SHOW_PERCENT = 2;
    private static final String TAG = "ProgressView";
    private long maxProgress;
    private long progress;
    private String valueText;
    private int displayType;
    /**
     * Reused for every label so no new buffer is allocated per update.
     */
    private StringBuffer stringBuffer;
    private TextView progressTextView;
    private View progressBar;
    private Color fgColor;
    private Color bgColor;

    public ProgressView(GVRContext gvrContext) {
        super(gvrContext);
        maxProgress = 100L;
        progress = 0L;
        displayType = HIDE_VALUE;
        stringBuffer = new StringBuffer();
        valueText = "-";
        bgColor = new Color(0.96F, 0.96F, 0.96F, 1.0F);
        fgColor = new Color(0.2F, 0.71F, 0.9F, 1.0F);
        progressTextView = new TextView(gvrContext, 0.5F, 0.5F, valueText);
        progressBar = new View(gvrContext);
    }

    public ProgressView(GVRContext gvrContext, long maxValue, int initDisplayType) {
        super(gvrContext);
        maxProgress = maxValue;
        // A non-positive maximum becomes 100, which keeps the divisor in updateProgress positive.
        if (maxValue <= 0L) {
            maxProgress = 100L;
        }

        progress = 0L;
        displayType = initDisplayType;
        stringBuffer = new StringBuffer();
        valueText = "-";
        bgColor = new Color(0.96F, 0.96F, 0.96F, 1.0F);
        bgColor = new Color(0.2F, 0.71F, 0.9F, 1.0F);
        progressTextView = new TextView(gvrContext, 0.5F, 0.5F, valueText);
        progressBar = new View(gvrContext);
    }

    public ProgressView(GVRContext gvrContext, JsonObject jObj) {
        super(gvrContext, jObj);
        // The cast throws ClassCastException if the child named textValue is not a TextView.
        progressBar = this.findChildByName("progressBar");
        progressTextView = (TextView) this.findChildByName("textValue");
        maxProgress = 100L;
        if (jObj.has("maxValue")) {
            maxProgress = jObj.get("maxValue").getAsLong();
        }

        progress = 0L;
        if (jObj.has("value")) {
            // Stored without clamping or drawing; the bar first reflects it on the next
            // setProgress.
            progress = jObj.get("value").getAsLong();
        }

        stringBuffer = new StringBuffer();
        displayType = HIDE_VALUE;
        if (jObj.has("displayType")) {
            final String type = jObj.get("displayType").getAsString();
            displayType = this.setTextDisplayType(type);
        }

        bgColor = new Color(0.96F, 0.96F, 0.96F, 1.0F);
        if (jObj.has("backgroundColor")) {
            float[] bgcolor = new float[4];
            super.getBackgroundColor(bgcolor);
            bgColor.mR = bgcolor[0];
            bgColor.mG = bgcolor[1];
            bgColor.mB = bgcolor[2];
            bgColor.mA = bgcolor[3];
        }

        fgColor = new Color(0.2F, 0.71F, 0.9F, 1.0F);
        if (jObj.has("progressColor")) {
            String color = jObj.get("progressColor").getAsString();
            int colorId = super.getResourceId(color, "color");
            // getResourceId results of 0 or -1 leave the default foreground color in place.
            if (colorId != -1 && colorId != 0) {
                int fgColor = gvrContext.getContext().getColor(colorId);
                this.extractFGColor(fgColor);
            }
        }

        progressBar.setBackgroundColor(fgColor.mR, fgColor.mG, fgColor.mB, fgColor.mA);
        // Full size at start; updateProgress narrows it only through X scale.
        progressBar.setDimensions(this.getWidth(), this.getHeight());
        progressBar.enableRendering();
    }

    private int setTextDisplayType(String type) {
        // Exact, case-sensitive match. For example "Percent" or any other string maps to
        // HIDE_VALUE.
        return type.compareTo("value") == 0 ? SHOW_VALUE : (type.compareTo("percent") == 0 ? SHOW_PERCENT : HIDE_VALUE);
    }

    private void extractFGColor(int color) {
        // Example: 0xFF3399CC gives A=1, R=0.2, G=0.6, B=0.8.
        fgColor.mA = (float)(color >> 24 & 255) / 255.0F;
        fgColor.mR = (float)(color >> 16 & 255) / 255.0F;
        fgColor.mG = (float)(color >> 8 & 255) / 255.0F;
        fgColor.mB = (float)(color >> 0 & 255) / 255.0F;
    }

    public long getMaxValue() {
        return this.maxProgress;
    }

    public void setMaxValue(long maxValue) {
        maxProgress = maxValue;
        // The replacement does not re-clamp the current progress or redraw.
        if (maxValue <= 0L) {
            maxProgress = 100L;
            Log.w(TAG, "Setting progress to zero or less.");
        }

    }

    public long getProgress() {
        return this.progress;
    }

    public void setProgress(long newValue) {
        progress = newValue;
        // Only the upper bound is enforced. A negative value is stored as given and drawn at the
        // 1e-6 floor.
        if (newValue > this.maxProgress) {
            progress = this.maxProgress;
            Log.w(TAG, "Setting progress above max value.");
        }

        // prepareValue must come first because updateProgress pushes valueText into the TextView.
        this.prepareValue();
        this.updateProgress();
    }

    public void setProgressComplete() {
        this.setProgress(this.maxProgress);
    }

    public int getDisplayType() {
        return this.displayType;
    }

    public void setDisplayType(int newType) {
        displayType = newType;
        // Only 1 and 2 survive; anything else, HIDE_VALUE included, ends up as HIDE_VALUE.
        if (newType <= HIDE_VALUE || SHOW_PERCENT < newType) {
            displayType = HIDE_VALUE;
        }

    }

    private void prepareValue() {
        stringBuffer.setLength(0);

        switch (displayType) {
            case HIDE_VALUE:
                // The blank label is a single space.
                stringBuffer.append(" ");
                break;
            case SHOW_VALUE:
                stringBuffer.append(progress);
                stringBuffer.append("/");
                stringBuffer.append(maxProgress);
                break;
            case SHOW_PERCENT:
                float percent = (float)progress * 1.0F / ((float)this.maxProgress * 1.0F) * 100.0F;
                // Below 8 percent the label is blank. Example: 57 of 100 gives "57%", 7 of 100
                // gives " ", and 99.9 is cut down to "99%".
                if (percent >= 8.0F) {
                    stringBuffer.append((int)percent);
                    stringBuffer.append("%");
                }
                else {
                    stringBuffer.append(" ");
                }
        }

        valueText = stringBuffer.toString();
    }

    private void updateProgress() {
        float percent = (float)this.progress * 1.0F / ((float)this.maxProgress * 1.0F);
        if (percent <= 1.0E-6F) {
            percent = 1.0E-6F;
        }

        // Same left-anchored centring as the bar's X scale. Example: W=2, p=0.5 gives -0.5.
        float barOriginX = (percent - 1.0F) * (this.getWidth() * 0.5F);
        progressBar.getTransform().setScaleX(percent);
        progressBar.getTransform().setPositionX(barOriginX);
        progressTextView.setText(valueText);
        // Estimated label width. Example: a text length of 10 gives 0.05.
        float textWidth = progressTextView.getTextLength() * 0.005F;
        // W/2*(2p-1) is the x of the bar's right end, and half the estimated text width is taken
        // off it. Example: W=2, p=0.5, width 0.05 gives -0.025.
        float txtOrigin = this.getWidth() * 0.5F * (percent * 2.0F - 1.0F) - textWidth * 0.5F;
        progressTextView.getTransform().setPositionX(txtOrigin);
    }
}
