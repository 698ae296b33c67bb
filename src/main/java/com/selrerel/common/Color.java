/*
 * Mutable RGBA color with public float channels.
 */
package com.selrerel.common;

public class Color
{
    public float mR;
    public float mG;
    public float mB;
    public float mA;

    public Color(float r, float g, float b, float a)
    {
        mR = r;
        mG = g;
        mB = b;
        mA = a;
    }

    public void setValues(float[] values)
    {
        // A null or shorter-than-four array leaves the color unchanged; extra elements are
        // ignored.
        if(values != null && values.length >= 4)
        {
            mR = values[0];
            mG = values[1];
            mB = values[2];
            mA = values[3];
        }
    }
}
