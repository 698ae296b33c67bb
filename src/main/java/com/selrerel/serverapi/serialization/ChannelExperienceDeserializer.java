/*
 * Builds a ChannelExperience from JSON by creating an empty instance and filling it with the same
 * field parsing ExperienceDeserializer applies to plain experiences, so both types read identical
 * keys.
 */
package com.selrerel.serverapi.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.selrerel.serverapi.ChannelExperience;

import java.lang.reflect.Type;

class ChannelExperienceDeserializer implements JsonDeserializer<ChannelExperience> {
  ExperienceDeserializer mExperienceDeserializer = null;

  public ChannelExperienceDeserializer() {
    mExperienceDeserializer = new ExperienceDeserializer();
  }

  @Override
  public ChannelExperience deserialize(JsonElement json, Type typeOfT,
      JsonDeserializationContext context) throws JsonParseException {
    ChannelExperience channel = new ChannelExperience();
    // Throws if the element is not a JSON object.
    mExperienceDeserializer.fromJson(channel, json.getAsJsonObject());
    return channel;
  }
}
