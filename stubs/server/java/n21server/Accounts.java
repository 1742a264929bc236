/*
 * Part of the replacement backend (see Server): users, login, terms, profile, sponsor and downline
 * look-ups, monthly bonus points, and the app's version check.
 */
package n21server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static n21server.Server.*;

final class Accounts {
    private Accounts() {}

    /** Another user as others may see them: no password, token or payment ids. */
    static JsonObject pub(JsonObject u) { return u == null ? null : copy(u, "password", "apitoken", "stripeid", "iban"); }

    /** A public user with its sponsor in prnt. */
    static JsonObject withSponsor(Server s, JsonObject u) {
        JsonObject out = pub(u);
        JsonObject parent = s.userById(s(u, "parent"));
        if (parent != null) out.add("prnt", pub(parent));
        return out;
    }

    /** Every user below uid in the sponsor tree. */
    static List<JsonObject> downline(Server s, int uid) {
        List<JsonObject> out = new ArrayList<>();
        List<Integer> todo = new ArrayList<>(List.of(uid));
        while (!todo.isEmpty()) {
            int p = todo.remove(0);
            for (JsonObject u : s.list("users"))
                if (n(u, "parent", -1) == p && !out.contains(u) && n(u, "id", 0) != uid) {
                    out.add(u);
                    todo.add(n(u, "id", 0));
                }
        }
        return out;
    }

    static void register(Server s) {
        // Any 2xx lets the app start; non-2xx makes it ask for an update.
        s.route("GET", "app/status", r -> {
            if ("true".equals(s(s.config(), "maintenance"))) throw err(503, "Servizio in manutenzione, riprova più tardi");
            return new JsonObject();
        });

        s.route("POST", "user/login", r -> {
            String email = any(r.body(), "email"), pwd = any(r.body(), "password");
            if (email == null || pwd == null) throw err(400, "Inserisci email e password");
            JsonObject u = s.all("users").filter(x -> email.equalsIgnoreCase(s(x, "email"))).findFirst().orElse(null);
            if (u == null || !pwd.equalsIgnoreCase(s(u, "password"))) throw err(401, "Email o password non corretti");
            if (!active(u)) throw err(403, "Il tuo account non è abilitato all'accesso");
            JsonObject out = u.deepCopy();
            // deleteoffline asks the app to wipe its downloads once.
            u.addProperty("deleteoffline", 0);
            u.addProperty("lastdate", nowS());
            return out;
        });

        // The app shows the HTTP reason phrase on success; com.sun.net.httpserver fixes it per status
        // ("Accepted" for 202), so no custom text can be sent.
        s.route("POST", "user/resetpwd", r -> {
            String email = any(r.body(), "email");
            if (email == null || !email.contains("@")) throw err(400, "Inserisci un indirizzo email valido");
            JsonObject u = s.all("users").filter(x -> email.equalsIgnoreCase(s(x, "email"))).findFirst().orElse(null);
            if (u == null) throw err(404, "Nessun account registrato con questa email");
            u.addProperty("resetrequested", nowS());
            return new Raw(202, "application/json; charset=utf-8", "{}".getBytes(UTF_8));
        });

        s.route("POST", "user/tcaccept", r -> {
            JsonObject u = r.user();
            u.addProperty("tcaccepted", 1);
            u.addProperty("tcacceptedate", now());
            return u.deepCopy();
        });

        // Only these fields of the posted User are taken.
        s.route("PUT", "user/{uid}", r -> {
            JsonObject u = r.user(r.i("uid")), b = r.body();
            for (String k : new String[]{"partnerfname", "partnerlname", "mobile", "pushid"})
                if (b.has(k)) u.add(k, b.get(k));
            u.addProperty("moddate", nowS());
            return u.deepCopy();
        });

        // Own profile, sponsor or downline member.
        s.route("GET", "user/{uid}", r -> {
            JsonObject me = r.user();
            int uid = r.i("uid");
            if (n(me, "id", 0) == uid) return me.deepCopy();
            JsonObject u = s.userById(uid);
            if (u == null) throw err(404, "Utente non trovato");
            if (n(me, "parent", -1) != uid && !downline(s, n(me, "id", 0)).contains(u)) throw err(403, "Utente non accessibile");
            return pub(u);
        });

        // Gift recipient by code (clients type the recipient's amwayref).
        s.route("GET", "user/amway/{code}", r -> {
            JsonObject me = r.user();
            String code = r.p("code").trim();
            JsonObject u = s.all("users").filter(x -> active(x) && x != me && code.equalsIgnoreCase(s(x, "amwayref")))
                    .findFirst().orElse(null);
            return u == null ? null : withSponsor(s, u);
        });

        s.route("POST", "user/downline/{uid}/search", r -> {
            r.user(r.i("uid"));
            String term = any(r.body(), "term", "text", "search");
            if (term == null || term.length() < 3) return new JsonArray();
            return toArray(downline(s, r.i("uid")).stream().filter(u -> active(u) && matches(term, s(u, "fname"), s(u, "lname"),
                    fullname(u), s(u, "denominazione"), s(u, "code"), s(u, "amwayref"), s(u, "email"))).map(u -> withSponsor(s, u)));
        });

        s.route("GET", "user/bonus/{uid}/{month}/{year}", r -> {
            r.user(r.i("uid"));
            JsonObject b = bonus(s, r.i("uid"), r.i("month"), r.i("year"), false);
            return b == null ? null : b.deepCopy();
        });
    }

    /** The bonus record of a user and month (created when asked). */
    static JsonObject bonus(Server s, int uid, int month, int year, boolean create) {
        JsonObject b = s.all("bonus").filter(x -> n(x, "uid", 0) == uid && n(x, "month", 0) == month && n(x, "year", 0) == year)
                .findFirst().orElse(null);
        if (b == null && create) {
            b = s.insert("bonus", obj("uid", uid, "month", month, "year", year, "updated", nowS()));
            for (String k : new String[]{"cdpts", "bbspts", "wespts", "ceppts", "sppts"}) {
                b.addProperty(k, 0);
                b.addProperty("group" + k, 0);
            }
        }
        return b;
    }
}
