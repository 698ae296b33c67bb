// Stand-in for the GearVR framework: the events a picker sends as its ray enters, stays in and leaves objects.
package org.gearvrf;

public interface IPickEvents extends IEvents {
    void onPick(GVRPicker picker);

    void onNoPick(GVRPicker picker);

    void onEnter(GVRSceneObject sceneObject, GVRPicker.GVRPickedObject pickInfo);

    void onExit(GVRSceneObject sceneObject);

    void onInside(GVRSceneObject sceneObject, GVRPicker.GVRPickedObject pickInfo);
}
