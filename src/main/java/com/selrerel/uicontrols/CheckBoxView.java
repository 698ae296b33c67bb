/*
 * Shows a toggle button from a JSON control spec: it finds its text child and its image child by
 * name, loads an unchecked material and, if given, a checked material asynchronously, and swaps
 * the image child's material whenever the checked flag changes. A click flips the flag, repaints
 * the mark, then runs the base button click handling. setChecked changes the flag without a click
 * and repaints only when the value really differs. getLoadingCompletable gathers both material
 * loads and the parent's pending work into one collection.
 */
package com.selrerel.uicontrols;

import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.selrerel.uicontrols.assets.MaterialFactory;
import com.selrerel.utils.Completable;
import com.selrerel.utils.CompletionCollectionCallback;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;

public class CheckBoxView extends TextButtonView {

    /**
     * Material for the unchecked state; it is assigned as soon as the load request is made, before
     * the image has necessarily finished loading.
     */
    GVRMaterial mNormalState = null;
    GVRMaterial mCheckedState = null;
    private Completable mNormalCompletable;
    private Completable mCheckedCompletable;
    boolean mIsChecked = false;
    TextView mTextView = null;
    /**
     * Child named "checkboxImage"; updateCheckMark and setNormalImage both dereference it, so the
     * spec must contain that child.
     */
    View mCheckBoxImageView = null;


    public CheckBoxView(GVRContext gvrContext, JsonObject controlSpec) {
        super(gvrContext, controlSpec);
        mTextView = (TextView)findChildByName("buttonText");
        mCheckBoxImageView = findChildByName("checkboxImage");
        // "notCheckedImage" is read without a has() check, so the spec must provide it;
        // setNormalImage runs before the state is read, so the unchecked material is shown first.
        setNormalImage(getResourceId(controlSpec.get("notCheckedImage").getAsString(), "drawable"));
        if (controlSpec.has("checkedImage")) {
            setCheckedImage(getResourceId(controlSpec.get("checkedImage").getAsString(), "drawable"));
        }
        // Only the string "checked", in any letter case, sets the flag; any other value leaves it
        // false.
        if (controlSpec.has("state")) {
            mIsChecked = ( controlSpec.get("state").getAsString().equalsIgnoreCase("checked")) ? true : false;
        }
        if (controlSpec.has("state")) {
            mIsChecked = ( controlSpec.get("state").getAsString().equalsIgnoreCase("checked")) ? true : false;
        }
        updateCheckMark();
        setUserInteractionEnabled(true);
    }

    @Override
    public void onClick() {
        // The flag is flipped and the mark repainted before the base click handling runs, so that
        // handling already sees the new state.
        mIsChecked = !mIsChecked;
        updateCheckMark();
        super.onClick();
    }

    @Override
    public View onMotionEvent(MotionEvent event) {
        View handleInputObject = super.onMotionEvent(event);
        if (handleInputObject != null) {
            return handleInputObject;
        }

        return null;
    }

    public void setChecked(boolean checked) {
        if ( mIsChecked != checked ) {
            mIsChecked = checked;
            updateCheckMark();
        }
    }

    /**
     * Rendering is enabled first because render data is used right after; the material is chosen
     * from the flag alone.
     */
    private void updateCheckMark() {
        mCheckBoxImageView.enableRendering();
        if (mIsChecked) {
            mCheckBoxImageView.getRenderData().setMaterial(mCheckedState);
        } else {
            mCheckBoxImageView.getRenderData().setMaterial(mNormalState);
        }
    }

    public boolean isChecked() {
        return mIsChecked;
    }


    public void setNormalImage(int resourceID) {
        MaterialFactory.AsyncMaterialResult asyncResult = MaterialFactory
                .getMaterialFromUriAsync(getGVRContext(), resourceID);
        mNormalState = asyncResult.material;
        mNormalCompletable = asyncResult.request;
        mCheckBoxImageView.enableRendering();
        mCheckBoxImageView.getRenderData().setMaterial(mNormalState);
    }


    public void setCheckedImage(int resourceID) {
        MaterialFactory.AsyncMaterialResult asyncResult = MaterialFactory
                .getMaterialFromUriAsync(getGVRContext(), resourceID);
        mCheckedState = asyncResult.material;
        mCheckedCompletable = asyncResult.request;
    }

    /**
     * A new collection is built on each call; null requests are skipped, so with no images and
     * nothing pending in the parent it holds nothing.
     */
    public Completable getLoadingCompletable() {
        final CompletionCollectionCallback callback = new CompletionCollectionCallback();
        if (mNormalCompletable != null) {
            callback.addCompletable(mNormalCompletable);
        }
        if (mCheckedCompletable != null) {
            callback.addCompletable(mCheckedCompletable);
        }
        Completable parentComplete = super.getLoadingCompletable();
        if (parentComplete != null) {
            callback.addCompletable(parentComplete);
        }
        return callback;
    }
}
