/*
 * Shows one image material, loaded from an Android resource ID or a URL through MaterialFactory,
 * or a plain color or an already loaded texture. Each new load cancels the pending request for the
 * previous image, keeps the new request as the loading completable, and applies the returned
 * material with the view's current alpha. mCurrentImageUrl and mMaterialType are remembered so
 * that repeated calls with the same source and type skip reloading.
 */
package com.selrerel.uicontrols;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AssetManager;
import com.selrerel.common.BlurMaterial;
import com.selrerel.uicontrols.assets.MaterialFactory;
import com.selrerel.utils.Completable;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRTexture;

public class ImageView extends View
{

    private static final String KEY_IMAGE		= "material";
    private static final String TAG = "ImageView";

    private GVRMaterial mNormalState		= null;
    private AssetManager.Request mCurrentAssetRequest;

    private String mCurrentImageUrl	= null;

    /**
     * Material type passed to MaterialFactory; the JSON constructor sets it to 1 when the loaded
     * material is a BlurMaterial, so later string loads keep that type.
     */
    private int mMaterialType = 0;

    public ImageView(GVRContext gvrContext) {
        super(gvrContext);
    }

    public ImageView(GVRContext gvrContext, float width, float height) {
        super(gvrContext,width, height);
    }

    public ImageView(GVRContext gvrContext, JsonObject controlSpec) {
        super(gvrContext,controlSpec);

        if (controlSpec.has(KEY_IMAGE)) {
            setImage(controlSpec.get(KEY_IMAGE).getAsString());

            if (getRenderData().getMaterial() instanceof BlurMaterial)
                mMaterialType = 1;

        }
    }

    /**
     * Uses an Android resource ID to display the image.
     * @param resourceId Android resource ID.
     */
    public synchronized AssetManager.Request setImage(int resourceId) {

        String uri = "resourceId://" + resourceId;

        if (mCurrentImageUrl == null ||
                !uri.contentEquals(mCurrentImageUrl)) {

            if (mCurrentAssetRequest != null) {
                mCurrentAssetRequest.cancel();
            }

            MaterialFactory.AsyncMaterialResult asyncResult = MaterialFactory
                    .getMaterialFromUriAsync(getGVRContext(), resourceId, mMaterialType);

            mNormalState = asyncResult.material;
            mCurrentAssetRequest = asyncResult.request;

            // If MaterialFactory returns no material, the previously applied material stays on
            // screen.
            if (mNormalState != null) {
                enableRendering();
                getRenderData().setMaterial(mNormalState);
                mNormalState.setOpacity(mAlpha); // Front/back loading may set different opacity
            }
        }

        mCurrentImageUrl = uri;
        return mCurrentAssetRequest;
    }


    public AssetManager.Request setImage(String imageUrl) {
        return setImage(imageUrl, mMaterialType);
    }
    /**
     * Uses a URL to display an image
     * @param imageUrl The URL to the image.
     */
    public synchronized AssetManager.Request setImage(String imageUrl, int materialType) {

        // Reloads when the URL or the material type differs; a null URL only cancels the pending
        // request and leaves the current material displayed.
        if (imageUrl != null &&
                (this.mCurrentImageUrl == null ||
                    !imageUrl.contentEquals(this.mCurrentImageUrl) ||
                    this.mMaterialType != materialType)) {

            MaterialFactory.AsyncMaterialResult asyncResult = MaterialFactory
                    .getMaterialFromUriAsync(getGVRContext(), imageUrl, materialType);
            if (mCurrentAssetRequest != null) {
                mCurrentAssetRequest.cancel();
            }
            mNormalState = asyncResult.material;
            mCurrentAssetRequest = asyncResult.request;

            if (mNormalState != null) {
                enableRendering();
                getRenderData().setMaterial(mNormalState);
                mNormalState.setOpacity(mAlpha); // Front/back loading may set different opacity
            }
        } else if (imageUrl == null) {
            if (mCurrentAssetRequest != null) {
                mCurrentAssetRequest.cancel();
            }
        }

        // Type and URL are stored in every case, including null, so after a null call the next
        // non-null URL always reloads.
        mMaterialType = materialType;
        mCurrentImageUrl = imageUrl;
        return mCurrentAssetRequest;
    }

    /**
     * Replaces the texture of whatever material is current and clears the request;
     * mCurrentImageUrl is kept, so setting that same URL again afterwards does not reload.
     */
    public void setImage(GVRTexture texture) {
        enableRendering();
        if (mCurrentAssetRequest != null) {
            mCurrentAssetRequest.cancel();
            mCurrentAssetRequest = null;
        }
        getRenderData().getMaterial().setMainTexture(texture);
    }

    /**
     * The URL is reset to null so that any later setImage call loads its image instead of being
     * skipped as unchanged.
     */
    public synchronized void setColorImage(float red, float green, float blue, float alpha) {

        if (mCurrentAssetRequest != null) {
            mCurrentAssetRequest.cancel();
        }
        mCurrentAssetRequest = null;

        mNormalState = MaterialFactory.getColorMaterial(getGVRContext(), red, green, blue, alpha);
        enableRendering();
        getRenderData().setMaterial(mNormalState);
        mNormalState.setOpacity(mAlpha); // Front/back loading may set different opacity
        mCurrentImageUrl = null;
    }

    public void setMaterialType(int materialType) {
        mMaterialType = materialType;
    }

    public String getCurrentImageUrl() {
        return mCurrentImageUrl;
    }

    public GVRMaterial getMaterial() {
        return mNormalState;
    }

    /**
     * Returns the latest image request, or null after a color or texture was set or before any
     * load.
     */
    @Override
    public Completable getLoadingCompletable() {
        return mCurrentAssetRequest;
    }
}
