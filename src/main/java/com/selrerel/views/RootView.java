/*
 * Drives the main browsing screen: a carousel of channels whose selection fills a second,
 * non-wrapping carousel with that channel's experiences, plus a background NVM model for each
 * channel. On appear it resolves a deep link from the platform message or the launching intent
 * into a direct experience launch, a channel slug to page in, or the normal path of checking a
 * promotion and then setting up channels. Change callbacks on the channel cache feed
 * refreshChannels, which restores or deep-link-selects a channel, and each selection swaps the
 * observed experience cache and queues the channel's model load after a one-second delay.
 * mCurrentChannelNvm holds the most recently requested model URL and is checked at each
 * asynchronous step, so a load for an older request is dropped. Scene changes from listeners go
 * through runOnGlThread, and taps, swipes and page jumps are reported to analytics.
 */
package com.selrerel.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonObject;
import com.selrerel.Platform;
import com.selrerel.PlatformBase;
import com.selrerel.androidclient.AndroidClientActivity;
import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.MovieDownloader;
import com.selrerel.androidclient.NVMModel;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.CachedArray;
import com.selrerel.serverapi.CachedChannelArray;
import com.selrerel.serverapi.CachedExperienceArray;
import com.selrerel.serverapi.ChannelExperience;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ExperienceAsset;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.serverapi.SelreRelServerProxy;
import com.selrerel.serverapi.VideoAsset;
import com.selrerel.serverapi.serialization.ResultMetadata;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.util.ArrayList;
import java.util.List;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRRenderData;

/**
 * The constructor casts named children of the loaded layout to their expected types, so the layout
 * must contain all of them.
 */
public class RootView extends View {
    private static final String TAG = RootView.class.getSimpleName();

    /**
     * Opacity of the whole view while it is disabled, for example behind the hero dialog or while
     * moving to the background.
     */
    private static final float ALPHA_TRANSPARENCY = 0.2f;

    /**
     * Assigned in onAppear and assigned again lazily in setupChannels if it is still null.
     */
    private ExperienceManager mExperienceManager;

    /**
     * The background model currently attached as a child; it is replaced on the GL thread and
     * detached on a channel change and on disappear.
     */
    private NVMModel mNvmModel = null;

    private ChannelsCarouselDataSource mChannelsDataSource = new ChannelsCarouselDataSource();
    private ChannelContentsDataSource mChannelContentsDataSource = new ChannelContentsDataSource();

    private CarouselView mChannelScrollView;
    private CarouselView mChannelContentsScrollView;
    /**
     * Loaded once from its layout asset on first launch and reused for every later launch.
     */
    ChannelBrowseView mChannelBrowseView = null;

    BarrierAnimationView mLeftBarrierAnimation = null;
    BarrierAnimationView mRightBarrierAnimation = null;

    /**
     * Channel helpers rotate the channel carousel by three cells; contents helpers rotate the
     * experience carousel by one.
     */
    ButtonView mChannelPageLeftHelper = null;
    ButtonView mChannelPageRightHelper = null;
    ButtonView mChannelContentsPageLeftHelper = null;
    ButtonView mChannelContentsPageRightHelper = null;
    /**
     * The experience cache that mChannelContentsObserver is attached to, kept so that the observer
     * can be detached before another channel's cache is observed.
     */
    private CachedExperienceArray mLastPopulatedChannel;

    private ChannelExperience mCurrentChannel = null;
    /**
     * URL of the most recently requested channel NVM; null means nothing is requested, so
     * setCurrentNvm accepts any URL, including the one used before.
     */
    private String mCurrentChannelNvm = null;

    PageIndexControl mPageIndexControl = null;

    /**
     * How the last channel change began: SWIPE on scroll start, PAGE from the page helpers, CLICK
     * from a cell tap. The scroll-finished listener reports only SWIPE and PAGE and then resets to
     * INVALID; clicks are reported directly by onChannelClick.
     */
    private AnalyticsServerProxy.ChannelAction mLastAction = AnalyticsServerProxy.ChannelAction.INVALID;

    /**
     * Set in onAppear for experience links and cleared by launchChannelBrowseView after it sends
     * one DEEP_LINK event.
     */
    boolean mIsExperienceDeepLink = false;
    /**
     * Stays true until refreshChannels finds a channel whose slug matches mChannelDeepLinkSlug;
     * until then every refresh clears and rebuilds the channel carousel.
     */
    boolean mIsResolvingChannelDeepLink = false;
    String mChannelDeepLinkSlug = "";

    /**
     * Reacts only when the changed cache belongs to the current channel. It redraws the visible
     * cells with the appearing animation, then updates the page indicator to the new count while
     * keeping the current page.
     */
    private CachedArray.CachedArrayChangeObserver mChannelContentsObserver = new CachedArray.CachedArrayChangeObserver() {
        @Override
        public void onDataSetChanged(final CachedArray sender, int startIndex, int count) {
            if (((CachedExperienceArray)sender).getChannelId().contentEquals(mCurrentChannel.getId())) {
                getGVRContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        // enable appearing animation before refreshing new objects
                        mChannelContentsDataSource.enableAppearingAnimation();
                        mChannelContentsScrollView.refreshVisibleViews();
                        // disable it after refreshing to prevent further refresh animations
                        mChannelContentsDataSource.disableAppearingAnimation();
                    }
                });

                // Runs on the notifying thread and not on the GL thread, so it can precede the
                // redraw posted just above.
                mPageIndexControl.setStatus(mPageIndexControl.getCurrentPage(),
                        mChannelContentsDataSource.getCount());
            }
        }

        // Update errors on a channel's experience list are ignored.
        @Override
        public void onDataSetUpdateError(final CachedArray sender) {
        }
    };
    /**
     * Pending delayed NVM load; the runnable clears this field when it starts, and it is cancelled
     * by a newer request or by onDestroy.
     */
    Runnable mCurrentLoadingRunnable;

    /**
     * A no-argument Handler binds to the looper of the thread that creates it, so delayed loads
     * run on the constructing thread.
     */
    Handler mNVMLoadingHandler;

    /**
     * Selects the tapped channel, then reports the tap and a CLICK channel event with the cell's
     * "sorted_index" user data and the channel's id, or null when the cell has no channel view.
     */
    private ButtonView.OnClickListener onChannelClick = new ButtonView.OnClickListener() {
        @Override
        public void onClick(ButtonView source) {
            ChannelsCarouselCellView parent = (ChannelsCarouselCellView) source.getParent();
            setSelectedChannel(parent);
            SoundManager.getInstance().playSound("SelectChannel");

            // analytics
            AnalyticsServerProxy.getInstance().sendUIButtonTap("channel", "main");

            Experience exp = null;
            if (parent.getChannelView() != null) {
               exp = parent.getChannelView().getExperience();
            }

            // Marking CLICK makes the channel scroll-finished listener skip its own report, so the
            // click is counted once.
            mLastAction = AnalyticsServerProxy.ChannelAction.CLICK;
            AnalyticsServerProxy.getInstance().sendChannelEvent(
                    exp != null ? exp.getId() : null,
                    (Integer) parent.getUserData("sorted_index"), mLastAction);
        }
    };

    /**
     * Centers the tapped cell and hides both barriers on the GL thread, blocks most launches while
     * offline, then opens the browse view over the whole current channel and sends analytics.
     */
    private ButtonView.OnClickListener onExperienceClick = new ButtonView.OnClickListener() {
        @Override
        public void onClick(ButtonView source) {
            SoundManager.getInstance().playSound("SelectEvent");
            final ExperienceButtonView eview = (ExperienceButtonView)source;

            getGVRContext().runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    mChannelContentsScrollView.snapToCenterItem();
                    mRightBarrierAnimation.startShowing(0);
                    mLeftBarrierAnimation.startShowing(0);
                }
            });

            // While offline, only channels with one of the two fixed ids may open experiences; any
            // other channel shows a dialog and returns before the browse view is launched.
            if (isOffline() &&
                !mCurrentChannel.getId().equals("000000000000000000000000") &&
                !mCurrentChannel.getId().equals("000000000000000000000001")){
                Context context = getGVRContext().getContext();

                String title = context.getString(R.string.dialog_dl_offline_title);
                String text = context.getString(R.string.dialog_dl_offline_text);
                String button_text = context.getString(R.string.button_uppercase_close);

                // The first button label is empty and the second reads close; button 1 finishes
                // the activity and button 2 does nothing.
                MessageBox.createInstance(getGVRContext())
                        .Show(MessageBox.MessageBoxStyle.INFORMATION, title, text, "", button_text, new MessageBox.MessageBoxClient() {
                            @Override
                            public void onButton1Clicked(MessageBox sender) {
                                getGVRContext().getActivity().finish();
                            }
                            @Override
                            public void onButton2Clicked(MessageBox sender) {
                            }
                        });

                return;
            }

            launchChannelBrowseView(eview.getExperience(), mCurrentChannel);
            String experienceId = eview.getExperience().getId();

            AnalyticsServerProxy.getInstance().sendUIButtonTap("experience", "main");
            AnalyticsServerProxy.getInstance().sendUINavigation("main", "movie_details", experienceId);
            // The selection event is sent only when the cell carries "experience_index" user data;
            // the thumbnail type falls back to "none" when the cell has no experience.
            if (mCurrentChannel != null) {
                Integer experienceIndex = (Integer) eview.getUserData("experience_index");

                if (experienceIndex != null) {
                    Experience experience = eview.getExperience();
                    AnalyticsServerProxy.getInstance().sendExperienceSelectEvent(experienceId, mCurrentChannel.getId(),
                            experienceIndex, AnalyticsServerProxy.ChannelAction.CLICK,
                            experience != null ? experience.getThumbnailTypeString() : "none");
                }
            }

        }
    };

    /**
     * Looks up the named child views from the layout JSON and wires their listeners; no channel
     * data is requested until onAppear.
     */
    public RootView(GVRContext context, JsonObject jsonObject) {
        super(context, jsonObject);
        addUserdata("alwaysShowInStack", true);
        mNVMLoadingHandler = new Handler();

        mChannelsDataSource.setOnItemClickedListener(onChannelClick);
        mChannelContentsDataSource.setOnItemClickedListener(onExperienceClick);

        mChannelScrollView =
                (CarouselView)findChildByName("ChannelsCarousel");
        mChannelScrollView.setDataSource(mChannelsDataSource);
        mChannelScrollView.setScrollLimit(3);
        // Lets the channel data source update a cell whenever the carousel moves it.
        mChannelScrollView.setOnItemPositionChangeListener(new CarouselView.OnItemPositionChangedListener() {
            @Override
            public void OnItemPositionChanged(CarouselView sender, CarouselCellView item) {
                mChannelsDataSource.updateViewIfNeeded(sender, item);
            }
        });

        mPageIndexControl = (PageIndexControl)findChildByName("pageIndexControl");
        mLeftBarrierAnimation = (BarrierAnimationView) findChildByName("leftBarrierAnimation");
        mRightBarrierAnimation = (BarrierAnimationView) findChildByName("rightBarrierAnimation");

        mChannelContentsScrollView =
                (CarouselView)findChildByName("ChannelContentsCarousel");
        mChannelContentsScrollView.setDataSource(mChannelContentsDataSource);
        // The experience carousel stops at both ends instead of wrapping, which is what makes the
        // bounce and off-limits callbacks below fire.
        mChannelContentsScrollView.setCyclesThrough(false);
        mChannelContentsScrollView.enablePagination(1);
        mChannelContentsScrollView.setOnItemPositionChangeListener(new CarouselView.OnItemPositionChangedListener() {
            @Override
            public void OnItemPositionChanged(CarouselView sender, CarouselCellView item) {
                mChannelContentsDataSource.updateViewIfNeeded(sender, item);
                // The page indicator follows the data source's selected index on every move.
                int status = mChannelContentsDataSource.getSelectedIndex();
                mPageIndexControl.setStatus(status, mChannelContentsDataSource.getCount());
            }
        });

        mChannelContentsScrollView.setOnBounceListener(new CarouselView.OnBounced() {
            @Override
            public void OnBouncedLeft() {
                mLeftBarrierAnimation.play();
                SoundManager.getInstance().playSound("Stopper1");
            }

            @Override
            public void OnBouncedRight() {
                mRightBarrierAnimation.play();
                SoundManager.getInstance().playSound("Stopper1");
            }
        });

        // Fades a barrier in as the user drags past an end: alpha is |amount| / 5, capped at 1.
        // For example, amount -2 shows the left barrier at 0.4 and hides the right one, and amount
        // 7 shows the right barrier fully.
        mChannelContentsScrollView.setOnScrolledOffLimitsListener(new CarouselView.OnScrolledOfflimits() {
            @Override
            public void OnOffLimits(float amount) {
                float alpha = Math.abs(amount) / 5;
                if (alpha > 1)
                    alpha = 1;

                if (amount < 0) {
                    mLeftBarrierAnimation.startShowing(alpha);
                    mRightBarrierAnimation.startShowing(0);
                }else {
                    mRightBarrierAnimation.startShowing(alpha);
                    mLeftBarrierAnimation.startShowing(0);
                }
            }

            // Hides only one side: a non-negative amount hides the left barrier, a negative one
            // the right.
            @Override
            public void forceOff(float amount) {
                if(amount >=0 ) {
                    mLeftBarrierAnimation.startShowing(0);
                } else {
                    mRightBarrierAnimation.startShowing(0);
                }
            }
        });

        mChannelContentsScrollView.setOnScrollFinishedListener(new CarouselView.OnScrollFinished() {
            @Override
            public void OnScrollFinished(float amount) {
                mRightBarrierAnimation.startShowing(0);
                mLeftBarrierAnimation.startShowing(0);
            }
        });

        mChannelContentsScrollView.setUserInteractionEnabled(true);

        // When a channel scroll ends, the cell at the final angle becomes the selection, and a
        // pending SWIPE or PAGE event is sent once for it.
        mChannelScrollView.setOnScrollFinishedListener(new CarouselView.OnScrollFinished() {
            @Override
            public void OnScrollFinished(float amount) {
                ChannelsCarouselCellView item = (ChannelsCarouselCellView) mChannelScrollView.getItemAtAngle(amount);
                if (item != null) {
                    setSelectedChannel(item);
                    Experience exp = null;
                    if (item.getChannelView() != null)
                        exp = item.getChannelView().getExperience();
                    if (mLastAction != AnalyticsServerProxy.ChannelAction.CLICK
                            && mLastAction != AnalyticsServerProxy.ChannelAction.INVALID) {
                        AnalyticsServerProxy.getInstance().sendChannelEvent(
                                exp != null ? exp.getId() : null,
                                (Integer) item.getUserData("sorted_index"), mLastAction);
                        mLastAction = AnalyticsServerProxy.ChannelAction.INVALID;
                    }
                }
            }
        });

        // Every channel scroll start is recorded as a swipe until a page helper or a click
        // overwrites it.
        mChannelScrollView.setOnScrollStartedListener(new CarouselView.OnScrollStarted() {
            @Override
            public void onStarted() {
                mLastAction = AnalyticsServerProxy.ChannelAction.SWIPE;
            }
        });

        // The left helper calls rotateRight(3) on the GL thread and the right helper calls
        // rotateLeft(3); both mark the action as PAGE.
        mChannelPageLeftHelper =
                (ButtonView)findChildByName("channelPageLeftHelper");
        mChannelPageLeftHelper.setOnClickListener(new ButtonView.OnClickListener() {
            @Override
            public void onClick(ButtonView source) {
                SoundManager.getInstance().playSound("SelectEvent");
                getGVRContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        mChannelScrollView.rotateRight(3);
                    }
                });
                AnalyticsServerProxy.getInstance().sendUIButtonTap("channel_left", "main");
                mLastAction = AnalyticsServerProxy.ChannelAction.PAGE;
            }
        });

        mChannelPageRightHelper =
                (ButtonView)findChildByName("channelPageRightHelper");
        mChannelPageRightHelper.setOnClickListener(new ButtonView.OnClickListener() {
            @Override
            public void onClick(ButtonView view) {
                SoundManager.getInstance().playSound("SelectEvent");
                getGVRContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        mChannelScrollView.rotateLeft(3);
                    }
                });
                AnalyticsServerProxy.getInstance().sendUIButtonTap("channel_right", "main");
                mLastAction = AnalyticsServerProxy.ChannelAction.PAGE;
            }
        });

        // The click sound plays only when rotateRight returns true; the tap is reported either
        // way.
        mChannelContentsPageLeftHelper =
                (ButtonView)findChildByName("channelContentsPageLeftHelper");
        mChannelContentsPageLeftHelper.setOnClickListener(new ButtonView.OnClickListener() {
            @Override
            public void onClick(ButtonView view) {
                getGVRContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mChannelContentsScrollView.rotateRight(1))
                            SoundManager.getInstance().playSound("SelectEvent");
                    }
                });
                AnalyticsServerProxy.getInstance().sendUIButtonTap("experiences_left", "main");
            }
        });

        // Mirrors the left contents helper, using rotateLeft(1).
        mChannelContentsPageRightHelper =
                (ButtonView)findChildByName("channelContentsPageRightHelper");
        mChannelContentsPageRightHelper.setOnClickListener(new ButtonView.OnClickListener() {
            @Override
            public void onClick(ButtonView view) {
                getGVRContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mChannelContentsScrollView.rotateLeft(1))
                            SoundManager.getInstance().playSound("SelectEvent");
                    }
                });
                AnalyticsServerProxy.getInstance().sendUIButtonTap("experiences_right", "main");
            }
        });

    }

    /**
     * Cancels a queued NVM load so that it cannot run after the view is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mChannelContentsScrollView.onDestroy();
        if (mCurrentLoadingRunnable != null)
            mNVMLoadingHandler.removeCallbacks(mCurrentLoadingRunnable);
    }

    /**
     * Resolves the deep link and then starts channel setup; the keyboard view is created early on
     * the framework thread.
     */
    @Override
    public void onAppear() {
        mExperienceManager = ExperienceManager.getInstance();
        Platform.getDeepLinkMessage(new PlatformBase.DeepLinkReadyListener() {
            @Override
            public void onDeepLinkReady(String deepLink) {
                Uri data = null;

                try {
                    // A parse that throws leaves data null, so the launching intent's data is used
                    // instead.
                    data = Uri.parse(deepLink);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (data == null || data.toString().isEmpty()) {
                    data = getGVRContext().getActivity().getIntent().getData();
                }

                String slugName = null;
                if (data != null) {
                    slugName = getDeepLinkSlug(data);
                }

                // For example, a path of /v/experience/my-slug yields "my-slug" and marks an
                // experience link, while /v/channel/my-slug stores the slug for refreshChannels to
                // resolve.
                if (slugName != null) {
                    mIsExperienceDeepLink = data.toString().contains("experience");
                    if (mIsExperienceDeepLink) {
                        // A resolved experience sets up channels and opens the browse view on that
                        // single experience; a failed lookup falls back to the normal promo path.
                        getSlug(slugName, new OnSlug() {
                            @Override
                            public void onSlug(Experience exp) {
                                if (exp != null) {

                                    setupChannels();
                                    launchChannelBrowseView(exp, null, null);
                                }else {
                                    fetchPromoAndSetupChannels();
                                }

                            }
                        });
                    }
                    else { //not deep link to an experience
                        mIsResolvingChannelDeepLink = true;
                        mChannelDeepLinkSlug = slugName;
                        fetchPromoAndSetupChannels();
                    }
                }else {
                    fetchPromoAndSetupChannels();
                }
            }
        });

        getGVRContext().runOnTheFrameworkThread(new Runnable() {
            @Override
            public void run() {
                /* Load early to avoid delays when the keyboard is needed */
                KeyboardView.getInstance(getGVRContext());
            }
        });
    }

    /**
     * True when the experience needs third-party authentication or its first video has a streaming
     * URL; otherwise true only when it has a download URL, a downloader exists and
     * isExperienceDownloaded returns 2. The experience must have at least one video.
     */
    boolean shouldShowHeroDialog(Experience experience) {
        if (experience == null)
            return false;

        VideoAsset videoAsset = experience.getVideos().get(0);

        if (experience.getNeedsThirdPartyAuthentication() || videoAsset.mUrl != null) {
            return true;
        }

        MovieDownloader downloader = ((AndroidClientActivity)getGVRContext().getActivity()).getMovieDownloader();

        if (videoAsset.mDownloadUrl != null && downloader != null) {
            return downloader.isExperienceDownloaded(getGVRContext().getContext(), experience) == 2;
        }

        return false;

    }

    /**
     * Online, asks the server for a promotion first; offline, it sets up the channels directly
     * with thumbnail blinking on.
     */
    private void fetchPromoAndSetupChannels() {

        if (!offlineMode) {
            //check for promo experience
            getPromo(new OnPromo() {
                @Override
                public void onPromo(final Experience exp, final SelreRelServerProxy.PromoData promoData) {
                    // Both a showable experience and promo data are required; a failed promo
                    // request arrives here as two nulls and falls through to plain setup.
                    if (shouldShowHeroDialog(exp) && promoData != null) {
                        // Dims the root view behind the dialog; setupChannels then waits until the
                        // dialog has finished loading.
                        setEnabled(false);

                        getGVRContext().runOnGlThread(new Runnable() {
                            @Override
                            public void run() {
                                launchHeroDialog(exp, promoData);
                                mChannelContentsDataSource.setBlinkThumbnailsOnStart(false);
                            }
                        });
                    }else {
                        //no active promo, set up channels
                        mChannelContentsDataSource.setBlinkThumbnailsOnStart(true);
                        setupChannels();
                    }
                }
            });
        }else {
            //go to offline channels
            mChannelContentsDataSource.setBlinkThumbnailsOnStart(true);
            setupChannels();
        }
    }

    /**
     * Pushes the hero dialog disabled; once its loading completes it hides the loading animation
     * over 0.5, enables the dialog and sets up channels behind it.
     */
    private void launchHeroDialog(Experience experience, SelreRelServerProxy.PromoData promoData) {

        final HeroDialogView heroDialogView = (HeroDialogView)
                ViewFactory.loadFromAssetFile(getGVRContext(), "views/HeroDialogView.aquino");

        heroDialogView.setExperience(experience);
        heroDialogView.setPromoData(promoData);
        heroDialogView.setEnable(false);
        pushView(heroDialogView);
        heroDialogView.runOnLoadingComplete(new Runnable() {
            @Override
            public void run() {

                SceneManager.getInstance().hideLoadingAnimation(0.5f);
                heroDialogView.setEnable(true);
                setupChannels();
            }
        });
    }

    /**
     * Handles a link that arrives while running: only experience links launch the browse view,
     * here on the single experience; channel links are resolved to a slug but not acted on.
     */
    public void onNewIntent(Intent intent) {
        String slugName = null;
        Uri data = intent.getData();
        if (data != null) {
            slugName = getDeepLinkSlug(data);
        }
        final boolean t_isDeepLinkChannel = confirmChannelLink(data);

        if (slugName != null) {
            getSlug(slugName, new OnSlug() {
                @Override
                public void onSlug(Experience exp) {
                    if (exp != null && !t_isDeepLinkChannel) {
                        launchChannelBrowseView(exp, null);
                    }
                }
            });
        }
    }

    /**
     * Tells the scene manager channels are ready, queues the first channel's model while online,
     * and registers for channel cache changes, which drive refreshChannels.
     */
    private void setupChannels() {
        SceneManager.getInstance().channelsReady();
        SceneManager.getInstance().showOnboardView();

        if(mExperienceManager == null ){
            mExperienceManager = ExperienceManager.getInstance();
        }

        CachedChannelArray channels = mExperienceManager.getChannelCache();

        // start loading first channel NVM
        if (channels.size() > 0 && channels.get(0) != null && !offlineMode) {
            ChannelExperience firstChannel = channels.get(0);
            ExperienceAsset nvmAsset = firstChannel.findChannelNvmAsset();

            if (nvmAsset != null && !nvmAsset.getUrl().isEmpty()) {
                setCurrentNvm(firstChannel.getId(), nvmAsset.getUrl());
            }else {
                setCurrentNvm(firstChannel.getId(), AssetManager.DEFAULT_NVM_URL);
            }
        }

        // Each change refreshes the carousel from the full channel cache and hides the loading
        // animation.
        channels.addMediaSetObserver(new CachedArray.CachedArrayChangeObserver() {
            @Override
            public void onDataSetChanged(CachedArray sender, int startPage, int endPage) {
                Log.d("FAB", "channels - onDataSetChanged start: " + startPage + " count: " + endPage);
                CachedChannelArray channels = mExperienceManager.getChannelCache();
                refreshChannels(channels, channels.size());
                SceneManager.getInstance().hideLoadingAnimation(0.5f);
            }

            @Override
            public void onDataSetUpdateError(final CachedArray sender) {

                // An update error is surfaced only when the cache holds no channels; Exit finishes
                // the activity and Retry hard-refreshes the cache and the carousel.
                if (sender.isEmpty()) {
                    SceneManager.getInstance().hideLoadingAnimation(0.5f);

                    String title = getGVRContext().getContext().getString(R.string.cannot_find_server_title);
                    String message = getGVRContext().getContext().getString(R.string.cannot_find_server);
                    String text1 = getGVRContext().getContext().getString(R.string.exit);
                    String text2 = getGVRContext().getContext().getString(R.string.retry);
                    MessageBox.createInstance(getGVRContext())
                            .Show(MessageBox.MessageBoxStyle.INFORMATION, title, message, text1, text2, new MessageBox.MessageBoxClient() {
                                @Override
                                public void onButton1Clicked(MessageBox box) {
                                    getGVRContext().getActivity().finish();
                                }

                                @Override
                                public void onButton2Clicked(MessageBox box) {
                                    sender.hardRefresh();
                                    mChannelScrollView.refresh();
                                }
                            });
                }

            }
        });
        // Asks the cache to page in the channel that carries the deep-link slug, so
        // refreshChannels can find it.
        if (mIsResolvingChannelDeepLink){
            channels.requestPagingContainingSlug(mChannelDeepLinkSlug);
        }
    }

    /**
     * Forwards the move to the current contents view and both carousels before the base class
     * handles it.
     */
    @Override
    public void onWillMoveToBackground() {
        setEnabled(false);
        if (mChannelContentsDataSource != null && mChannelContentsDataSource.getCurrentContentsView() != null) {
            mChannelContentsDataSource.getCurrentContentsView().onWillMoveToBackground();
        }
        mChannelContentsScrollView.onWillMoveToBackground();
        mChannelScrollView.onWillMoveToBackground();
        super.onWillMoveToBackground();
    }

    /**
     * Backs up the channel cache before letting it invalidate itself, so the earlier contents are
     * saved before any invalidation.
     */
    @Override
    public void onWillMoveToForeground() {
        setEnabled(true);
        mExperienceManager.backupChannelsCache();
        mExperienceManager.getChannelCache().checkAndInvalidateIfNeeded();
        if (mChannelContentsDataSource != null && mChannelContentsDataSource.getCurrentContentsView() != null) {
            mChannelContentsDataSource.getCurrentContentsView().onWillMoveToForeground();
        }

        mChannelContentsScrollView.onWillMoveToForeground();
        mChannelScrollView.onWillMoveToForeground();
        super.onWillMoveToForeground();
    }

    @Override
    public void onMovedToForeground() {
        super.onMovedToForeground();

        // trigger recompute visible items in case back is pressed and
        // no events are triggered
        mChannelScrollView.refreshVisibleViews();
    }

    /**
     * Switches the experience carousel to a channel. The observer is moved from the previous cache
     * to this one before the GL-thread rebuild, so a change arriving meanwhile still triggers a
     * refresh. The rebuild clears the carousel, redraws it with the appearing animation and resets
     * the page indicator to page 0.
     */
    public void populateChannelContentsForChannel(final ChannelExperience channel) {

        if (mLastPopulatedChannel != null) {
            mLastPopulatedChannel.removeMediaSetObserver(mChannelContentsObserver);
        }

        final CachedExperienceArray experiences = ExperienceManager.getInstance().
                getExperiencesForChannel(channel.getId());

        experiences.checkAndInvalidateIfNeeded();
        mLastPopulatedChannel = experiences;


        // turn off bounds indicators
        mRightBarrierAnimation.startShowing(0);
        mLeftBarrierAnimation.startShowing(0);

        experiences.addMediaSetObserver(mChannelContentsObserver);

        getGVRContext().runOnGlThread(new Runnable() {
            @Override
            public void run() {
                mChannelContentsScrollView.clear();
                mChannelContentsDataSource.setExperiences(channel.getId(), experiences);
                mChannelContentsDataSource.enableAppearingAnimation();
                mChannelContentsScrollView.refreshVisibleViews();
                mChannelContentsDataSource.disableAppearingAnimation();

                mPageIndexControl.setStatus(0, mChannelContentsDataSource.getCount());
            }
        });
    }

    /**
     * Ignores cells without a channel and re-selection of the same id, compared
     * case-insensitively. A new channel detaches the current model at once and clears
     * mCurrentChannelNvm, which makes any in-flight load drop itself and lets the same URL be
     * requested again. Unlike setupChannels, a channel without a model asset queues nothing.
     */
    public void setSelectedChannel(ChannelsCarouselCellView item) {
        ChannelExperience channelExperience = item.getChannelView().getExperience();

        if (channelExperience == null)
            return;

        if (mCurrentChannel == null ||
                !channelExperience.getId().equalsIgnoreCase(mCurrentChannel.getId())) {
            mCurrentChannel = channelExperience;

            mChannelScrollView.rotateToElement(item);
            mChannelsDataSource.setSelectedItem(item);

            if (mNvmModel != null)
                removeChildObject(mNvmModel);
            mCurrentChannelNvm = null;

            populateChannelContentsForChannel(mCurrentChannel);

            // queue load of the channel NVM if one exists
            ExperienceAsset nvmAsset = channelExperience.findChannelNvmAsset();
            if (nvmAsset != null) {
                setCurrentNvm(channelExperience.getId(), nvmAsset.getUrl());
            }
        }
    }

    private void launchChannelBrowseView(Experience experience, ChannelExperience channel) {
        launchChannelBrowseView(experience, channel, null);
    }

    /**
     * Reuses the single browse view: with no channel it browses a one-item list of the experience,
     * otherwise the channel's full cached list. Any exception is printed and swallowed, so nothing
     * is pushed.
     */
    private void launchChannelBrowseView(Experience experience, ChannelExperience channel, Runnable onLoad) {
        try {
            if(mChannelBrowseView == null) {
                mChannelBrowseView = (ChannelBrowseView) ViewFactory.loadFromAssetFile(getGVRContext(), "views/ChannelBrowseView.aquino");
            }

            if (channel == null) {
                ArrayList<Experience> experiences = new ArrayList<Experience>(1);
                experiences.add(experience);
                mChannelBrowseView.setExperiences(experiences);
            } else {
                CachedExperienceArray channelExperiences = ExperienceManager.getInstance().getExperiencesForChannel(channel.getId());
                mChannelBrowseView.setExperiences(channelExperiences);
            }

            mChannelBrowseView.setInitialExperience(experience);
            mChannelBrowseView.setChannelExperience(channel);

            // The DEEP_LINK selection event uses the experience's placement order as its index and
            // a null channel id when there is no channel.
            if (mIsExperienceDeepLink) {
                String channelId = channel != null ? channel.getId() : null;

                AnalyticsServerProxy.getInstance().sendExperienceSelectEvent(experience.getId(), channelId,
                        experience.getPlacementOrder(), AnalyticsServerProxy.ChannelAction.DEEP_LINK, experience.getThumbnailTypeString());

                mIsExperienceDeepLink = false;
            }

            pushView(mChannelBrowseView, onLoad);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disabled views fade to ALPHA_TRANSPARENCY and enabled views return to full opacity before
     * the base class changes input handling.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled)
            setAlpha(ALPHA_TRANSPARENCY, true, ALPHA_TRANSPARENCY, null);
        else
            setAlpha(1.0f, true, ALPHA_TRANSPARENCY, null);

        super.setEnabled(enabled);
    }

    /**
     * Null or empty URLs are ignored. The URL is compared with mCurrentChannelNvm after the asset
     * arrives, after model.load() and again on the GL thread, because a newer request can arrive
     * at any of these steps. For example, if model A is loading when channel B is selected, A
     * stops at the next check.
     */
    private void loadAndSetCurrentNvm(final String experienceId, final String nvmModelUrl) {
        if (nvmModelUrl != null && !"".contentEquals(nvmModelUrl) && AssetManager.getInstance() != null) {
            AssetManager.getInstance().getNVMModelForUrl(getGVRContext(), experienceId, nvmModelUrl, new AssetManager.AssetManagerClient() {
                @Override
                public void onAssetProgress(int percent, int downloadRate) {
                }

                @Override
                public void onAssetReady(Object id, final Object asset) {
                    final NVMModel model = (NVMModel) asset;

                    if (!nvmModelUrl.equals(mCurrentChannelNvm))
                        return;  // a different NVM was requested meanwhile


                    model.load();

                    if (!nvmModelUrl.equals(mCurrentChannelNvm))
                        return; // a different NVM was requested meanwhile

                    getGVRContext().runOnGlThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mNvmModel != null) {
                                removeChildObject(mNvmModel);
                            }

                            if (!nvmModelUrl.equals(mCurrentChannelNvm))
                                return; // a different NVM was requested meanwhile

                            // The model is drawn in the background order and sets whether
                            // positional tracking is used.
                            model.getRenderData().setRenderingOrder(GVRRenderData.GVRRenderingOrder.BACKGROUND);
                            model.addToViewAnimated(RootView.this, null);
                            mNvmModel = model;

                            getGVRContext().usePositionalTracking(mNvmModel.mUsePositionalTracking);

                            // The first attached model turns on NVM preloading in the channel data
                            // source and redraws the channel cells.
                            if (!mChannelsDataSource.isNVMPreloadingEnabled()) {
                                mChannelsDataSource.enableNvmPreloading(true);
                                // refresh visible items
                                mChannelScrollView.refreshVisibleViews();
                            }
                        }
                    });
                }

                // A failed load is only reported to analytics; the previous model stays attached.
                @Override
                public void onAssetRequestFailure(Object id) {
                    AnalyticsServerProxy proxy = AnalyticsServerProxy.getInstance();
                    if (proxy != null)
                        proxy.sendGeneralClientError(experienceId, "Error loading channel NVM",
                                nvmModelUrl);
                }
            });
        }
    }

    /**
     * Requesting the current URL again does nothing; any other URL replaces the pending load and
     * is loaded after 1000 ms. For example, swiping through three channels within a second loads
     * only the last channel's model.
     */
    private void setCurrentNvm(final String experienceId, final String nvmModelUrl) {
        if (mCurrentChannelNvm == null || !mCurrentChannelNvm.contentEquals(nvmModelUrl)) {
            mCurrentChannelNvm = nvmModelUrl;

            if (mCurrentLoadingRunnable != null)
                mNVMLoadingHandler.removeCallbacks(mCurrentLoadingRunnable);

            mCurrentLoadingRunnable = new Runnable() {
                @Override
                public void run() {
                    mCurrentLoadingRunnable = null;
                    loadAndSetCurrentNvm(experienceId, nvmModelUrl);
                }
            };

            mNVMLoadingHandler.postDelayed(mCurrentLoadingRunnable, 1000);
        }
    }


    /**
     * Old ids are copied before setChannels replaces them. The list counts as unchanged when the
     * sizes match and no position has two non-null, different ids: [a,b,c] to [a,b,c] is
     * unchanged, while [a,c,b] is changed.
     */
    private void refreshChannels(final ArrayList<ChannelExperience> channels, int items) {
        ArrayList<String> oldChannelIds = new ArrayList<>();
        oldChannelIds.addAll(mChannelsDataSource.getCurrentChannelIds());

        mChannelsDataSource.setChannels(channels);

        if (channels.size() > 0) {
            boolean isDuplicatedChannelList = true;
            int selectedIndex = -1;

            if (items != oldChannelIds.size()) {
                isDuplicatedChannelList = false;
            } else {
                ArrayList<String> newChannelIds = mChannelsDataSource.getCurrentChannelIds();
                int dataSetSize = newChannelIds.size();
                for (int i = 0; i < dataSetSize; ++i) {
                    if (newChannelIds.get(i) != null &&
                            oldChannelIds.get(i) != null &&
                            (!newChannelIds.get(i).contentEquals(oldChannelIds.get(i)))) {
                        isDuplicatedChannelList = false;
                        break;
                    }
                }
            }

            if (!isDuplicatedChannelList || mIsResolvingChannelDeepLink) { // Channel list changed: clear and
                // restore the previous selection
                mChannelScrollView.clear();
                String currentSelectedChannelId = "";

                // The deep-link slug is matched case-insensitively, and the channel's position is
                // reported with a DEEP_LINK event. The flags are cleared only when a match is
                // found, so a later page of the cache can still resolve the slug.
                if (mIsResolvingChannelDeepLink) {
                    // deep link request to page in channel
                    int i = 0;
                    for (ChannelExperience exp : channels) {
                        if (exp != null && exp.getSlugName().equalsIgnoreCase(mChannelDeepLinkSlug)) {
                            currentSelectedChannelId = exp.getId();
                            AnalyticsServerProxy.getInstance().sendChannelEvent(
                                    currentSelectedChannelId,
                                   i ,AnalyticsServerProxy.ChannelAction.DEEP_LINK);
                            break;
                        }
                        i++;
                    }
                    if (currentSelectedChannelId.length() > 0) {
                        mIsResolvingChannelDeepLink = false;
                        mChannelDeepLinkSlug = "";
                    }
                } else { //not serving a deep link
                    // Without a deep link, the previously selected id is read from the old list so
                    // it can be found again in the new one.
                    if (mChannelsDataSource.getSelectedIndex() != -1) {
                        currentSelectedChannelId = oldChannelIds.get(mChannelsDataSource.getSelectedIndex());
                    }
                }

                // Example: old selection "b" in a new list [x,a,b] gives selectedIndex 2; index 0
                // is selected below and the GL runnable then calls rotateLeft(2).
                if (currentSelectedChannelId.length() > 0) {
                    int i = 0;
                    for (String id : mChannelsDataSource.getCurrentChannelIds()) {
                        if (id != null && id.contentEquals(currentSelectedChannelId)) {
                            selectedIndex = i;
                            break;

                        }
                        i++;
                    }
                }
                mChannelsDataSource.setSelectedIndex(-1);
                mChannelsDataSource.setSelectedItem(null);
            }
            // An unchanged list with a selection keeps it, so the GL runnable only redraws the
            // visible cells.
            final boolean refreshSelection = mChannelsDataSource.getSelectedIndex() == -1;
            if (refreshSelection) {
                mChannelsDataSource.setSelectedIndex(0);
            }
            final int selectIndex = selectedIndex;

            getGVRContext().runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    // start loading the NVM of the newly selected channel
                    if (refreshSelection) {
                        ChannelExperience experience = channels.get(mChannelsDataSource.getSelectedIndex());
                        ExperienceAsset nvmAsset = experience.findChannelNvmAsset();

                        // disable first; re-enabled once the channel NVM is loaded
                        mChannelsDataSource.enableNvmPreloading(false);
                        // Preloading is disabled before the index 0 model is queued, and is
                        // enabled again when a model gets attached; the default URL is used when
                        // the channel has no model URL.
                        if (nvmAsset != null && !nvmAsset.getUrl().isEmpty()) {
                            setCurrentNvm(experience.getId(), nvmAsset.getUrl());
                        }else {
                            setCurrentNvm(experience.getId(), AssetManager.DEFAULT_NVM_URL);
                        }
                    }

                    mChannelScrollView.refreshVisibleViews();

                    if (refreshSelection) {
                        ChannelExperience experience = channels.get(mChannelsDataSource.getSelectedIndex());
                        mCurrentChannel = experience;
                        populateChannelContentsForChannel(mCurrentChannel);

                        if (selectIndex != -1) {
                            mChannelScrollView.rotateLeft(selectIndex);
                        }
                    }
                }
            });
        }
    }

    /**
     * True when the second path segment is contained in "channel". For example, /a/channel/x gives
     * the segments a, channel and x.
     */
    private boolean confirmChannelLink(Uri data) {
        if (data != null) {
            List<String> params = data.getPathSegments();
            if (params.size() > 1) {
                String action = params.get(1);
                return "channel".contains(action);
            }
        }
        return false;
    }

    /**
     * Needs at least three path segments; the second is tested by containment against "experience"
     * and then "channel", and for either one the third segment is returned. Any other shape logs
     * and returns null.
     */
    private String getDeepLinkSlug(Uri data) {
        if (data != null) {
            List<String> params = data.getPathSegments();
            if (params.size() > 2) {
                String action = params.get(1);
                if ("experience".contains(action)) {
                    String slugName = params.get(2);
                    Log.i(TAG, "Deeplink to " + action + " " + slugName);
                    return slugName;
                } else if ("channel".contains(action)) {
                    Log.d(TAG, "Handle Channel Deeplink " + action);
                    String slugName = params.get(2);
                    Log.i(TAG, "Deeplink to " + action + " " + slugName);
                    return slugName;
                } else {
                    Log.d(TAG, "Unhandled deep link action: " + action);
                }
            } else {
                Log.d(TAG, "Incorrect number of arguments for deep link action: " + params.toString());
            }
        } else {
            Log.d(TAG, "No URI available from deep link");
        }
        return null;
    }

    /**
     * Index values below -1 disable both carousels; onPulledForward enables them again from -1
     * upward.
     */
    @Override
    public void onPushedBack(float value, int index) {
        if (index < -1) {
            mChannelScrollView.setEnable(false);
            mChannelContentsScrollView.setEnable(false);
        }
    }

    @Override
    public void onPulledForward(float value, int index) {
        if (index >= -1) {
            mChannelScrollView.setEnable(true);
            mChannelContentsScrollView.setEnable(true);
        }
    }

    /**
     * Only the model is detached; mCurrentChannelNvm is kept so that onReappear can queue it
     * again.
     */
    @Override
    public void onDisappear() {
        super.onDisappear();

        if(mNvmModel != null) {
            removeChildObject(mNvmModel);
            mNvmModel = null;
        }
    }

    /**
     * Clearing the URL first stops setCurrentNvm from skipping the request as a repeat. If no URL
     * had been requested, the queued load receives null and does nothing.
     */
    public void onReappear() {
        String currentNvmUrl = mCurrentChannelNvm;
        mCurrentChannelNvm = null;

        // queue load of the channel NVM again
        String channelId = mCurrentChannel != null ? mCurrentChannel.getId() : null;
        setCurrentNvm(channelId, currentNvmUrl);
    }

    /**
     * Errors are reported as a promo of two nulls, so the caller always gets exactly one callback.
     */
    private void getPromo(final OnPromo listener) {
        SelreRelServerProxy.getInstance().getPromotedExperiences(new SelreRelServerProxy.OnPromoExperienceResult() {
            @Override
            public void onResult(Experience exp, SelreRelServerProxy.PromoData promoData) {
                listener.onPromo(exp, promoData);
            }

            @Override
            public void onError() {
                listener.onPromo(null, null);
            }
        });
    }

    /**
     * A failed lookup and a lookup with no result both reach the listener as null.
     */
    private void getSlug(final String slugName, final OnSlug listener) {
        SelreRelServerProxy.getInstance().getExperienceBySlug(slugName, new SelreRelServerProxy.OnExperienceResult() {
            @Override
            public void onResult(Experience exp, ResultMetadata meta) {
                if (exp == null) {
                    Log.d(TAG, "Warning: No Experience result from slug: " + slugName);
                }
                listener.onSlug(exp);
            }

            @Override
            public void onError() {
                listener.onSlug(null);
                Log.d(TAG, "Error: No Experience result from slug: " + slugName);
            }
        });
    }

    private interface OnPromo {
        void onPromo(Experience exp, SelreRelServerProxy.PromoData promoData);
    }

    private interface OnSlug {
        void onSlug(Experience exp);
    }


}
