package com.selrerel.mediaplayer.exo;

import android.net.Uri;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses HLS playlists as ExoPlayer does and records, from the last master playlist parsed,
 * whether the stream has closed captions and subtitles.
 */
public class NVR_HlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {
    /** True until a master playlist declares a CLOSED-CAPTIONS rendition (and no CLOSED-CAPTIONS=NONE). */
    public static boolean mNoClosedCaptions = true;
    /** True until a master playlist declares a SUBTITLES rendition. */
    public static boolean mNoSubtitles = true;

    private final HlsPlaylistParser mParser = new HlsPlaylistParser();

    /**
     * @param vendorKey the validated vendor key of an encrypted stream, or null. Native validation
     *                  yields none, so streams are read as they come.
     */
    public NVR_HlsPlaylistParser(String vendorKey) {
        // A new stream: nothing is known of its renditions until its master playlist is parsed.
        mNoClosedCaptions = true;
        mNoSubtitles = true;
    }

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        HlsPlaylist playlist = mParser.parse(uri, inputStream);
        if (playlist instanceof HlsMasterPlaylist) {
            HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;
            mNoClosedCaptions = master.muxedCaptionFormats.isEmpty();
            mNoSubtitles = master.subtitles.isEmpty();
        }
        return playlist;
    }
}
