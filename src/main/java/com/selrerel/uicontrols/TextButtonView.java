/*
 * Adds a text label to an image button and recolors the label to match the button's hover, pressed
 * or disabled state. Colors come either from color resource names or from raw ARGB ints. Setting a
 * hover, pressed or disabled color records that state in a bitmask, and updateButtonState only
 * uses colors for states in the mask. The label is the child named "ButtonText"; when no such
 * child is set, the color and text calls leave the label alone.
 */
package com.selrerel.uicontrols;

import android.support.v4.content.ContextCompat;

import com.google.gson.JsonObject;
import com.selrerel.uicontrols.assets.MaterialFactory;

import org.gearvrf.GVRContext;

/**
 * An {@link ImageButtonView} with a text child whose color follows the button state.
 * <p>
 * Simple button states -
 * Normal - Gaze is not paying attention.
 * Pushed - Something pushed it
 * Hover - the gaze is on the button
 * Disabled - the button is ignoring taps and gaze.
 */
public class TextButtonView extends ImageButtonView {
    private static final String COLOR = "color";
    private static final String KEY_HOVER = "hoverTextColor";
    private static final String KEY_NORMAL = "normalTextColor";
    private static final String KEY_PUSHED = "pressedTextColor";
    private static final String KEY_DISABLED = "disabledTextColor";

    /**
     * Every state defaults to opaque white (0xffffffff as ARGB) until a setter runs.
     */
    private int mTextNormalState = 0xffffffff;
    private int mTextHoverState = 0xffffffff;
    private int mTextPressedState = 0xffffffff;
    private int mTextDisabledState = 0xffffffff;

    // bit 1 = hover, bit 2 = pressed, bit 4 = disabled
    private int mSupportedStates = 0x0;

    /* package */ TextView mTextView = null;

    public TextButtonView(GVRContext gvrContext) {
        super(gvrContext);
    }

    /**
     * The color setters run before mTextView is looked up, so they only store colors at this
     * point. The final updateButtonState call applies the color for the current state once the
     * label has been found.
     */
    public TextButtonView(GVRContext gvrContext, JsonObject json) {
        super(gvrContext, json);

        setUserInteractionEnabled(true);

        // Parse the normal, hover, pressed, disabled states
        if (json.has(KEY_NORMAL)) {
            // Each JSON value is a color resource name. getResourceId resolves it under the
            // "color" type, and the setter then turns the id into an ARGB value.
            int color = MaterialFactory.getResourceId(gvrContext, json.get(KEY_NORMAL).getAsString(),
                    COLOR);
            setNormalColorResource(color);
        }
        if (json.has(KEY_HOVER)) {
            int color = MaterialFactory.getResourceId(gvrContext, json.get(KEY_HOVER).getAsString(),
                    COLOR);
            setHoverColorResource(color);
        }
        if (json.has(KEY_PUSHED)) {
            int color = MaterialFactory.getResourceId(gvrContext, json.get(KEY_PUSHED).getAsString(),
                    COLOR);
            setPressedColorResource(color);
        }
        if (json.has(KEY_DISABLED)) {
            int color = MaterialFactory.getResourceId(gvrContext,
                    json.get(KEY_DISABLED).getAsString(), COLOR);
            setDisabledColorResource(color);
        }


        mTextView = (TextView) findChildByName("ButtonText");
        if (mTextView != null) {
            mTextView.setTextColor(mTextNormalState);
        }

        updateButtonState();
    }

    /**
     * mTextView is not assigned here, so text color, setText and getText have no effect until the
     * package-visible field is set.
     */
    public TextButtonView(GVRContext gvrContext, String normalColor,
                          String hoverColor, String pressedColor, String disabledColor) {
        super(gvrContext);

        setNormalColorResource(MaterialFactory.getResourceId(gvrContext, normalColor, COLOR));
        setHoverColorResource(MaterialFactory.getResourceId(gvrContext, hoverColor, COLOR));
        setPressedColorResource(MaterialFactory.getResourceId(gvrContext, pressedColor, COLOR));
        setDisabledColorResource(MaterialFactory.getResourceId(gvrContext, disabledColor, COLOR));
    }

    /**
     * The normal color adds no bit to the mask because it is the fallback in updateButtonState.
     */
    public void setNormalColor(int normalColor) {
        mTextNormalState = normalColor;
        updateButtonState();
    }

    public void setHoverColor(int hoverColor) {
        mTextHoverState = hoverColor;
        mSupportedStates = mSupportedStates | BUTTON_STATE_HOVER;
        updateButtonState();
    }

    public void setPressedColor(int pressedColor) {
        mTextPressedState = pressedColor;
        mSupportedStates = mSupportedStates | BUTTON_STATE_PRESSED;
        updateButtonState();
    }

    public void setDisabledColor(int disabledColor) {
        mTextDisabledState = disabledColor;
        mSupportedStates = mSupportedStates | BUTTON_STATE_DISABLED;
        updateButtonState();
    }

    public void setNormalColorResource(int normalState) {
        mTextNormalState = ContextCompat.getColor(getGVRContext().getContext(), normalState);
        updateButtonState();
    }

    public void setHoverColorResource(int hoverColor) {
        mTextHoverState = ContextCompat.getColor(getGVRContext().getContext(), hoverColor);
        mSupportedStates = mSupportedStates | BUTTON_STATE_HOVER;
        updateButtonState();
    }

    public void setPressedColorResource(int pressedColor) {
        mTextPressedState = ContextCompat.getColor(getGVRContext().getContext(), pressedColor);
        mSupportedStates = mSupportedStates | BUTTON_STATE_PRESSED;
        updateButtonState();
    }

    public void setDisabledColorResource(int disabledColor) {
        mTextDisabledState = ContextCompat.getColor(getGVRContext().getContext(), disabledColor);
        mSupportedStates = mSupportedStates | BUTTON_STATE_DISABLED;
        updateButtonState();
    }

    /**
     * A color is chosen in priority order: disabled, then pressed, then hover, then normal.
     * Disabled and pressed apply when the state has that bit and the bit is in the mask. Hover
     * applies only when the state is exactly hover. For example, a state of hover plus pressed
     * with only hover supported fails the pressed check and the exact hover check, so the label
     * gets the normal color.
     */
    @Override
    protected void updateButtonState() {
        super.updateButtonState();
        if (mTextView != null) {
            int textColor;
            if ((mButtonState & mSupportedStates & BUTTON_STATE_DISABLED) == BUTTON_STATE_DISABLED) {
                textColor = mTextDisabledState;
            } else if ((mButtonState & mSupportedStates & BUTTON_STATE_PRESSED) == BUTTON_STATE_PRESSED) {
                textColor = mTextPressedState;
            } else if ((mButtonState == BUTTON_STATE_HOVER) &&
                    ((mSupportedStates & BUTTON_STATE_HOVER) == BUTTON_STATE_HOVER)) {
                textColor = mTextHoverState;
            } else {
                textColor = mTextNormalState;
            }
            mTextView.setTextColor(textColor);
        }
    }

    public void setText(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }

    /**
     * Returns null when there is no label.
     */
    public String getText() {
        return mTextView != null ? mTextView.getText() : null;
    }

}
