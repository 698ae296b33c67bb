/*
 * Handles raw controller motion and key input for the VR activity. handleEvent copies button
 * presses onto a synthetic event that the caller supplies and records the pointer position.
 * dispatchKeyEvent decides which keys the app consumes. Nothing is kept between calls: results go
 * out only through the passed-in objects and the return values.
 */
package com.selrerel;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selrerel.androidclient.VROnlyActivity;

import org.gearvrf.GVRActivity;

public class InputHandler {

    public InputHandler(float screenWidth, float screenHeight) {
    }

    /**
     * Only the action of fakeEvent changes, and only for button-class sources. The stored position
     * has X negated, so a touch at x=120, y=40 stores (-120, 40).
     */
    public void handleEvent(MotionEvent event, MotionEvent fakeEvent, VROnlyActivity.Vec2f screenWhereWereMoving) {
        if (event.getSource() == InputDevice.SOURCE_CLASS_BUTTON) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                fakeEvent.setAction(MotionEvent.ACTION_BUTTON_PRESS);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                fakeEvent.setAction(MotionEvent.ACTION_BUTTON_RELEASE);
            }
        }
        screenWhereWereMoving.x = -event.getX();
        screenWhereWereMoving.y = event.getY();
    }

    public boolean onEventEnd(MotionEvent event) {
        return false;
    }

    /**
     * Returns true when the key is consumed. Volume keys are swallowed outright. A back key from a
     * keyboard is consumed on both down and up, but the back press is delegated and the activity
     * finished only on the up event, and only for a GVRActivity.
     */
    public boolean dispatchKeyEvent(KeyEvent pEvent, Activity activity) {
        int keyCode = pEvent.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && pEvent.getSource() == InputDevice.SOURCE_KEYBOARD) {
            if (pEvent.getAction() == KeyEvent.ACTION_UP) {
                if (activity instanceof GVRActivity) {
                    ((GVRActivity) activity).delegateBackPress(InputDevice.SOURCE_KEYBOARD);
                    activity.finish();
                }
            }
            return true;
        }
        return false;
    }

}
