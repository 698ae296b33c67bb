package com.selrerel.nvmparser;

/**
 * Base for Java wrappers around a native object, identified by a long handle.
 */
public class HybridClass {

	// Field that is a pointer to the backing native object
	// This is used by JNI to obtain the correct native object
	private long mNativePointer;
	/* package */
	HybridClass(long nativePointer) {
		mNativePointer = nativePointer;
	}

	public long getNative() {
		return mNativePointer;
	}
}
