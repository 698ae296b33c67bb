package com.selrerel.serverapi;

import com.selrerel.serverapi.serialization.ResultMetadata;

/**
 * Class containing a cached set of Channels
 */
public class CachedChannelArray extends CachedArray<ChannelExperience> {
    //cached array constants
    final static long CHANNEL_REFRESH_FREQUENCY = 30 * 1000;                   //30 seconds

    /**
     * Null means no sideload channel, so replies go through the base processResult.
     */
    private ChannelExperience sideloadChannel = null;

    public CachedChannelArray(int pageSize) {
        super(pageSize, CHANNEL_REFRESH_FREQUENCY);
    }

    public void requestPagingContainingSlug(String nSlug) {

        // This request is not tracked in mPendingRequests, so it can overlap a page request for
        // the same range.
        SelreRelServerProxy.getInstance().getChannelsPageContainingSlug("_main", mPageSize, "partial", nSlug, new SelreRelServerProxy.OnExperienceArrayResult() {
            @Override
            public void onResult(Experience[] result, ResultMetadata meta) {
                processResult((ChannelExperience[]) result, meta, sideloadChannel != null);
            }

            @Override
            public void onError() {
                processError();
            }
        });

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

        //mark this page request as pending
        mPendingRequests.add(iPage);
        // The offset is the page times the page size, e.g. page 3 with size 10 starts at 30.
        SelreRelServerProxy.getInstance().getChannels(iPage * mPageSize, mPageSize, "partial", new SelreRelServerProxy.OnExperienceArrayResult() {
            @Override
            public void onResult(Experience[] result, ResultMetadata meta) {
                processResult((ChannelExperience[]) result, meta, sideloadChannel != null);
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

    /**
     * Linear scan; the first id that compares equal wins, and null is returned when none matches.
     */
    public ChannelExperience getById(String channelId) {
        boolean iFoundChannel = false;
        ChannelExperience channel = null;
        int nSize = size();
        for (int i = 0; (i < nSize) && !iFoundChannel; i++) {
            channel = get(i);
            if (channel != null && channel.getId().compareTo(channelId) == 0) {
                iFoundChannel = true;
            }
        }

        return iFoundChannel ? channel : null;
    }


    /**
     * The sideload channel is appended after the reserved placeholders, so it sits at index
     * meta.total or later. It is added once, checked with equals, and lies outside the range
     * reported to observers.
     */
    protected void processResult(ChannelExperience[] result, ResultMetadata meta, boolean isAddSideloadChannel) {
        //special processing for sideload channel only if it is not yet in cache, will always add in the end
        if (isAddSideloadChannel == false) {
            super.processResult(result, meta);
        } else {
            if (mIsInitialRequest) {
                // Update the max size of the array, perform once per array
                reserveWithPlaceholders(meta.total);
                mIsInitialRequest = false;
            }

            int start = meta.start;
            for (int i = 0; i < meta.count; i++) {
                // Assign to the array
                set(start + i, result[i]);
            }
            //add if needed
            if (!contains(sideloadChannel)) {
                add(sideloadChannel);
            }
            // Notify observers that data has changed
            triggerChangeObservers(start, meta.count);
        }
    }

    public void setSideloadChannel(ChannelExperience sideloadChannel) {
        this.sideloadChannel = sideloadChannel;
    }
}
