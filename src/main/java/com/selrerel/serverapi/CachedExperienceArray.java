package com.selrerel.serverapi;

import com.selrerel.serverapi.serialization.ResultMetadata;

/**
 * Class containing a cached set of Experiences, given a channelId. (as opposed to all experiences)
 */
public class CachedExperienceArray extends CachedArray<Experience> {
    //cached array constants
    final static long CHANNEL_EXPERIENCES_REFRESH_FREQUENCY = 30 * 1000;       //30 seconds

    String mChannelId;

    boolean sideload;

    public CachedExperienceArray(String nChannelId, int pageSize) {
        super(pageSize, CHANNEL_EXPERIENCES_REFRESH_FREQUENCY);
        mChannelId = nChannelId;
    }

    @Override
    public Experience get(int i) {
        return super.get(i);
    }

    @Override
    protected void requestPage(final int iPage) {

        //avoid in offline mode
        if (offlineMode) {
            return;
        }

        //Avoid re-requesting page if already pending
        if (mPendingRequests.contains(iPage)) {
            return;
        }

        mPendingRequests.add(iPage);
        // Experiences are requested with "full" detail, unlike the "partial" channel requests.
        SelreRelServerProxy.getInstance().getChannelExperiences(mChannelId, iPage * mPageSize, mPageSize, "full", new SelreRelServerProxy.OnExperienceArrayResult() {
            @Override
            public void onResult(Experience[] result, ResultMetadata meta) {
                processResult(result, meta);
                //request is done, remove it from pending set
                mPendingRequests.remove(iPage);
            }

            @Override
            public void onError() {
                //request is done (with error), remove it from pending set
                mPendingRequests.remove(iPage);
                processError();
            }
        });
    }

    public String getChannelId() {
        return mChannelId;
    }

    public Experience getExperienceById(String experienceId) {
        if (experienceId != null) {
            // The for-each uses the list iterator, which bypasses the overridden get, so
            // placeholders trigger no page requests.
            for (Experience exp : this) {
                if (experienceId.contentEquals(exp.getId())) {
                    return exp;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing unless the experience is already cached. The server copy is merged into the
     * existing object, observers get (0, 0), and errors are ignored.
     */
    public void refreshExperience(String experienceId) {

        final Experience value = getExperienceById(experienceId);

        if (value != null) {
            SelreRelServerProxy.getInstance().getExperience(experienceId, new SelreRelServerProxy.OnExperienceResult() {
                @Override
                public void onResult(Experience result, ResultMetadata meta) {
                    // copy the updated experience object into the existing object
                    value.copyExperience(result);
                    // Notify observers that data has changed
                    triggerChangeObservers(0, 0);
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * Sets the base sideload mode, which stops size, initRequests and invalidation from contacting
     * the server.
     */
    public void setAsSideload(boolean nSideload) {
        sideloadMode = nSideload;
    }

    public boolean isSideloadArray() {
        return sideloadMode;
    }
}
