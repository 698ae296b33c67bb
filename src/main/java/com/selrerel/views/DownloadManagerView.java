package com.selrerel.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;
import com.selrerel.Platform;
import com.selrerel.androidclient.AndroidClientActivity;
import com.selrerel.androidclient.DLManifestManager;
import com.selrerel.androidclient.DownloadExperience;
import com.selrerel.androidclient.MovieDownloader;
import com.selrerel.androidclient.MoviePlayerScene;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.RootScene;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.Experience;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.CheckBoxView;
import com.selrerel.uicontrols.MemoryStatusView;
import com.selrerel.uicontrols.ProgressView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.gearvrf.GVRContext;

/**
 * The controller for the download manager. This provides the
 * interface to Download Manager.
 *
 */
public class DownloadManagerView extends View implements ButtonView.OnClickListener, MovieDownloader.OnDownloadListener,
        CarouselView.OnScrollStarted, CarouselView.OnScrollFinished, CarouselView.OnItemPositionChangedListener,
        CarouselView.OnBounced, CarouselView.OnScrolledOfflimits, MessageBox.MessageBoxClient {

    /**
     * Page identifier sent with every analytics tap from this view and passed to the movie player
     * scene it launches.
     */
    public static final String PAGEID = "manage_downloads";

    BarrierAnimationView leftBarrierAnimation = null;
    BarrierAnimationView rightBarrierAnimation = null;

    private DownloadExperience currentDLExperience = null;

    // the carousel view itself
    private CarouselView scrollView;

    // the storage bar
    private MemoryStatusView freespaceProgressBar;

    // the free space string
    private TextView freespaceText;

    // the carousel view click listener
    public ScrollViewClickListener scrollViewClickListener;

    // thumbnail region
    private View thumbSelection;
    private ProgressView thumbnailProgressBar;
    private TextView experienceTitleText;
    private TextView percentCompleteText;
    private TextButtonView viewNowButton;
    private TextButtonView deleteButton;

    // wifi only DL option
    private CheckBoxView wifiOnlyCheckBox;

    private ArrayList<Experience> downloadExperienceList;
    private ArrayList<DownloadExperience> downloadList;
    private HashMap<Long, Experience> experienceMap;

    /**
     * Set once in onWillAppear and never cleared in this class, so downloader listeners are
     * reconnected only on the first appearance of this view.
     */
    private boolean listenersConnected = false;

    private DLManifestManager manifestManager = null;
    public static final String PREFKEY_WIFIONLY = "DownloadWifiOnly";

    private MovieDownloader movieDownloader;

    // source for the carousel cells
    private DownloadExperienceDataSource dataSource = new DownloadExperienceDataSource();

    private View noDownloadsPane;

    /**
     * Holds the last dialog shown; onButton2Clicked acts only when the callback comes from this
     * same instance.
     */
    private MessageBox cancelBox = null;

    private ChannelBrowseView channelBrowseView = null;

    /**
     * Instantiates a new download manager view.
     *
     * @param context the context
     * @param vjson   the vjson
     */
    public DownloadManagerView(GVRContext context, JsonObject vjson) {
        super(context, vjson);

        // set the label for the storage bar
        TextView txt = (TextView) findChildByName("storageBarLabel");
        txt.setText(Platform.getDeviceDisplayName());

        // storage progress and amount
        freespaceProgressBar = (MemoryStatusView) findChildByName("freeSpaceProgressBar");
        freespaceText = (TextView) findChildByName("freeSpaceText");

        noDownloadsPane = findChildByName("noDownloadsView");

        // set a handler for our carousel
        scrollViewClickListener = new ScrollViewClickListener();

        dataSource.setOnItemClickedListener(scrollViewClickListener);

        // the Carousel view itself
        scrollView = (CarouselView) findChildByName("scrollView");

        scrollView.setDataSource(dataSource);

        // No wrap-around, so scrolling past either end raises the bounce and off-limits callbacks
        // that drive the barrier animations.
        scrollView.setCyclesThrough(false);
        scrollView.setScrollLimit(1);
        // set the pagination size to the number of thumbnails on the screen
        scrollView.enablePagination(1);
        scrollView.setOnScrollStartedListener(this);
        scrollView.setOnScrollFinishedListener(this);
        scrollView.setOnItemPositionChangeListener(this);
        scrollView.setOnBounceListener(this);
        scrollView.setOnScrolledOffLimitsListener(this);
        scrollView.setOnBounceListener(this);
        leftBarrierAnimation = (BarrierAnimationView) findChildByName("leftBarrierAnimation");
        rightBarrierAnimation = (BarrierAnimationView) findChildByName("rightBarrierAnimation");

        // -- thumbnail region
        thumbSelection = findChildByName("thumbSelection");

        // download progress bars
        thumbnailProgressBar = (ProgressView) findChildByName("thumbnailProgressBar");
        // Starts at 0 of 1 so the bar reads empty until real byte counts arrive.
        thumbnailProgressBar.setProgress(0);
        thumbnailProgressBar.setMaxValue(1);

        experienceTitleText = (TextView) findChildByName("experienceTitle");
        experienceTitleText.setEnabled(false);
        percentCompleteText = (TextView) findChildByName("percentComplete");
        percentCompleteText.setEnabled(false);
        viewNowButton = (TextButtonView) findChildByName("viewNowButton");
        viewNowButton.setOnClickListener(this);
        deleteButton = (TextButtonView) findChildByName("deleteButton");
        deleteButton.setOnClickListener(this);

        // Wifi only option
        wifiOnlyCheckBox = (CheckBoxView) findChildByName("downloadWifiOnly");
        wifiOnlyCheckBox.setOnClickListener(this);

        // hide until thumbnails load
        hideScrollPane();

        // get a hold of the downloader
        movieDownloader = ((AndroidClientActivity) getGVRContext().getActivity()).getMovieDownloader();

        manifestManager = ((AndroidClientActivity) getGVRContext().getActivity()).getManifestManager();
    }

    @Override
    public void onWillAppear() {
        super.onWillAppear();
        ((RootScene) getScene()).showTopLeftBackButton();

        // where's the free space at?
        freespaceProgressBar.getStorageValues();
        freespaceProgressBar.updateStorageData();

        // percent free
        int percentFree = (int) (freespaceProgressBar.getPercentAvail() * 100f);
        // The int cast truncates, e.g. 0.437 available shows "43% Free".
        freespaceText.setText(percentFree + "% Free");

        // get the wifi_only setting
        String prefsKey = getGVRContext().getContext().getString(R.string.preference_file_key);
        Context context = getGVRContext().getContext();
        SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        // Defaults to true, so wifi-only is on until the user unchecks it.
        boolean downloadWifiOnly = prefs.getBoolean(DownloadManagerView.PREFKEY_WIFIONLY, true);
        wifiOnlyCheckBox.setChecked(downloadWifiOnly);

        refreshManifest();  // fill downloadList from manifest

        // re-attach listeners
        if (!listenersConnected) {
            // Guarded by listenersConnected so this runs once, before populateThumbnails registers
            // per-item listeners.
            movieDownloader.reconnectListeners(this);
            listenersConnected = true;
        }

        populateThumbnails();   // fill in thumbnails from downloadList
    }

    @Override
    public void onWillDisappear() {
        super.onWillDisappear();
        ((RootScene) getScene()).hideTopLeftBackButton();
    }

    /**
     * Read the manifest and take its contents, most recently added download first,
     * as the downloadList. If there are any downloads, fill the experience array
     * and show the scroll pane.
     */
    private void refreshManifest() {
        // Re-read first so the list reflects removals made by onButton2Clicked. An empty manifest
        // leaves the pane as it is; refreshExperienceFields hides it.
        manifestManager.readManifest();
        downloadList = manifestManager.getReverseArrayList();

        if (downloadList.size() > 0) {
            fillExperienceArray(downloadList);

            showScrollPane();
        }
    }

    /**
     * Helper function: hide the scroll view panel and associated controls
     */
    private void hideScrollPane() {
        // Removed from the scene graph rather than just disabled; showScrollPane must add back the
        // same set of objects.
        removeChildObject(scrollView);
        removeChildObject(thumbSelection);
        removeChildObject(thumbnailProgressBar);
        removeChildObject(experienceTitleText);
        removeChildObject(percentCompleteText);

        noDownloadsPane.setEnable(true);

        // disable downloads view buttons
        viewNowButton.setEnabled(false);
        deleteButton.setEnabled(false);
    }

    /**
     * Helper function: show the scroll view panel and associated controls
     */
    private void showScrollPane() {
        noDownloadsPane.setEnable(false);

        addChildObject(scrollView);
        addChildObject(thumbSelection);
        addChildObject(thumbnailProgressBar);
        addChildObject(experienceTitleText);
        addChildObject(percentCompleteText);

        viewNowButton.setEnabled(true);
        deleteButton.setEnabled(true);
    }

    /**
     * Set up our DownloadExperience array and repopulate GUI elements.
     *
     * @param experienceList the experience list
     */
    public void setExperiences(ArrayList<DownloadExperience> experienceList) {

        // set our member
        downloadList = experienceList;

        fillExperienceArray(downloadList);
        // Selection is reset before the new list is set. The field refresh is deferred to the GL
        // thread so it runs after the carousel is rebuilt.
        dataSource.setSelectedIndex(0);
        dataSource.setExperiences(experienceList);

        // clear any existing channels
        scrollView.clear();
        scrollView.refresh();

        // refresh thumb info
        getGVRContext().runOnGlThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              refreshExperienceFields();
                                          }
                                      }
        );
    }

    /**
     * Copy Experience objects from the downloadList into experienceList - create the array if needed
     *
     * @param experienceList
     */
    private void fillExperienceArray(ArrayList<DownloadExperience> experienceList) {
        // Created only on the first call, sized to the incoming list; later calls refill the same
        // list.
        if (downloadExperienceList == null) {
            downloadExperienceList = new ArrayList<Experience>(experienceList.size());
        }
        downloadExperienceList.clear();
        for (DownloadExperience downloadExperience : experienceList) {
            downloadExperienceList.add(downloadExperience.getExperience());
        }
    }

    /**
     * Fill the scroll view with the downloadList elements and refresh the first item
     */
    private void populateThumbnails() {

        // set downloadList index back to 0
        dataSource.setSelectedIndex(0);

        // Reset our data source
        dataSource.setExperiences(downloadList);

        // clear any existing channels
        scrollView.clear();

        scrollView.refresh();

        getGVRContext().runOnGlThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              // fill the metadata for the first experience
                                              refreshExperienceFields();
                                          }
                                      }
        );
    }

    /**
     * Helper function: update the cell if the currentDLExperience download completed
     */
    private void setDownloadComplete() {
        // ARGB green for finished items; unfinished ones use the blue set in
        // refreshExperienceFields and setThumbnailProgress.
        percentCompleteText.setTextColor(0xFF22AA22);
        String complete = getGVRContext().getContext().getString(R.string.on_device_caps);
        percentCompleteText.setText(complete);
        viewNowButton.setEnabled(true);
        String deleteLabel = getGVRContext().getContext().getString(R.string.delete_button);
        deleteButton.setText(deleteLabel);
        // Finished items show no bar; refreshExperienceFields adds it back for unfinished ones.
        removeChildObject(thumbnailProgressBar);
    }

    /**
     * Refresh the text elements with currentDLExperience experience info
     */
    private void refreshExperienceFields() {

        // nothing left, e.g. after the last download was deleted
        if (downloadList.size() <= 0) {
            // Returns before getCurrentSelection, which needs a non-empty list.
            hideScrollPane();
            return;
        }

        // get the download state of the currently selected channel
        DownloadExperience downloadExperience = dataSource.getCurrentSelection();
        currentDLExperience = downloadExperience;

        experienceTitleText.setText(downloadExperience.getExperienceTitle());

        // state 2 is a complete download
        if (downloadExperience.getDownloadState() == DownloadExperience.DL_COMPLETE) setDownloadComplete();

        else {
            // Unfinished items get the blue text and the progress bar back, undoing
            // setDownloadComplete from a previously selected item.
            percentCompleteText.setTextColor(0xFF32B4E6);
            addChildObject(thumbnailProgressBar);

            // download pending, show it
            if (downloadExperience.getDownloadRequestID() == -1) {
                // A request ID of -1 means not yet queued. Completed downloads also carry -1, but
                // the state check above catches them first.
                String pending = getGVRContext().getContext().getString(R.string.pending_caps);
                percentCompleteText.setText(pending);
                thumbnailProgressBar.setMaxValue(1);
                thumbnailProgressBar.setProgress(0);
            }
            // in progress
            else {
                setThumbnailProgress(downloadExperience.getCurrentProgress(), downloadExperience.getTotalBytes());
            }

            // update the GUI
            viewNowButton.setEnabled(false);
            String cancel = getGVRContext().getContext().getString(R.string.button_cancel_download);
            deleteButton.setText(cancel);
            // Only a positive ID is stored; otherwise the item keeps the ID it had.
            long id = movieDownloader.addListener(downloadExperience.getDownloadURL(), this);
            // got a valid ID, remember it
            if (id > 0) {
                downloadExperience.setDownloadRequestID(id);
            }
        }
    }

    /**
     * Custom implementation of onBackPressed, capture analytics via triggered button
     *
     * @return
     */
    @Override
    public boolean onBackPressed() {
        // The base result is returned unchanged; the analytics tap is sent either way.
        boolean retval = super.onBackPressed();
        AnalyticsServerProxy.getInstance().sendUIButtonTap("hard_back_button", PAGEID);
        return retval;
    }

    /*
    * implements onClick interface used by viewNowButton, wifiOnlyCheckBox, and deleteButton
    * (non-Javadoc)
    * @see com.selrerel.uicontrols.ButtonView.OnClickListener#onClick(com.selrerel.uicontrols.ButtonView)
    */
    @Override
    public void onClick(ButtonView button) {

         /*
         * if we're in download progress mode, ask if they want to cancel the download
         * if not, ask if they want to delete the download
         */
        if (button == deleteButton) {

            // dialog is only the analytics name of the prompt shown.
            String title, text, button1, button2, dialog;

            // finished, ask to delete
            if (dataSource.getCurrentSelection().getDownloadState() == DownloadExperience.DL_COMPLETE) {
                // Deleting a finished item uses the default layout; cancelling uses the wider
                // layout.
                cancelBox = MessageBox.createInstance(getGVRContext());
                title = getGVRContext().getContext().getString(R.string.dialog_dl_deletemedia_title);
                text = getGVRContext().getContext().getString(R.string.dialog_dl_deletemedia_text);
                button1 = getGVRContext().getContext().getString(R.string.button_uppercase_delete);
                button2 = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
                dialog = "delete";
            }
            // downloading, ask to stop
            else {
                cancelBox = MessageBox.createInstance(getGVRContext(), "views/MessageBox_B2Wide.aquino");
                title = getGVRContext().getContext().getString(R.string.dialog_dl_cancel_title);
                text = getGVRContext().getContext().getString(R.string.dialog_dl_cancel_text);
                button1 = getGVRContext().getContext().getString(R.string.button_uppercase_cancel_download);
                button2 = getGVRContext().getContext().getString(R.string.button_uppercase_continue);
                dialog = "cancel_download";
            }
            // The labels are passed swapped: the delete or cancel-download label lands in the
            // second slot. The destructive choice therefore arrives in onButton2Clicked, and the
            // "keep" choice in the unused onButton1Clicked.
            cancelBox.Show(MessageBox.MessageBoxStyle.QUERY, title, text, button2, button1, this);
            AnalyticsServerProxy.getInstance().sendUIButtonTap(dialog, PAGEID);
        }

        // Each branch compares identity with a single control, so at most one runs per click.
        if (button == viewNowButton) {
            // get the object
            DownloadExperience downloadExperience = dataSource.getCurrentSelection();

            // disable the current scene before launching the player
            SceneManager.getCurrentScene().getRootNode().setEnable(false);

            // Captured as final for the runnable. The root node is disabled before the player
            // scene is built and pushed on the framework thread.
            final Experience playExperience = downloadExperience.getExperience();
            getGVRContext().runOnTheFrameworkThread(new Runnable() {
                @Override
                public void run() {
                    MoviePlayerScene player = new MoviePlayerScene(getGVRContext(), DownloadManagerView.PAGEID);
                    player.setUsesPlaybackControls(true);
                    player.setExperience(playExperience);
                    player.setStreamType("download");
                    DownloadManagerView.this.pushScene(player);
                }
            });
            AnalyticsServerProxy.getInstance().sendUIButtonTap("view_now", PAGEID);
        }

        // the wifi only checkbox
        if (button == wifiOnlyCheckBox) {
            // Read after the click, so this is the new state. commit writes synchronously;
            // onWillAppear reads the value back.
            boolean checked = wifiOnlyCheckBox.isChecked();
            String prefsKey = getGVRContext().getContext().getString(R.string.preference_file_key);
            Context context = getGVRContext().getContext();
            SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFKEY_WIFIONLY, checked);
            editor.commit();
            AnalyticsServerProxy.getInstance().sendUIButtonTap("wifi_only", PAGEID);
        }
    }

    /**
     * Called when we press the dismiss button in the MessageBox dialog
     *
     * @param activity
     */
    @Override
    public void onButton1Clicked(MessageBox activity) {
        // not currently in use
    }

    /**
     * Called when we press the delete media or cancel download button in the MessageBox dialog
     *
     * @param activity
     */
    @Override
    public void onButton2Clicked(MessageBox activity) {
        // Ignores callbacks from any other message box.
        if (activity == cancelBox) {

            // get the object
            DownloadExperience downloadExperience = dataSource.getCurrentSelection();

            // Unfinished items are cancelled in the downloader before removal; finished ones are
            // only removed from the manifest.
            if (downloadExperience.getDownloadState() != DownloadExperience.DL_COMPLETE) {
                // cancel the download
                if (movieDownloader != null)
                    movieDownloader.cancel(downloadExperience.getDownloadRequestID(),
                            downloadExperience.getExperienceID());
                AnalyticsServerProxy.getInstance().sendDownloadDelete(downloadExperience.getExperienceID());
            }
            // the download is complete
            else {
                AnalyticsServerProxy.getInstance().sendDownloadStop(downloadExperience.getExperienceID());
            }
            // remove from manifest and struct
            manifestManager.removeExperience(downloadExperience);

            // repopulate downloadList
            refreshManifest();

            populateThumbnails();
        }
    }

    /**
     * Download listener for our experiences, called when a download finished
     */
    @Override
    public void onDownloadComplete(long downloadID, String fullPath) {

        // prefer the current selection, fall back to the download ID
        DownloadExperience downloadExperience = dataSource.getCurrentSelection();
        // The request ID is used only when nothing is selected.
        if (downloadExperience == null) {
            // just grab it by ID
            downloadExperience = dataSource.getExperienceByRequestID(downloadID);
        }

        // Only finished items are updated. Setting progress to the total makes the percent read
        // 100 if the item is shown again.
        if (downloadExperience != null && downloadExperience.getDownloadState() == DownloadExperience.DL_COMPLETE) {
            // set request ID to -1 to signify we're complete
            downloadExperience.setDownloadRequestID(-1);
            // a complete download MUST update progess to the total size.
            downloadExperience.setCurrentProgress(downloadExperience.getTotalBytes());
            setDownloadComplete();
        }

        // Hide downloading indicator in top action bar if no downloads left.
        if (!((AndroidClientActivity) getGVRContext().getActivity()).getMovieDownloader().isDownloading()) {
            ((AndroidClientActivity) getGVRContext().getActivity()).showDownloadingIndicator(false);
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onOutOfSpace(long downloadID, String fullPath) {
    }

    @Override
    public void onCancel(long downloadID) {
        // Hide downloading indicator in top action bar if no downloads left.
        if (!((AndroidClientActivity) getGVRContext().getActivity()).getMovieDownloader().isDownloading()) {
            ((AndroidClientActivity) getGVRContext().getActivity()).showDownloadingIndicator(false);
        }
    }

    // called by the movie downloader when progress is moving along
    @Override
    public void onProgress(long downloadID, String experienceID,
                           long currentProgress, long totalSize, int bitrate,
                           int progress) {

        DownloadExperience downloadExperience = dataSource.getCurrentSelection();
        // Found by request ID, but only used when the download is not the current selection.
        DownloadExperience progressExperience = dataSource.getExperienceByRequestID(downloadID);

        // our current selection is the progress experience
        if (downloadExperience != null && downloadID == downloadExperience.getDownloadRequestID()) {
            // The selected item updates both its stored values and the on-screen bar.
            downloadExperience.setCurrentProgress(currentProgress);
            downloadExperience.setTotalBytes(totalSize);
            setThumbnailProgress(currentProgress, totalSize);
        }
        // another experience in the list, just record its progress
        else if (progressExperience != null && totalSize > -1) {
            // Background items are recorded only when totalSize is above -1.
            progressExperience.setCurrentProgress(currentProgress);
            progressExperience.setTotalBytes(totalSize);
        }
    }

    // setup the progress view and text based upon submitted progress values
    private void setThumbnailProgress(long currentProgress, long totalSize) {
        // update the progress bar
        thumbnailProgressBar.setMaxValue(totalSize);
        thumbnailProgressBar.setProgress(currentProgress);

        // update the percent complete text element
        float percent = totalSize > 0 ? currentProgress * 1f / (totalSize * 1f) * 100f : 0f;
        percentCompleteText.setTextColor(0xFF32B4E6);
        // The int cast truncates, e.g. 999 of 1000 bytes is 99.9 and shows 99. An unknown size
        // (0 or -1) shows 0, as the bar does.
        String complete = getGVRContext().getContext().getString(R.string.percent_complete, (int) percent);
        percentCompleteText.setText(complete);
    }

    // we don't currently need the download ID to find the item
    @Override
    public void onDownloadIDReceived(long downloadID, String experienceID) {
    }

    /**
     * Sets the scrolled to item as the current selection and refreshes its details
     *
     * @param angle the angle
     */
    @Override
    public void OnScrollFinished(final float angle) {
        // Both barriers fade out once the carousel settles.
        rightBarrierAnimation.startShowing(0f);
        leftBarrierAnimation.startShowing(0f);

        // get the view at the completed scroll angle. this is what's relevant
        final DownloadExperienceCellView view = (DownloadExperienceCellView) scrollView.getItemAtAngle(angle);
        if (view != null) {
            // Selection change and field refresh share one GL-thread runnable, so the fields
            // always match the new selection.
            getGVRContext().runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    // set the finished scrolling as the current item
                    dataSource.setSelectedItem(view);

                    if (view.getBrowseView() != null)
                        view.getBrowseView().getExperience();

                    // go fill in the selection details
                    refreshExperienceFields();
                }
            });
        }
    }

    /**
     * On item position changed.
     *
     * @param carouselView the carousel view
     * @param carouselItem the carousel item
     */
    @Override
    public void OnItemPositionChanged(CarouselView carouselView, CarouselCellView carouselItem) {

        // The cell is updated before the selection check below.
        dataSource.updateViewIfNeeded(carouselView, carouselItem);

        if (carouselItem == dataSource.getCurrentSelectedItem()
                && !(Math.abs(carouselView.getAngleForItem(carouselItem) - carouselView.getCurrentRotation()) > carouselView.getAnglePerItem() / 8)) {
            carouselView.getAnglePerItem();
        }
    }

    /**
     * On bounced left.
     */
    @Override
    public void OnBouncedLeft() {
        leftBarrierAnimation.play();
        // stopper metal pin noise
        SoundManager.getInstance().playSound("Stopper1");
    }

    /**
     * On bounced right.
     */
    @Override
    public void OnBouncedRight() {
        rightBarrierAnimation.play();
        // stopper metal pin noise
        SoundManager.getInstance().playSound("Stopper1");
    }

    /**
     * On off limits.
     *
     * @param inOffset the in offset
     */
    @Override
    public void OnOffLimits(float inOffset) {
        // Offset is scaled by 1/5 and capped at 1, e.g. -2.5 shows the left barrier at 0.5 and 7
        // shows the right at 1.0. The opposite side is reset to 0.
        float fInoffset = Math.abs(inOffset) / 5;

        if (fInoffset > 1.0f)
            fInoffset = 1.0f;

        if (inOffset < 0) {
            leftBarrierAnimation.startShowing(fInoffset);
            rightBarrierAnimation.startShowing(0f);
        } else {
            rightBarrierAnimation.startShowing(fInoffset);
            leftBarrierAnimation.startShowing(0f);
        }
    }

    /**
     * On scrolled off limits.
     *
     * @param inAngle the in angle
     */
    @Override
    public void forceOff(float inAngle) {
        // Only one side is reset: angle 0 or above clears the left barrier, a negative angle
        // clears the right.
        if (inAngle >= 0) {
            leftBarrierAnimation.startShowing(0f);
        } else {
            rightBarrierAnimation.startShowing(0f);
        }
    }

    public void addExperience(Experience exp) {

    }

    /**
     * Scroll view click listener: called when the user taps on a scroll item
     */
    public class ScrollViewClickListener implements ButtonView.OnClickListener {

        @Override
        public void onClick(ButtonView button) {
            Log.i("**--**", "Scroll view click.");

            // Assumes each clickable button's parent is a DownloadExperienceCellView.
            DownloadExperienceCellView cellView = (DownloadExperienceCellView) button.getParent();
            DownloadExperience downloadExperience = cellView.getBrowseView().getExperience();
            // Cells with no experience ignore the tap.
            if (downloadExperience == null) {
                return;
            }

            // tapping on the selected item opens the channel browse view
            if ((currentDLExperience != null) &&
                    (downloadExperience.getExperienceID().equalsIgnoreCase(currentDLExperience.getExperienceID()))) {

                if ((currentDLExperience != null) &&
                        (downloadExperience.getExperienceID().equalsIgnoreCase(currentDLExperience.getExperienceID()))) {
                    launchChannelBrowseView(currentDLExperience.getExperience(), downloadExperienceList);
                }
            }
            // another item, select it
            else {
                // Set at tap time, before the rotation finishes; OnScrollFinished later moves the
                // data source selection. IDs are compared ignoring case.
                currentDLExperience = downloadExperience;
                // rotate the selection widget to this point
                scrollView.rotateToElement(cellView);
            }
        }
    }

    private void launchChannelBrowseView(Experience experience, ArrayList<Experience> libraryList) {

        // Either null aborts with a log entry and no view change.
        if (experience == null || libraryList == null) {
            Log.e("**--**", "Error:trying to launch ChannelBrowseView from DownloadManager with a null experience or an empty experience list.");
            return;
        }

        // Loaded once and reused, with its download button kept disabled.
        if (channelBrowseView == null) {
            channelBrowseView = (ChannelBrowseView) ViewFactory.loadFromAssetFile(getGVRContext(), "views/ChannelBrowseView.aquino");
            channelBrowseView.setDisableDownloadButton(true);
        }

        // The list is set before the initial experience is chosen from it.
        channelBrowseView.setExperiences(libraryList);
        channelBrowseView.setInitialExperience(experience);

        // and make the switch
        pushView(channelBrowseView);
    }

}
