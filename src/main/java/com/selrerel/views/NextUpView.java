/*
 * Continuous-play panel that previews the next experience with its name, a landscape thumbnail and
 * a countdown. The owner feeds each tick to updateCountdown and registers skip and cancel
 * listeners. Hovering the combined countdown button swaps the countdown number for a cancel label,
 * and clicking it marks the timer cancelled, stops the swapping and forwards the click to the
 * cancel listener. Thumbnails arrive asynchronously from AssetManager and are applied on the GL
 * thread.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.Configuration;
import com.selrerel.androidclient.R;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ThumbnailAsset;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRTexture;

public class NextUpView extends ImageView
{
    private View mLikeButton;
    private View mShareButton;

    private ImageView mThumbnail;
    private TextView mDescription;
    private TextView mCountdownText;
    /**
     * Starts at the configured countdown length and is shown in the label until updateCountdown
     * replaces it.
     */
    private int countdownTime = Configuration.CONTINUOUS_PLAY_COUNTDOWN_TIME;
    private ButtonView mCountdownButton;
    private View mCountdownCancel;
    private ButtonView.OnClickListener mCancelListener;
    /**
     * Once set by a cancel click it stays true, so later updateCountdown calls store the time but
     * leave the label unchanged.
     */
    private boolean mTimerCancelled = false;

    public NextUpView(GVRContext gvrContext, JsonObject jsonObject)
    {
        super(gvrContext, jsonObject);

        mThumbnail = (ImageView) findChildByName("nextUpThumb");
        mDescription = (TextView) findChildByName("nextUpDescription");
        mDescription.enableEllipsize(2);

        mCountdownText = (TextView) findChildByName("nextUpCountdownText");
        mCountdownCancel = findChildByName("nextUpCountdownCancel");
        // The cancel label starts disabled; the hover listeners below toggle it against the
        // countdown text.
        if (mCountdownCancel != null)
            mCountdownCancel.setEnable(false);

        mCountdownButton = (ButtonView) findChildByName("nextUpCancelAndCountdownButton");
        if (mCountdownButton != null)
        {
            mCountdownButton.setOnEnterListener(new OnEnterListener()
            {
                @Override
                public void onEnter(View view)
                {
                    mCountdownCancel.setEnable(true);
                    mCountdownText.setEnable(false);
                }
            });
            mCountdownButton.setOnLeaveListener(new OnLeaveListener()
            {
                @Override
                public void onLeave(View view)
                {
                    mCountdownCancel.setEnable(false);
                    mCountdownText.setEnable(true);
                }
            });
            mCountdownButton.setOnClickListener(new ButtonView.OnClickListener()
            {
                @Override
                public void onClick(ButtonView button)
                {
                    mTimerCancelled = true;
                    // Stop swapping the cancel and countdown labels on hover
                    mCountdownButton.setOnEnterListener(null);
                    mCountdownButton.setOnLeaveListener(null);
                    // The cancel listener is read at click time, so setOnCancelListener may be
                    // called after construction.
                    if (mCancelListener != null)
                        mCancelListener.onClick(button);
                }
            });
        }
        mCountdownText.setText(Integer.toString(countdownTime));

        mShareButton = findChildByName("nextUpShare");
        mLikeButton = findChildByName("nextUpLike");
    }

    public void setExperience(Experience nextExp)
    {
        if (nextExp != null)
        {
            mDescription.setText(nextExp.getName());
            // Only a landscape thumbnail is used; when none exists, the previous image stays.
            ThumbnailAsset asset = nextExp.findThumbnailAssetForAspectRatio(Experience.ThumbnailAspectRatio.LANDSCAPE);
            if (asset != null)
            {
                AssetManager.getInstance().getTextureForUrl(getGVRContext(), asset.getUrl(), new AssetManager.AssetManagerClient()
                {
                    @Override
                    public void onAssetReady(Object request, Object asset)
                    {
                        GVRTexture texture = (GVRTexture) asset;
                        // The material is changed inside runOnGlThread rather than directly in the
                        // asset callback.
                        getGVRContext().runOnGlThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mThumbnail.getRenderData().getMaterial().setMainTexture(texture);
                            }
                        });
                    }

                    // Progress and failure are ignored, so a failed download leaves the current
                    // thumbnail in place.
                    @Override
                    public void onAssetProgress(int bytesRead, int totalToRead)
                    {
                    }

                    @Override
                    public void onAssetRequestFailure(Object request)
                    {
                    }
                });
            }
        }
        else
        {
            // A null experience shows the bundled default landscape image and leaves the
            // description unchanged.
            mThumbnail.setImage(R.drawable.default_media_landscape);
        }

    }

    @Override
    public void onAppear()
    {
        super.onAppear();
    }

    @Override
    public void onDisappear()
    {
        super.onDisappear();
    }

    public void updateCountdown(int curTime)
    {
        this.countdownTime = curTime;
        // For example, cancelling at 3 and then receiving 2 and 1 leaves the label at 3 while
        // countdownTime ends at 1.
        if (!mTimerCancelled)
            mCountdownText.setText(Integer.toString(countdownTime));
    }

    public void setOnSkipClickListener(ButtonView.OnClickListener listener)
    {
        // The skip button is looked up on each call; if there is no such child, the listener is
        // dropped without notice.
        ButtonView skipButton = (ButtonView) findChildByName("nextUpSkipNow");
        if (skipButton != null)
            skipButton.setOnClickListener(listener);
    }

    public void setOnCancelListener(ButtonView.OnClickListener listener)
    {
        mCancelListener = listener;
    }
}
