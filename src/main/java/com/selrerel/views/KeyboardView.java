package com.selrerel.views;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

/**
 * On-screen keyboard for text fields; one shared instance is kept. The keys type into the text line.
 * DONE hands the text to the listener with onTextConfirmed, CANCEL or back calls onCanceled, and
 * either way the keyboard pops itself.
 */
public class KeyboardView extends View implements ButtonView.OnClickListener {

    public interface OnKeyboardEventsListener {
        void onTextConfirmed(String text);

        void onCanceled();
    }

    /**
     * The characters of the four rows of keys "keyRC", for the default (letters) page and the
     * symbols page.
     */
    private static final String[][] PAGES = {
            {"1234567890", "qwertyuiop", "asdfghjkl@", "zxcvbnm._-"},
            {"1234567890", "!#$%&*+/=?", "^`{|}~()[]", "<>;:,'\"\\@."}};
    /**
     * Text longer than this shows only its end, so the typing position stays in view.
     */
    private static final int MAX_VISIBLE_CHARACTERS = 36;
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int HINT_COLOR = Color.argb(110, 255, 255, 255);

    private static KeyboardView mInstance;

    private final TextButtonView[][] mKeys = new TextButtonView[4][10];
    private final TextButtonView mShiftKey;
    private final TextButtonView mModeKey;
    private final TextButtonView mSpaceKey;
    private final TextButtonView mDeleteKey;
    private final TextButtonView mCancelKey;
    private final TextButtonView mDoneKey;
    private final TextView mTextView;

    private String mText = "";
    private String mHintText = "";
    private int mPage = 0;
    private OnKeyboardEventsListener mListener;
    // Set while shown, so a second click during the closing fade reports nothing more.
    private boolean mIsOpen = false;

    public KeyboardView(GVRContext context, JsonObject properties) {
        super(context, properties);
        for (int row = 0; row < mKeys.length; row++) {
            for (int column = 0; column < mKeys[row].length; column++) {
                mKeys[row][column] = findKey("key" + row + column);
            }
        }
        mShiftKey = findKey("shiftKey");
        mModeKey = findKey("modeKey");
        mSpaceKey = findKey("spaceKey");
        mDeleteKey = findKey("deleteKey");
        mCancelKey = findKey("cancelKey");
        mDoneKey = findKey("doneKey");
        mTextView = (TextView) findChildByName("keyboardText");

        mShiftKey.setText("SHIFT");
        mSpaceKey.setText("SPACE");
        mDeleteKey.setText("DEL");
        mCancelKey.setText("CANCEL");
        mDoneKey.setText("DONE");
        showDefaultKeyboard();
        updateText();
    }

    private TextButtonView findKey(String name) {
        TextButtonView key = (TextButtonView) findChildByName(name);
        key.setOnClickListener(this);
        return key;
    }

    public static KeyboardView getInstance(GVRContext context) {
        if (mInstance == null) {
            mInstance = (KeyboardView) ViewFactory.loadFromAssetFile(context, "views/KeyboardView.aquino");
        }
        return mInstance;
    }

    public static void deleteInstance() {
        mInstance = null;
    }

    public void setInitialText(String text) {
        mText = text != null ? text : "";
        updateText();
    }

    /**
     * Shown dimmed while the text is empty.
     */
    public void setHintText(String hintText) {
        mHintText = hintText != null ? hintText : "";
        updateText();
    }

    /**
     * Replaces the previous listener.
     */
    public void setKeyboardEventsListener(OnKeyboardEventsListener listener) {
        mListener = listener;
    }

    /**
     * Back to the lower-case letters page.
     */
    public void showDefaultKeyboard() {
        mPage = 0;
        mShiftKey.setButtonState(mShiftKey.getButtonState() & ~ButtonView.BUTTON_STATE_TOGGLED);
        updateKeys();
    }

    public void reset() {
        mText = "";
        mHintText = "";
        updateText();
    }

    private boolean isShifted() {
        return (mShiftKey.getButtonState() & ButtonView.BUTTON_STATE_TOGGLED) != 0;
    }

    private void updateKeys() {
        for (int row = 0; row < mKeys.length; row++) {
            String characters = PAGES[mPage][row];
            if (isShifted()) {
                characters = characters.toUpperCase();
            }
            for (int column = 0; column < mKeys[row].length; column++) {
                mKeys[row][column].setText(characters.substring(column, column + 1));
            }
        }
        mModeKey.setText(mPage == 0 ? "?123" : "ABC");
    }

    private void updateText() {
        if (mText.isEmpty()) {
            mTextView.setTextColor(HINT_COLOR);
            mTextView.setText(mHintText);
        } else {
            mTextView.setTextColor(TEXT_COLOR);
            mTextView.setText(mText.length() > MAX_VISIBLE_CHARACTERS
                    ? "..." + mText.substring(mText.length() - MAX_VISIBLE_CHARACTERS) : mText);
        }
    }

    @Override
    public void onWillAppear() {
        super.onWillAppear();
        mIsOpen = true;
    }

    @Override
    public void onClick(ButtonView key) {
        if (!mIsOpen) {
            return;
        }
        if (key == mDoneKey) {
            close(true);
            return;
        }
        if (key == mCancelKey) {
            close(false);
            return;
        }
        SoundManager.getInstance().playSound(SoundManager.SELECT_STYLE2);
        if (key == mShiftKey) {
            // The toggle button has already flipped its own toggled state.
            updateKeys();
        } else if (key == mModeKey) {
            mPage = 1 - mPage;
            updateKeys();
        } else if (key == mDeleteKey) {
            if (!mText.isEmpty()) {
                mText = mText.substring(0, mText.length() - 1);
            }
        } else if (key == mSpaceKey) {
            mText += " ";
        } else {
            mText += ((TextButtonView) key).getText();
        }
        updateText();
    }

    @Override
    public boolean onBackPressed() {
        if (mIsOpen) {
            close(false);
        }
        return true;
    }

    /**
     * The pop is queued before the listener runs, so a view the listener pushes lands above the
     * view that opened the keyboard.
     */
    private void close(boolean confirmed) {
        mIsOpen = false;
        SoundManager.getInstance().playSound(confirmed ? SoundManager.SELECT_STYLE2 : SoundManager.SOUND_NEGATIVE1);
        popView();
        if (mListener != null) {
            if (confirmed) {
                mListener.onTextConfirmed(mText);
            } else {
                mListener.onCanceled();
            }
        }
    }
}
