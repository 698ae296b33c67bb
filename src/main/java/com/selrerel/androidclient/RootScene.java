/*
 * Runs the app's main scene. It builds a top bar with a clock, battery, wireless and download
 * indicators, plus a top-left button that switches between a menu button and a back button, and it
 * hosts a stack of views with the root view at the bottom. On its first appearance it either shows
 * onboarding or runs the startup sequence. That sequence is an offline start from cached or
 * sideloaded content, or a server version check followed by a config fetch, which can lead through
 * an intro video and a forced login before the root view. Every push and pop is wrapped so that,
 * once it completes, the top-left button, collider trees and back helper are refreshed for the new
 * top of the stack. A handler ticks the clock every 30 seconds between onAppear and onDisappear or
 * onDestroy.
 */
package com.selrerel.androidclient;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;

import com.selrerel.common.CursorManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.serverapi.SelreRelServerProxy;
import com.selrerel.serverapi.UserManager;
import com.selrerel.serverapi.serialization.ResultMetadata;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.ImageCycleView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.Scene;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;
import com.selrerel.views.LoginRegistrationMenuView;
import com.selrerel.views.MessageBox;
import com.selrerel.views.SelreRelLoginUpdateView;
import com.selrerel.views.OnboardView;
import com.selrerel.views.ProfileMenuView;
import com.selrerel.views.RootView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.gearvrf.GVRContext;

public class RootScene extends Scene implements SelreRelLoginUpdateView.LoginCompleteListener, MoviePlayerScene.OnSizzleCompleteListener{

	/**
	 * Page identifier passed to every analytics call here, and also returned as the scene name by
	 * getName.
	 */
	public static final String PAGEID = "main";
	RootView mRootView = null;

	/**
	 * Clock tick. The re-post sits in finally, so an exception from updateClock does not end the
	 * loop. The loop ends only when mTimerRunning is false or onDestroy has set this field to
	 * null.
	 */
	private Runnable mTimerUpdateRunnable = new Runnable() {
		public void run() {
			try {
				updateClock();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// re-post
				if ((mTimerRunning)&&(mTimerUpdateRunnable!=null))
					mFrameworkHandler.postDelayed(mTimerUpdateRunnable, 30000); // every 30 seconds
			}
		}
	};
	
	/**
	 * Guards the clock re-post. It is set true in onAppear and false in onDisappear and onDestroy.
	 */
	private boolean mTimerRunning = false;

	View mTopBar = null;
	SelreRelLoginUpdateView mForceLoginView = null;
	ImageView mClockControls = null;
	ImageView mWirelessLevel = null;
	TextButtonView mBackHelper = null;
	TextButtonView mCursorCatcher = null;
	TextView mTimeText = null;
	ImageView mBatteryImage = null;
	TextView mBatteryLevelText = null;

	View mTopLeftButtonHolder = null;
	View mCurrentTopLeftButton = null;
	ImageButtonView mHamburgerButton = null;
	ImageButtonView mBackButton = null;
	ImageCycleView mDownloadIndicator = null;
	/**
	 * Records which battery icon is showing, so setImage is called only when the level crosses the
	 * 15% threshold.
	 */
	boolean mIsBatteryWarningOn = false;
	/**
	 * Becomes true at the end of the first onAppear. Onboarding is only considered while it is
	 * still false.
	 */
	boolean mFirstTimeAppear = false;
	/**
	 * One-shot flag. Whichever of onAppear or showRootView sees it first clears it and starts the
	 * startup sequence, so the sequence never runs twice.
	 */
	boolean mNeedsToCheckVersion = true;
	
	LoginRegistrationMenuView mLoginMenuView = null;
	ProfileMenuView mProfileMenuView = null;

	MediaPlayer mAmbientAudioPlayer = null;
	
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructs
	 * the scene; the clock runnable runs there.
	 */
	private Handler mFrameworkHandler = new Handler();

	public RootScene(GVRContext context) {
		super(context);

		// Top bar children are found by name, so these names must match the ones in the asset file
		// or the casts below get null.
		mTopBar = ViewFactory.loadFromAssetFile(context, "views/TopBarView.aquino");
		mDownloadIndicator = (ImageCycleView)mTopBar.findChildByName("downloadIndicator");
		// The download indicator starts detached and is attached only by showDownloading.
		mTopBar.removeChildObject(mDownloadIndicator);
		
		mBackHelper = (TextButtonView)mTopBar.findChildByName("backHelper");
		// The back helper is drawn at render order 1006, one above the cursor catcher at 1005.
		mBackHelper.setRenderOrder(1006);
		mBackHelper.setOnClickListener(new ButtonView.OnClickListener() {
			@Override
			public void onClick(ButtonView view) {
				/**
				 * Only handle if the back cursor is the one active
				 */
				String temp = CursorManager.getInstance().getActiveCursorName();
				if (temp != null && temp.equals("back")) {
					onBackPress();
				}			
				// The analytics tap is sent even when the back cursor is not the active one and no
				// back action ran.
				AnalyticsServerProxy.getInstance().sendUIButtonTap("offscreen_close", PAGEID);
			}
		});
		
		mCursorCatcher = (TextButtonView)mTopBar.findChildByName("cursorCatcher");
		mCursorCatcher.setRenderOrder(1005); 

		mClockControls = (ImageView)mTopBar.findChildByName("ClockControls");
		mClockControls.setInheritsAlpha(false);
		mTimeText = (TextView)mTopBar.findChildByName("timeText");
		mBatteryLevelText = (TextView)mTopBar.findChildByName("batteryLevel");
		mBatteryImage = (ImageView)mTopBar.findChildByName("BatteryLevelIcon");
		mWirelessLevel = (ImageView)mTopBar.findChildByName("wirelessSignalLevel");

		mTopLeftButtonHolder = mTopBar.findChildByName("TopleftButtonHolder");
		mHamburgerButton = (ImageButtonView)mTopLeftButtonHolder.findChildByName("SandwichMenu");
		mHamburgerButton.setInheritsAlpha(false);
		mCurrentTopLeftButton = mHamburgerButton;
		mHamburgerButton.setOnClickListener(new ButtonView.OnClickListener() {
			public void onClick(ButtonView view) {
				SoundManager.getInstance().playSound("SelectEvent");
				// DISABLE_USER_PROFILES picks the login menu instead of the profile menu.
				if (BuildConfig.DISABLE_USER_PROFILES) showLoginMenu(); else showProfileMenu();
				AnalyticsServerProxy.getInstance().sendUIButtonTap("menu", PAGEID);
				AnalyticsServerProxy.getInstance().sendUINavigation("account_dialog", PAGEID, null);
			}
		});
		mHamburgerButton.setOnEnterListener(new View.OnEnterListener() {
			public void onEnter(View view) {
				SoundManager.getInstance().playSound("Hover");
			}
		});

		mBackButton = (ImageButtonView)mTopLeftButtonHolder.findChildByName("BackButton");
		mBackButton.setOnEnterListener(new View.OnEnterListener() {
			public void onEnter(View view) {
				SoundManager.getInstance().playSound("Hover");
			}
		});
		mBackButton.setOnClickListener(new ButtonView.OnClickListener() {
			public void onClick(ButtonView view) {
				mBackButton.setEnabled(false); // Disable it to prevent it from being spammed. Will be enabled when pop is completed.
				SoundManager.getInstance().playSound("SelectEvent");
				// The back button stays disabled until the popView override calls
				// checkAndSetBackHandling. That call re-enables it through
				// setTopBarLeftButtonView, then disables it again if the new top view is home.
				popView();
				AnalyticsServerProxy.getInstance().sendUIButtonTap("menu_back", PAGEID);					
			}
		});
		// At this point, it is a child of mTopLeftButtonHolder but we want to defer adding it unless it is used
		mTopLeftButtonHolder.removeChildObject(mBackButton);

		// The root view is loaded once and reused; startRootView and the offline path push this
		// same instance.
		mRootView = (RootView)ViewFactory.loadFromAssetFile(context, "views/RootView.aquino");

		// register all cursors that will be used.
		float scaleX = BuildConfig.CURSOR_SIZE[1];
		float scaleY = BuildConfig.CURSOR_SIZE[1];
		// Cursors are registered by name. The back helper's click handler checks for the name
		// "back" before acting.
		CursorManager.getInstance().registerCursor("back", R.drawable.cursor_back, scaleX, scaleY);
		scaleX = BuildConfig.CURSOR_SIZE[2];
		scaleY = BuildConfig.CURSOR_SIZE[2];
		CursorManager.getInstance().registerCursor("page_left", R.drawable.cursor_page_left, scaleX, scaleY);
		CursorManager.getInstance().registerCursor("page_right", R.drawable.cursor_page_right, scaleX, scaleY);

		// Takes one battery reading at construction, where BATTERY_PROPERTY_CAPACITY is a
		// percentage. Later readings only arrive if other code calls updateBatteryStatus.
		BatteryManager bm = (BatteryManager)context.getContext().getSystemService(Context.BATTERY_SERVICE);
		if (bm != null) {
			int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
			boolean isCharging = bm.isCharging();
			updateBatteryStatus(batLevel, isCharging);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The timer flag is cleared before the runnable is removed and set to null; a tick already
		// running checks both before re-posting.
		mTimerRunning = false;
		if (mTimerUpdateRunnable != null) {
			mFrameworkHandler.removeCallbacks(mTimerUpdateRunnable);
		}
		mTimerUpdateRunnable = null;
		
		if (mRootView != null)
			mRootView.onDestroy();

		if (mForceLoginView != null) {
			mForceLoginView.onDestroy();
		}

	}


	private void showLoginMenu() {
		try {
			// Each menu is loaded on first use and reused on later pushes. A load failure is
			// printed and nothing is pushed.
			if (mLoginMenuView == null) {
				mLoginMenuView = (LoginRegistrationMenuView)ViewFactory.loadFromAssetFile(this.getGVRContext(), "views/LoginRegistrationMenuView.aquino");
			}
			pushView(mLoginMenuView);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void showProfileMenu() {
		try {
			if (mProfileMenuView == null) {
				mProfileMenuView = (ProfileMenuView)ViewFactory.loadFromAssetFile(this.getGVRContext(), "views/ProfileMenuView.aquino");
			}
			pushView(mProfileMenuView);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Removes whichever button is current, animates the given one in and enables it. Enabling here
	 * is what restores the back button after its click disabled it.
	 */
	public void setTopBarLeftButtonView(View view) {
		
		if (mCurrentTopLeftButton != null) {
			mTopLeftButtonHolder.removeChildObject(mCurrentTopLeftButton);
		}
		
		mTopLeftButtonHolder.addSubViewAnimated(view);
		mCurrentTopLeftButton = view;
		mCurrentTopLeftButton.setEnabled(true);

	}
	
	public void showTopLeftBackButton() {
		setTopBarLeftButtonView(mBackButton);
	}

	public void hideTopLeftBackButton() {
		setTopBarLeftButtonView(mHamburgerButton);
	}
	
	private void checkMessageAndStartRootView() {
		// The loading animation is shown here and hidden on the offline, dialog and video paths.
		// startRootView does not hide it.
		SceneManager.getInstance().showLoadingAnimation(1.0f);

		ConnectivityManager connMgr = (ConnectivityManager)this.getGVRContext().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		boolean isOnline = true;
		// Only a null active network counts as offline; the network's connected state is not
		// checked.
		if (activeInfo == null)
			isOnline = false;

		// If the device is offline but ALLOW_OFFLINE_MODE is false, the code takes the else branch
		// and still runs the server version check.
		if (!isOnline && Configuration.ALLOW_OFFLINE_MODE) {
			Log.i ("**--**", "RootScene.checkMessageAndStartRootView() - we're offline no version check.");
			
			View.setOfflineMode(true);
			ExperienceManager expMan = ExperienceManager.getInstance();
			// Cached data is read from the external cache directory, then sideload data from all
			// external cache directories. A sideload failure leaves only the cached data.
			expMan.readCacheData(getGVRContext().getContext().getExternalCacheDir().getPath());
			expMan.setOfflineMode(true);
			try {
				expMan.readSideloadData(getGVRContext().getContext().getExternalCacheDirs());			
			}
			catch (Exception ex) {
				// do nothing, just fall back to just cache data (?)
			}

			// The root view is shown only when offline content exists. Otherwise an exit or retry
			// dialog appears, and retry runs this whole method again, including the network check.
			if (expMan.hasOfflineContnet()) {
				this.pushView(mRootView);
				this.addViewToSceneAnimated(mTopBar, null);
			}
			else {
				Context context = this.getGVRContext().getContext();
				SceneManager.getInstance().hideLoadingAnimation(0.5f);

				String title = context.getString(R.string.cannot_find_server_title);
				String message = context.getString(R.string.cannot_find_server);
				String button1 = context.getString(R.string.exit);
				String button2 = context.getString(R.string.retry);

				MessageBox.createInstance(this.getGVRContext()).Show(MessageBox.MessageBoxStyle.ERROR, title, message, button1, button2, new MessageBox.MessageBoxClient() {
					public void onButton1Clicked(MessageBox instance) {
						RootScene.this.getGVRContext().getActivity().finish();
					}
					public void onButton2Clicked(MessageBox instance) {
						RootScene.this.checkMessageAndStartRootView();
					}
				});				
			}
			SceneManager.getInstance().hideLoadingAnimation(0.5f);
		}
		else {
			View.setOfflineMode(false);
			ExperienceManager expMan = ExperienceManager.getInstance();
			try {
				// Sideload data is read even when online, so it is in place before the version
				// check answers.
				expMan.readSideloadData(getGVRContext().getContext().getExternalCacheDirs());			// top level sideload data directory
			}
			catch (Exception ex) {
				// do nothing, continue without sideload data
			}			

			// Asynchronous version check. The callback leads to one of three outcomes: a blocking
			// update dialog, a config fetch, or an error dialog.
			SelreRelServerProxy.getInstance().getServerApiVersionInformation(new SelreRelServerProxy.OnVersionCheckResult() {
				public void onResult(SelreRelServerProxy.VersionCheckData versionCheckData) {
					// Only an update that is also required blocks the user. An optional update
					// continues exactly like success.
					if(versionCheckData.update == true && versionCheckData.required == true) {
						// Need to update, and user cannot continue
						Context context = RootScene.this.getGVRContext().getContext();
						String title = context.getString(R.string.update_dialog_title);
						String message = versionCheckData.message;
						String button1 = context.getString(R.string.exit);
						SceneManager.getInstance().hideLoadingAnimation(0.5f);

						// The first button is given an empty label, so only the second button,
						// labelled Exit, does anything; it finishes the activity.
						MessageBox.createInstance(RootScene.this.getGVRContext()).Show(MessageBox.MessageBoxStyle.WARNING, title, message, "", button1, new MessageBox.MessageBoxClient() {

							@Override
							public void onButton2Clicked(MessageBox instance) {
								RootScene.this.getGVRContext().getActivity().finish();
							}

							@Override
							public void onButton1Clicked(MessageBox instance) {
								//No button1
							}

						});
					}
					else {
						//Success
						SelreRelServerProxy.getInstance().getConfig(new SelreRelServerProxy.OnConfigResult() {

							@Override
							public void onResult(HashMap<String, Object> configData) {
								//update parameters
								Configuration.updateConfig(configData);
								
								//check for abtest
								if (Configuration.ABTEST_ENABLED && !UserManager.getInstance().isLoggedInAsUser())
								{
									// A guest user with A/B testing enabled is marked for a
									// one-time login and shown the incentive video.
									// onSizzleComplete then opens the forced login view before the
									// root view.
									Log.i("RootScene", "OnConfigResult() - ABTEST_ENABLED");
									// we want to force the login panel once only after launching the application
									UserManager.getInstance().setOneTimeLoginView();

									showSizzleVideo(Experience.getIncentiveExperience("assets://"));
								} else {
									Log.i("RootScene", "OnConfigResult() - ABTEST is not enabled");
									startRootView();
								}
								
							}

							@Override
							public void onAuthFail() {
								Log.d("SelreRelConfig", "Authentication Failed");
								// On an authentication failure the user is dropped back to guest
								// and startup continues to the root view.
								UserManager.getInstance().revertToGuestUser();
								startRootView();
							}

							@Override
							public void onError() {
								// there was an error fetching or parsing the config data. just use the hard-coded values and continue
								Log.d("SelreRelConfig", "Config fetch or parse error");
								startRootView();
							}
						});
						
					}
				}
				// If the version check fails, an exit or retry dialog appears; retry restarts the
				// whole sequence.
				public void onError() {
					Context context = RootScene.this.getGVRContext().getContext();
					SceneManager.getInstance().hideLoadingAnimation(0.5f);

					String title = context.getString(R.string.cannot_find_server_title);
					String message = context.getString(R.string.cannot_find_server);
					String button1 = context.getString(R.string.exit);
					String button2 = context.getString(R.string.retry);

					MessageBox.createInstance(RootScene.this.getGVRContext()).Show(MessageBox.MessageBoxStyle.ERROR, title, message, button1, button2, new MessageBox.MessageBoxClient() {
						public void onButton1Clicked(MessageBox instance) {
							RootScene.this.getGVRContext().getActivity().finish();
						}
						public void onButton2Clicked(MessageBox instance) {
							RootScene.this.checkMessageAndStartRootView();
						}
					});				
				}
			});		
		}

	}
	
	/**
	 * Pushes the root view and animates the top bar in. The pushView override then sets the back
	 * handling for the new stack.
	 */
	private void startRootView()
	{
		//Enable mainui

		this.pushView(mRootView);					
		this.addViewToSceneAnimated(mTopBar, null);
	}
	
	private void startLoginView()
	{
		// The forced login view is configured as an app-start login, with this scene as its
		// completion listener, and the top bar is removed while it shows. onLoginComplete pops the
		// view and starts the root view.
		mForceLoginView = SelreRelLoginUpdateView.getInstance(this.getGVRContext());
		mForceLoginView.setShowFromHamburgerMenu(false);
		mForceLoginView.setLaunchScreen("app_start");
		mForceLoginView.setLoginCompleteListener(this);
		mForceLoginView.reset();

		this.removeViewFromScene(mTopBar);
		this.pushView(mForceLoginView);
	}
	
	/**
	 * Disables the current scene's root node and hides the loading animation. On the framework
	 * thread it then builds a movie scene without playback controls, reporting back to this scene,
	 * and pushes it.
	 */
	private void showSizzleVideo(final Experience sizzleExperience)
	{
		//Disable mainui
		SceneManager.getCurrentScene().getRootNode().setEnable(false);

		SceneManager.getInstance().hideLoadingAnimation(0.5f);
		this.getGVRContext().runOnTheFrameworkThread(new Runnable() {
			public void run() {
				MoviePlayerScene sizzleScene = new MoviePlayerScene(RootScene.this.getGVRContext(), "app_start");
				sizzleScene.setSizzleCompleteListener(RootScene.this);
				sizzleScene.setUsesPlaybackControls(false);
				sizzleScene.setExperience(sizzleExperience);
				sizzleScene.setExperienceList(null);
				SceneManager.getInstance().pushScene(sizzleScene);			
			}
		});
	}

	@Override
	public void onSizzleComplete() {
		startLoginView();
	}
	
	@Override
	public void onLoginComplete() {
		// The login view's NVM is cleared, the view is popped, and the root view is pushed under
		// the loading animation.
		SceneManager.getInstance().showLoadingAnimation(1.0f);

		mForceLoginView.clearNVM();
		popView(); //LoginView

		startRootView();
	}

	/**
	 * Runs after every push and pop completes. With the stack [root, profile], the back button
	 * shows, the root's colliders are disabled and the profile's enabled, and the back helper and
	 * back button are enabled. With only [root], the menu button shows and both are disabled.
	 */
	void checkAndSetBackHandling() {
		View cur = this.getCurrentView();
		boolean atHome = (cur == mRootView);

		// Set the back button handling of the cursor bar
		if (atHome)
			this.setTopBarLeftButtonView(mHamburgerButton);		
		else
			this.setTopBarLeftButtonView(mBackButton);

		// Simple optimization. Turn off collision detection for all parts 
		// of the screen except for the top-most view on the stack. That is
		// all that will be allowed to receive cursor input
		View top = null;
		// mViewStack comes from Scene; peek returns the top view, which alone keeps its colliders
		// so only it receives cursor input.
		if (mViewStack.size() > 0)
			top = mViewStack.peek();
		for(View view : mViewStack) {
			if (view != top) 
				view.disableColliderTree();
		}
		if (top != null) {
			top.enableColliderTree();
		} 

		// Does the close button get hidden?
		atHome = (cur == mRootView || cur instanceof MessageBox);
		mBackHelper.setEnabled(!atHome);
		mBackButton.setEnabled(!atHome);
	}

	@Override
	public void pushView(View view, final Runnable onCompletion) {
		// The caller's callback runs first and back handling runs after it, so back handling
		// reflects any further stack change the callback made.
		super.pushView(view, new Runnable() {
			@Override
			public void run() {
				if (onCompletion != null) {
					onCompletion.run();
				}
				checkAndSetBackHandling();
			}

		});
	}

	@Override
	public void popView(final Runnable onCompletion) {
		// Wrapped for the same reason as pushView: back handling runs after the caller's callback.
		super.popView(new Runnable() {
			@Override
			public void run() {
				if (onCompletion != null) {
					onCompletion.run();
				}
				checkAndSetBackHandling();
			}

		});		
	}

	@Override
	public void onAppear() {
		// Re-enables the root node that showSizzleVideo disabled before the video scene was
		// pushed.
		this.getRootNode().setEnable(true);
		
		// On the first appearance with onboarding due, startup is deferred and showRootView starts
		// it later. Otherwise the first appearance runs the startup sequence.
		if (!mFirstTimeAppear && OnboardView.showOnboard(this.getGVRContext())) {
			SceneManager.getInstance().hideLoadingAnimation(0.5f);

			SceneManager.getInstance().showOnboardView();
		} else if (mNeedsToCheckVersion) {
			mNeedsToCheckVersion = false;
			checkMessageAndStartRootView();
		}
		else {
			// On later appearances the top bar is re-added and the root view is told it has
			// reappeared.
			this.addViewToSceneAnimated(mTopBar, null);
			mRootView.onReappear();
		}

		SceneManager.getInstance().enablePicking();
		super.onAppear();

		// Removing pending callbacks before posting stops repeated appearances from starting two
		// tick chains.
		mFrameworkHandler.removeCallbacks(mTimerUpdateRunnable);
		mTimerRunning = true; 
		mFrameworkHandler.post(mTimerUpdateRunnable); // trigger clock update

		mFirstTimeAppear = true;		
		
		// See if the downloading icon needs to be added
		if (((AndroidClientActivity)this.getGVRContext().getActivity()).getMovieDownloader().isDownloading())
			showDownloading();
		
		// NOTE: this should be set back from other screens which use a different setting
		this.getGVRContext().setPerformanceParams(2, 2);
	}

	/**
	 * Starts the startup sequence if onAppear has not already started it.
	 */
	public void showRootView()
	{
		if (mNeedsToCheckVersion) {
			mNeedsToCheckVersion = false;
			checkMessageAndStartRootView();
		}
	}

	public void updateBatteryStatus(int percentage, boolean isCharging){
		// The threshold is strict: 14 shows the alert icon and 15 restores the default icon.
		mBatteryLevelText.setText(percentage + "%");
		// change the icon
		if (percentage < 15) {
			if (!mIsBatteryWarningOn) {
				mIsBatteryWarningOn = true;
				mBatteryImage.setImage(R.drawable.ic_battery_alert);
			}
		}
		else {
			if (mIsBatteryWarningOn) {
				mIsBatteryWarningOn = false;
				mBatteryImage.setImage(R.drawable.ic_battery_default);
			}
		}
	}

	public void updateWirelessStatus(int connectionLevel, boolean connected){
		// Mapping: not connected or a level of 0 or less gives wifi_0; 1 or 2 gives wifi_1; 3
		// gives wifi_2; 4 and above gives wifi_3.
		int imageID = R.drawable.ic_wifi_0;
		if (connected && connectionLevel > 0) {
			if (connectionLevel < 3) {
				imageID = R.drawable.ic_wifi_1;
			}
			else if (connectionLevel == 3) {
				imageID = R.drawable.ic_wifi_2;
			}
			else {
				imageID = R.drawable.ic_wifi_3;
			}
		}
		mWirelessLevel.setImage(imageID);
	}

	public void updateClock() {
		// Formats in the 12-hour clock with the default locale. Uppercasing and removing dots
		// normalizes markers, so "3:07 p.m." becomes "3:07 PM".
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
		Date now = new Date();
		String result = sdf.format(now);
		result = result.toUpperCase();
		result = result.replace(".", "");
		mTimeText.setText(result);
	}

	@Override
	public void onPause() {
        if (mAmbientAudioPlayer!= null) {
        	mAmbientAudioPlayer.pause();
        }
        super.onPause();

	}
	
	@Override
	public void onDisappear() {
		super.onDisappear();
        // Ambient audio is paused here and in onPause, and resumed in onResume.
        if (mAmbientAudioPlayer!= null) {
        	mAmbientAudioPlayer.pause();
        }
        if (mTopBar.getParent() != null)
        	this.removeViewFromScene(mTopBar);
		this.removeViewFromScene(mTopBar);

        // Stops the clock loop; the next onAppear restarts it.
        mTimerRunning = false;
		if (mTimerUpdateRunnable != null) {
			mFrameworkHandler.removeCallbacks(mTimerUpdateRunnable);
		}	
	}

	@Override
	public void onResume() {
		super.onResume();
        if (mAmbientAudioPlayer!= null) {
        	mAmbientAudioPlayer.start();
        }		
	}

	@Override
	public boolean onBackPress() {
		boolean handled = false;

		/**
		 * If the root node for this scene is disabled, then stop immediately.
		 */
		if (this.getRootNode().isEnabled() == false) {
			// A disabled root node, for example while showSizzleVideo has handed control to the
			// video scene, consumes the back press with no action.
			return true;
		}
		
		View currentView = this.getCurrentView();
		// The current view gets the first chance to handle the press. Otherwise a view is popped
		// only when more than one is stacked, so a lone root view returns false and the caller
		// decides.
		if (currentView != null)
			handled = currentView.onBackPressed();
		
		//There are more than one views in the stack
		int stackCount = this.getNumViewsInStack();

		if (!handled && stackCount > 1) {
			SoundManager.getInstance().playSound("Negative1");
			handled = true;
			popView();
		}
		return handled;
	}
	
	@Override
	public boolean onNewIntent(Intent intent) {
		// Intents are forwarded to the root view, and the method reports them as handled even when
		// there is no root view.
		if (mRootView != null) {
			mRootView.onNewIntent(intent);
		}
		return true;
	}
	
	public boolean isShowingDownloadIcon() {
		// Reports whether the indicator's animation is playing, not whether it is attached to the
		// top bar.
		return mDownloadIndicator.isPlaying();
	}

	public void showDownloading() {
		// show the downloading icon
		mTopBar.addChildObject(mDownloadIndicator);
		mDownloadIndicator.startAnim();		
	}
	
	/**
	 * The animation is stopped before detaching, which keeps isShowingDownloadIcon in step with
	 * the indicator being attached.
	 */
	public void hideDownloading() {
		mDownloadIndicator.stopAnim();
		mTopBar.removeChildObject(mDownloadIndicator);
	}

	@Override
	public String getName() {
		return PAGEID;
	}

	

	/**
	 * Handles an experience fetch result by marking the experience as a sizzle and playing it as
	 * the intro video through showSizzleVideo. Errors are ignored.
	 */
	public class SlugHandler implements SelreRelServerProxy.OnExperienceResult {
		@Override
		public void onResult(Experience exp, ResultMetadata meta) {
			// the experience is expected to be a sizzle video, but set it anyways
			exp.setType("sizzle");
			showSizzleVideo(exp);
		}

		@Override
		public void onError() {
		}
	}
	
}
