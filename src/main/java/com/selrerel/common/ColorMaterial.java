/*
 * Material that drives a shader's u_color uniform from a stored color and a separate opacity
 * factor. setColor stores and uploads the color. The opacity methods keep the stored color but
 * upload its alpha multiplied by the opacity, and may notify opacity listeners.
 */
package com.selrerel.common;

import com.selrerel.shaders.ColorShader;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRShaderId;

public class ColorMaterial extends com.selrerel.common.Material
{
    /**
     * Multiplier for mColor.mA: with mA = 0.8 and opacity 0.5, u_color gets alpha 0.4.
     */
    float mAlpha = 1.0f;
    /**
     * Starts as fully transparent black until setColor is called.
     */
    com.selrerel.common.Color mColor =  new com.selrerel.common.Color(0, 0, 0, 0);

    public ColorMaterial(GVRContext ctx)
    {
        super(ctx, ColorShader.ID);
        runtimeType = MATERIALTYPE_COLOR;
    }

    public ColorMaterial(GVRContext ctx, GVRShaderId shader)
    {
        super(ctx, shader);
        runtimeType = MATERIALTYPE_COLOR;
    }

    /**
     * Stores the opacity in mAlpha and re-sends the current color, with its alpha scaled by mAlpha,
     * to u_color; mColor.mA is left
     * unchanged.
     */
    private void updateOpacity(float opacity)
    {
        mAlpha = opacity;
        setVec4("u_color", mColor.mR, mColor.mG, mColor.mB, mColor.mA * mAlpha);
    }

    @Override
    public void setOpacity(float opacity)
    {
        updateOpacity(opacity);
        notifyListenersOfOpacityChange(opacity);
    }

    @Override
    public void setOpacity(float opacity, boolean force)
    {
        updateOpacity(opacity);

        // Without force the uniform changes but listeners are not told.
        if(force)
        {
            notifyListenersOfOpacityChange(opacity);
        }
    }

    public void setColor(float r, float g, float b, float a)
    {
        mColor.mR = r;
        mColor.mG = g;
        mColor.mB = b;
        mColor.mA = a;

        setVec4("u_color", mColor.mR, mColor.mG, mColor.mB, mColor.mA);
    }

    public float[] getColorValues(float[] values)
    {
        // The caller's array is filled and returned; a null or short array is returned untouched.
        if(values != null && values.length >= 4)
        {
            values[0] = mColor.mR;
            values[1] = mColor.mG;
            values[2] = mColor.mB;
            values[3] = mColor.mA;
        }

        return values;
    }
}
