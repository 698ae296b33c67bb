package com.selrerel.common;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRShaderId;

/**
 * A material to extend GVRMaterial.
 * 
 */
public class Material extends GVRMaterial {
    
    public static final int MATERIALTYPE_GENERIC = 0;
    public static final int MATERIALTYPE_COLOR = 1;
    public static final int MATERIALTYPE_BLUR_ON_DISABLE = 2;

    /**
     * Interface definition for a callback to be invoked when the opacity
     * changes.
     */
    public interface OnOpacityChangedListener {

        /**
         * Called when the opacity changes.
         * 
         * @param material
         *            The Material for which the opacity changed.
         * @param value
         *            The new opacity value.
         */
        public void onOpacityChanged(Material material, float value);
    }

    /**
     * Only one listener is held. Setting another replaces it, and null clears it.
     */
    private OnOpacityChangedListener mOpacityChangedListener = null;
    /**
     * Subclasses set this to one of the MATERIALTYPE constants above.
     */
    protected int runtimeType = MATERIALTYPE_GENERIC;

    /**
     * Constructor.
     * 
     * @param gvrContext
     *            The GVRF context.
     * @param shaderId
     *            The shader to associate with the material under
     *            construction.
     */
    public Material(final GVRContext gvrContext, final GVRShaderId shaderId) {
        super(gvrContext, shaderId);
    }

    /**
     * Set the callback to be invoked when the opacity changes.
     * 
     * @param listener
     *            The callback that will run when the opacity has been
     *            changed.
     */
    public void setOnOpacityChangedListener(final Material.OnOpacityChangedListener listener) {
        mOpacityChangedListener = listener;
    }

    /**
     * Notify the listener (if any) that the opacity has changed.
     */
    protected void notifyListenersOfOpacityChange(float value) {
        if (mOpacityChangedListener != null) {
            mOpacityChangedListener.onOpacityChanged(this, value);
        }
    }

    /**
     * Sets the view opacity.
     * 
     * @param opacity
     *            The desired view opacity.
     * @param callListener
     *            Whether to tell listeners of the opacity change.
     */
    public void setOpacity(float opacity, boolean callListener) {
        // The listener runs after the new value is stored. Pass false to change opacity without
        // notifying, for example from inside the listener.
        super.setOpacity(opacity);
        if (callListener) {
            notifyListenersOfOpacityChange(opacity);
        }
    }

    /**
     * Sets the view opacity.
     * 
     * @param opacity
     *            The desired view opacity.
     */
    @Override
    public void setOpacity(float opacity) {
        // Plain calls always notify the listener.
        setOpacity(opacity, true);
    }
    
    public int getRuntimeType(){
        return runtimeType;
    }

}
