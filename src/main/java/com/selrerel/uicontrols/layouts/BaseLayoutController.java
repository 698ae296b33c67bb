/*
 * Base for layout controllers: holds the GVRContext, the root View and the JSON data that callers
 * set. Its lifecycle hooks for load, foreground, background and destroy do nothing, so subclasses
 * override only the ones they need. onLoad() forwards to onLoad(null).
 */
package com.selrerel.uicontrols.layouts;

import com.google.gson.JsonElement;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;

public abstract class BaseLayoutController {

    JsonElement mData;
    View mViewRoot;
    GVRContext mContext;

    public BaseLayoutController(GVRContext gvrContext) {
        mContext = gvrContext;
    }

    public void setView(View layoutRoot) {
        mViewRoot = layoutRoot;
    }

    public View getView() {
        return mViewRoot;
    }

    public GVRContext getGVRContext() {
        return mContext;
    }

    public void onLoad() {
        this.onLoad(null);
    }

    public void onLoad(Runnable r) {

    }

    public void setData(JsonElement data) {
        mData = data;
    }

    public JsonElement getData() {
        return mData;
    }

    public void onWillMoveToForeground() {

    }

    public void onWillMoveToBackground() {

    }

    public void onDestroy() {

    }
}
