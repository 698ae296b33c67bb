// Stand-in for the GearVR framework: a render pass; only its face-culling modes are used.
package org.gearvrf;

public class GVRRenderPass {
    public enum GVRCullFaceEnum {
        Back, Front, None
    }
}
