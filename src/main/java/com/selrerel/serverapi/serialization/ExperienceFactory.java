/*
 * Turns server JSON into experience and asset objects through one eagerly created instance whose
 * Gson has the experience deserializers registered. fromJson routes by the "type" key and
 * assetFromJson by "assetType", falling back to the generic classes for any other value.
 */
package com.selrerel.serverapi.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.selrerel.serverapi.ChannelExperience;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ExperienceAsset;
import com.selrerel.serverapi.ThumbnailAsset;

public class ExperienceFactory {
  static private ExperienceFactory mInstance  = new ExperienceFactory();
  private Gson mGson = null;

  private ExperienceFactory() {
    GsonBuilder gb = new GsonBuilder();
    gb.registerTypeAdapter(Experience.class, new ExperienceDeserializer());
    gb.registerTypeAdapter(ChannelExperience.class, new ChannelExperienceDeserializer());
    mGson = gb.create();
  }

  static public ExperienceFactory getInstance() {
    return mInstance;
  }

  public Gson getGson() {
    return mGson;
  }

  public Experience fromJson(JsonObject jsonObject) {
    Experience exp = null;
    try {
      final String type = jsonObject.get("type").getAsString();

      // A type of "channel" yields a ChannelExperience; every other value yields a plain
      // Experience, and both are filled by the same field parsing.
      switch (type) {
        case "channel":
          exp = mGson.fromJson(jsonObject, ChannelExperience.class);
          break;
        default:
          exp = mGson.fromJson(jsonObject, Experience.class);
          break;
      }
    } catch (JsonIOException e) {
      // Only JsonIOException is caught, and the method then returns null. Other exceptions, such
      // as the one from a missing type key, propagate to the caller.
      e.printStackTrace();
    }
    return exp;
  }

  public ExperienceAsset assetFromJson(JsonObject jsonObject) {
    ExperienceAsset asset = null;

    try {
      final String type = jsonObject.get("assetType").getAsString();
      switch (type) {
        case ThumbnailAsset.TYPE_VALUE:
          asset = new ThumbnailAsset(jsonObject);
          break;
        default:
          asset = new ExperienceAsset(jsonObject);
          break;
      }
    } catch (JsonIOException e) {
      e.printStackTrace();
    }
    return asset;
  }
}
