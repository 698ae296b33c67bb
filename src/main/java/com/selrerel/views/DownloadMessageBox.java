package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.R;
import com.selrerel.uicontrols.ProgressView;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

/**
 * This version of MessageBox has a progress bar and number value, as used in
 * the download MessageBox.
 *
 */
public class DownloadMessageBox extends MessageBox {
    private ProgressView progressView = null;
    /**
     * -1 means no download bound to the box; handleButton2 resets it.
     */
    private long downloadID = -1;

    public DownloadMessageBox(GVRContext context, JsonObject vjson) {
        super(context, vjson);

        init();
    }

    public static DownloadMessageBox createInstance(GVRContext context) {
        // The asset must construct this class, or the cast throws ClassCastException.
        return (DownloadMessageBox) ViewFactory.loadFromAssetFile(context,
                "views/DownloadMessageBox.aquino");
    }

    /**
     * Initializes the base message box and looks up the progress view.
     */
    @Override
    protected void init() {
        super.init();

        progressView = (ProgressView) findChildByName("downloadProgress");
    }

    /**
     * Displays the message box.
     *
     * @param title   the window title
     * @param message the message to display
     * @param button1 the text for button1
     * @param button2 the text for button2
     * @param client  class that will handle button clicks
     */
    public void Show(String title, String message, String button1,
                     String button2, MessageBox.MessageBoxClient client) {
        // Always INFORMATION style. The progress and pending title are reset on each show because
        // the instance is reused.
        super.Show(MessageBoxStyle.INFORMATION, title, message, button1,
                button2, client);

        // setup the progress
        progressView.setProgress(0);
        progressView.setMaxValue(1);

        // get ready for loaded title
        mTitle.setText(getGVRContext().getContext().getString(
                R.string.dialog_dl_pending_title));
    }

    /**
     * prepare: The object is created it then re-populated with different values
     * as needed for each instance that is shown.
     *
     * @param title   the title
     * @param message the message
     * @param button1 the button1
     * @param button2 the button2
     */
    public void prepare(String title, String message, String button1,
                        String button2, MessageBox.MessageBoxClient client) {
        // Only refills the text, client, icon and colour; it does not show the box.
        mTitle.setText(title);
        mText.setText(message);
        mButton1.setText(button1);
        mButton2.setText(button2);
        mClient = client;
        int color = getGVRContext().getContext().getColor(
                R.color.information_color);
        mIcon.setImage(R.drawable.dlog_ic_notice);
        mTitle.setTextColor(color);
    }

    /**
     * used to swap out the title.
     *
     * @param title
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * Base implementation of click processing for button1
     */
    @Override
    protected void handleButton1() {
        super.handleButton1();
    }

    /**
     * Base implementation of click processing for button2
     */
    @Override
    protected void handleButton2() {
        // Cleared before the base handling runs.
        downloadID = -1;

        super.handleButton2();
    }

    public void setDownloadID(long downloadID) {
        this.downloadID = downloadID;
    }

    public long getDownloadID() {
        return downloadID;
    }

    /**
     * once progress is above zero, change the title to "downloading"
     *
     * @param complete
     */
    public void setProgress(long complete) {
        // A value of 0 keeps the pending title; the first positive value switches it to
        // downloading.
        if (complete > 0) {
            mTitle.setText(getGVRContext().getContext().getString(
                    R.string.dialog_dl_downloading_title));
        }
        progressView.setProgress(complete);
    }

    public void setMaxValue(long maxValue) {
        progressView.setMaxValue(maxValue);
    }

    public void setProgressComplete() {
        progressView.setProgressComplete();
    }
}
