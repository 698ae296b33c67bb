/*
 * Exposes one native mesh, created by the parser, whose handle each getter forwards to a matching
 * native call; finalize releases that handle natively.
 */
package com.selrerel.nvmparser;

public class NVMMeshData extends HybridClass {

	/* package */
	NVMMeshData(long aPointer) {
		super(aPointer);
	}
	public String getName() {
		return NativeNVMMeshData.getName(getNative());
	}

	public float[] getVertices() {
        return NativeNVMMeshData.getVertices(getNative());
	}

	public float[] getNormals() {
        return NativeNVMMeshData.getNormals(getNative());
	}

	public float[] getTexCoords() {
        return NativeNVMMeshData.getTexCoords(getNative());
	}

	/**
	 * Java char is an unsigned 16-bit type, so indices up to 65535 read back without sign
	 * correction.
	 */
	public char[] getIndices() {
        return NativeNVMMeshData.getIndices(getNative());
	}

	//
	// Destructor
	//
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Trigger destructor in JNI layer
        NativeNVMMeshData.release(getNative());
	}
}
