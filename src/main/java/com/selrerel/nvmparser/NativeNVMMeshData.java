package com.selrerel.nvmparser;

// The raw, internal native interface to the NVMMeshData class
/* package */
class NativeNVMMeshData {
    /**
     * Every method takes the native mesh handle as self; release frees it, invalidating the
     * handle.
     */
    static native long ctor();
    static native String getName(long self);
    static native float[] getVertices(long self);
    static native float[] getNormals(long self);
    static native float[] getTexCoords(long self);
    // unsigned 16-bit indices (2 bytes per index)
    static native char[] getIndices(long self);

    static native void release(long self);
}
