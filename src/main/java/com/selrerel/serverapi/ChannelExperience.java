/*
 * An Experience subtype built empty or from a stream, adding one lookup for the asset typed
 * "default_model".
 */
package com.selrerel.serverapi;

import java.io.DataInputStream;

public class ChannelExperience extends Experience {
	
	public ChannelExperience() {
		super();
	}

	public ChannelExperience(final DataInputStream inputStream) {
		super(inputStream);
	}

	// Unique accessors for custom objects
	public ExperienceAsset findChannelNvmAsset() {
		return findAssetByType("default_model");
	}
}
