/*
 * Shows a button whose material depends on its state, with up to four images: normal, hover,
 * pressed and disabled. Each image URL is loaded asynchronously through MaterialFactory; the
 * material is stored in a map under its key and wired to a shared opacity listener, and its
 * request is kept for getLoadingCompletable. updateButtonState picks a material from the state
 * bits whenever an image or the state changes, but while mInitializing is true it only runs the
 * base update, so the constructors set every image first and then pick once. Changing the opacity
 * of one material copies it to the others.
 */
package com.selrerel.uicontrols;

import com.google.gson.JsonObject;
import com.selrerel.common.Material;
import com.selrerel.uicontrols.assets.MaterialFactory;
import com.selrerel.utils.Completable;
import com.selrerel.utils.CompletionCollectionCallback;

import java.io.IOException;
import java.util.TreeMap;

import org.gearvrf.GVRContext;

public class ImageButtonView extends ButtonView {

    /**
     * These keys are both the JSON spec field names and the keys of mMaterials.
     */
    private static final String KEY_NORMAL = "material";
    private static final String KEY_HOVER = "materialHover";
    private static final String KEY_PUSHED = "materialPressed";
    private static final String KEY_DISABLED = "materialDisabled";

    //Suppresses material updates while the state materials are still being set.
    private boolean mInitializing = true;

    private Completable defaultImageCompletable;
    private Completable hoverImageCompletable;
    private Completable pushedImageCompletable;
    private Completable disabledImageCompletable;

    /**
     * Last requested URL per state; each setter returns early when the same URL is passed again,
     * so no second load starts.
     */
    private String defaultImage;
    private String hoverImage;
    private String pushedImage;
    private String disabledImage;

    /**
     * Holds an entry only for states whose image was set; a missing state falls back to the normal
     * material in updateButtonState.
     */
    private TreeMap<String, Material> mMaterials = new TreeMap<>();

    public ImageButtonView(GVRContext gvrContext) {
        super(gvrContext);
    }

    public ImageButtonView(GVRContext gvrContext, JsonObject jobj) {
        super(gvrContext, jobj);

        setUserInteractionEnabled(true);

        // Each image sits in its own try block, so an IOException from one setter still lets the
        // following images be set.
        try {

            if (jobj.has(KEY_NORMAL)) {
                String file = jobj.get(KEY_NORMAL).getAsString();
                setDefaultImage(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (jobj.has(KEY_HOVER)) {
                setHoverImage(jobj.get(KEY_HOVER).getAsString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (jobj.has(KEY_PUSHED)) {
                setPushedImage(jobj.get(KEY_PUSHED).getAsString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (jobj.has(KEY_DISABLED)) {
                setDisabledImage(jobj.get(KEY_DISABLED).getAsString());
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only from here on does updateButtonState choose a material; the setter calls above
        // returned right after the base update.
        mInitializing = false;
        updateButtonState();

    }

    public ImageButtonView(GVRContext context, String dflt, String hover, String pushed, String disabled) {
        super(context);
        try {

            // The default image is always passed; a null is ignored by the setter, while the other
            // images are set only when non-empty.
            setDefaultImage(dflt);

            if (hover != null && hover.length() > 0)
                setHoverImage(hover);

            if (pushed != null && pushed.length() > 0)
                setPushedImage(pushed);

            if (disabled != null && disabled.length() > 0)
                setDisabledImage(disabled);

        } catch (IOException e) {
            e.printStackTrace();
        }

        mInitializing = false;
        updateButtonState();
    }

    /**
     * Keeps all state materials at one opacity: when one reports a change, every other stored
     * material gets the same value with false as the second argument, e.g. fading the normal
     * material to 0.5 also sets hover and pressed to 0.5.
     */
    private Material.OnOpacityChangedListener mOpacityListener = new Material.OnOpacityChangedListener() {

        @Override
        public void onOpacityChanged(Material mat, float opacity) {
            for (Material material : mMaterials.values()) {
                if (material != mat) {
                    material.setOpacity(opacity, false);
                }
            }
        }
    };

    public void setDefaultImage(String imageUrl) throws IOException {

        if (imageUrl == null ||
                (this.defaultImage != null && imageUrl.contentEquals(this.defaultImage))) {
            //The same material is already loaded
            return;
        }
        MaterialFactory.AsyncMaterialResult asyncResult =
                MaterialFactory.getMaterialFromUriAsync(getGVRContext(), imageUrl);
        defaultImage = imageUrl;
        defaultImageCompletable = asyncResult.request;
        setStateMaterial(KEY_NORMAL, asyncResult.material);
        updateButtonState();
    }

    public void setHoverImage(String imageUrl) throws IOException {

        if (imageUrl == null ||
                (this.hoverImage != null && imageUrl.contentEquals(this.hoverImage))) {
            //The same material is already loaded
            return;
        }
        hoverImage = imageUrl;
        MaterialFactory.AsyncMaterialResult asyncResult =
                MaterialFactory.getMaterialFromUriAsync(getGVRContext(), imageUrl);
        hoverImageCompletable = asyncResult.request;
        setStateMaterial(KEY_HOVER, asyncResult.material);
        updateButtonState();
    }

    public void setPushedImage(String imageUrl) throws IOException {

        if (imageUrl == null ||
                (this.pushedImage != null && imageUrl.contentEquals(this.pushedImage))) {
            //The same material is already loaded
            return;
        }
        pushedImage = imageUrl;
        MaterialFactory.AsyncMaterialResult asyncResult =
                MaterialFactory.getMaterialFromUriAsync(getGVRContext(), imageUrl);
        pushedImageCompletable = asyncResult.request;
        setStateMaterial(KEY_PUSHED, asyncResult.material);
        updateButtonState();
    }

    public void setDisabledImage(String imageUrl) throws IOException {

        if (imageUrl == null ||
                (this.disabledImage != null && imageUrl.contentEquals(this.disabledImage))) {
            //The same material is already loaded
            return;
        }
        disabledImage = imageUrl;
        MaterialFactory.AsyncMaterialResult asyncResult =
                MaterialFactory.getMaterialFromUriAsync(getGVRContext(), imageUrl);
        disabledImageCompletable = asyncResult.request;
        setStateMaterial(KEY_DISABLED, asyncResult.material);
        updateButtonState();
    }


    /**
     * Setting a state again replaces its map entry, and the new material gets the shared opacity
     * listener.
     */
    private void setStateMaterial(String state, Material material) {
        mMaterials.put(state, material);
        material.setOnOpacityChangedListener(mOpacityListener);
    }

    private Material getStateMaterial(String state) {
        return mMaterials.get(state);
    }

    protected void updateButtonState() {
        super.updateButtonState();

        if (mInitializing)
            return;

        // Starts from the normal material; disabled wins over everything, hover applies only when
        // the state equals the hover bit alone, e.g. hover with pressed skips that branch and
        // takes the pressed material; pressed or toggled comes last. A missing override keeps the
        // normal material.
        Material material = getStateMaterial(KEY_NORMAL);
        Material disabledMaterial = getStateMaterial(KEY_DISABLED);
        Material hoverMaterial = getStateMaterial(KEY_HOVER);
        Material selectedOrPressedMaterial = getStateMaterial(KEY_PUSHED);

        // State bits: 4 disabled, 1 hover, 2 and 8 selected/pressed
        if ((mButtonState & BUTTON_STATE_DISABLED) == BUTTON_STATE_DISABLED && disabledMaterial != null) {
            material = disabledMaterial;
        } else if (mButtonState == BUTTON_STATE_HOVER && hoverMaterial != null) {
            material = hoverMaterial;
        } else if (((mButtonState & BUTTON_STATE_PRESSED) == BUTTON_STATE_PRESSED || (mButtonState & BUTTON_STATE_TOGGLED) == BUTTON_STATE_TOGGLED)
                && selectedOrPressedMaterial != null) {
            material = selectedOrPressedMaterial;
        }

        // With neither a normal material nor a matching override, rendering is turned off instead
        // of setting a null material.
        if (material != null) {
            enableRendering();
            getRenderData().setMaterial(material);
        } else
            disableRendering();

        super.updateButtonState();
    }

    /**
     * Collects only the four image requests that were started; the parent's loading completable is
     * not added.
     */
    public Completable getLoadingCompletable() {
        CompletionCollectionCallback callback = new CompletionCollectionCallback();
        if (defaultImageCompletable != null) {
            callback.addCompletable(defaultImageCompletable);
        }
        if (hoverImageCompletable != null) {
            callback.addCompletable(hoverImageCompletable);
        }
        if (pushedImageCompletable != null) {
            callback.addCompletable(pushedImageCompletable);
        }
        if (disabledImageCompletable != null) {
            callback.addCompletable(disabledImageCompletable);
        }
        return callback;
    }
}
