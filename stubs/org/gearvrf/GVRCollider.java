// Stand-in for the GearVR framework: the base of colliders, which all share the component type "collider".
package org.gearvrf;

public class GVRCollider extends GVRComponent {
    static final long TYPE = 3;

    GVRCollider(GVRContext gvrContext) {
        super(gvrContext, TYPE);
    }
}
