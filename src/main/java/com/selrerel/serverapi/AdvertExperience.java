package com.selrerel.serverapi;

import java.util.ArrayList;

/**
 * Placeholder Experience for an ad: a single NVM model with a flat movie
 * played in its screen. Successive instances cycle through the default movies.
 */
public class AdvertExperience extends Experience {

    // Default placeholders URLs. Those are local files that will be taken from
    // /assets folder.
    public static final String[] DEFAULT_AD_MOVIE = {"assets://tmobile.mp4", "assets://heinz.mp4"};
    public static final String DEFAULT_AD_NVM_FILE = "assets://monoad.nvm";
    public static final String DEFAULT_AD_THUMB = "imageblur://default_media_landscape";
    public static final String AD_TITLE = "Ad";

    /**
     * Static, so the rotation is shared by every instance in the process.
     */
    private static int adIndex = 0;

    public AdvertExperience() {
        // The name uses the index before the increment, but the id and movie use it after the
        // increment and wrap. With two movies, the first ad is Ad_0 with id ending in 1 and
        // heinz.mp4. The second is Ad_1 with id ending in 0 and tmobile.mp4.
        this.name = AD_TITLE + "_" + adIndex++;
        if (adIndex >= DEFAULT_AD_MOVIE.length) {
            adIndex = 0;
        }
        this.type = "ad";
        this.status = "available";
        // Zero-padded 24-digit uppercase hex, e.g. index 1 becomes 23 zeros followed by 1.
        this.id = String.format("%024X", adIndex);
        this.slug = this.name.toLowerCase();
        this.description = " ";

        this.adminTags = new ArrayList<>();
        this.adminTags.add(" ");

        this.contentTags = new ArrayList<>();
        this.contentTags.add("ad");

        // Add a video
        VideoAsset video = new VideoAsset();
        video.mId = "000";
        video.mModelUrl = DEFAULT_AD_NVM_FILE;
        video.mUrl = DEFAULT_AD_MOVIE[adIndex % DEFAULT_AD_MOVIE.length];
        video.mDuration = 0;
        video.mDisplay = VideoAsset.Display.MONO;
        this.videos.add(video);

        // Add a thumbnail
        ThumbnailAsset thumb = new ThumbnailAsset();
        thumb.mId = "001";
        thumb.mName = "standard";
        thumb.mType = "thumbnail";
        thumb.mUrl = DEFAULT_AD_THUMB;
        // Landscape 16:9, about 1.78.
        thumb.setAspectRatio(16.0f / 9.0f);
        this.defaultAssets.add(thumb);

        // Add default NVM
        ExperienceAsset nvm = new ExperienceAsset();
        nvm.mId = "0A1";
        nvm.mName = "";
        nvm.mType = "model";
        nvm.mUrl = DEFAULT_AD_NVM_FILE;
        this.defaultAssets.add(nvm);
    }
}
