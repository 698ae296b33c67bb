package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server's catalogue (part of the server API stand-in, specs/server.md §3 and §7):
 * channels, experiences and the promoted list from stubs/server/data/catalogue.json, paged as the
 * app's CachedArray expects and with vendorContent.accessStatus computed for the request's user.
 */
public class Catalogue {
    private final List<JsonObject> channels = new ArrayList<>(), experiences = new ArrayList<>();
    private final Map<String, JsonObject> byKey = new LinkedHashMap<>();
    private final JsonArray promoted;

    Catalogue(JsonObject data) {
        for (JsonElement e : data.getAsJsonArray("channels")) channels.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("experiences")) experiences.add(e.getAsJsonObject());
        Comparator<JsonObject> order = Comparator.comparingInt(o -> o.has("placementOrder") ? o.get("placementOrder").getAsInt() : 0);
        channels.sort(order);
        experiences.sort(order);
        for (List<JsonObject> l : List.of(channels, experiences)) for (JsonObject o : l) {
            byKey.put(o.get("id").getAsString(), o);
            if (o.has("slug")) byKey.putIfAbsent("slug:" + o.get("slug").getAsString().toLowerCase(Locale.ROOT), o);
        }
        promoted = data.getAsJsonArray("promoted");
    }

    /** An experience or channel by id or slug (raw JSON, {base} not yet replaced), or null. */
    public JsonObject find(String idOrSlug) {
        JsonObject o = byKey.get(idOrSlug);
        return o != null ? o : byKey.get("slug:" + idOrSlug.toLowerCase(Locale.ROOT));
    }

    /** The experiences of a channel id, in placement order. */
    public List<JsonObject> experiencesOf(String channelId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : experiences) {
            for (JsonElement c : e.getAsJsonArray("channels")) if (c.getAsString().equals(channelId)) { out.add(e); break; }
        }
        return out;
    }

    /** The channels of "_main", empty ones left out when skipEmpty. */
    public List<JsonObject> mainChannels(boolean skipEmpty) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : channels) if (!skipEmpty || !experiencesOf(c.get("id").getAsString()).isEmpty()) out.add(c);
        return out;
    }

    /** The object as a user holding these vendor links sees it. */
    JsonObject view(JsonObject o, Set<String> vendors) {
        JsonObject v = o.deepCopy();
        if (v.has("vendorContent")) {
            JsonObject vc = v.getAsJsonObject("vendorContent");
            if (vc.has("vendorId") && vendors.contains(vc.get("vendorId").getAsString())) vc.addProperty("accessStatus", "granted");
        }
        return v;
    }

    /** C4/C5/C6: {meta, result}; null for an unknown collection or slug. */
    JsonObject page(String collection, int start, int count, String load, boolean skipEmpty, String slug, Set<String> vendors) {
        List<JsonObject> all;
        if (collection.equals("_main")) all = mainChannels(skipEmpty);
        else {
            JsonObject c = find(collection);
            if (c == null || !"channel".equals(c.get("type").getAsString())) return null;
            all = experiencesOf(c.get("id").getAsString());
        }
        count = Math.max(count, 1);
        if (slug != null) {
            int i = 0;
            while (i < all.size() && !(all.get(i).has("slug") && all.get(i).get("slug").getAsString().equalsIgnoreCase(slug))) i++;
            if (i == all.size()) return null;
            start = i / count * count;
        }
        start = Math.max(0, Math.min(start, all.size()));
        int n = Math.min(count, all.size() - start);
        JsonObject meta = new JsonObject();
        meta.addProperty("total", all.size());
        meta.addProperty("start", start);
        meta.addProperty("count", n);
        meta.addProperty("load", load);
        JsonArray result = new JsonArray();
        for (JsonObject o : all.subList(start, start + n)) result.add(view(o, vendors));
        JsonObject page = new JsonObject();
        page.add("meta", meta);
        page.add("result", result);
        return page;
    }

    JsonObject content(String idOrSlug, Set<String> vendors) {
        JsonObject o = find(idOrSlug);
        return o == null ? null : view(o, vendors);
    }

    /** C3: each promotion's experience with the promo fields merged in. */
    JsonArray promoted(Set<String> vendors) {
        JsonArray out = new JsonArray();
        for (JsonElement p : promoted) {
            JsonObject e = find(p.getAsJsonObject().get("experience").getAsString());
            if (e == null) continue;
            JsonObject v = view(e, vendors);
            for (Map.Entry<String, JsonElement> f : p.getAsJsonObject().entrySet()) if (!f.getKey().equals("experience")) v.add(f.getKey(), f.getValue());
            out.add(v);
        }
        return out;
    }

    /** C11 (never called by the app): experiences whose name, description or tags hold the term. */
    JsonArray search(String term, Set<String> vendors) {
        JsonArray out = new JsonArray();
        String t = term == null ? "" : term.toLowerCase(Locale.ROOT);
        for (JsonObject e : experiences) {
            String text = (e.get("name") + " " + e.get("description") + " " + e.get("contentTags")).toLowerCase(Locale.ROOT);
            if (!t.isEmpty() && text.contains(t)) out.add(view(e, vendors));
        }
        return out;
    }
}
