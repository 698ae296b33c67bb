package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.util.Util;

/**
 * Stand-in for ExoPlayer 2.8's DefaultTrackSelector. Its parameters pick the text track: the
 * player stand-in shows the subtitles in the preferred text language, else the first listed.
 */
public class DefaultTrackSelector extends TrackSelector {
    private volatile Parameters parameters = new ParametersBuilder().build();

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public static final class Parameters {
        /** Normalized by Util.normalizeLanguageCode, or null. */
        public final String preferredTextLanguage;

        Parameters(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
        }
    }

    public static final class ParametersBuilder {
        private String preferredTextLanguage;

        public ParametersBuilder setPreferredTextLanguage(String preferredTextLanguage) {
            this.preferredTextLanguage = Util.normalizeLanguageCode(preferredTextLanguage);
            return this;
        }

        public Parameters build() {
            return new Parameters(preferredTextLanguage);
        }
    }
}
