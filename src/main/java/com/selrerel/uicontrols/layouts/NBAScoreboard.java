/*
 * Drives a frame view that shows a basketball game card for an experience. It picks one of three
 * layouts from the experience's stream status and fills it from the experience's "scoreboard"
 * vendor property plus the controller's own data. setExperience has to be called before onLoad,
 * because onLoad goes straight into onUpdateData, which reads the experience. onUpdateData
 * disables the view and starts a layout load, and the LayoutReadyRunnable it passes fills the text
 * and logo widgets before re-enabling the view. The lifecycle callbacks shrink the frame's texture
 * scale in the background and restore the scale captured at load.
 */
package com.selrerel.uicontrols.layouts;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.R;
import com.selrerel.serverapi.Experience;
import com.selrerel.uicontrols.AndroidFrameView;
import com.selrerel.utils.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.gearvrf.GVRContext;

/**
 * A layout that displays a scoreboard like an NBA theater live stream view.
 *
 */
public class NBAScoreboard extends BaseLayoutController implements ExperienceControllerInterface {
    private static final String TAG = "NBAScoreboard";

    /**
     * Compared against the stream status after it is upper-cased with Locale.ROOT, so the incoming
     * status may arrive in any letter case.
     */
    public static final String STATUS_STREAM_LIVE = "LIVE";
    public static final String STATUS_STREAM_UPCOMING = "UPCOMING";
    public static final String STATUS_STREAM_FINAL = "FINAL";

    private AndroidFrameView mAndroidFrameView;
    private Experience mExperience;
    /**
     * Texture scale the frame had at onLoad, restored by onWillMoveToForeground after the
     * background shrink.
     */
    private float mOriginalTextureScale;

    public NBAScoreboard(GVRContext context) {
        super(context);
    }

    @Override
    public void onLoad() {
        // Both the cast and the scale capture need the view to exist at load time, and the
        // following onUpdateData call needs mExperience to be set already.
        mAndroidFrameView = (AndroidFrameView) getView();
        mOriginalTextureScale = mAndroidFrameView.getTextureScale();
        onUpdateData(getData());
    }

    @Override
    public void onDestroy() {
        if (mAndroidFrameView != null) {
            mAndroidFrameView.onDestroy();
            mAndroidFrameView = null;
        }

        super.onDestroy();
    }

    /**
     * The jsonElement argument is not read here; it is only carried into the runnable, which takes
     * the two logo ids from it.
     */
    private void onUpdateData(JsonElement jsonElement) {
        // load layout for each type of streamStatus
        AndroidFrameView frame = (AndroidFrameView) getView();
        // Kept disabled until the runnable finishes filling the layout; if the scoreboard data is
        // missing, or the runnable returns early, the view stays disabled.
        getView().setEnable(false);

        JsonObject scoreboardData = getScoreboardData();

        if (scoreboardData == null) {
            // don't try to load layout if missing data
            return;
        }

        // Locale.ROOT keeps upper-casing independent of the device language, so a status such as
        // "live" matches the constants on every device.
        String streamStatus = mExperience.getStreamStatus().toUpperCase(Locale.ROOT);
        switch (streamStatus) {
            case STATUS_STREAM_LIVE:
                frame.loadLayout(R.layout.nba_theater_experience_button_in_progress,
                        new LayoutReadyRunnable(mExperience, jsonElement));
                break;

            case STATUS_STREAM_FINAL:
                frame.loadLayout(R.layout.nba_theater_experience_button_complete,
                        new LayoutReadyRunnable(mExperience, jsonElement));
                break;

            case STATUS_STREAM_UPCOMING:
            // Any status other than LIVE or FINAL, including an unknown one, gets the coming-up
            // layout and is later filled by the runnable's default branch.
            default:
                frame.loadLayout(R.layout.nba_theater_experience_button_coming_up,
                        new LayoutReadyRunnable(mExperience, jsonElement));
        }
    }

    /**
     * Runs once the chosen layout has been loaded, so widget lookups by id refer to that layout;
     * it works from the experience and data captured at construction rather than the outer fields.
     */
    public class LayoutReadyRunnable implements Runnable {
        private Experience mLayoutExperience = null;
        private JsonElement mData = null;

        LayoutReadyRunnable(Experience experience, JsonElement jsonElement) {
            mLayoutExperience = experience;
            mData = jsonElement;
        }

        @Override
        public void run() {
            // TODO: add error checks for data parsing
            JsonObject scoreboardData = getLayoutScoreboardData();
            // Read again from the captured experience; if the scoreboard is missing at this point,
            // the view is left disabled.
            if (scoreboardData == null) {
                // don't try to load jsonObject if missing data
                return;
            }

            JsonObject data = mData.getAsJsonObject();

            // Logo ids come from the controller's own data, while every other value below comes
            // from the scoreboard object.
            String visitorLogo = data.get("visitorLogoId").getAsString();
            String homeLogo = data.get("homeLogoId").getAsString();
            JsonObject visitorTeamData = scoreboardData.getAsJsonObject().get("vTeam").getAsJsonObject();
            JsonObject homeTeamData = scoreboardData.getAsJsonObject().get("hTeam").getAsJsonObject();

            AndroidFrameView frame = (AndroidFrameView) getView();

            setupSVGThumbs(frame, R.id.visitor_thumb, visitorLogo);
            setupSVGThumbs(frame, R.id.home_thumb, homeLogo);

            // common text widgets
            TextView gameStateHeaderLabel = (TextView) frame.getAndroidViewById(R.id.gameStateHeader);
            TextView homeTriCodeLabel = (TextView) frame.getAndroidViewById(R.id.home_tricode);
            TextView homeRecordLabel = (TextView) frame.getAndroidViewById(R.id.home_series);
            TextView visitorTriCodeLabel = (TextView) frame.getAndroidViewById(R.id.visitor_tricode);
            TextView visitorRecordLabel = (TextView) frame.getAndroidViewById(R.id.visitor_series);

            homeTriCodeLabel.setText(homeTeamData.get("triCode").getAsString());
            // Record is shown as wins, a dash, then losses, e.g. win 30 and loss 12 give "30-12";
            // the char is appended to a String, so it joins as text.
            homeRecordLabel.setText(homeTeamData.get("win").getAsString() + '-' +
                    homeTeamData.get("loss").getAsString());
            visitorTriCodeLabel.setText(visitorTeamData.get("triCode").getAsString());
            visitorRecordLabel.setText(visitorTeamData.get("win").getAsString() + '-' +
                    visitorTeamData.get("loss").getAsString());

            // scores are in 2 layouts for STATUS_STREAM_LIVE and STATUS_STREAM_FINAL
            TextView visitorScoreLabel = (TextView) frame.getAndroidViewById(R.id.visitor_score);
            if (visitorScoreLabel != null) {
                visitorScoreLabel.setText(visitorTeamData.get("score").getAsString());
            }
            TextView homeScoreLabel = (TextView) frame.getAndroidViewById(R.id.home_score);
            if (homeScoreLabel != null) {
                homeScoreLabel.setText(homeTeamData.get("score").getAsString());
            }

            // need to determine Ordinal for quarters, so need period.current and period.maxRegular
            JsonObject periodJSON = scoreboardData.get("period").getAsJsonObject();
            int periodCurrent = periodJSON.get("current").getAsInt();
            int regularTotalPeriods = periodJSON.get("maxRegular").getAsInt();

            // layout specific parts of the scoreboard view
            gameStateHeaderLabel.setText(mLayoutExperience.getStreamStatus().toUpperCase());
            switch (mLayoutExperience.getStreamStatus().toUpperCase(Locale.ROOT)) {
                case STATUS_STREAM_LIVE:
                    // underline both team codes
                    homeTriCodeLabel.setPaintFlags(homeTriCodeLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    visitorTriCodeLabel.setPaintFlags(visitorTriCodeLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    // top-left label on in-progress experience button
                    TextView topLeftLabel = (TextView) frame.getAndroidViewById(R.id.progressQuarter);
                    if (topLeftLabel != null) {
                        // A period of zero or below means play has not started, and the label
                        // shows "PRE".
                        if (periodCurrent <= 0) {
                            topLeftLabel.setText("PRE");
                        } else {
                            // Overtime periods are clamped to the last regular one: with current 5
                            // and maxRegular 4, the label shows 4 followed by the suffix
                            // getOrdinal returns for 4.
                            periodCurrent = (periodCurrent <= regularTotalPeriods)
                                    ? periodCurrent : regularTotalPeriods;
                            topLeftLabel.setText(periodCurrent + StringUtil.getOrdinal(periodCurrent));
                        }
                    }

                    // remaining time label
                    TextView leaderLabel = (TextView) frame.getAndroidViewById(R.id.progressTimeLeft);
                    // The clock string is shown exactly as the scoreboard gives it.
                    leaderLabel.setText(scoreboardData.get("clock").getAsString());
                    break;

                case STATUS_STREAM_FINAL:
                    // underline both team codes
                    homeTriCodeLabel.setPaintFlags(homeTriCodeLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    visitorTriCodeLabel.setPaintFlags(visitorTriCodeLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    // Only an overtime game reveals the label, e.g. current 5 against maxRegular
                    // 4; a game ending in period 4 leaves the label as the layout defines it.
                    if (periodCurrent > regularTotalPeriods) {
                        // game went into overtime
                        frame.getAndroidViewById(R.id.overtimeLabel).setVisibility(View.VISIBLE);
                    }
                    break;

                case STATUS_STREAM_UPCOMING:
                default:
                    String startTimeUTC = scoreboardData.get("startTimeUTC").getAsString();
                    // Expects the start time in UTC with milliseconds and a literal Z suffix; a
                    // string without milliseconds fails to parse.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String timeET = "";
                    String periodET = "";
                    try {
                        // The time and the AM/PM marker are formatted separately in the New York
                        // zone for the two coming-up labels, e.g. 00:30 UTC while that zone is
                        // five hours behind gives "7:30" and "PM ET".
                        TimeZone tz = TimeZone.getTimeZone("America/New_York");
                        Date utcDate = format.parse(startTimeUTC);
                        SimpleDateFormat tdfET = new SimpleDateFormat("h:mm");
                        tdfET.setTimeZone(tz);
                        timeET = tdfET.format(utcDate);
                        SimpleDateFormat pdfET = new SimpleDateFormat("a 'ET'");
                        pdfET.setTimeZone(tz);
                        periodET = pdfET.format(utcDate).toUpperCase();
                    } catch (ParseException e) {
                        // On a parse failure, both labels receive the empty strings they were
                        // initialised with.
                        e.printStackTrace();
                    }
                    TextView comingUpTime = (TextView) frame.getAndroidViewById(R.id.comingUpTime1);
                    if (comingUpTime != null) {
                        comingUpTime.setText(timeET);
                    }
                    comingUpTime = (TextView) frame.getAndroidViewById(R.id.comingUpTime2);
                    if (comingUpTime != null) {
                        comingUpTime.setText(periodET);
                    }
                    break;
            }

            // Enable the button when the layout is ready
            getView().setEnable(true);
        }

        /**
         * Same lookup as the outer getScoreboardData but on the captured experience; returns null
         * when there is no vendor content or no scoreboard property.
         */
        private JsonObject getLayoutScoreboardData() {
            JsonObject scoreboardJSON = null;

            if (mLayoutExperience.getVendorContent() != null) {
                JsonElement scoreboard = mLayoutExperience.getVendorContent().getAdditionalProperty("scoreboard");
                if (scoreboard != null) {
                    scoreboardJSON = scoreboard.getAsJsonObject();
                }
            }

            return scoreboardJSON;
        }
    }

    @Override
    public void setExperience(Experience experience) {
        mExperience = experience;
    }

    /**
     * Returns null when the experience has no vendor content or no "scoreboard" property, which
     * makes onUpdateData skip loading any layout.
     */
    private JsonObject getScoreboardData() {
        JsonObject scoreboardJSON = null;

        if (mExperience.getVendorContent() != null) {
            JsonElement scoreboard = mExperience.getVendorContent().getAdditionalProperty("scoreboard");
            if (scoreboard != null) {
                scoreboardJSON = scoreboard.getAsJsonObject();
            }
        }

        return scoreboardJSON;
    }

    /**
     * Requests the bitmap for url and sets it on the image view with the given id; if that view is
     * not in the current layout, only a warning is logged and nothing is requested.
     */
    private void setupSVGThumbs(AndroidFrameView frameView, int id, String url) {
        final ImageView imageView = (ImageView) frameView.getAndroidViewById(id);
        if (imageView != null) {

            AssetManager.AssetManagerClient assetManagerClient
                    = new AssetManager.AssetManagerClient() {

                // A failed request is ignored, leaving the image view with whatever the layout
                // gave it.
                @Override
                public void onAssetRequestFailure(Object key) {
                }

                @Override
                public void onAssetReady(Object key, Object asset) {
                    // Android views must be changed on the UI thread, so setting the bitmap is
                    // posted there instead of being done inside the callback.
                    getGVRContext().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap((Bitmap) asset);
                        }
                    });
                }

                @Override
                public void onAssetProgress(int downloaded, int max) {}
            };

            AssetManager.getInstance().getBitmapForUrl(url, assetManagerClient);
        } else {
            Log.w(TAG, "Missing thumbnail for NBA theater experience button");
        }
    }

    //region: LifecycleListener

    @Override
    public void onWillMoveToBackground() {
        // Drops the frame's texture to 5% of full scale while in the background; relies on onLoad
        // having set mAndroidFrameView.
        mAndroidFrameView.setTextureScale(0.05f);
    }

    @Override
    public void onWillMoveToForeground() {
        // Restores the scale captured in onLoad, undoing the background shrink.
        mAndroidFrameView.setTextureScale(mOriginalTextureScale);
    }

    //endregion LifecycleListener
}
