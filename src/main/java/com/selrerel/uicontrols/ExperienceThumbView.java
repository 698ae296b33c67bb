/*
 * Shows an experience's thumbnail by choosing a layout controller from the experience's thumbnail
 * asset, borrowing that controller from a recycler for its layout name, feeding it the thumbnail
 * data and attaching its view as a child. Recyclers come from LayoutRecycleCache the first time a
 * layout name is used, are kept in a map keyed by that name, and are all released on destroy.
 * setExperience swaps out the current controller, returning the old one to its recycler, or with
 * null clears it; background and foreground notices are forwarded to the current controller.
 * mExperienceStateLock guards experience changes and forwarding, mDestroyLock the recycler map
 * during swaps and destroy.
 */
package com.selrerel.uicontrols;

import android.util.Log;

import com.google.gson.JsonObject;
import com.selrerel.common.Recycler;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ThumbnailAsset;
import com.selrerel.uicontrols.layouts.BaseLayoutController;
import com.selrerel.uicontrols.layouts.ExperienceControllerInterface;
import com.selrerel.uicontrols.layouts.LayoutRecycleCache;
import com.selrerel.views.ExperienceButtonView;

import java.util.HashMap;
import java.util.Map;

import org.gearvrf.GVRContext;

public class ExperienceThumbView extends View
{
    public static final String TAG = "ExperienceThumbView";
    /**
     * Appended to every layout name, so the same thumbnail can resolve to a variant layout, e.g.
     * "thumbnail-landscape" plus the suffix.
     */
    private String mLayoutSuffix = "";
    String mCurrentLayoutType;
    /**
     * One recycler per layout name, each retained from LayoutRecycleCache; entries stay until
     * onDestroy releases them all.
     */
    HashMap<String, Recycler<BaseLayoutController>> recyclers = new HashMap<>();
    BaseLayoutController mCurrentLayout;
    private final Object mDestroyLock = new Object();
    private final Object mExperienceStateLock = new Object();

    public ExperienceThumbView(GVRContext gvrContext) {
        super(gvrContext);
    }

    public ExperienceThumbView(GVRContext gvrContext, JsonObject controlSpec) {
        super(gvrContext, controlSpec);
    }

    public void setLayoutSuffix(String suffix)
    {
        mLayoutSuffix = suffix;
    }

    @Override
    public void onDestroy()
    {
        // Holding mDestroyLock keeps setExperience from taking a controller out of a recycler
        // while the recyclers are being released.
        synchronized (mDestroyLock)
        {
            // Drops the load-complete runnable before the controller goes back to its recycler.
            if (mCurrentLayout instanceof ExperienceButtonView.ExperienceButtonLoadable )
            {
                ((ExperienceButtonView.ExperienceButtonLoadable)mCurrentLayout).setLoadCompleteRunnable(null);
            }
            if (mCurrentLayoutType != null && mCurrentLayout != null)
            {
                Recycler<BaseLayoutController> recycler = recyclers.get(mCurrentLayoutType);
                // The view is detached before recycling, so the controller is no longer a child
                // here when handed out again.
                if (mCurrentLayout.getView().getParent() != null) {
                    mCurrentLayout.getView().getParent().removeChildObject(mCurrentLayout.getView());
                }
                recycler.recycle(mCurrentLayout);
            }
            // Every recycler this view retained is released back to the cache and the map emptied
            // before the base class tears down.
            for (Map.Entry<String, Recycler<BaseLayoutController>> entry : recyclers.entrySet())
            {
                LayoutRecycleCache.releaseRecycler(entry.getValue());
            }
            recyclers.clear();
        }

        super.onDestroy();
    }

    @Override
    public void onWillMoveToBackground()
    {
        synchronized (mExperienceStateLock) {
            if (mCurrentLayout != null) {
                mCurrentLayout.onWillMoveToBackground();
            }
        }
    }

    @Override
    public void	onWillMoveToForeground()
    {
        synchronized (mExperienceStateLock) {
            if (mCurrentLayout != null) {
                mCurrentLayout.onWillMoveToForeground();
            }
        }
    }

    public void setExperience(Experience experience)
    {
        synchronized (mExperienceStateLock) {
            // A null experience detaches the view, passes null to the controller, recycles it and
            // resets both fields, so the next non-null call starts with no previous layout type.
            if (experience == null) {
                final BaseLayoutController oldLayout = mCurrentLayout;
                if (mCurrentLayout != null && mCurrentLayoutType != null) {
                    if (mCurrentLayout.getView().getParent() != null) {
                        mCurrentLayout.getView().getParent().removeChildObject(mCurrentLayout.getView());
                    }
                    if (mCurrentLayout instanceof ExperienceControllerInterface) {
                        ((ExperienceControllerInterface) mCurrentLayout).setExperience(experience);
                    }
                    Recycler recycler = recyclers.get(mCurrentLayoutType);
                    recycler.recycle(oldLayout);

                    mCurrentLayout = null;
                    mCurrentLayoutType = null;
                }
            } else {
                try {
                    // A landscape thumbnail is preferred; the fallback asset of type "thumbnail"
                    // is cast to ThumbnailAsset, and a failed cast is caught below and only
                    // printed.
                    ThumbnailAsset thumbnail = experience.findThumbnailAssetForAspectRatio(Experience.ThumbnailAspectRatio.LANDSCAPE);
                    if (thumbnail == null)
                    {
                        //No explicitly defined landscape thumb nail, so check for a legacy thumb nail
                        thumbnail = (ThumbnailAsset)experience.findAssetByType("thumbnail");
                    }
                    if (thumbnail != null) {
                        String layout = thumbnail.getLayout();
                        if (layout == null) {
                            layout = "thumbnail-landscape";
                        }
                        layout += mLayoutSuffix;
                        synchronized (mDestroyLock) {
                            // The previous layout name is captured before it is overwritten, so
                            // the old controller goes back to the recycler it came from rather
                            // than the new one.
                            String layoutType = mCurrentLayoutType;
                            mCurrentLayoutType = layout;
                            // The old controller is recycled even when the new layout name is the
                            // same; e.g. two calls resolving to "thumbnail-landscape" return the
                            // first controller and take another from that same recycler.
                            if (layoutType != null && !layoutType.isEmpty()) {
                                Recycler<BaseLayoutController> recycler = recyclers.get(layoutType);
                                if (recycler == null) {
                                    recycler = LayoutRecycleCache.getAndRetainRecycler(getGVRContext(), layoutType);
                                    recyclers.put(layoutType, recycler);
                                }
                                final BaseLayoutController oldLayout = mCurrentLayout;
                                if (oldLayout != null) {
                                    if (oldLayout instanceof ExperienceButtonView.ExperienceButtonLoadable) {
                                        ((ExperienceButtonView.ExperienceButtonLoadable) oldLayout).setLoadCompleteRunnable(null);
                                    }
                                    if (oldLayout.getView().getParent() != null) {
                                        oldLayout.getView().getParent().removeChildObject(oldLayout.getView());
                                    }
                                    recycler.recycle(oldLayout);
                                }
                            }
                            // Gets or creates the recycler for the new layout name, then takes a
                            // controller from it as the current layout.
                            Recycler<BaseLayoutController> recycler = recyclers.get(mCurrentLayoutType);
                            if (recycler == null) {
                                recycler = LayoutRecycleCache.getAndRetainRecycler(getGVRContext(), mCurrentLayoutType);
                                recyclers.put(mCurrentLayoutType, recycler);
                            }
                            mCurrentLayout = recycler.get();
                        }
                        // The thumbnail's own data is used when present; otherwise a minimal
                        // object holding only its "url" is passed.
                        if (thumbnail.getData() != null) {
                            mCurrentLayout.setData(thumbnail.getData());
                        } else {
                            JsonObject data = new JsonObject();
                            data.addProperty("url", thumbnail.getUrl());
                            mCurrentLayout.setData(data);
                        }
                        if (mCurrentLayout instanceof ExperienceControllerInterface) {
                            ((ExperienceControllerInterface) mCurrentLayout).setExperience(experience);
                        }
                        // onLoad runs after data and experience are set; the view is added only if
                        // it has no parent, so an already attached controller view is left where
                        // it is.
                        mCurrentLayout.onLoad();
                        BaseLayoutController layout1 = mCurrentLayout;
                        if (layout1.getView().getParent() == null) {
                            addChildObject(layout1.getView());
                        }
                    }
                    else
                    {
                        Log.w(TAG, "No thumbnail set in server data for experience");
                    }
                } catch (Exception e) {
                    // Any failure is printed and swallowed; field changes made before the failure
                    // remain.
                    e.printStackTrace();
                }
            }
        }
    }
}
