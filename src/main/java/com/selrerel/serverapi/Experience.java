/*
 * Models one server-side experience: text metadata, tag and channel lists, video assets, and
 * generic or thumbnail assets, plus derived queries such as design URL, live or advert status and
 * playback duration. An instance is filled through setters, by copyExperience from another
 * instance, or by fromData reading the binary layout that toData writes, so those two must keep
 * the same field order. Each asset in that layout is preceded by an int tag so readAssetFromData
 * can rebuild a ThumbnailAsset or a plain ExperienceAsset. writeAssetToData reports a failed asset
 * back to toData through the transient mAssetWriteFailed flag. getIncentiveExperience builds a
 * fixed local instance without any stream.
 */
package com.selrerel.serverapi;

import android.util.Log;

import com.selrerel.androidclient.FileUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Experience implements Serializable, FileUtil.Savable {
    public static final String TAG = "Experience";

    /**
     * Values held in blinkType; setBlinkType maps strings to them, and getThumbnailTypeString maps
     * them back, reporting any other stored int as "static".
     */
    public static final int BLINKTYPE_NONE = 0;
    public static final int BLINKTYPE_LIVE = 1;
    public static final int BLINKTYPE_FEATURED = 2;

    /**
     * Values for the type field; isAdvert compares against the literal "ad" rather than this
     * field, and getIncentiveExperience uses the sizzle value.
     */
    public static String EXPERIENCE_TYPE_AD = "ad";
    public static String EXPERIENCE_TYPE_SIZZLE = "sizzle";

    /**
     * Coarse aspect classes for findThumbnailAssetForAspectRatio: a ratio of exactly 1.0 is
     * SQUARED and every other ratio is LANDSCAPE.
     */
    public enum ThumbnailAspectRatio
    {
        SQUARED,
        LANDSCAPE
    }

    /**
     * ExperienceAsset types to assign to asset while 'demarshalling' objects.
     */
    private static final int ASSETTYPE_GENERIC = 0;
    /**
     * Written as an int before each asset by writeAssetToData; readAssetFromData rebuilds a
     * ThumbnailAsset only for this tag and a plain ExperienceAsset for any other value.
     */
    private static final int ASSETTYPE_THUMBNAIL = 1;

    protected int placementOrder = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    protected String id = "";

    public int getPlacementOrder() {
        return placementOrder;
    }

    public void setPlacementOrder(int nOrder) {
        this.placementOrder = nOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected String name = "";
    protected String type = "";
    /**
     * getSupportsViewSwitching is true only when this equals "multi", so the default "single"
     * means no switching.
     */
    protected String viewType = "single";
    protected String status = "";
    protected String slug = "";
    protected String partner = "";
    protected String description = "";
    /**
     * Stays null until set; toData writes 0 for null, and fromData creates a Date only for a
     * stored time above 0, so a null date round-trips as null.
     */
    protected Date eventDate;
    protected String designUrl = "";
    protected int blinkType = Experience.BLINKTYPE_NONE;
    /**
     * partner, isSideload, streamStatus and mStreamIsEncrypted are not part of the toData layout,
     * so an object built from a stream keeps their initial values.
     */
    protected boolean isSideload = false;
    protected String streamStatus = "";



    protected boolean mNeedsThirdPartyAuthentication = false;
    protected boolean mStreamIsEncrypted = false;
    protected VendorContent mVendorContent = null;
    /**
     * Set by writeAssetToData when one asset fails and cleared by toData before each asset;
     * transient, so Java serialization does not carry it.
     */
    private transient boolean mAssetWriteFailed = false;

    protected ArrayList<String> contentTags = new ArrayList<String>();
    public ArrayList<String> getContentTags() {
        return contentTags;
    }

    public void setContentTags(ArrayList<String> contentTags) {
        this.contentTags = contentTags;
    }

    protected ArrayList<String> adminTags = new ArrayList<String>();
    public ArrayList<String> getAdminTags() {
        return adminTags;
    }
    /**
     * Returns true if the admin tags for this Brush include bypass_login
     */
    public boolean getBypassSelreRelLogin() {
        // List.contains uses equals, so the tag must match exactly, including case.
        return adminTags.contains("bypass_login");
    }

    public void setAdminTags(ArrayList<String> adminTags) {
        this.adminTags = adminTags;
    }

    protected ArrayList<String> childExperiences = new ArrayList<String>();
    public int getChildExperienceCount() {
        return childExperiences.size();
    }
    public ArrayList<String> getChildExperiences() {
        return childExperiences;
    }

    public void setChildExperiences(ArrayList<String> childExperiences) {
        this.childExperiences = childExperiences;
    }

    protected ArrayList<String> channels = new ArrayList<String>();
    public int getChannelCount() {
        return channels.size();
    }
    public ArrayList<String> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<String> channels) {
        this.channels = channels;
    }

    protected ArrayList<VideoAsset> videos = new ArrayList<VideoAsset>();
    public ArrayList<VideoAsset> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoAsset> videos) {
        this.videos = videos;
    }

    protected ArrayList<ExperienceAsset> defaultAssets = new ArrayList<ExperienceAsset>();
    public ArrayList<ExperienceAsset> getAssets() {
        return defaultAssets;
    }

    public void setAssets(ArrayList<ExperienceAsset> assets) {
        this.defaultAssets = assets;
    }

    public boolean getNeedsThirdPartyAuthentication() { return mNeedsThirdPartyAuthentication; }

    public void setNeedsThirdPartyAuthentication(boolean needsThirdPartyAuthentication) {
        mNeedsThirdPartyAuthentication = needsThirdPartyAuthentication;
    }
    public void setStreamIsEncrypted(boolean streamIsEncrypted) { mStreamIsEncrypted = streamIsEncrypted; }
    public String getStreamStatus() {
        return streamStatus;
    }
    public void setStreamStatus(String streamStatus) {
        this.streamStatus = streamStatus;
    }

    // Accessors/mutators
    public VendorContent getVendorContent() { return mVendorContent; }
    public boolean isStreamEncrypted() { return mStreamIsEncrypted; }
    public void setVendorContent(VendorContent vendorContent) { mVendorContent = vendorContent; }

    public Experience() {}

    /**
     * Read errors are only logged inside fromData, so this constructor can return a partly filled
     * object without throwing.
     */
    public Experience(DataInputStream inputStream) {
        fromData(inputStream);
    }

    public void setSlugName(String slug) {
        this.slug = slug;
    }

    public String getSlugName() {
        return slug;
    }

    public void setPartnerName(String partner) {
        this.partner = partner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date date) {
        this.eventDate = date;
    }

    public void setDesignUrl(String designUrl) {
        this.designUrl = designUrl;
    }

    /**
     * Prefers the URL of an asset typed "design", taking the last one in list order when several
     * match. The designUrl field is used only when no such asset exists and the field is
     * non-empty; with no design asset and an empty field the result is null.
     */
    public String getDesignUrl() {
        String assetDesignUrl = null;

        boolean gotDesignAsset = false;
        for (ExperienceAsset eachAsset : getAssets()) {
            if (eachAsset.getType().compareTo("design") == 0) {
                assetDesignUrl = eachAsset.getUrl();
                gotDesignAsset = true;
            }
        }

        if (gotDesignAsset == false && ((designUrl != null) && (designUrl.length() > 0))) {
            return designUrl;
        }

        return assetDesignUrl;
    }

    public String getType() { return this.type; }

    public void setType(String vtype) { this.type = vtype; }

    public String getStatus() { return this.status; }

    public void setStatus(String status) { this.status = status; }

    public boolean isSideloadExperience() { return this.isSideload; }

    /**
     * The thumbnail blinks for this experience. Does it animate? Is it live? Or is it static?
     * @param blinkOption "live", "featured", or ""
     */
    public void setBlinkType(String blinkOption) {
        // Reset first so any string other than "live" or "featured" leaves BLINKTYPE_NONE; the
        // match ignores case, e.g. "LIVE" gives BLINKTYPE_LIVE and "" gives BLINKTYPE_NONE.
        blinkType = Experience.BLINKTYPE_NONE;
        if (blinkOption.toLowerCase().compareTo("live") == 0) {
            blinkType = Experience.BLINKTYPE_LIVE;
        } else if (blinkOption.toLowerCase().compareTo("featured") == 0) {
            blinkType = Experience.BLINKTYPE_FEATURED;
        }
    }
    public int getBlinkType() { return this.blinkType; }

    public String getThumbnailTypeString() {
        String type = "static";
        // No default branch: BLINKTYPE_NONE and any unknown int keep the "static" initial value.
        switch (getBlinkType())
        {
            case Experience.BLINKTYPE_LIVE:
                type = "live";
                break;
            case Experience.BLINKTYPE_FEATURED:
                type = "featured";
                break;
        }

        return type;
    }

    /**
     * Only acts when vendor content exists; getDuration compares this status with "granted" when
     * third-party authentication is needed.
     */
    public void resetAccessStatus() {if(mVendorContent != null) mVendorContent.setAccessStatus("not_authenticated");}

    /**
     * Returns true if the admin tags for this Brush include additional_restrictions
     */
    public boolean hasAdditionalRestrictions() {
        return adminTags.contains("additional_restrictions");
    }

    /**
     * Show the stream warning message prompt only if the admin tags for
     * this Brush don't include 'nba_theatre'
     * @return the opposite of nba_theatre presence, as described above.
     */
    public boolean shouldShowStreamWarning() {
        return !adminTags.contains("nba_theatre");
    }

    public void setViewType(String viewType) { this.viewType = viewType; }

    public String getViewType() {
        return this.viewType;
    }

    @Deprecated
    public ThumbnailAsset findThumbnailAssetForAspectRatio(ThumbnailAspectRatio idealAspectRatio) {

        for (ExperienceAsset eachAsset : getAssets()) {
            if (eachAsset instanceof ThumbnailAsset) {
                ThumbnailAsset eachThumbnail = (ThumbnailAsset) eachAsset;
                // Only an exact 1.0 counts as square, so the 1.777 thumbnail in
                // getIncentiveExperience is LANDSCAPE; the first thumbnail in list order whose
                // class matches is returned, otherwise null.
                ThumbnailAspectRatio aspectRatio = (eachThumbnail.getAspectRatio() == 1.0) ? ThumbnailAspectRatio.SQUARED : ThumbnailAspectRatio.LANDSCAPE;
                if (aspectRatio == idealAspectRatio) {
                    return eachThumbnail;
                }
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive type match; the first match in list order wins, and null means none
     * matched.
     */
    public ExperienceAsset findAssetByType(String type) {
        for (ExperienceAsset eachAsset : getAssets()) {
            if (eachAsset.getType().equals(type)) {
                return eachAsset;
            }
        }

        return null;
    }

    public ExperienceAsset findPreviewVideoAsset() {
        return findAssetByType("2D_video");
    }

    public ExperienceAsset findPreviewBackplateAsset() {
        return findAssetByType("2D_backplate");
    }

    /**
     * Find zero or more videos with the given video type
     */
    public ArrayList<VideoAsset> findVideosByType(VideoAsset.VideoType videoType) {
        // Always returns a new list, empty when no video has the requested enum type.
        ArrayList<VideoAsset> foundVideos = new ArrayList<VideoAsset>();

        for (VideoAsset eachVideoAsset : videos) {
            if (eachVideoAsset.mType == videoType) {
                foundVideos.add(eachVideoAsset);
            }
        }

        return foundVideos;
    }
    /**
     * First video in list order with a non-empty download URL, or null when none has one.
     */
    public String getDownloadUrl() {
        for(VideoAsset asset : getVideos())
        {
            if(asset.mDownloadUrl != null && !asset.mDownloadUrl.isEmpty())
                return asset.mDownloadUrl;
        }
        return null;
    }
    /**
     * Same search as getDownloadUrl but over the model URL; for the incentive experience this
     * yields the ".nvm" URL.
     */
    public String getNVMUrl()
    {
        for(VideoAsset asset : getVideos())
        {
            if(asset.mModelUrl != null && !asset.mModelUrl.isEmpty())
                return asset.mModelUrl;
        }
        return null;
    }
    public boolean getSupportsViewSwitching()
    {
        return viewType.contentEquals("multi");
    }

    public boolean getSupportsPlayControls() { return (type != null && "vod".contentEquals(type)); }
    /**
     * Anything that is neither "vod" nor "ad" counts as live, including an empty type and the
     * "sizzle" type of the incentive experience.
     */
    public boolean isLive() { return (getSupportsPlayControls() == false && isAdvert() == false); }
    public boolean isAdvert() {
        return type.compareTo("ad") == 0;
    }
    /**
     * Picks the first CONTENT video with a non-empty URL, then answers by case. A non-live
     * experience returns that video's mDuration, or 0 without one. A live one returns 0 when the
     * stream status is FINAL or UPCOMING, -1 when third-party access is not granted or a playable
     * video exists, and 0 otherwise.
     */
    public long getDuration() {
        ArrayList<VideoAsset> videos = findVideosByType(VideoAsset.VideoType.CONTENT);

        boolean videoFound = false;
        int numVideos = videos.size();
        VideoAsset currentVideo = null;
        // Stops at the first qualifying video; with none, currentVideo ends on the last video
        // checked, which is why videoFound, not currentVideo, decides finalVideoAsset.
        for (int i = 0; (videoFound == false && numVideos > 0 && i < numVideos); i++) {
            currentVideo = videos.get(i);
            if (currentVideo.mUrl != null && currentVideo.mUrl.isEmpty() == false) {
                videoFound = true;
            }
        }

        VideoAsset finalVideoAsset = null;
        if (videoFound) {
            finalVideoAsset = currentVideo;
        }

        // Both branches return the same duration, so any non-live experience with a playable
        // content video gets its mDuration, e.g. a "vod" video with mDuration 120 returns 120.
        if ( isLive() == false ) {
            if (finalVideoAsset != null) {
               if ( getNeedsThirdPartyAuthentication() && getVendorContent().getAccessStatus().contentEquals("granted") == false )
               {
                   return finalVideoAsset.mDuration;
               }
               else if ( finalVideoAsset.mUrl != null ) {
                   return finalVideoAsset.mDuration;
               }
            }

            return 0;
        }

        String streamStatus = getStreamStatus();
        // Upper-casing with Locale.ROOT makes the match case-insensitive regardless of device
        // locale, e.g. "upcoming" returns 0.
        if(streamStatus.toUpperCase(Locale.ROOT).contentEquals("FINAL") ||  streamStatus.toUpperCase(Locale.ROOT).contentEquals("UPCOMING") )
        {
            return 0;
        }

        if ( getNeedsThirdPartyAuthentication() && getVendorContent().getAccessStatus().contentEquals("granted") == false )
        {
            return -1;
        }
        else if (finalVideoAsset != null && finalVideoAsset.mUrl != null) {
            return -1;
        }

        return 0;
    }

    /**
     * Shallow copy: the lists, vendor content and eventDate object are shared with the source
     * afterwards. designUrl receives the resolved getDesignUrl result, possibly null, not the raw
     * field. partner and mStreamIsEncrypted keep this object's values.
     */
    public void copyExperience(Experience experience) {
        this.placementOrder = experience.getPlacementOrder();
        this.id = experience.getId();
        this.name = experience.getName();
        this.type = experience.getType();
        this.viewType = experience.getViewType();
        this.status = experience.getStatus();
        this.slug = experience.getSlugName();
        this.description = experience.getDescription();
        this.eventDate = experience.getEventDate();
        this.designUrl = experience.getDesignUrl();
        this.blinkType = experience.getBlinkType();
        this.isSideload = experience.isSideloadExperience();
        this.mNeedsThirdPartyAuthentication = experience.getNeedsThirdPartyAuthentication();
        this.mVendorContent = experience.getVendorContent();
        this.contentTags = experience.getContentTags();
        this.adminTags = experience.getAdminTags();
        this.childExperiences = experience.getChildExperiences();
        this.channels = experience.getChannels();
        this.videos = experience.getVideos();
        this.streamStatus = experience.getStreamStatus();
        this.defaultAssets = experience.getAssets();
    }
    /**
     * Reads fields in the exact order toData writes them. Any IOException, including the one
     * raised for an unreadable asset, is logged and makes the return value null; fields read
     * before the failure keep their new values.
     */
    @Override
    public DataInputStream fromData(DataInputStream inputStream)
    {
        try {

            placementOrder = inputStream.readInt();
            id = inputStream.readUTF();
            name = inputStream.readUTF();
            type = inputStream.readUTF();
            viewType = inputStream.readUTF();
            status = inputStream.readUTF();
            slug = FileUtil.readURL(inputStream);
            description = inputStream.readUTF();
            // A stored 0, which toData writes for a null date, or a negative time leaves eventDate
            // untouched; a positive time reuses an existing Date or creates one.
            long eventTime = inputStream.readLong();
            if (eventTime > 0) {
                if (eventDate == null) eventDate = new Date();

                eventDate.setTime(eventTime);
            }
            designUrl = FileUtil.readURL(inputStream);
            blinkType = inputStream.readInt();
            mNeedsThirdPartyAuthentication = inputStream.readBoolean();
            // Presence flag written by toData; vendor content is read only when it is true,
            // otherwise mVendorContent keeps its current value.
            if(inputStream.readBoolean())
            {
                mVendorContent = new VendorContent();
                mVendorContent.fromData(inputStream);
            }
            contentTags = FileUtil.readStringArrayList(inputStream);
            adminTags = FileUtil.readStringArrayList(inputStream);
            childExperiences = FileUtil.readStringArrayList(inputStream);
            channels = FileUtil.readStringArrayList(inputStream);
            // Count-prefixed list; each VideoAsset constructor consumes its own record, and no
            // read error from it is checked here.
            int numVideos = inputStream.readInt();
            videos = new ArrayList<VideoAsset>(numVideos);
            for ( int t = 0; t < numVideos; t++ )
            {
                VideoAsset va = new VideoAsset(inputStream);
                videos.add(va);
            }
            int assetCount = inputStream.readInt();
            defaultAssets = new ArrayList<ExperienceAsset>(assetCount);
            for (int i = 0; i < assetCount; i++)
            {
                ExperienceAsset readAsset = readAssetFromData(inputStream);
                // A null asset is turned into an IOException so the whole read fails instead of
                // leaving a null entry in the list.
                if (readAsset == null) throw new IOException("Asset could not be read");
                defaultAssets.add(readAsset);
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Error reading data from file - " + ioe.toString());
            // A null return is how callers learn the read failed, since the exception itself is
            // swallowed.
            inputStream = null;
        }
        return inputStream;
    }
    /**
     * Mirror of fromData. Returns the stream on success, or null after logging any IOException,
     * including those raised when a video or asset reports failure; bytes already written stay in
     * the stream.
     */
    @Override
    public DataOutputStream toData(DataOutputStream stream)
    {
        try {

            stream.writeInt(placementOrder);
            stream.writeUTF(id);
            stream.writeUTF(name);
            stream.writeUTF(type);
            stream.writeUTF(viewType);
            stream.writeUTF(status);
            FileUtil.writeURL(stream,slug);
            stream.writeUTF(description);
            // A null date is written as 0, which fromData treats as no date.
            if(eventDate == null)
            {
                stream.writeLong(0);
            }
            else
            {
                stream.writeLong(eventDate.getTime());
            }
            FileUtil.writeURL(stream,designUrl);
            stream.writeInt(blinkType);
            stream.writeBoolean(mNeedsThirdPartyAuthentication);
            // The boolean says whether a VendorContent record follows, so fromData knows whether
            // to read one.
            if (mVendorContent == null) {
                stream.writeBoolean(false);
            } else {
                stream.writeBoolean(true);
                mVendorContent.toData(stream);
            }
            FileUtil.writeStringArrayList(stream,contentTags);
            FileUtil.writeStringArrayList(stream,adminTags);
            FileUtil.writeStringArrayList(stream,childExperiences);
            FileUtil. writeStringArrayList(stream,channels);
            int numVideos = videos.size();
            stream.writeInt(numVideos);
            for ( int t = 0; t < numVideos; t++ )
            {
                VideoAsset va = videos.get(t);
                // VideoAsset.toData returning null is treated as a failed write and aborts the
                // rest of the output.
                if (va.toData(stream) == null) throw new IOException("Video could not be written");
            }
            int assetCount = defaultAssets.size();
            stream.writeInt(assetCount);
            for (int i = 0; i < assetCount; i++)
            {
                // Cleared before each asset so the flag reflects only the asset just written.
                mAssetWriteFailed = false;
                writeAssetToData(stream, defaultAssets.get(i));
                if (mAssetWriteFailed) throw new IOException("Asset could not be written");
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Error writing data from file - " + ioe.toString());
            stream = null;
        }
        return stream;
    }
    private void writeAssetToData(DataOutputStream stream, ExperienceAsset asset)
    {
        // Thumbnails are tagged so they can be read back as ThumbnailAsset
        int type = ASSETTYPE_GENERIC;
        // The tag comes from the type string, not the runtime class: any asset typed exactly
        // "thumbnail" is tagged and read back as ThumbnailAsset, and all others as plain
        // ExperienceAsset.
        if (asset.getType().compareTo("thumbnail") == 0) {
            type = ASSETTYPE_THUMBNAIL;
        }
        try {
            stream.writeInt(type);
            // asset.toData reports failure by returning null rather than throwing, so both paths
            // set the flag that toData checks.
            if (asset.toData(stream) == null) mAssetWriteFailed = true;
        } catch (IOException e)
        {
            Log.e(TAG, "Erorr writing asset data to file - " + e.toString());
            mAssetWriteFailed = true;
        }

    }

    /**
     * Returns null only when the tag int cannot be read; a plain ExperienceAsset whose body read
     * fails is still returned, with empty id, type and url set by its fromData.
     */
    private ExperienceAsset readAssetFromData(DataInputStream inputStream)
    {
        // recreate the appropriate object
        ExperienceAsset a;
        try {
            int newType = inputStream.readInt();
            if (newType == ASSETTYPE_THUMBNAIL) {
                a = new ThumbnailAsset(inputStream);
            } else {
                a = new ExperienceAsset(inputStream);
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Error reading asset data from file - " + ioe.toString());
            a = null;
        }
        return a;

    }

    /**
     * Returns a locally built Experience object for the registration
     * incentive sizzle reel.
     *
     * @param serverURL base url that the sizzle reel file names are appended to.
     * @return  local experience object.
     */
    public static Experience getIncentiveExperience(String serverURL) {
        // Plain concatenation, so serverURL must already end with its separator, e.g. "base/"
        // gives "base/sizzle_reel.nvm".
        String nvmCacheURL = serverURL + "sizzle_reel.nvm";
        String streamCacheURL = serverURL + "sizzle_reel.mp4";
        Experience localExperience = new Experience();
        localExperience.id = "00000000000000_INCENTIVE";
        localExperience.name  = "Registration Incentive Video";
        // "sizzle" is neither "vod" nor "ad", so isLive is true and getSupportsPlayControls is
        // false for this experience.
        localExperience.type = EXPERIENCE_TYPE_SIZZLE;
        localExperience.status  = "available";
        localExperience.slug  = "registration_incentive_video";
        localExperience.description  = " ";

        localExperience.adminTags = new ArrayList<>();
        // " " matches none of the checked admin tags. So getBypassSelreRelLogin and
        // hasAdditionalRestrictions are false, and shouldShowStreamWarning is true.
        localExperience.adminTags.add(" ");

        localExperience.contentTags = new ArrayList<>();
        localExperience.contentTags.add("startup");

        // Carries both the model and the stream URL, so getNVMUrl and getDuration's playable-video
        // check can find it.
        VideoAsset vaObj = new VideoAsset();
        vaObj.mId = "000";
        vaObj.mModelUrl = nvmCacheURL;
        vaObj.mUrl = streamCacheURL;
        vaObj.mDuration = 0;
        vaObj.mDisplay = VideoAsset.Display.STEREO;
        localExperience.videos.add(vaObj);

        // local thumbnail asset
        ThumbnailAsset taObj = new ThumbnailAsset();
        taObj.mId = "001";
        taObj.mName = "standard";
        taObj.mType = "thumbnail";
        taObj.mUrl = "imageblur://default_media_landscape";
        // Not exactly 1.0, so findThumbnailAssetForAspectRatio treats it as LANDSCAPE; the
        // "thumbnail" type makes toData tag it for a ThumbnailAsset read-back.
        taObj.setAspectRatio(1.77777779f);
        localExperience.defaultAssets.add(taObj);

        // local nvm asset
        ExperienceAsset nvmObj = new ExperienceAsset();
        nvmObj.mId = "0A1";
        nvmObj.mName = "nvm_bg";
        nvmObj.mType = "model";
        nvmObj.mUrl = nvmCacheURL;

        localExperience.defaultAssets.add(nvmObj);

        return localExperience;
    }
}
