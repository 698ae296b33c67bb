package com.selrerel.uicontrols.layouts;

import android.util.Log;

import com.selrerel.common.Recycler;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.gearvrf.GVRContext;

/**
 * Static cache of reference-counted recyclers that pool layout controllers per layout type,
 * so they can be reused instead of being loaded again.
 */
public class LayoutRecycleCache {

    private static final String TAG = "LayoutRecycleCache";
    /**
     * Each entry stays until its retain count falls to zero or clearCache runs.
     */
    private static HashMap<String, RetainedRecycler> sRecyclers = new HashMap<>();
    private static HashMap<String, Class<? extends BaseLayoutController>> sRecyclersTypes = new HashMap<>();

    static {
        // The large and normal variants share a controller class but load different view files,
        // because the file name is built from the key.
        sRecyclersTypes.put("nba-scoreboard", NBAScoreboard.class);
        sRecyclersTypes.put("nba-scoreboard-large", NBAScoreboard.class);
        sRecyclersTypes.put("thumbnail-landscape", ThumbnailLandscape.class);
        sRecyclersTypes.put("thumbnail-landscape-large", ThumbnailLandscape.class);
    }

    private static class RetainedRecycler {
        Recycler<BaseLayoutController> recycler;
        /**
         * Starts at 1 because the call that creates the entry counts as the first retain.
         */
        int retainCount = 1;
    }

    /**
     * Returns a recycler of BaseLayoutControllers that is keyed on the passed in layoutKey parameter.
     * If no such key exists in the cache yet, a new recycler will be created, stored, and returned;
     * otherwise the existing recycler's reference count is incremented.
     * The view in the BaseLayoutController will be loaded from an AQuino file located at
     * <code>views/layouts/&lt;key&gt;.aquino</code> .
     */
    public static Recycler<BaseLayoutController> getAndRetainRecycler(final GVRContext gvrContext, final String layoutKey) {

        RetainedRecycler retainedRecycler;
        if (!sRecyclers.containsKey(layoutKey)) {

            retainedRecycler = new RetainedRecycler();

            final Class<? extends BaseLayoutController> controllerClass = sRecyclersTypes.get(layoutKey);
            if (controllerClass == null) {
                Log.e(TAG, "Failed to get layout by type: " + layoutKey);
                // Not cached; it hands out no controllers, as onCreate does on a reflection failure.
                return new Recycler<BaseLayoutController>() {
                    protected BaseLayoutController onCreate() {
                        return null;
                    }
                };
            }

            retainedRecycler.recycler = new Recycler<BaseLayoutController>() {
                // Reflection failures are logged and return null instead of throwing.
                protected BaseLayoutController onCreate() {

                    try {
                        BaseLayoutController controller = controllerClass.getConstructor(GVRContext.class).newInstance(gvrContext);
                        controller.setView(ViewFactory.loadFromAssetFile(gvrContext, "views/layouts/" + layoutKey + ".aquino"));
                        return controller;
                    } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                public void onDestroy() {
                    // Only controllers currently pooled in the recycler get onDestroy here.
                    for (BaseLayoutController object : getRecycledObjects()) {
                        object.onDestroy();
                    }
                    super.onDestroy();
                }
            };
            sRecyclers.put(layoutKey, retainedRecycler);
        } else {
            retainedRecycler = sRecyclers.get(layoutKey);
            retainedRecycler.retainCount++;
        }
        return retainedRecycler.recycler;
    }

    /**
     * Releases a recycler from the cache and decrements its reference count.
     * Once all references have been released, the recycler will be destroyed.
     */
    public static void releaseRecycler(String layoutKey) {
        if (sRecyclers.containsKey(layoutKey)) {
            RetainedRecycler retainedRecycler = sRecyclers.get(layoutKey);
            --retainedRecycler.retainCount;
            if (retainedRecycler.retainCount == 0) {
                // Removed before destroying, so a later getAndRetainRecycler for this key builds a
                // fresh recycler.
                sRecyclers.remove(layoutKey);
                retainedRecycler.recycler.onDestroy();
            }
        }
    }

    /**
     * Releases a recycler from the cache and decrements its reference count.
     * Once all references have been released, the recycler will be destroyed.
     */
    public static void releaseRecycler(Recycler<BaseLayoutController> recycler) {
        Map.Entry<String, RetainedRecycler> entry = null;
        // Matched by identity. A recycler that is no longer cached, because it was already fully
        // released or cleared, is ignored.
        for (Map.Entry<String, RetainedRecycler> e : sRecyclers.entrySet()) {
            if (e.getValue().recycler == recycler) {
                entry = e;
                break;
            }
        }

        if (entry != null) {
            --entry.getValue().retainCount;
            if (entry.getValue().retainCount == 0) {
                sRecyclers.remove(entry.getKey());
                entry.getValue().recycler.onDestroy();
            }
        }
    }

    /**
     * Drops all cached recyclers without destroying them.
     */
    public static void clearCache() {
        // Retain counts are lost too, so later release calls for these recyclers do nothing.
        sRecyclers.clear();
    }
}
