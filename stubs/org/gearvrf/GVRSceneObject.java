// Stand-in for the GearVR framework: a node of the scene graph with a transform, components and children.
package org.gearvrf;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GVRSceneObject extends GVRHybridObject {
    final GVRTransform mTransform;
    final Map<Long, GVRComponent> mComponents = new ConcurrentHashMap<>();
    final List<GVRSceneObject> mChildren = new CopyOnWriteArrayList<>();
    volatile GVRSceneObject mParent;
    volatile boolean mEnabled = true;
    private volatile String mName = "";

    public interface SceneVisitor {
        boolean visit(GVRSceneObject obj);
    }

    public GVRSceneObject(GVRContext gvrContext) {
        super(gvrContext);
        mTransform = new GVRTransform(gvrContext);
        mTransform.mOwner = this;
    }

    public GVRSceneObject(GVRContext gvrContext, GVRMesh mesh) {
        this(gvrContext, mesh, null);
    }

    public GVRSceneObject(GVRContext gvrContext, float width, float height) {
        this(gvrContext, gvrContext.createQuad(width, height));
    }

    public GVRSceneObject(GVRContext gvrContext, GVRMesh mesh, GVRTexture texture) {
        this(gvrContext);
        GVRRenderData renderData = new GVRRenderData(gvrContext);
        renderData.setMesh(mesh);
        if (texture != null) {
            renderData.getMaterial().setMainTexture(texture);
        }
        renderData.mOwner = this;
        mComponents.put(GVRRenderData.TYPE, renderData);
    }

    public GVRTransform getTransform() {
        return mTransform;
    }

    public GVRRenderData getRenderData() {
        return (GVRRenderData) mComponents.get(GVRRenderData.TYPE);
    }

    public GVRCollider getCollider() {
        return (GVRCollider) mComponents.get(GVRCollider.TYPE);
    }

    /**
     * This stub always returns true and silently replaces a component of the same type, detaching
     * the old one, whereas the framework keeps only one component per type and returns false when
     * that type is already attached.
     */
    public boolean attachComponent(GVRComponent component) {
        GVRComponent old = mComponents.put(component.getType(), component);
        if (old != null && old != component) {
            old.mOwner = null;
        }
        component.setOwnerObject(this);
        return true;
    }

    public GVRComponent detachComponent(long type) {
        GVRComponent component = mComponents.remove(type);
        if (component != null) {
            component.mOwner = null;
        }
        return component;
    }

    public void detachCollider() {
        detachComponent(GVRCollider.TYPE);
    }

    /** Adds a child; a child that has another parent is first removed from it. */
    public boolean addChildObject(GVRSceneObject child) {
        GVRSceneObject oldParent = child.mParent;
        if (oldParent == this) {
            return false;
        }
        if (oldParent != null) {
            oldParent.removeChildObject(child);
        }
        mChildren.add(child);
        child.mParent = this;
        child.onNewParentObject(this);
        return true;
    }

    public boolean removeChildObject(GVRSceneObject child) {
        if (!mChildren.remove(child)) {
            return false;
        }
        child.mParent = null;
        child.onRemoveParentObject(this);
        return true;
    }

    protected void onNewParentObject(GVRSceneObject parent) {
    }

    protected void onRemoveParentObject(GVRSceneObject parent) {
    }

    public GVRSceneObject getParent() {
        return mParent;
    }

    /** A read-only view; iterating it sees a snapshot, so children may be removed meanwhile. */
    public List<GVRSceneObject> getChildren() {
        return Collections.unmodifiableList(mChildren);
    }

    public Iterable<GVRSceneObject> children() {
        return getChildren();
    }

    public GVRSceneObject getChildByIndex(int index) {
        return mChildren.get(index);
    }

    public GVRSceneObject getSceneObjectByName(String name) {
        if (name == null ? mName == null : name.equals(mName)) {
            return this;
        }
        for (GVRSceneObject child : mChildren) {
            GVRSceneObject found = child.getSceneObjectByName(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void forAllDescendants(SceneVisitor visitor) {
        if (visitor.visit(this)) {
            for (GVRSceneObject child : mChildren) {
                child.forAllDescendants(visitor);
            }
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setEnable(boolean enable) {
        mEnabled = enable;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** The object's own setEnable flag, which subclasses' isEnabled may not report (for the host). */
    public final boolean getEnable() {
        return mEnabled;
    }
}
