/*
 * Holds the latest configuration and appends each deep link, duplicates and null included, to a
 * static list, both under the class lock.
 */
package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Kochava SDK v3 Tracker (install attribution, not rebuilt): it keeps the
 * configuration and the deep links it is given; nothing is sent.
 */
public final class Tracker {
    private static Configuration sConfiguration;
    private static final List<String> sDeepLinks = new ArrayList<>();

    private Tracker() {}

    public static synchronized void configure(Configuration configuration) {
        sConfiguration = configuration;
    }

    public static synchronized void sendEventDeepLink(String uri) {
        sDeepLinks.add(uri);
    }

    public static final class Configuration {
        private final Context context;
        private String appGuid;
        private int logLevel;
        private IdentityLink identityLink;

        public Configuration(Context context) {
            this.context = context;
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Configuration setIdentityLink(IdentityLink identityLink) {
            this.identityLink = identityLink;
            return this;
        }
    }

    public static final class IdentityLink {
        private final Map<String, String> links = new LinkedHashMap<>();

        public IdentityLink add(String key, String value) {
            links.put(key, value);
            return this;
        }
    }
}
