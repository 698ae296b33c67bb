/*
 * Caption view built from JSON whose child TextView named ccText shows the caption; setText
 * forwards to it.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;

public class ClosedCaptionView extends View {

    private TextView mTextView = null;

    public ClosedCaptionView(GVRContext gvrContext, JsonObject jsonView) {
        super(gvrContext, jsonView);
        // The layout must contain a TextView named ccText, or setText fails.
        mTextView = (TextView) this.findChildByName("ccText");
    }

    public void setText(String text) {
        mTextView.setText(text);
    }
}
