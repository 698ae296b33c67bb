/*
 * Supplies ChannelsCarouselCellView cells for a channel list shown in a reordered sequence. It
 * tracks one selected cell and can prefetch each channel's NVM asset into the download cache.
 * setChannels builds mSortedIndexes, mapping carousel positions to channel list indexes, together
 * with the channel ids in that order. getViewAt and updateViewIfNeeded both read channels through
 * that map. Selection is kept as mSelectedIndex, a carousel position, plus mCurrentSelection, the
 * cell showing it; getViewAt links them and recycling unlinks them. Preloading runs only after
 * enableNvmPreloading(true) and skips null, default and already cached URLs.
 */
package com.selrerel.views;

import android.util.Log;

import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.DownloadCache;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.ChannelExperience;
import com.selrerel.serverapi.ExperienceAsset;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.CarouselViewDataSource;

import java.util.ArrayList;

import org.gearvrf.GVRContext;

public class ChannelsCarouselDataSource extends CarouselViewDataSource {


    final int mPageSize = 9;
    ArrayList<ChannelExperience> mChannels = null;
    private ChannelsCarouselCellView mCurrentSelection = null;
    private int mSelectedIndex = -1;
    private ButtonView.OnClickListener mOnClickListener;
    /**
     * Channel ids in carousel order, with null for a null channel. getCurrentChannelIds returns
     * this same list.
     */
    ArrayList<String> mCurrentChannelKeys = new ArrayList<String>();

    /**
     * Carousel position to index in mChannels; it has the same size as mChannels.
     */
    ArrayList<Integer> mSortedIndexes = new ArrayList<Integer>();

    public void setChannels(ArrayList<ChannelExperience> channels) {
        ArrayList<Integer> skippedIndexes = new ArrayList<Integer>();
        mSortedIndexes.clear();

        // index 0 and odd indexes come first, the other even indexes follow in reverse order
        for(int i = 0; i < channels.size(); i++) {
            if(i == 0 || (i % 2) != 0) {
                mSortedIndexes.add(i);
            } else {
                // Inserting at the front reverses the skipped indexes. For 6 channels, the first
                // pass gives 0, 1, 3, 5 and the skipped list becomes 4, 2, so the order is 0, 1,
                // 3, 5, 4, 2.
                skippedIndexes.add(0,i);
            }
        }

        mSortedIndexes.addAll(skippedIndexes);

        mChannels = channels;
        mCurrentChannelKeys.clear();
        for(int i : mSortedIndexes) {
            ChannelExperience channel = mChannels.get(i);
            if(channel != null) {
                mCurrentChannelKeys.add(channel.getId());
            } else {
                mCurrentChannelKeys.add(null);
            }
        }
        // Listeners are notified only after both lists are rebuilt.
        triggerDatasetChangedEvent();
    }

    /**
     * Off by default; enableNvmPreloading switches it.
     */
    boolean mEnableNVMPreloading = false;
    boolean mEnableNVMPreparsing = false; // currently not parsing

    public boolean isNVMPreloadingEnabled() {
        return mEnableNVMPreloading;
    }

    public void enableNvmPreloading(boolean enable) {
        mEnableNVMPreloading = enable;
    }

    public ArrayList<String> getCurrentChannelIds() {
        return mCurrentChannelKeys;
    }

    public int getCount() {
        if (mChannels == null) {
            return 0;
        }
        return mChannels.size();
    }

    public void updateViewIfNeeded(CarouselView carouselView, CarouselCellView cellViewIn) {

        ChannelsCarouselCellView cellView = (ChannelsCarouselCellView) cellViewIn;
        // "index" is the carousel position. Since mSortedIndexes matches mChannels in size, the
        // bounds check below guards both lookups.
        int cellIndex = (Integer) cellViewIn.getUserData("index");
        int sortedIndex = -1;
        ChannelExperience channel = null;
        if(cellIndex < mChannels.size()) {
            sortedIndex = mSortedIndexes.get(cellIndex);
            channel = mChannels.get(sortedIndex);
        }

        // The cell is rebound only when it has no experience or shows a different channel id.
        if (cellView.getChannelView().getExperience() == null ||
                channel != null && !cellView.getChannelView().getExperience().getId().equals(channel.getId())) {
            if(channel != null) {
                cellView.getChannelView().setExperience(channel);

                if(mEnableNVMPreloading) {
                    ExperienceAsset asset = channel.findChannelNvmAsset();
                    if (asset != null) {
                        final String channelId = channel.getId();
                        // Here the preload is queued on the framework thread, while getViewAt
                        // calls preloadNvm directly.
                        cellView.getGVRContext().runOnTheFrameworkThread(new Runnable() {
                            public void run() {
                                preloadNvm(channelId, asset.getUrl(), cellView.getGVRContext());
                            }
                        });
                    }
                }

            }
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
    }

    @Override
    public void addViewToBeRecycled(CarouselCellView view) {

        if(view == mCurrentSelection) {
            ((ChannelsCarouselCellView)view).getChannelView().setIsSelected(false);
            mCurrentSelection = null;
        }
        super.addViewToBeRecycled(view);
    }

    public CarouselCellView getViewAt(CarouselView carouselView, int position) {

        // Past the end, sortedIndex stays -1 and channel stays null. The cell is still returned,
        // but without an experience or user interaction.
        int sortedIndex = -1;
        ChannelExperience channel = null;
        if(position < mChannels.size()) {
            sortedIndex = mSortedIndexes.get(position);
            channel = mChannels.get(sortedIndex);
        }

        ChannelsCarouselCellView cellView = (ChannelsCarouselCellView) this.dequeueViewToBeRecycled();
        if (cellView == null) {
            cellView = new ChannelsCarouselCellView(carouselView.getGVRContext());
        }
        // Selection uses the position, "index"; "sorted_index" records the channel list index.
        cellView.addUserdata("index", position);
        cellView.addUserdata("sorted_index", sortedIndex);
        // A new listener replaces the one from the cell's previous use. It takes the button's
        // parent as the cell and selects it before passing the click on.
        cellView.getChannelView().setOnClickListener(new ButtonView.OnClickListener() {
            public void onClick(ButtonView buttonView) {
                setSelectedItem((ChannelsCarouselCellView) buttonView.getParent());
                if(mOnClickListener != null) {
                    mOnClickListener.onClick(buttonView);
                }
            }
        });

        if (channel != null) {
            cellView.getChannelView().setExperience(channel);

            // Selection is matched by carousel position, not by channel index.
            if(mSelectedIndex == position) {
                mCurrentSelection = cellView;
                cellView.getChannelView().setIsSelected(true);
            } else {
                cellView.getChannelView().setIsSelected(false);
            }
            ExperienceManager.getInstance().getExperiencesForChannel(channel.getId()).size();

            if(mEnableNVMPreloading) {
                ExperienceAsset asset = channel.findChannelNvmAsset();
                if (asset != null) {
                    preloadNvm(channel.getId(), asset.getUrl(), carouselView.getGVRContext());
                }
            }
            cellView.setUserInteractionEnabled(true);

        }
        return cellView;
    }


    /**
     * Null is accepted: it clears the selection and sets mSelectedIndex to -1.
     */
    public void setSelectedItem(ChannelsCarouselCellView selectedItem) {

        if(mCurrentSelection != selectedItem) {
            if(mCurrentSelection != null) {
                mCurrentSelection.getChannelView().setIsSelected(false);
            }

            mCurrentSelection = selectedItem;
            if( mCurrentSelection != null) {
                mCurrentSelection.getChannelView().setIsSelected(true);
                mSelectedIndex = (Integer) mCurrentSelection.getUserData("index");
            } else {
                mSelectedIndex = -1;
            }

        }
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * Returns without downloading for a null URL, the default NVM URL, or a file already in the
     * cache.
     */
    private void preloadNvm(final String experienceID, String nvmUrl, final GVRContext gvrContext) {

        if(nvmUrl == null) {
            return;
        }
        if(nvmUrl.equals(AssetManager.DEFAULT_NVM_URL)) {
            return;
        }
        if(DownloadCache.getInstance().isFileCached(nvmUrl)) {
            return;
        }
        // The download is asynchronous. Success logs and, if preparsing is on, asks AssetManager
        // for the model. Failure is reported to analytics.
        DownloadCache.getInstance().getFileForUrl(nvmUrl, new DownloadCache.DownloadHandler() {
            public void onDownloadSuccessful(String assetUrl, String localFileName) {
                Log.d("FAB", "Finished caching " + assetUrl);

                // Preparsing is off unless mEnableNVMPreparsing is set, and its callbacks only
                // log.
                if(mEnableNVMPreparsing) {
                    AssetManager assetManager = AssetManager.getInstance();
                    assetManager.getNVMModelForUrl(gvrContext, experienceID, assetUrl, new AssetManager.AssetManagerClient() {
                        public void onAssetReady(Object requester, Object data) {
                            Log.d("FAB", "Finished parsing " + requester);
                        }

                        public void onAssetProgress(int bytesDownloaded, int totalBytes) {

                        }

                        public void onAssetRequestFailure(Object requester) {

                        }


                    });
                }
            }

            @Override
            public void onDownloadFailed(String assetUrl, String reason) {
                AnalyticsServerProxy serverProxy = AnalyticsServerProxy.getInstance();
                // If there is no analytics proxy, the failure goes unreported.
                if (serverProxy != null) {

                        serverProxy.sendGeneralClientError(experienceID, "Failed to download asset", assetUrl);
                }
            }

            @Override
            public void onDownloadProgress(int bytes, int totalBytes) {

            }
        });
    }

    public void setOnItemClickedListener(ButtonView.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
