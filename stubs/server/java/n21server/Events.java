/*
 * Part of the replacement backend (see Server): events and their ticket products, tickets and PNRs
 * (12-digit codes), digital-event links after showlinkfrom, the "Open" calendar, news, leaders, videos,
 * forms (modules), digital contents, and the small HTML pages (ticket, digital event, video player).
 */
package n21server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static n21server.Server.*;

final class Events {
    private Events() {}

    static JsonObject event(JsonObject e) {
        JsonObject c = copy(e);
        if (!c.has("presenters")) c.add("presenters", new JsonArray());
        if (!has(c, "img")) c.addProperty("img", "evento.png");
        return c;
    }

    static boolean digital(JsonObject e) { return n(e, "digital", 0) == 1; }

    static String address(JsonObject e) {
        JsonObject v = e.has("venue") && e.get("venue").isJsonObject() ? e.getAsJsonObject("venue") : e;
        String street = (blank(s(v, "address")) ? "" : s(v, "address")) + (has(v, "streetnum") ? " " + s(v, "streetnum") : "");
        return (street.trim() + (blank(s(v, "city")) ? "" : ", " + s(v, "city")) + (blank(s(v, "province")) ? "" : " (" + s(v, "province") + ")")).trim();
    }

    static String venue(JsonObject e) {
        return e.has("venue") && e.get("venue").isJsonObject() && has(e.getAsJsonObject("venue"), "name") ? s(e.getAsJsonObject("venue"), "name") : s(e, "location");
    }

    static Stream<JsonObject> pnrsOf(Server s, int uid, int eid) {
        return s.all("tickets").filter(t -> n(t, "uid", 0) == uid && n(t, "eid", 0) == eid)
                .flatMap(t -> s.all("pnrs").filter(p -> n(p, "tid", 0) == n(t, "id", 0)));
    }

    /** Ticket rules: one holder and one collaborator per user and event, the event's limit, not ended. */
    static void checkTickets(Server s, JsonObject u, JsonObject p, int qty, JsonArray guests, JsonObject cartLine) {
        JsonObject e = s.find("events", "id", s(p, "eid"));
        if (e == null) throw err(404, "Evento non trovato");
        if (l(e, "enddate", l(e, "startdate", 0)) < now()) throw err(409, "L'evento è concluso: i biglietti non sono più in vendita");
        int holder = qty - guests.size();
        if (qty < 1 || holder < 0 || holder > 1) throw err(400, "Numero di biglietti non valido");
        int uid = n(u, "id", 0), eid = n(e, "id", 0);
        List<JsonObject> had = pnrsOf(s, uid, eid).toList();
        List<JsonObject> inCart = cartLine == null ? List.of() : objs(arrayOf(cartLine, "guests"));
        boolean holderInCart = cartLine != null && n(cartLine, "qty", 0) > inCart.size();
        if (holder == 1 && (holderInCart || had.stream().anyMatch(x -> "titolare".equals(s(x, "guestrole")))))
            throw err(409, "Hai già un biglietto come titolare per questo evento");
        long coll = Stream.concat(Stream.concat(had.stream().map(x -> s(x, "guestrole")), inCart.stream().map(x -> s(x, "role"))),
                objs(guests).stream().map(x -> s(x, "role"))).filter("collaboratore"::equals).count();
        if (coll > 1) throw err(409, "Hai già un biglietto per il collaboratore per questo evento");
        int limit = n(e, "cliente".equalsIgnoreCase(s(u, "ntsrole")) ? "maxcliente" : "maxincaricato", n(e, "maxtickets", 0));
        int total = had.size() + (cartLine == null ? 0 : n(cartLine, "qty", 0)) + qty;
        if (limit > 0 && total > limit) throw err(409, "Puoi acquistare al massimo " + limit + " biglietti per questo evento");
    }

    /** Issues the PNRs of a paid ticket line on the user's Ticket for that event. */
    static void issueTickets(Server s, JsonObject u, JsonObject p, int qty, JsonArray guests, int oid) {
        int uid = n(u, "id", 0), eid = n(p, "eid", 0);
        JsonObject t = s.all("tickets").filter(x -> n(x, "uid", 0) == uid && n(x, "eid", 0) == eid).findFirst()
                .orElseGet(() -> s.insert("tickets", obj("uid", uid, "eid", eid)));
        if (qty > guests.size()) newPnr(s, t, p, fullname(u), "titolare", oid);
        for (JsonObject g : objs(guests)) newPnr(s, t, p, s(g, "nome"), s(g, "role"), oid);
    }

    private static void newPnr(Server s, JsonObject t, JsonObject p, String name, String role, int oid) {
        String code;
        do code = String.valueOf(100_000_000_000L + Math.floorMod(s.rnd.nextLong(), 900_000_000_000L));
        while (s.find("pnrs", "pnr", code) != null);
        s.insert("pnrs", obj("uid", n(t, "uid", 0), "tid", n(t, "id", 0), "guestname", name, "guest", "ospite".equals(role) ? 1 : 0,
                "guestrole", role, "tickettype", s(p, "name"), "issuedate", nowS(), "pnr", code, "seen", 0, "oid", oid));
    }

    static JsonObject pnr(Server s, JsonObject p) {
        JsonObject t = s.find("tickets", "id", s(p, "tid")), e = t == null ? null : s.find("events", "id", s(t, "eid"));
        JsonObject c = copy(p, "oid");
        c.addProperty("formatdate", e == null ? "" : fmt(s(e, "startdate"), "dd/MM/yyyy HH:mm"));
        return c;
    }

    static JsonObject ticket(Server s, JsonObject t) {
        JsonObject e = s.find("events", "id", s(t, "eid"));
        if (e == null) e = new JsonObject();
        return obj("id", n(t, "id", 0), "eid", n(t, "eid", 0), "uid", n(t, "uid", 0), "eventname", s(e, "name"),
                "eventstart", s(e, "startdate"), "eventvenue", venue(e), "eventaddr", address(e), "eventimg", s(event(e), "img"),
                "formatdate", fmt(s(e, "startdate"), "dd/MM/yyyy HH:mm"), "descr", s(e, "shortdesc"), "digital", n(e, "digital", 0),
                "showlinkfrom", s(e, "showlinkfrom"), "pnrs", toArray(s.all("pnrs").filter(p -> n(p, "tid", 0) == n(t, "id", 0)).map(p -> pnr(s, p))));
    }

    /** EAN-13 of a 12-digit PNR: the code plus its check digit. */
    static String ean13(String pnr) {
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (pnr.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return pnr + (10 - sum % 10) % 10;
    }

    /** Opens from now on, by date; type live/online or all. */
    static Stream<JsonObject> upcoming(Server s, String type) {
        return s.all("opens").filter(o -> l(o, "opendate", 0) >= now() && (type == null || type.equalsIgnoreCase(s(o, "opentype"))))
                .sorted(Comparator.comparingLong(o -> l(o, "opendate", 0))).map(o -> {
                    JsonObject c = copy(o);
                    if (has(c, "link")) c.addProperty("link", s.abs(s(c, "link")));
                    if (!has(c, "flyer")) c.addProperty("flyer", "open.png");
                    return c;
                });
    }

    static void register(Server s) {
        s.authGet("event/future", r -> toArray(s.all("events").filter(e -> l(e, "enddate", l(e, "startdate", 0)) >= now())
                    .sorted(Comparator.comparingLong(e -> l(e, "startdate", 0))).map(Events::event)));
        s.authGet("event/tickets/{eid}", r -> toArray(s.all("products").filter(p -> Shop.isType(p, "ticket") && String.valueOf(r.i("eid")).equals(s(p, "eid")) && Shop.onSale(p)).map(Shop::prod)));
        s.authGet("event/{eid}", r -> event(s.get("events", r.i("eid"), "Evento non trovato")));
        s.route("GET", "pnr/event/{eid}/user/{uid}", r -> toArray(pnrsOf(s, n(r.user(r.i("uid")), "id", 0), r.i("eid")).map(p -> pnr(s, p))));
        s.route("GET", "ticket/filter/uid/{uid}/range/0/100", r -> {
            r.user(r.i("uid"));
            return toArray(s.all("tickets").filter(t -> n(t, "uid", 0) == r.i("uid")).limit(100).map(t -> ticket(s, t)));
        });
        // The access link of a digital event, for the ticket's owner, from showlinkfrom on.
        s.route("GET", "pnr/{pnr}/link", r -> {
            JsonObject u = r.user(), p = s.find("pnrs", "pnr", r.p("pnr"));
            if (p == null) throw err(404, "Biglietto non trovato");
            if (n(p, "uid", 0) != n(u, "id", 0)) throw err(403, "Biglietto di un altro utente");
            JsonObject e = eventOf(s, p);
            if (!digital(e)) throw err(409, "Questo evento non è digitale");
            if (l(e, "showlinkfrom", 0) > now()) throw err(403, "Il link sarà disponibile dal " + fmt(s(e, "showlinkfrom"), "dd/MM/yyyy HH:mm"));
            return obj("link", s.abs("live/" + s(p, "pnr")));
        });

        s.authGet("open/upcoming/count", r -> obj("live", upcoming(s, "live").count(), "online", upcoming(s, "online").count()));
        s.route("GET", "open/upcoming/{type}/range/{x}/{y}", r -> {
            r.user();
            int x = Math.max(0, r.i("x")), y = Math.max(x, r.i("y"));
            return toArray(upcoming(s, r.p("type")).skip(x).limit(y - x));
        });
        s.route("POST", "open/search", r -> {
            r.user();
            String term = any(r.body(), "term", "text", "search"), type = any(r.body(), "type");
            return toArray(upcoming(s, type).filter(o -> term == null || matches(term, s(o, "name"), s(o, "city"), s(o, "descr"),
                    s(o, "incontro"), o.has("venue") && o.get("venue").isJsonObject() ? s(o.getAsJsonObject("venue"), "name") : null,
                    o.has("venue") && o.get("venue").isJsonObject() ? s(o.getAsJsonObject("venue"), "city") : null)));
        });

        s.authGet("news", r -> toArray(s.all("news").sorted(Comparator.comparingLong((JsonObject x) -> l(x, "date", 0)).reversed()).map(x -> copy(x))));
        s.authGet("leader", r -> toArray(s.all("leaders").sorted(Comparator.comparingInt(x -> n(x, "sort", 0))).map(x -> {
                JsonObject c = copy(x);
                if (!has(c, "profilepic")) c.addProperty("profilepic", "leader.png");
                return c;
            })));
        s.authGet("videotaxonomy", r -> toArray(s.all("videotaxonomies").map(x -> copy(x))));
        // By term (3+ chars), taxonomy and the caller's level (minlevel).
        s.route("POST", "video/search", r -> {
            JsonObject u = r.user();
            String term = any(r.body(), "term"), tax = any(r.body(), "taxonomy");
            return toArray(s.all("videos").filter(v -> (tax == null || tax.equalsIgnoreCase(s(v, "taxonomy")))
                            && (term == null || term.length() < 3 || matches(term, s(v, "title"), s(v, "descr")))
                            && level(s(u, "amwaylevel")) >= level(s(v, "minlevel")))
                    .sorted(Comparator.comparingInt(v -> n(v, "sort", 0))).map(v -> {
                        JsonObject c = copy(v);
                        if (!has(c, "uuid")) c.addProperty("uuid", "video-" + s(v, "id"));
                        c.addProperty("thumb", s.abs(has(v, "thumb") ? s(v, "thumb") : "img/video.png"));
                        if (!has(c, "vimeoembed")) c.addProperty("vimeoembed", "<iframe src=\"" + s.abs("player/" + s(c, "uuid"))
                                + "\" width=\"640\" height=\"360\" frameborder=\"0\" allowfullscreen></iframe>");
                        return c;
                    }));
        });

        s.authGet("attach/modules", r -> toArray(s.all("modules").sorted(Comparator.comparingLong((JsonObject m) -> l(m, "insdate", 0)).reversed()).map(m -> {
                JsonObject c = copy(m);
                c.addProperty("awsurl", s.abs(s(m, "awsurl")));
                return c;
            })));
        s.route("GET", "user/{uid}/digitalcontent", r -> {
            r.user(r.i("uid"));
            return toArray(s.all("digitalcontents").filter(d -> n(d, "uid", 0) == r.i("uid")).map(d -> {
                JsonObject c = copy(d);
                c.addProperty("url", s.abs(s(d, "url")));
                if (!has(c, "img")) c.addProperty("img", "file.png");
                return c;
            }));
        });

        // ---- pages ----
        // The ticket page shared with guests (Pnr.getShareTicketUrl).
        s.route("GET", "generate/ticket/{pnr}", r -> {
            JsonObject p = s.find("pnrs", "pnr", r.p("pnr"));
            if (p == null || !r.p("pnr").matches("\\d{12}")) return page(404, "Biglietto non trovato", "");
            JsonObject e = eventOf(s, p);
            return page(200, "Biglietto - " + s(e, "name"), "<p>" + html(fmt(s(e, "startdate"), "dd/MM/yyyy HH:mm")) + " - "
                    + html(digital(e) ? "Evento Live Streaming" : venue(e) + ", " + address(e)) + "</p><p>Intestato a: " + html(s(p, "guestname"))
                    + " (" + html(s(p, "guestrole")) + ")</p><p>PNR: <b>" + html(s(p, "pnr")) + "</b></p><p>EAN-13: <b>" + ean13(s(p, "pnr")) + "</b></p>");
        });
        // Where a digital event's link leads.
        s.route("GET", "live/{pnr}", r -> {
            JsonObject p = s.find("pnrs", "pnr", r.p("pnr"));
            JsonObject e = p == null ? null : eventOf(s, p);
            if (e == null || !digital(e)) return page(404, "Evento non trovato", "");
            if (l(e, "showlinkfrom", 0) > now()) return page(403, s(e, "name"), "<p>Accesso disponibile dal " + fmt(s(e, "showlinkfrom"), "dd/MM/yyyy HH:mm") + "</p>");
            return page(200, s(e, "name"), "<p>Evento Live Streaming - accesso con il biglietto " + html(s(p, "pnr")) + " di " + html(s(p, "guestname")) + "</p>");
        });
        // Where a video's embed points.
        s.route("GET", "player/{uuid}", r -> {
            JsonObject v = s.all("videos").filter(x -> r.p("uuid").equals(has(x, "uuid") ? s(x, "uuid") : "video-" + s(x, "id"))).findFirst().orElse(null);
            return v == null ? page(404, "Video non trovato", "") : page(200, s(v, "title"), "<p>" + html(s(v, "descr")) + "</p>");
        });
    }

    private static JsonObject eventOf(Server s, JsonObject pnr) {
        JsonObject t = s.find("tickets", "id", s(pnr, "tid"));
        JsonObject e = t == null ? null : s.find("events", "id", s(t, "eid"));
        return e == null ? new JsonObject() : e;
    }
}
