package com.selrerel.nvmparser;

// The raw, internal native interface to the NVMParser class
/* package */
class NativeNVMParser {
    /**
     * ctor returns the handle that the other methods take as self; release frees it.
     */
    static native long ctor();
    static native boolean parse(long self, String resourcePath, String assetBasePath);
    static native long[] getMeshes(long self);
    static native void release(long self);
    static native float[] getCameraPosition(long self);
    static native boolean isVerticalStereo(long self);
    static native boolean usePositionalTracking(long self);
}
