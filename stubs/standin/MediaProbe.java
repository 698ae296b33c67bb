/*
 * Reads MP4 only, unlike a device's extractors, which take many container formats. It walks the
 * top-level box headers until it reaches moov and reads that box whole. The duration comes from
 * mvhd, and the size from the tkhd of the first track whose hdlr says vide. It reads no codec or
 * stream data. Input without a moov box fails with IOException.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in: what a device's media extractor reads from an MP4 before it plays it, the
 * duration (moov/mvhd) and the video track's size (trak/tkhd of the track whose handler is
 * "vide"). Shared by the MediaPlayer and ExoPlayer stand-ins. It reads the top-level box headers
 * and the moov box only: a file is read in place, an http(s) URL with Range requests.
 */
public final class MediaProbe {
    public static final class Info {
        public final long durationMs;
        public final int width, height;

        Info(long durationMs, int width, int height) {
            this.durationMs = durationMs;
            this.width = width;
            this.height = height;
        }
    }

    private interface Reader {
        /** Up to length bytes from offset, fewer at the end of the media. */
        byte[] read(long offset, int length) throws IOException;
    }

    private MediaProbe() {}

    /** A local path, a file:// URI or an http(s):// URL. */
    public static Info probe(String uriOrPath) throws IOException {
        if (uriOrPath.startsWith("http://") || uriOrPath.startsWith("https://")) {
            final URL url = new URL(uriOrPath);
            return walk((offset, length) -> {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
                int code = c.getResponseCode();
                if (code == 416) return new byte[0];
                if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
                try (InputStream in = c.getInputStream()) {
                    if (code != 206) in.skipNBytes(offset);
                    return in.readNBytes(length);
                }
            });
        }
        String path = uriOrPath;
        if (path.startsWith("file:")) {
            try {
                path = new URI(path).getPath();
            } catch (Exception e) {
                path = path.replaceFirst("^file:(//)?", "");
            }
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            return walk((offset, length) -> {
                byte[] b = new byte[(int) Math.max(0, Math.min(length, f.length() - offset))];
                f.seek(offset);
                f.readFully(b);
                return b;
            });
        }
    }

    /** Reads the stream forward only, skipping over the boxes before moov. */
    public static Info probe(InputStream in) throws IOException {
        final long[] position = {0};
        return walk((offset, length) -> {
            in.skipNBytes(offset - position[0]);
            byte[] b = in.readNBytes(length);
            position[0] = offset + b.length;
            return b;
        });
    }

    private static Info walk(Reader reader) throws IOException {
        for (long offset = 0;;) {
            byte[] h = reader.read(offset, 8);
            if (h.length < 8) throw new IOException("no moov box: not an MP4");
            long size = ByteBuffer.wrap(h).getInt() & 0xffffffffL;
            String type = new String(h, 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) {
                byte[] large = reader.read(offset + 8, 8);
                if (large.length < 8) throw new IOException("truncated box " + type);
                size = ByteBuffer.wrap(large).getLong();
                header = 16;
            }
            if (type.equals("moov")) {
                long length = size == 0 ? Integer.MAX_VALUE : size - header;
                if (length > Integer.MAX_VALUE) throw new IOException("moov box too large");
                return moov(ByteBuffer.wrap(reader.read(offset + header, (int) length)));
            }
            if (size < header) throw new IOException("bad box " + type + " at " + offset);
            offset += size;
        }
    }

    private static Info moov(ByteBuffer moov) throws IOException {
        try {
            ByteBuffer mvhd = first(moov, "mvhd");
            if (mvhd == null) throw new IOException("no mvhd box");
            boolean v1 = mvhd.get(0) == 1;
            long timescale = mvhd.getInt(v1 ? 20 : 12) & 0xffffffffL;
            long duration = v1 ? mvhd.getLong(24) : mvhd.getInt(16) & 0xffffffffL;
            if (timescale == 0) throw new IOException("mvhd has no timescale");
            int width = 0, height = 0;
            for (ByteBuffer trak : boxes(moov, "trak")) {
                ByteBuffer hdlr = first(first(trak, "mdia"), "hdlr");
                ByteBuffer tkhd = first(trak, "tkhd");
                if (hdlr == null || tkhd == null || hdlr.getInt(8) != 0x76696465 /* vide */) continue;
                int at = tkhd.get(0) == 1 ? 88 : 76;
                width = tkhd.getInt(at) >>> 16;
                height = tkhd.getInt(at + 4) >>> 16;
                break;
            }
            return new Info(duration * 1000 / timescale, width, height);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("truncated moov box", e);
        }
    }

    private static ByteBuffer first(ByteBuffer parent, String type) {
        if (parent == null) return null;
        List<ByteBuffer> found = boxes(parent, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The payloads of the child boxes of the given type. */
    private static List<ByteBuffer> boxes(ByteBuffer parent, String type) {
        List<ByteBuffer> found = new ArrayList<>();
        ByteBuffer b = parent.duplicate();
        byte[] t = new byte[4];
        while (b.remaining() >= 8) {
            int start = b.position();
            long size = b.getInt() & 0xffffffffL;
            b.get(t);
            int header = 8;
            if (size == 1 && b.remaining() >= 8) {
                size = b.getLong();
                header = 16;
            } else if (size == 0) {
                size = b.limit() - start;
            }
            if (size < header || size > b.limit() - start) break;
            if (type.equals(new String(t, StandardCharsets.ISO_8859_1))) {
                ByteBuffer payload = b.duplicate();
                payload.limit(start + (int) size);
                found.add(payload.slice());
            }
            b.position(start + (int) size);
        }
        return found;
    }
}
