/*
 * Serves GET and HEAD requests under /media/<kind>/<name>, taking the bytes from project files,
 * from HLS text with each "{base}" replaced by the server's base URL, or from placeholders built
 * on demand. Built PNGs and design zips are kept in a concurrent map keyed by the raw request
 * path, so a repeat request returns the same bytes. ranged then answers 200 with the whole body,
 * 206 with one byte slice, or 416 when the start lies past the end. A missing or empty body
 * becomes a 404 through StubServer.notFound. Placeholder colours come from the name's hash, so one
 * name always gets one colour.
 */
package server;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the media host the catalogue points at (part of the server API stand-in,
 * specs/server.md §6), served with Range support under /media/&lt;kind&gt;/&lt;file&gt;:
 * video/ the clips in stubs/server/media; hls/ the playlists and WebVTT in stubs/server/data/hls;
 * nvm/ the app's src/main/assets/monoad.nvm when the name holds "mono", else default.nvm;
 * thumbs/ placeholder PNGs (square when the name holds "_sq", else 16:9); logos/ placeholder SVG or PNG;
 * design/&lt;dir&gt;_&lt;anything&gt;.zip a zip of stubs/server/data/designs/&lt;dir&gt;, plus a placeholder PNG
 * for each %CACHEDIR%&lt;name&gt;.png its layout.aquino names and the folder lacks.
 */
final class Media {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern CACHEDIR_PNG = Pattern.compile("%CACHEDIR%([\\w.-]+\\.png)");
    private final StubServer server;
    private final Map<String, byte[]> made = new ConcurrentHashMap<>();

    Media(StubServer server) { this.server = server; }

    void serve(StubServer.Req r) throws IOException {
        String[] s = r.path.split("/");
        String kind = s.length == 4 ? s[2] : "", name = s.length == 4 ? StubServer.Req.dec(s[3]) : "";
        if (name.isEmpty() || name.contains("..") || name.contains("/") || !(r.method.equals("GET") || r.method.equals("HEAD"))) {
            server.notFound(r, "No such media");
            return;
        }
        byte[] body = null;
        String type = "application/octet-stream";
        switch (kind) {
            case "video": body = file(new File(server.root, "stubs/server/media/" + name)); type = "video/mp4"; break;
            case "hls": {
                body = file(new File(server.data, "hls/" + name));
                if (body != null) body = new String(body, StandardCharsets.UTF_8).replace("{base}", server.getBaseUrl()).getBytes(StandardCharsets.UTF_8);
                type = name.endsWith(".vtt") ? "text/vtt; charset=utf-8" : "application/vnd.apple.mpegurl";
                break;
            }
            case "nvm":
                if (name.endsWith(".nvm")) body = file(new File(server.root, "src/main/assets/" + (name.contains("mono") ? "monoad.nvm" : "default.nvm")));
                break;
            case "thumbs":
                if (name.endsWith(".png")) { body = made.computeIfAbsent(r.path, k -> png(name, name.contains("_sq") ? 256 : 320, name.contains("_sq") ? 256 : 180)); type = "image/png"; }
                break;
            case "logos":
                if (name.endsWith(".png")) { body = made.computeIfAbsent(r.path, k -> png(name, 128, 128)); type = "image/png"; }
                else if (name.endsWith(".svg")) {
                    body = String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"200\" viewBox=\"0 0 200 200\">"
                            + "<circle cx=\"100\" cy=\"100\" r=\"90\" fill=\"#%06x\"/><rect x=\"45\" y=\"85\" width=\"110\" height=\"30\" fill=\"#ffffff\"/></svg>",
                            colour(name)).getBytes(StandardCharsets.UTF_8);
                    type = "image/svg+xml";
                }
                break;
            case "design":
                if (name.endsWith(".zip")) { body = made.computeIfAbsent(r.path, k -> zip(name)); type = "application/zip"; }
                break;
            default:
        }
        if (body == null || body.length == 0) server.notFound(r, "No such media");
        else ranged(r, body, type);
    }

    private static byte[] file(File f) {
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** 200 with the whole body, or 206 with one "Range: bytes=a-b" slice (416 when unsatisfiable). */
    private static void ranged(StubServer.Req r, byte[] body, String type) throws IOException {
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String h = r.ex.getRequestHeaders().getFirst("Range");
        Matcher m = h == null ? null : RANGE.matcher(h.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            StubServer.send(r.ex, 200, type, body);
            return;
        }
        long len = body.length, a, b;
        if (m.group(1).isEmpty()) { a = Math.max(0, len - Long.parseLong(m.group(2))); b = len - 1; }
        else { a = Long.parseLong(m.group(1)); b = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1); }
        if (a >= len || a > b) {
            r.ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            StubServer.send(r.ex, 416, type, new byte[0]);
            return;
        }
        r.ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + len);
        StubServer.send(r.ex, 206, type, Arrays.copyOfRange(body, (int) a, (int) b + 1));
    }

    private static int colour(String name) {
        int h = name.hashCode();
        return 0x303030 + ((h & 0x9f) | ((h >> 8 & 0x9f) << 8) | ((h >> 16 & 0x9f) << 16));
    }

    /** A solid placeholder with a lighter band across its lower third. */
    static byte[] png(String name, int w, int h) {
        int c = colour(name), light = c + 0x303030;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, y > h * 2 / 3 ? light : c);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private byte[] zip(String name) {
        String stem = name.substring(0, name.length() - 4);
        File dir = new File(server.data, "designs/" + (stem.contains("_") ? stem.substring(0, stem.indexOf('_')) : stem));
        File layout = new File(dir, "layout.aquino");
        if (!layout.isFile()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            File[] files = dir.listFiles();
            Arrays.sort(files, (x, y) -> x.equals(layout) ? -1 : y.equals(layout) ? 1 : x.getName().compareTo(y.getName()));
            for (File f : files) {
                z.putNextEntry(new ZipEntry(f.getName()));
                z.write(Files.readAllBytes(f.toPath()));
                z.closeEntry();
            }
            Matcher m = CACHEDIR_PNG.matcher(new String(Files.readAllBytes(layout.toPath()), StandardCharsets.UTF_8));
            Set<String> done = new HashSet<>();
            while (m.find()) {
                if (new File(dir, m.group(1)).exists() || !done.add(m.group(1))) continue;
                z.putNextEntry(new ZipEntry(m.group(1)));
                z.write(png(m.group(1), 256, 144));
                z.closeEntry();
            }
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
