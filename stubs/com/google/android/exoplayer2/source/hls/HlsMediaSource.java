package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.text.webvtt.WebvttCue;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.MediaProbe;

/**
 * Stand-in for ExoPlayer 2.8's HlsMediaSource. It reads the playlists through the given parser:
 * the master's first variant (its RESOLUTION, else the size MediaProbe reads from its first
 * segment), its media playlist (duration: the sum of the EXTINF durations) and, when there is a
 * SUBTITLES rendition, the WebVTT cues of the one in the preferred language, else of the first.
 * Cue times are taken as playback times (X-TIMESTAMP-MAP is not applied).
 */
public final class HlsMediaSource implements MediaSource {
    private static final Pattern CUE_TIMING = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)");
    private static final Pattern TIMESTAMP = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+)\\.(\\d{3})");

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ParsingLoadable.Parser<HlsPlaylist> playlistParser;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ParsingLoadable.Parser<HlsPlaylist> playlistParser) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.playlistParser = playlistParser;
    }

    @Override
    public Media load(String preferredTextLanguage) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        HlsPlaylist playlist = ParsingLoadable.load(dataSource, playlistParser, uri);
        Format video = null, text = null;
        List<WebvttCue> cues = new ArrayList<>();
        if (playlist instanceof HlsMasterPlaylist) {
            HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;
            if (master.variants.isEmpty()) throw new IOException("No variant in " + uri);
            HlsMasterPlaylist.HlsUrl subtitles = select(master.subtitles, preferredTextLanguage);
            if (subtitles != null) {
                text = subtitles.format;
                HlsPlaylist track = ParsingLoadable.load(dataSource, playlistParser, resolve(master.baseUri, subtitles.url));
                if (!(track instanceof HlsMediaPlaylist)) throw new IOException("No subtitle playlist at " + subtitles.url);
                for (HlsMediaPlaylist.Segment segment : ((HlsMediaPlaylist) track).segments) {
                    try (InputStream in = dataSource.open(resolve(track.baseUri, segment.url))) {
                        readWebvtt(in, cues);
                    }
                }
            }
            video = master.variants.get(0).format;
            playlist = ParsingLoadable.load(dataSource, playlistParser, resolve(master.baseUri, master.variants.get(0).url));
        }
        if (!(playlist instanceof HlsMediaPlaylist)) throw new IOException("No media playlist at " + uri);
        HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;
        if ((video == null || video.width == Format.NO_VALUE) && !media.segments.isEmpty()) {
            MediaProbe.Info info = MediaProbe.probe(resolve(media.baseUri, media.segments.get(0).url).toString());
            video = new Format(null, info.width, info.height);
        }
        return new Media(media.durationUs / 1000, video, text, cues, false);
    }

    private static HlsMasterPlaylist.HlsUrl select(List<HlsMasterPlaylist.HlsUrl> renditions, String language) {
        for (HlsMasterPlaylist.HlsUrl rendition : renditions) {
            if (language != null && language.equals(Util.normalizeLanguageCode(rendition.format.language))) return rendition;
        }
        return renditions.isEmpty() ? null : renditions.get(0);
    }

    private static Uri resolve(String baseUri, String url) {
        return Uri.parse(URI.create(baseUri).resolve(url).toString());
    }

    /**
     * No WEBVTT header is required here, unlike ExoPlayer's WebVTT parser, which rejects a file
     * that does not start with one.
     */
    private static void readWebvtt(InputStream in, List<WebvttCue> cues) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            // Cue settings after the end time, such as position, line and align, are ignored here;
            // ExoPlayer's parser applies them to the cue's layout.
            Matcher timing = CUE_TIMING.matcher(line.trim());
            if (!timing.find()) continue;
            StringBuilder text = new StringBuilder();
            while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                if (text.length() > 0) text.append('\n');
                text.append(line);
            }
            // Tags are stripped, so text in <b>, <i> or <u> shows unstyled; ExoPlayer's parser
            // turns such tags into styling spans.
            cues.add(new WebvttCue(timeUs(timing.group(1)), timeUs(timing.group(2)), text.toString()
                    .replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&nbsp;", "\u00a0").replace("&amp;", "&")));
        }
    }

    private static long timeUs(String timestamp) throws IOException {
        Matcher m = TIMESTAMP.matcher(timestamp);
        if (!m.matches()) throw new IOException("Malformed WebVTT timestamp " + timestamp);
        long ms = m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 3_600_000;
        ms += Long.parseLong(m.group(2)) * 60_000 + Long.parseLong(m.group(3)) * 1000 + Long.parseLong(m.group(4));
        return ms * 1000;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;
        private ParsingLoadable.Parser<HlsPlaylist> playlistParser = new HlsPlaylistParser();

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setPlaylistParser(ParsingLoadable.Parser<HlsPlaylist> playlistParser) {
            this.playlistParser = playlistParser;
            return this;
        }

        /** The stand-in always prepares from the playlists alone, as chunkless preparation does. */
        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory, playlistParser);
        }
    }
}
