/*
 * Turns child buttons named button0, button1 and so on into a single-selection switcher. The
 * constructor scans those children in order, and each click marks that button toggled while
 * clearing the toggled bit on every other button. Per-button state views, found either under this
 * view or under the button itself, are detached at setup. The state-changed listener then
 * reattaches them according to the button's hover and toggled bits. Hovering raises a button along
 * Z, leaving returns it to its recorded depth, and client listeners get clicks and enter/leave
 * events after this internal handling.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.View;

import java.util.ArrayList;
import java.util.TreeMap;

import org.gearvrf.GVRContext;
import org.gearvrf.animation.GVRPositionAnimation;

public class ViewSwitchingView extends View {
    class ViewSwitchingManifest {
        float[] uiPosition;
        String version;
    }

    /**
     * These serve both as keys of the inner state-view maps and as child-name suffixes: global
     * views are named <button>_normal_state_views and so on, while button-local views carry the
     * bare string.
     */
    public final String NORMAL_STATE_VIEWS = "normal_state_views";
    public final String PUSHED_STATE_VIEWS = "pushed_state_views";
    public final String HOVER_STATE_VIEWS = "hover_state_views";

    ArrayList<ButtonView> mButtonViews = new ArrayList<ButtonView>();
    ButtonView.OnClickListener mClientClickListener = null;
    OnEnterListener mOnEnterButton = null;
    OnLeaveListener mOnLeaveButton = null;

    /**
     * Maps button name to state key to view, for state views found under this view;
     * mButtonStateViews holds those found under each button. Each scanned button gets an entry,
     * possibly with an empty inner map.
     */
    TreeMap<String, TreeMap<String, View>> mGlobalStateViews = new TreeMap<String, TreeMap<String, View>>();
    TreeMap<String, TreeMap<String, View>> mButtonStateViews = new TreeMap<String, TreeMap<String, View>>();

    /**
     * Read only in onWillAppear, so changing it has no visible effect until the next appearance.
     */
    boolean mShowOnBoarding = true;
    View mOnboardingView = null;

    /**
     * Holds the Z recorded at setup, keyed by button name, so hover always targets the original
     * plus 0.1 and leave returns exactly to it, even when the animations interrupt each other.
     */
    TreeMap<String, Float> mButtonOriginalZs = new TreeMap<String, Float>();

    public ViewSwitchingView(GVRContext gvrContext, JsonObject manifest) {
        super(gvrContext, manifest);
        init();
    }

    private void init() {
        mOnboardingView = findChildByName("onboarding_view");
        int index = 0;
        boolean loop = true;

        ButtonView firstButton = null;
        ButtonView tmpButton = null;
        // Scanning stops at the first missing index, so with button0 and button2 but no button1,
        // button2 is never managed.
        while (loop) {
            String buttonName = String.format("button%d", index);
            // The cast requires every buttonN child to be an ImageButtonView; any other View type
            // throws ClassCastException.
            tmpButton = (ImageButtonView)findChildByName(buttonName);
            // check if loop should quit.
            if (tmpButton == null) {
                loop = false;
                continue;
            }
            if (index == 0) {
                firstButton = tmpButton;
            }
            mButtonOriginalZs.put(buttonName,
                    tmpButton.getTransform().getPositionZ());
            tmpButton.addUserdata("index", index);
            tmpButton.setOnClickListener(new ButtonView.OnClickListener() {
                @Override
                public void onClick(ButtonView button) {
                    // bit 8 marks the pushed state
                    button.setButtonState(button.getButtonState() | ButtonView.BUTTON_STATE_TOGGLED);
                    SoundManager.getInstance().playSound("SelectChannel");
                    // clear the pushed state of all other buttons
                    for (ButtonView otherButton : mButtonViews) {
                        if (otherButton != button) {
                            // Clears only the same bit set on the clicked button and keeps any
                            // others such as hover, so at most the clicked button stays selected.
                            int state = otherButton.getButtonState()
                                    & (~8);
                            otherButton.setButtonState(state);
                        }
                    }
                    // The client sees the button only after all toggled bits have been updated.
                    if (mClientClickListener != null) {
                        mClientClickListener.onClick(button);
                    }
                }
            });

            tmpButton.setOnEnterListener(new OnEnterListener() {
                @Override
                public void onEnter(View v) {
                    SoundManager.getInstance().playSound("Hover");
                    // For example, a button recorded at Z = -2.0 moves to -1.9 over 0.2 seconds,
                    // starting from wherever it currently sits.
                    float targetZ = mButtonOriginalZs.get(v.getName()) + 0.1f;
                    GVRPositionAnimation anim = new GVRPositionAnimation(v, 0.2f, v.getTransform()
                            .getPositionX(), v.getTransform().getPositionY(), targetZ);
                    anim.start(getGVRContext().getAnimationEngine());

                    if (mOnEnterButton != null) {
                        mOnEnterButton.onEnter(v);
                    }
                }
            });
            tmpButton.setOnLeaveListener(new OnLeaveListener() {
                @Override
                public void onLeave(View v) {
                    float targetZ = mButtonOriginalZs.get(v.getName());
                    GVRPositionAnimation anim = new GVRPositionAnimation(v, 0.2f,
                            v.getTransform().getPositionX(), v.getTransform().getPositionY(),
                            targetZ);
                    anim.start(getGVRContext().getAnimationEngine());

                    if (mOnLeaveButton != null) {
                        mOnLeaveButton.onLeave(v);
                    }
                }
            });

            // Both readers must fill their maps before the state listener below can fire, because
            // the show methods look views up there.
            readGlobalStateViews(tmpButton);
            readButtonStateViews(tmpButton);

            tmpButton.setOnStateChangedListener(new ButtonView.OnStateChangedListener() {
                @Override
                public void onStateChanged(ButtonView button, int state) {
                    showGlobalViewBasedOnState(button, state);
                    showButtonViewBasedOnState(button, state);
                }
            });
            mButtonViews.add(tmpButton);
            ++index;
        }
        // Selects button0 initially. The state listener is already installed, so any notification
        // this call produces swaps that button's views.
        firstButton.setButtonState(ButtonView.BUTTON_STATE_TOGGLED);
    }

    /**
     * Attaches or detaches this view's global state views for the button. Hover and pushed follow
     * their bits independently, but normal shows only when the state equals BUTTON_STATE_DEFAULT
     * exactly; with hover and toggled both set, hover and pushed show and normal is hidden.
     */
    private void showGlobalViewBasedOnState(ButtonView button, int state) {
        View hoverStateView = getButtonGlobalStateView(button.getName(), HOVER_STATE_VIEWS);
        View pushedStateView = getButtonGlobalStateView(button.getName(), PUSHED_STATE_VIEWS);
        View normalStateView = getButtonGlobalStateView(button.getName(), NORMAL_STATE_VIEWS);

        if (hoverStateView != null) {
            if ((state & ButtonView.BUTTON_STATE_HOVER) != 0) {
                addChildObject(hoverStateView);
            } else {
                removeChildObject(hoverStateView);
            }
        }
        if (pushedStateView != null) {
            if ((state & ButtonView.BUTTON_STATE_TOGGLED) != 0) {
                addChildObject(pushedStateView);
            } else {
                removeChildObject(pushedStateView);
            }
        }
        if (normalStateView != null) {
            if ((state == ButtonView.BUTTON_STATE_DEFAULT)) {
                addChildObject(normalStateView);
            } else {
                removeChildObject(normalStateView);
            }
        }
    }

    /**
     * Does the same swap on views owned by the button, except that normal stays attached whenever
     * no hover or pushed view was actually shown. A button with only normal and pushed views keeps
     * normal while merely hovered, since isCurrentSelected stays false.
     */
    private void showButtonViewBasedOnState(ButtonView button, int state) {
        View hoverStateView = getButtonStateView(button.getName(), HOVER_STATE_VIEWS);
        View pushedStateView = getButtonStateView(button.getName(), PUSHED_STATE_VIEWS);
        View normalStateView = getButtonStateView(button.getName(), NORMAL_STATE_VIEWS);
        boolean isCurrentSelected = false;
        if (hoverStateView != null) {
            if ((state & ButtonView.BUTTON_STATE_HOVER) != 0) {
                button.addChildObject(hoverStateView);
                isCurrentSelected = true;
            } else {
                button.removeChildObject(hoverStateView);
            }
        }
        if (pushedStateView != null) {
            if ((state & ButtonView.BUTTON_STATE_TOGGLED) != 0) {
                button.addChildObject(pushedStateView);
                isCurrentSelected = true;
            } else {
                button.removeChildObject(pushedStateView);
            }
        }
        if (normalStateView != null) {
            if (state == ButtonView.BUTTON_STATE_DEFAULT || !isCurrentSelected) {
                button.addChildObject(normalStateView);
            } else {
                button.removeChildObject(normalStateView);
            }
        }
    }

    /**
     * Only records the choice; onWillAppear applies it.
     */
    public void showOnboardingViewIfAvailable(boolean show) {
        mShowOnBoarding = show;
    }

    @Override
	public void onWillAppear() {
		if (mOnboardingView != null) {
			if (mShowOnBoarding) {
				addChildObject(mOnboardingView);
			}
			else {
				removeChildObject(mOnboardingView);
			}
		}
	}

    /**
     * Returns null when the button or that state has no view, and the callers skip null views.
     */
    private View getButtonGlobalStateView(String button, String state) {
        View stateView = null;
        if (mGlobalStateViews.containsKey(button)) {
            TreeMap<String, View> stateViews = mGlobalStateViews.get(button);
            if (stateViews.containsKey(state)) {
                stateView = stateViews.get(state);
            }
        }
        return stateView;
    }

    private View getButtonStateView(String button, String state) {
        View stateView = null;
        if (mButtonStateViews.containsKey(button)) {
            TreeMap<String, View> stateViews = mButtonStateViews.get(button);
            if (stateViews.containsKey(state)) {
                stateView = stateViews.get(state);
            }
        }
        return stateView;
    }

    /**
     * Looks up children of this view named <button>_<state key> and detaches each one, so none
     * shows before a state change, then files them under the button name.
     */
    private void readGlobalStateViews(ButtonView button) {
        TreeMap<String, View> stateViews = new TreeMap<String, View>();

        View normalStateViews = findChildByName(button.getName() + "_" + NORMAL_STATE_VIEWS);
        if (normalStateViews != null) {
            removeChildObject(normalStateViews);
            stateViews.put(NORMAL_STATE_VIEWS, normalStateViews);
        }
        View hoverStateViews = findChildByName(button.getName() + "_" + HOVER_STATE_VIEWS);
        if (hoverStateViews != null) {
            removeChildObject(hoverStateViews);
            stateViews.put(HOVER_STATE_VIEWS, hoverStateViews);
        }
        View pushedStateViews = findChildByName(button.getName() + "_" + PUSHED_STATE_VIEWS);
        if (pushedStateViews != null) {
            removeChildObject(pushedStateViews);
            stateViews.put(PUSHED_STATE_VIEWS, pushedStateViews);
        }

        mGlobalStateViews.put(button.getName(), stateViews);
    }

    /**
     * Unlike the global reader, this leaves the normal view attached so it shows from the start,
     * while hover and pushed views stay detached until their bits are set.
     */
    private void readButtonStateViews(ButtonView button) {

        TreeMap<String, View> stateViews = new TreeMap<String, View>();

        View normalStateViews = button.findChildByName(NORMAL_STATE_VIEWS);
        if (normalStateViews != null) {
            stateViews.put(NORMAL_STATE_VIEWS, normalStateViews);
        }

        View hoverStateViews = button.findChildByName(HOVER_STATE_VIEWS);
        if (hoverStateViews != null) {
            button.removeChildObject(hoverStateViews);
            stateViews.put(HOVER_STATE_VIEWS, hoverStateViews);
        }

        View pushedStateViews = button.findChildByName(PUSHED_STATE_VIEWS);
        if (pushedStateViews != null) {
            button.removeChildObject(pushedStateViews);
            stateViews.put(PUSHED_STATE_VIEWS, pushedStateViews);
        }

        mButtonStateViews.put(button.getName(), stateViews);
    }

    /**
     * Holds one listener: a new call replaces the previous one, and null stops forwarding.
     */
    public void setOnClickListener(ButtonView.OnClickListener listener) {
        mClientClickListener = listener;
    }

    public void setOnEnterButton(OnEnterListener listener) {
        mOnEnterButton = listener;
    }

    public void setOnLeaveButton(OnLeaveListener listener) {
        mOnLeaveButton = listener;
    }
}
