/*
 * Material for a blur shader whose u_lod uniform sets the blur level.
 */
package com.selrerel.common;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRShaderId;

public class BlurMaterial extends com.selrerel.common.Material {

    public BlurMaterial(GVRContext ctx, GVRShaderId shader) {
        super(ctx, shader);
        // Blur level starts at zero.
        setFloat("u_lod", 0.0f);
        runtimeType = MATERIALTYPE_BLUR_ON_DISABLE;
    }

    //sets the blur level of detail
    public void setLod(float lod){
        setFloat("u_lod", lod);
    }
}
