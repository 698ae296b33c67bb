/*
 * A sequenced event whose view is loaded synchronously from an asset file when the event is
 * constructed, returned unchanged by getView, and reported as not asynchronous.
 */
package com.selrerel.androidclient;

import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

public class UISequencedEvent extends SequencedScene.VRSequencedEvent {
    private View mView;

    UISequencedEvent(GVRContext context, String resourceFile) {
        super(context);

        mView = ViewFactory.loadFromAssetFile(getGVRContext(), resourceFile);
    }

    @Override
    View getView() {
        return mView;
    }


    @Override
    public boolean isAsync() {
        return false;
    }
}
