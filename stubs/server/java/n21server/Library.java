/*
 * Part of the replacement backend (see Server): the offline library per user and device (albums with
 * their tracks and one seek per track), seek updates, playlists, and shares of tracks with guests
 * (one credit per shared track; guest login by share code). Catalogue: "albums" {id, pid, title,
 * author, info, img, type} and "tracks" {id, aid, mp3 (relative to the server), lunghezza, ...};
 * "library" {uid, aid} says who owns an album.
 */
package n21server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static n21server.Server.*;

final class Library {
    private Library() {}

    static List<JsonObject> albumsOf(Server s, int uid) {
        return s.all("library").filter(e -> n(e, "uid", 0) == uid).map(e -> s.find("albums", "id", s(e, "aid"))).filter(a -> a != null).toList();
    }

    static List<JsonObject> tracksOf(Server s, JsonObject album) { return s.all("tracks").filter(t -> s(album, "id").equals(s(t, "aid"))).toList(); }

    static Set<Integer> ownedTracks(Server s, int uid) {
        return albumsOf(s, uid).stream().flatMap(a -> tracksOf(s, a).stream()).map(t -> n(t, "id", 0)).collect(Collectors.toSet());
    }

    /** A track as the app's Track for user uid: absolute mp3, an image, its current seek. */
    static JsonObject track(Server s, JsonObject t, int uid, JsonObject seek) {
        JsonObject c = copy(t);
        c.addProperty("uid", uid);
        c.addProperty("mp3", s.abs(s(t, "mp3")));
        String albumImg = s(s.find("albums", "id", s(t, "aid")), "img");
        if (!has(c, "img")) c.addProperty("img", albumImg == null ? "album.png" : albumImg);
        if (seek != null) c.addProperty("seek", n(seek, "seek", 0));
        return c;
    }

    static JsonObject seekFor(Server s, int uid, int tid, String vendorid, Integer shareid) {
        return s.all("seeks").filter(x -> n(x, "tid", 0) == tid && (shareid != null ? n(x, "shareid", 0) == shareid
                        : n(x, "uid", 0) == uid && !has(x, "shareid") && vendorid.equals(s(x, "vendorid")))).findFirst()
                .orElseGet(() -> s.insert("seeks", obj("uid", uid, "tid", tid, "vendorid", vendorid, "seek", 0, "lastupdate", nowS(), "shareid", shareid)));
    }

    static JsonObject seekView(JsonObject seek, JsonObject track) {
        JsonObject c = copy(seek, "shareid");
        c.add("track", track);
        return c;
    }

    static JsonObject playlist(Server s, JsonObject pl) {
        int uid = n(pl, "uid", 0);
        JsonArray tracks = new JsonArray();
        int secs = 0;
        for (String tid : ids(arrayOf(pl.deepCopy(), "tracks"))) {
            JsonObject t = s.find("tracks", "id", tid);
            if (t == null) continue;
            tracks.add(track(s, t, uid, null));
            secs += seconds(s(t, "lunghezza"));
        }
        JsonObject c = copy(pl, "tracks");
        c.addProperty("numtrack", tracks.size());
        c.addProperty("duration", duration(secs));
        c.add("tracks", tracks);
        return c;
    }

    /** Ids of posted objects (or plain ids). */
    static List<String> ids(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (var e : a) out.add(e.isJsonObject() ? s(e.getAsJsonObject(), "id") : e.getAsString());
        out.removeIf(x -> x == null);
        return out;
    }

    static JsonArray posted(JsonObject body, String k) { return body.has(k) && body.get(k).isJsonArray() ? body.getAsJsonArray(k) : new JsonArray(); }

    /** Tracks to share: the owner's, sharable, not still valid in the share; fails without credits. */
    static List<Integer> spend(Server s, JsonObject u, JsonArray postedTracks, JsonObject share) {
        Set<Integer> owned = ownedTracks(s, n(u, "id", 0));
        List<Integer> tids = ids(postedTracks).stream().map(Integer::valueOf).distinct()
                .filter(t -> share == null || objs(arrayOf(share, "tracks")).stream().noneMatch(x -> n(x, "tid", 0) == t && l(x, "validuntil", 0) >= now())).toList();
        if (tids.isEmpty()) throw err(postedTracks.size() == 0 ? 400 : 409, postedTracks.size() == 0
                ? "Seleziona almeno una traccia da condividere" : "Le tracce scelte sono già nella condivisione");
        for (int t : tids)
            if (!owned.contains(t) || n(s.find("tracks", "id", t), "sharable", 0) != 1) throw err(403, "Traccia non condivisibile");
        int credits = n(u, "creditiresidui", 0);
        if (credits < tids.size()) throw err(409, "Crediti insufficienti: servono " + tids.size() + " crediti, ne hai " + credits);
        u.addProperty("creditiresidui", credits - tids.size());
        u.addProperty("creditiscadenza", Math.min(n(u, "creditiscadenza", 0), credits - tids.size()));
        return tids;
    }

    static void addShareTracks(Server s, JsonObject share, List<Integer> tids) {
        String until = String.valueOf(now() + 86400L * n(s.config(), "sharedays", 30));
        for (int t : tids) {
            // An expired track of the share is renewed in place.
            JsonObject st = objs(arrayOf(share, "tracks")).stream().filter(x -> n(x, "tid", 0) == t).findFirst().orElse(null);
            if (st == null) arrayOf(share, "tracks").add(st = obj("tid", t, "percent", 0));
            st.addProperty("insdate", nowS());
            st.addProperty("validuntil", until);
        }
        share.addProperty("validuntil", objs(arrayOf(share, "tracks")).stream().map(x -> l(x, "validuntil", 0)).max(Long::compare).orElse(0L).toString());
    }

    /** A share track as the app's Track: validity, listened percent, last listened. */
    static JsonObject shareTrack(Server s, JsonObject share, JsonObject st) {
        JsonObject c = track(s, s.find("tracks", "id", s(st, "tid")), n(share, "uid", 0), null);
        c.addProperty("validuntildate", s(st, "validuntil"));
        c.addProperty("percent", n(st, "percent", 0));
        if (has(st, "lastlistened")) c.addProperty("lastlistened", s(st, "lastlistened"));
        return c;
    }

    /** The share as the app's Share; with albums for the guest (CollectionN21 per album, stable ids and seeks; an album whose tracks have all expired is left out). */
    static JsonObject share(Server s, JsonObject share, boolean albums) {
        JsonObject c = copy(share, "tracks", "uid");
        if (!albums) return c;
        Map<String, List<JsonObject>> byAlbum = new LinkedHashMap<>();
        for (JsonObject st : objs(arrayOf(share, "tracks")))
            byAlbum.computeIfAbsent(s(s.find("tracks", "id", s(st, "tid")), "aid"), k -> new ArrayList<>()).add(st);
        JsonArray out = new JsonArray();
        int sid = n(share, "id", 0), owner = n(share, "uid", 0);
        byAlbum.forEach((aid, sts) -> {
            if (sts.stream().allMatch(x -> l(x, "validuntil", 0) < now())) return;
            JsonObject a = s.find("albums", "id", aid);
            JsonArray tracks = new JsonArray(), seeks = new JsonArray();
            for (JsonObject st : sts) {
                JsonObject seek = seekFor(s, owner, n(st, "tid", 0), "share-" + sid, sid), t = shareTrack(s, share, st);
                t.addProperty("seek", n(seek, "seek", 0));
                tracks.add(t);
                seeks.add(seekView(seek, t));
            }
            out.add(obj("id", n(a, "id", 0), "uid", owner, "shareid", sid, "pid", ni(a, "pid"), "img", s(a, "img"), "title", s(a, "title"),
                    "author", s(a, "author"), "info", s(a, "info"), "type", "album", "shared", 1, "tracks", tracks, "seeks", seeks,
                    "validuntildate", sts.stream().map(x -> l(x, "validuntil", 0)).max(Long::compare).orElse(0L).toString()));
        });
        c.add("albums", out);
        return c;
    }

    static JsonObject ownShare(Server s, Req r) {
        JsonObject u = r.user(), sh = s.get("shares", r.i("id"), "Condivisione non trovata");
        if (n(sh, "uid", 0) != n(u, "id", 0)) throw err(403, "Condivisione di un altro utente");
        return sh;
    }

    static void register(Server s) {
        // The whole library of the user, with one seek per track for this device (imei may be "").
        s.route("GET", "album/offline/{uid}/{imei}", r -> {
            int uid = n(r.user(r.i("uid")), "id", 0);
            JsonArray out = new JsonArray();
            for (JsonObject e : s.all("library").filter(x -> n(x, "uid", 0) == uid).toList()) {
                JsonObject a = s.find("albums", "id", s(e, "aid"));
                if (a == null) continue;
                JsonArray tracks = new JsonArray(), seeks = new JsonArray();
                for (JsonObject t : tracksOf(s, a)) {
                    JsonObject seek = seekFor(s, uid, n(t, "id", 0), r.p("imei"), null), tv = track(s, t, uid, seek);
                    tracks.add(tv);
                    seeks.add(seekView(seek, tv));
                }
                out.add(obj("id", n(e, "id", 0), "uid", uid, "pid", ni(a, "pid"), "oid", ni(e, "oid"), "img", s(a, "img"), "info", s(a, "info"),
                        "type", s(a, "type"), "title", s(a, "title"), "tracks", tracks, "seeks", seeks));
            }
            return out;
        });
        // Users post their own seeks; guests post a seek of a valid share (no token).
        s.route("POST", "trackseek/update", r -> {
            JsonObject b = r.body(), seek = has(b, "id") ? s.find("seeks", "id", s(b, "id")) : null;
            int tid = n(seek, "tid", -1);
            if (seek != null && has(seek, "shareid")) {
                JsonObject sh = s.find("shares", "id", s(seek, "shareid"));
                JsonObject st = sh == null ? null : objs(arrayOf(sh, "tracks")).stream().filter(x -> n(x, "tid", 0) == tid).findFirst().orElse(null);
                if (st == null || l(st, "validuntil", 0) < now()) throw err(410, "La condivisione di questa traccia è scaduta");
                int len = Math.max(1, seconds(s(s.find("tracks", "id", s(seek, "tid")), "lunghezza")));
                st.addProperty("percent", Math.max(n(st, "percent", 0), Math.min(100, n(b, "seek", 0) * 100 / len)));
                st.addProperty("lastlistened", nowS());
            } else {
                int uid = n(r.user(), "id", 0);
                if (seek != null && n(seek, "uid", 0) != uid) throw err(403, "Operazione non consentita");
                if (seek == null) {
                    if (!ownedTracks(s, uid).contains(n(b, "tid", -1))) throw err(404, "Traccia non trovata");
                    seek = seekFor(s, uid, n(b, "tid", -1), s(b, "vendorid") == null ? "" : s(b, "vendorid"), null);
                }
            }
            seek.addProperty("seek", Math.max(0, n(b, "seek", 0)));
            seek.addProperty("lastupdate", nowS());
            return track(s, s.find("tracks", "id", s(seek, "tid")), n(seek, "uid", 0), seek);
        });

        // ---- playlists ----
        s.route("GET", "playlist/filter/uid/{uid}/range/{start}/{stop}", r -> {
            int uid = n(r.user(r.i("uid")), "id", 0), from = Math.max(0, r.i("start"));
            return toArray(s.all("playlists").filter(p -> n(p, "uid", 0) == uid).skip(from).limit(Math.max(0, r.i("stop") - from)).map(p -> playlist(s, p)));
        });
        // Create (no id) or edit (id) with the selected tracks of the user's library.
        s.route("POST", "playlist/create", r -> {
            JsonObject u = r.user(), b = r.body();
            int uid = n(u, "id", 0);
            if (has(b, "uid") && n(b, "uid", 0) != uid) throw err(403, "Operazione non consentita");
            if (blank(s(b, "name"))) throw err(400, "Inserisci il nome della playlist");
            List<String> tids = ids(posted(b, "tracks")).stream().distinct().toList();
            Set<Integer> owned = ownedTracks(s, uid);
            if (tids.stream().anyMatch(t -> !owned.contains(Integer.valueOf(t)))) throw err(403, "Traccia non presente nella tua libreria");
            JsonObject pl = has(b, "id") ? s.get("playlists", n(b, "id", 0), "Playlist non trovata")
                    : s.insert("playlists", obj("uid", uid, "insdate", nowS()));
            if (n(pl, "uid", 0) != uid) throw err(403, "Playlist di un altro utente");
            pl.addProperty("name", s(b, "name").trim());
            pl.add("tracks", toArray(tids.stream().map(t -> new JsonPrimitive(Integer.valueOf(t)))));
            return playlist(s, pl);
        });
        s.route("DELETE", "playlist/{id}", r -> {
            JsonObject u = r.user(), pl = s.get("playlists", r.i("id"), "Playlist non trovata");
            if (n(pl, "uid", 0) != n(u, "id", 0)) throw err(403, "Playlist di un altro utente");
            s.delete("playlists", pl);
            return playlist(s, pl);
        });
        // The same tracks in a new order.
        s.route("POST", "playlist/{id}/sortall", r -> {
            JsonObject u = r.user(), pl = s.get("playlists", r.i("id"), "Playlist non trovata");
            if (n(pl, "uid", 0) != n(u, "id", 0)) throw err(403, "Playlist di un altro utente");
            List<String> order = ids(posted(r.body(), "tracks"));
            if (!order.stream().sorted().toList().equals(ids(arrayOf(pl, "tracks")).stream().sorted().toList()))
                throw err(409, "La playlist è cambiata: aggiornala e riprova");
            pl.add("tracks", toArray(order.stream().map(t -> new JsonPrimitive(Integer.valueOf(t)))));
            return playlist(s, pl);
        });

        // ---- shares ----
        s.route("GET", "track/{uid}/sharable", r -> {
            int uid = n(r.user(r.i("uid")), "id", 0);
            String until = String.valueOf(now() + 86400L * n(s.config(), "sharedays", 30));
            return toArray(albumsOf(s, uid).stream().flatMap(a -> tracksOf(s, a).stream()).filter(t -> n(t, "sharable", 0) == 1).map(t -> {
                JsonObject c = track(s, t, uid, null);
                c.addProperty("validuntildate", until);
                return c;
            }));
        });
        s.route("GET", "share/filter/uid/{uid}/range/0/1000", r -> {
            int uid = n(r.user(r.i("uid")), "id", 0);
            return toArray(s.all("shares").filter(x -> n(x, "uid", 0) == uid).sorted(Comparator.comparingLong((JsonObject x) -> l(x, "insdate", 0)).reversed())
                    .limit(1000).map(x -> share(s, x, false)));
        });
        s.route("GET", "share/{id}/tracks", r -> {
            JsonObject sh = ownShare(s, r);
            return toArray(objs(arrayOf(sh, "tracks")).stream().map(st -> shareTrack(s, sh, st)));
        });
        s.route("POST", "track/mediashare", r -> {
            JsonObject b = r.body(), u = r.user(n(b, "uid", -1));
            String email = any(b, "email"), name = any(b, "name"), surname = any(b, "surname");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(400, "Inserisci un indirizzo email valido");
            if (name == null || surname == null) throw err(400, "Inserisci nome e cognome del destinatario");
            List<Integer> tids = spend(s, u, posted(b, "tracks"), null);
            String code;
            do code = randomCode(s);
            while (s.find("shares", "sharecode", code) != null);
            JsonObject sh = s.insert("shares", obj("uid", n(u, "id", 0), "sharecode", code, "name", name, "surname", surname, "email", email, "insdate", nowS()));
            addShareTracks(s, sh, tids);
            return share(s, sh, true);
        });
        s.route("POST", "share/{id}/add", r -> {
            JsonObject sh = ownShare(s, r);
            addShareTracks(s, sh, spend(s, r.user(), posted(r.body(), "tracks"), sh));
            return share(s, sh, true);
        });
        // Guest login, no token: the share with its albums while it is valid.
        s.route("POST", "share/login", r -> {
            String code = any(r.body(), "sharecode", "code");
            JsonObject sh = code == null ? null : s.all("shares").filter(x -> code.equalsIgnoreCase(s(x, "sharecode"))).findFirst().orElse(null);
            if (sh == null) throw err(404, "Codice di condivisione non valido");
            if (l(sh, "validuntil", 0) < now()) throw err(410, "La condivisione è scaduta");
            return share(s, sh, true);
        });
    }

    static String randomCode(Server s) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(s.rnd.nextInt(chars.length())));
        return sb.toString();
    }
}
