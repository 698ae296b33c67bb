package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer 2.8's HlsPlaylistParser: an M3U8 with EXT-X-STREAM-INF or EXT-X-MEDIA
 * is a master playlist (variants with their RESOLUTION, SUBTITLES and CLOSED-CAPTIONS
 * renditions), any other a media playlist (EXTINF segments).
 */
public final class HlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)x(\\d+)");

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.replace("\uFEFF", "").trim().startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header: " + uri);
        }
        List<HlsMasterPlaylist.HlsUrl> variants = new ArrayList<>(), subtitles = new ArrayList<>();
        List<Format> captions = new ArrayList<>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        boolean master = false, noClosedCaptions = false;
        Map<String, String> streamInf = null;
        long segmentDurationUs = -1, durationUs = 0;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    master = true;
                    streamInf = attributes(line);
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    master = true;
                    Map<String, String> media = attributes(line);
                    // Only LANGUAGE is kept; ExoPlayer's parser also reads NAME and the DEFAULT,
                    // AUTOSELECT and FORCED flags into the rendition's format.
                    Format format = new Format(media.get("LANGUAGE"), Format.NO_VALUE, Format.NO_VALUE);
                    if ("SUBTITLES".equals(media.get("TYPE")) && media.containsKey("URI")) {
                        subtitles.add(new HlsMasterPlaylist.HlsUrl(media.get("URI"), format));
                    } else if ("CLOSED-CAPTIONS".equals(media.get("TYPE"))) {
                        captions.add(format);
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    String duration = line.substring("#EXTINF:".length());
                    int comma = duration.indexOf(',');
                    segmentDurationUs = (long) (Double.parseDouble(comma < 0 ? duration : duration.substring(0, comma)) * 1_000_000);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    if (streamInf != null) {
                        Matcher size = RESOLUTION.matcher(String.valueOf(streamInf.get("RESOLUTION")));
                        // Only RESOLUTION is read; ExoPlayer's parser also takes BANDWIDTH, CODECS
                        // and FRAME-RATE into the variant's format.
                        variants.add(new HlsMasterPlaylist.HlsUrl(line, size.matches()
                                ? new Format(null, Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)))
                                : new Format(null, Format.NO_VALUE, Format.NO_VALUE)));
                        noClosedCaptions |= "NONE".equals(streamInf.get("CLOSED-CAPTIONS"));
                        streamInf = null;
                    } else if (segmentDurationUs >= 0) {
                        segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationUs));
                        durationUs += segmentDurationUs;
                        segmentDurationUs = -1;
                    }
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Malformed playlist " + uri, e);
        }
        if (master) {
            return new HlsMasterPlaylist(uri.toString(), variants, subtitles,
                    noClosedCaptions ? Collections.<Format>emptyList() : captions);
        }
        return new HlsMediaPlaylist(uri.toString(), segments, durationUs);
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            String value = m.group(2);
            attributes.put(m.group(1), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return attributes;
    }
}
