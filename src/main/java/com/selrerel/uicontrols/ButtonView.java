/*
 * Turns pointer events into a bit-flag button state and click callbacks. Hover, pressed, disabled
 * and toggled are separate bits in mButtonState, so several can hold at once, and each change is
 * reported through updateButtonState to the state listener. A press sets PRESSED, and a release
 * while PRESSED fires onClick, which flips TOGGLED on toggle buttons before calling the click
 * listener.
 */
package com.selrerel.uicontrols;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.gson.JsonObject;

import org.gearvrf.GVRContext;

public class ButtonView extends View {
    /**
     * The states are single bits, combined with OR and cleared with AND NOT; for example, a
     * hovered and toggled button holds 0x1 | 0x8 = 0x9.
     */
    public static final int BUTTON_STATE_DEFAULT = 0x0;
    public static final int BUTTON_STATE_HOVER = 0x1;
    public static final int BUTTON_STATE_PRESSED = 0x2;
    public static final int BUTTON_STATE_DISABLED = 0x4;
    public static final int BUTTON_STATE_TOGGLED = 0x8;

    protected int mButtonState = BUTTON_STATE_DEFAULT;
    /**
     * Once resetSingleAction turns this on, only the first click fires, until the next reset
     * clears singleActionTriggered.
     */
    private boolean singleActionOnly = false;
    private boolean singleActionTriggered = false;
    private OnClickListener mClickListener = null;
    private OnStateChangedListener mOnStateChangedListener = null;
    private boolean mClickThrough = false;
    private boolean mIsToggleButton = false;
    private float downPositionX;
    private float downPositionY;
    private long lastDownTime;
    private static final long PUSH_TIME_DELTA = 250;
    private static final float PUSH_POSITION_DELTA = 15;

    public ButtonView(GVRContext context) {
        super(context);
    }

    public ButtonView(GVRContext context, float width, float height) {
        super(context, width, height);
    }

    public ButtonView(GVRContext context, JsonObject v) {
        super(context, v);
        setUserInteractionEnabled(true);

        if (v.has("clickThrough")) {
            mClickThrough = v.get("clickThrough").getAsBoolean();
        }
        if (v.has("isToggleButton")) {
            mIsToggleButton = v.get("isToggleButton").getAsBoolean();
        }
    }

    public void setIsToggleButton(boolean isToggleButton) {
        mIsToggleButton = isToggleButton;
    }

    /**
     * Replaces every bit at once, so callers must include bits they want to keep, such as TOGGLED.
     */
    public void setButtonState(int buttonState) {
        mButtonState = buttonState;
        updateButtonState();
    }

    public void resetSingleAction() {
        singleActionOnly = true;
        singleActionTriggered = false;
    }

    public int getButtonState() {
        return mButtonState;
    }

    public void setClickThrough(boolean clickThrough) {
        mClickThrough = clickThrough;
    }

    /**
     * Disabling sets DISABLED and clears hover, and it clears pressed only on non-toggle buttons.
     * Enabling clears just DISABLED, so hover returns on the next onEnter.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mIsEnabled == false) {
            mButtonState |= BUTTON_STATE_DISABLED;
            mButtonState &= ~BUTTON_STATE_HOVER;

            if (!mIsToggleButton) {
                mButtonState &= ~BUTTON_STATE_PRESSED;
            }

        } else {
            mButtonState &= ~BUTTON_STATE_DISABLED;
        }

        updateButtonState();
    }

    @Override
    public void onEnter() {
        super.onEnter();
        if (mIsEnabled == false) {
            return;
        }
        mButtonState |= BUTTON_STATE_HOVER;
        updateButtonState();
    }

    @Override
    public void addGestureDetector(GestureDetector newDetector) {
        super.addGestureDetector(newDetector);
    }

    @Override
    public void onLeave() {
        // Clearing pressed on leave means a release after the pointer leaves does not click.
        mButtonState &= ~BUTTON_STATE_PRESSED;
        mButtonState &= ~BUTTON_STATE_HOVER;

        updateButtonState();

        super.onLeave();
    }

    protected void updateButtonState() {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(this, mButtonState);
        }
    }

    @Override
    public View onMotionEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return super.onMotionEvent(ev);
        }

        View v = null;
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_BUTTON_PRESS) {
            v = this;
            downPositionX = ev.getX();
            downPositionY = ev.getY();
            mButtonState |= BUTTON_STATE_PRESSED;
            updateButtonState();
        } else if (action == MotionEvent.ACTION_BUTTON_RELEASE) {
            // Only a release that follows a press on this button clicks; a bare release just
            // clears the state.
            if ((mButtonState & BUTTON_STATE_PRESSED) == BUTTON_STATE_PRESSED) {
                if (singleActionOnly) {
                    if (singleActionTriggered == false) {
                        singleActionTriggered = true;
                        onClick();
                    }
                } else {
                    onClick();
                }

                v = this;
            }
            //Remove pending state.
            mButtonState &= ~BUTTON_STATE_PRESSED;
            updateButtonState();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancel drops the press without clicking.
            mButtonState &= ~BUTTON_STATE_PRESSED;
            updateButtonState();
        }

        if (v == null || mClickThrough) {
            return super.onMotionEvent(ev);
        } else {
            return v;
        }
    }

    public void onClick() {
        // The toggle flips before the click listener runs, so the listener already sees the new
        // state.
        if (mIsToggleButton) {
            if ((mButtonState & BUTTON_STATE_TOGGLED) == BUTTON_STATE_TOGGLED) {
                mButtonState &= ~BUTTON_STATE_TOGGLED;
            } else {
                mButtonState |= BUTTON_STATE_TOGGLED;
            }
            updateButtonState();
        }

        if (mClickListener != null) {
            mClickListener.onClick(this);
        }
    }

    public interface OnClickListener {
        public void onClick(ButtonView view);
    }

    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public interface OnStateChangedListener {
        public void onStateChanged(ButtonView v, int buttonState);
    }
}
