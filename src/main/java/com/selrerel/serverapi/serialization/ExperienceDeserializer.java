/*
 * Copies a server experience object into an Experience: scalar fields, child and channel id lists,
 * video entries, event date, comma-separated tags, vendor content and default assets. fromJson
 * does the work on an instance it is given, which lets deserialize and
 * ChannelExperienceDeserializer share it for different Experience types. Vendor content and assets
 * are parsed through the ExperienceFactory singleton, so that factory's Gson and asset dispatch
 * apply here.
 */
package com.selrerel.serverapi.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ExperienceAsset;
import com.selrerel.serverapi.VendorContent;
import com.selrerel.serverapi.VideoAsset;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

class ExperienceDeserializer implements JsonDeserializer<Experience> {

  /**
   * Accepted event date formats, with and without milliseconds
   */
  final static String[] timeFormats = {
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      "yyyy-MM-dd'T'HH:mm:ss'Z'"
  };

  public ExperienceDeserializer() {
  }

  /**
   * The id, type and status keys are required: when one is missing, get returns null and the
   * getAsString call throws. Optional keys are read only when present. The method always returns
   * true.
   */
  public boolean fromJson(Experience exp, JsonObject jsonObject) {
    exp.setId(jsonObject.get("id").getAsString());
    if (jsonObject.has("name")) {
      exp.setName(jsonObject.get("name").getAsString());
    }
    exp.setType(jsonObject.get("type").getAsString());
    exp.setStatus(jsonObject.get("status").getAsString());
    exp.setPlacementOrder(jsonObject.has("placementOrder")
        ? jsonObject.get("placementOrder").getAsInt()
        : 0);
    if (jsonObject.has("viewType")) {
      exp.setViewType(jsonObject.get("viewType").getAsString());
    }
    if (jsonObject.has("description")) {
      exp.setDescription(jsonObject.get("description").getAsString());
    }
    if (jsonObject.has("slug")) {
      exp.setSlugName(jsonObject.get("slug").getAsString());
    }
    if (jsonObject.has("partner")) {
      exp.setPartnerName(jsonObject.get("partner").getAsString());
    }
    if (jsonObject.has("designUrl")) {
      exp.setDesignUrl(jsonObject.get("designUrl").getAsString());
    }
    if (jsonObject.has("thumbnailBlinker")) {
      exp.setBlinkType(jsonObject.get("thumbnailBlinker").getAsString());
    }

    if (jsonObject.has("children")) {
      JsonArray children = jsonObject.get("children").getAsJsonArray();
      for (JsonElement jsonElement : children) {
        // Children and channels are stored as the string ids found in the arrays; the existing
        // lists are appended to, not replaced.
        exp.getChildExperiences().add(jsonElement.getAsString());
      }
    }

    if (jsonObject.has("channels")) {
      JsonArray channels = jsonObject.get("channels").getAsJsonArray();
      for (JsonElement jsonElement : channels) {
        exp.getChannels().add(jsonElement.getAsString());
      }
    }

    if (jsonObject.has("streamStatus")) {
      exp.setStreamStatus(jsonObject.get("streamStatus").getAsString());
    }

    if (jsonObject.has("videos")) {
      JsonArray videoArray = jsonObject.get("videos").getAsJsonArray();
      int numVideos = videoArray.size();
      for (int nVideo = 0; nVideo < numVideos; nVideo++) {
        JsonObject videoJson = videoArray.get(nVideo).getAsJsonObject();
        // The new VideoAsset starts with init's defaults, so each missing or empty field keeps
        // them: null URLs, duration -1, stereo display and CONTENT type.
        VideoAsset video = new VideoAsset();
        if (videoJson.has("id")) {
          String id = videoJson.get("id").getAsString();
          if(!id.isEmpty()){
            video.mId = id;
          }
        }
        if (videoJson.has("type")) {
          String type = videoJson.get("type").getAsString();
          // Only "content" and "preroll" are mapped; any other value, for example "advert", leaves
          // the CONTENT default.
          switch (type) {
            case "content":
              video.mType = VideoAsset.VideoType.CONTENT;
              break;
            case "preroll":
              video.mType = VideoAsset.VideoType.PREROLL;
              break;
          }
        }
        if (videoJson.has("downloadUrl")) {
          String downloadUrl = videoJson.get("downloadUrl").getAsString();
          if(!downloadUrl.isEmpty()){
            video.mDownloadUrl = downloadUrl;
          }
        }
        if (videoJson.has("streamUrl")) {
          String streamUrl = videoJson.get("streamUrl").getAsString();
          if(!streamUrl.isEmpty()){
            video.mUrl = streamUrl;
          }
        }
        // The server's metaUrl is stored as the model URL.
        if (videoJson.has("metaUrl")) {
          String metaUrl = videoJson.get("metaUrl").getAsString();
          if(!metaUrl.isEmpty()){
            video.mModelUrl = metaUrl;
          }
        }
        if (videoJson.has("duration")) {
          video.mDuration = videoJson.get("duration").getAsLong();
        }
        if (videoJson.has("display")) {
          String display = videoJson.get("display").getAsString();
          switch (display) {
            case "stereo":
              video.mDisplay = VideoAsset.Display.STEREO;
              break;
            case "mono":
              video.mDisplay = VideoAsset.Display.MONO;
              break;
          }
        }
        exp.getVideos().add(video);
      }
    }

    if (jsonObject.has("eventDate")) {
      String dateString = jsonObject.get("eventDate").getAsString();
      Date eventDate;
      // The formats are tried in order, and the first one that parses wins. A value whose seconds
      // are followed directly by Z fails the first pattern at the missing '.' and matches the
      // second. If neither parses, no event date is set.
      for(String timeFormat : timeFormats) {
        try {
          eventDate = new SimpleDateFormat(timeFormat, Locale.getDefault()).parse(dateString);
          exp.setEventDate(eventDate);
          break;
        } catch (ParseException e) {
          // try the next format
        }
      }
    }
    if (jsonObject.has("contentTags")) {
      String contentTags = jsonObject.get("contentTags").getAsString();
      // Tags are split on commas without trimming, so "live,encrypted" gives two tags while "live,
      // encrypted" gives " encrypted" as its second tag. An empty string yields one empty tag.
      exp.getContentTags().addAll(Arrays.asList(contentTags.split(",")));
    }

    if (jsonObject.has("adminTags")) {
      String adminTags = jsonObject.get("adminTags").getAsString();
      exp.getAdminTags().addAll(Arrays.asList(adminTags.split(",")));
      // These flags turn on only when a tag equals the exact text, and they are never cleared
      // here.
      if (exp.getAdminTags().contains("vendor_protected")) {
        exp.setNeedsThirdPartyAuthentication(true);
      }
      if (exp.getAdminTags().contains("encrypted")) {
        exp.setStreamIsEncrypted(true);
      }
    }

    VendorContent vendorContent = null;
    if (jsonObject.has("vendorContent")) {
      JsonObject vendorJson = jsonObject.get("vendorContent").getAsJsonObject();
      Gson gson = ExperienceFactory.getInstance().getGson();
      // Gson fills VendorContent's fields by matching JSON key names. The whole object is then
      // kept so getAdditionalProperty can reach keys the class has no field for.
      vendorContent = gson.fromJson(vendorJson, VendorContent.class);
      vendorContent.setAdditionalProperties(vendorJson);
    }

    if (vendorContent != null) {
      exp.setVendorContent(vendorContent);
    }

    if (jsonObject.has("defaultAssets")) {
      JsonArray assetArray = jsonObject.get("defaultAssets").getAsJsonArray();
      int numAssets = assetArray.size();
      for (int nAsset = 0; nAsset < numAssets; nAsset++) {
        JsonObject assetJson = assetArray.get(nAsset).getAsJsonObject();
        // The factory picks ThumbnailAsset or the generic ExperienceAsset by the entry's
        // assetType. Whatever it returns, including null, is added to the list as is.
        ExperienceAsset asset = ExperienceFactory.getInstance().assetFromJson(assetJson);
        exp.getAssets().add(asset);
      }
    }
    return true;
  }

  @Override
  public Experience deserialize(JsonElement json, Type typeOfT,
      JsonDeserializationContext context) throws JsonParseException {
    Experience exp = new Experience();
    // Throws if the element is not a JSON object.
    fromJson(exp, json.getAsJsonObject());
    return exp;
  }
}
