/*
 * Menu whose ccButton toggles the visibility of a separately attached ClosedCaptionView, setting
 * its alpha to 1 or 0. The on/off state lives in isCCVisible, so setClosedCaptionsView applies the
 * current state to a newly attached view. setClosedCaptionsView must be called before the first
 * click, because the click handler dereferences mView.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;

public class ClosedCaptionMenuView extends View {

    ClosedCaptionView mView = null;
    TextButtonView mCCOnOffButton = null;
    boolean isCCVisible = false;

    public ClosedCaptionMenuView(GVRContext gvrContext, JsonObject jsonView) {
        super(gvrContext, jsonView);

        mCCOnOffButton = (TextButtonView) this.findChildByName("ccButton");
        mCCOnOffButton.setOnClickListener(new ButtonView.OnClickListener() {
            public void onClick(ButtonView buttonView) {
                // The state flips before the view is updated, so the first click shows the
                // captions.
                isCCVisible = !isCCVisible;
                if(isCCVisible) {
                    mView.setAlpha(1f, false, 0.5f, null);
                } else {
                    mView.setAlpha(0f, false, 0.5f, null);
                }
            }
        });
    }

    public void setClosedCaptionsView(ClosedCaptionView view) {
        mView = view;
        if(isCCVisible) {
            mView.setAlpha(1f, false, 0.5f, null);
        } else {
            mView.setAlpha(0f, false, 0.5f, null);
        }
    }
}
