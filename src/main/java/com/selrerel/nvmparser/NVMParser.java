package com.selrerel.nvmparser;

import java.util.ArrayList;

public class NVMParser extends HybridClass {
	/**
	 * Filled only by parse; the list is never cleared, so a second successful parse appends to the
	 * meshes already here.
	 */
	ArrayList<NVMMeshData> mMeshData; // this holds java handles to children cpp object

	public NVMParser() {
		super(NativeNVMParser.ctor());
        mMeshData = new ArrayList<>();
	}

	/**
	 * Mesh wrappers are built only when the native parse succeeds, and zero handles are skipped.
	 */
	public boolean parse(String resourcePath, String assetBasePath) {
		boolean success = NativeNVMParser.parse(getNative(), resourcePath, assetBasePath);

		if ( success ) {
			// we are successful, get the handles to the children
			long[] childHandles = NativeNVMParser.getMeshes(getNative());
			for ( int i = 0; i < childHandles.length; i++ ) {
				if ( childHandles[i] != 0 ) {
					// create the java object from the handle
					NVMMeshData object = new NVMMeshData(childHandles[i]);
					mMeshData.add(object);
				}
			}
		}
		return success;
	}

	/**
	 * Returns the live list rather than a copy; it stays empty until a successful parse.
	 */
	public ArrayList<NVMMeshData> getMeshes() {
		return mMeshData;
	}

  public float[] getCameraPosition() {
    return NativeNVMParser.getCameraPosition(getNative());
  }

  public boolean isVerticalStereo() {
    return NativeNVMParser.isVerticalStereo(getNative());
  }

  public boolean usePositionalTracking() {
    return NativeNVMParser.usePositionalTracking(getNative());
  }

	//
	// Destructor
	//
	@Override
	protected void finalize() throws Throwable {
		// Trigger destructor in JNI layer
        NativeNVMParser.release(getNative());
		// Call base-class finalize
 		super.finalize();
	}
}
