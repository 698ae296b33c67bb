/*
 * A Scene whose views are driven by an EventSequencer: the sequencer starts each time the scene
 * appears, each VRSequencedEvent pushes its view when shown, and the top view is popped when that
 * event is hidden. Other SequencedEvent types pass through without touching the view stack.
 * onDestroy tears down the sequencer after the base scene.
 */
package com.selrerel.androidclient;

import com.selrerel.uicontrols.Scene;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;

public class SequencedScene extends Scene implements EventSequencer.OnEventShow, EventSequencer.OnEventHide {
    private EventSequencer mEventSequencer;

    public static abstract class VRSequencedEvent extends EventSequencer.SequencedEvent {
        private GVRContext mContext;

        VRSequencedEvent(GVRContext context) {
            mContext = context;
        }

        GVRContext getGVRContext() {
            return mContext;
        }

        abstract View getView();
    }

    public SequencedScene(GVRContext mainContext) {
        super(mainContext);
        mEventSequencer = new EventSequencer();
        mEventSequencer.setOnEventShowListener(this);
        mEventSequencer.setOnEventHideListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mEventSequencer.destroy();
    }

    @Override
    public void onAppear() {
        super.onAppear();
        // Runs on every onAppear, including when popScene reveals this scene again.
        mEventSequencer.start();
    }

    @Override
    public void onEventShow(EventSequencer.SequencedEvent event) {
        if (event instanceof VRSequencedEvent) {
            pushView(((VRSequencedEvent)event).getView());
        }
    }

    @Override
    public void onEventHide(EventSequencer.SequencedEvent event) {
        // Pops the top view only for events that pushed one.
        if (event instanceof VRSequencedEvent) {
            // popView removes whatever is on top, so it removes this event's view only if nothing
            // else was pushed above it meanwhile.
            popView();
        }
    }

    public void queueEvent(EventSequencer.SequencedEvent event) {
        mEventSequencer.queueEvent(event);
    }

    public void setOnCompleteListener(EventSequencer.OnSequenceComplete listener) {
        mEventSequencer.setOnCompleteListener(listener);
    }
}
