/*
 * Part of the replacement backend (see Server): catalogue (taxonomies, products, search, gifts), one
 * open cart per user, addresses with provinces and comuni, payment cards, and billing. Billing answers
 * "unpaid" (Stripe cannot be reached) unless test code calls Server.setBillingPaid(true); a paid order
 * grants what its products give (albums, files, credits, tickets, points).
 * Server-only product fields: taxonomies (ids of its menus), credits (share credits per unit).
 */
package n21server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static n21server.Server.*;

/**
 * Serves the shop's HTTP routes over the Server's in-memory collections: the catalogue and search,
 * one open cart per user, ticket guests, gifts, addresses, provinces and comuni, saved cards and
 * billing. A cart is an order with status "cart". It is stored with only pid, qty and guests on
 * each line. render recomputes product data, unit prices and totals on every call, from current
 * prices and the owner's newuser flag. Adding to a cart runs checkEligible, then
 * Events.checkTickets for tickets or the duplicate-line rule otherwise, then checkStock, and only
 * then merges quantity and guests. Billing calls fulfil only when Server.paid() is true. fulfil
 * sets status payment_ok, grants albums, digital contents, credits and tickets to the buyer or
 * gift recipient, lowers stock, and adds points to the buyer's monthly bonus and to every sponsor
 * up the parent chain.
 */
final class Shop {
    private Shop() {}

    static boolean physical(JsonObject p) { return List.of("book", "mpack", "cd", "dvd", "item").contains(String.valueOf(s(p, "type")).toLowerCase()); }

    static boolean isType(JsonObject p, String type) { return type.equalsIgnoreCase(s(p, "type")); }

    static boolean cep(JsonObject p) { return isType(p, "dpack") && "cep".equalsIgnoreCase(s(p, "btype")); }

    /** A product as the app's Prodotto (authors never null, an image name always). */
    static JsonObject prod(JsonObject p) {
        JsonObject c = copy(p, "taxonomies", "credits");
        if (!c.has("authors")) c.add("authors", new JsonArray());
        if (!has(c, "img")) c.addProperty("img", "prodotto.png");
        return c;
    }

    static boolean onSale(JsonObject p) {
        long now = now();
        return !"disabled".equalsIgnoreCase(s(p, "status")) && l(p, "sellfromdate", 0) <= now && l(p, "selltodate", Long.MAX_VALUE) >= now;
    }

    static boolean inWindow(JsonObject p, String from, String to) {
        return has(p, from) && has(p, to) && l(p, from, 0) <= now() && now() <= l(p, to, 0);
    }

    /** The unit price for this user, with the app's precedence (Prodotto.getActualPrice). */
    static int price(JsonObject p, JsonObject u) {
        int price = n(p, "price", 0);
        if (n(u, "newuser", 0) == 1 && n(p, "newuser", 0) == 1 && has(p, "newuserprice")) return n(p, "newuserprice", 0);
        if (has(p, "secpromo") && n(p, "secpromo", 0) < price && inWindow(p, "promotodate", "secpromotodate")) return n(p, "secpromo", 0);
        if (has(p, "promoprice") && n(p, "promoprice", 0) < price && inWindow(p, "promofromdate", "promotodate")) return n(p, "promoprice", 0);
        return price;
    }

    static JsonObject product(Server s, Object pid) {
        JsonObject p = s.find("products", "id", pid);
        if (p == null || !onSale(p)) throw err(404, "Prodotto non disponibile");
        return p;
    }

    /** The user's open cart, created on demand. */
    static JsonObject cart(Server s, int uid) {
        return s.all("orders").filter(o -> n(o, "uid", 0) == uid && "cart".equals(s(o, "status"))).findFirst()
                .orElseGet(() -> s.insert("orders", obj("uid", uid, "status", "cart", "insdate", nowS(), "items", new JsonArray(), "extra", 0, "discount", 0)));
    }

    /** The cart as the app's Ntsorder: items with product, image, unit price and names; totals in cents. */
    static JsonObject render(Server s, JsonObject order) {
        JsonObject out = order.deepCopy(), owner = s.userById(s(order, "uid"));
        int total = 0;
        boolean phys = false;
        for (JsonObject it : objs(arrayOf(out, "items"))) {
            JsonObject p = s.find("products", "id", s(it, "pid"));
            if (p == null) continue;
            it.add("product", prod(p));
            it.addProperty("img", s(prod(p), "img"));
            int unit = price(p, owner);
            it.addProperty("unitprice", unit);
            total += unit * n(it, "qty", 0);
            phys |= physical(p);
            if (isType(p, "ticket")) it.addProperty("guestnames", guestNames(owner, n(it, "qty", 0), arrayOf(it, "guests")));
        }
        out.addProperty("total", total);
        out.addProperty("shipment", phys ? n(s.config(), "shipment", 700) : 0);
        out.addProperty("digitalonly", phys ? 0 : 1);
        if (!out.has("extra")) out.addProperty("extra", 0);
        if (has(order, "giftfor")) out.add("giftforuser", Accounts.pub(s.userById(s(order, "giftfor"))));
        return out;
    }

    /** The holder (implied when qty exceeds the guests) then the guests, ", "-joined. */
    static String guestNames(JsonObject owner, int qty, JsonArray guests) {
        String names = objs(guests).stream().map(g -> s(g, "nome")).collect(Collectors.joining(", "));
        return qty > guests.size() ? (fullname(owner) + (names.isEmpty() ? "" : ", " + names)) : names;
    }

    /** Ticket guests as posted, the role "guest" stored as "ospite". */
    static JsonArray guests(JsonObject body) {
        JsonArray out = new JsonArray();
        for (JsonObject g : objs(body.has("guests") && body.get("guests").isJsonArray() ? body.getAsJsonArray("guests") : null)) {
            if (blank(s(g, "nome"))) throw err(400, "Inserisci il nome di ogni partecipante");
            String role = blank(s(g, "role")) || "guest".equalsIgnoreCase(s(g, "role")) ? "ospite" : s(g, "role").toLowerCase();
            if (!List.of("ospite", "collaboratore").contains(role)) throw err(400, "Ruolo del partecipante non valido");
            out.add(obj("nome", s(g, "nome").trim(), "role", role));
        }
        return out;
    }

    /** Whether the user already owns an album that the product gives. */
    static boolean owns(Server s, int uid, JsonObject p) {
        return s.all("albums").anyMatch(a -> s(p, "id").equals(s(a, "pid"))
                && s.all("library").anyMatch(e -> n(e, "uid", 0) == uid && s(a, "id").equals(s(e, "aid"))));
    }

    /** Level and prerequisite checks for buying or receiving a product. */
    static void checkEligible(Server s, JsonObject u, JsonObject p) {
        if (has(p, "minawaylevel") && level(s(u, "amwaylevel")) < level(s(p, "minawaylevel")))
            throw err(403, "Prodotto non disponibile per il tuo livello");
        if (has(p, "prerequisite") && s.all("orders").noneMatch(o -> n(o, "uid", 0) == n(u, "id", 0) && "payment_ok".equals(s(o, "status"))
                && objs(arrayOf(o, "items")).stream().anyMatch(i -> s(p, "prerequisite").equals(s(i, "pid")))))
            throw err(409, blank(s(p, "prerequisitedisclaimer")) ? "Per questo prodotto serve un acquisto precedente" : s(p, "prerequisitedisclaimer"));
        if (!physical(p) && !isType(p, "credit") && !isType(p, "ticket") && owns(s, n(u, "id", 0), p))
            throw err(409, "Hai già questo prodotto nella tua libreria");
    }

    static void checkStock(JsonObject p, int qty) {
        if (has(p, "stock") && qty > n(p, "stock", 0)) throw err(409, "Quantità non disponibile: ne restano " + Math.max(0, n(p, "stock", 0)));
    }

    /** Adds a product to the cart, merging with its line. */
    static void addToCart(Server s, JsonObject u, JsonObject cart, JsonObject p, int qty, JsonArray guests) {
        checkEligible(s, u, p);
        JsonObject line = objs(arrayOf(cart, "items")).stream().filter(i -> s(p, "id").equals(s(i, "pid"))).findFirst().orElse(null);
        if (isType(p, "ticket")) Events.checkTickets(s, u, p, qty, guests, line);
        else if (line != null && !physical(p) && !isType(p, "credit")) throw err(409, "Il prodotto è già nel carrello");
        checkStock(p, qty + (line == null ? 0 : n(line, "qty", 0)));
        if (line == null) arrayOf(cart, "items").add(line = obj("id", s.nextId(), "oid", n(cart, "id", 0), "pid", n(p, "id", 0), "qty", 0, "guests", new JsonArray()));
        line.addProperty("qty", n(line, "qty", 0) + qty);
        arrayOf(line, "guests").addAll(guests);
        cart.addProperty("moddate", nowS());
    }

    static void register(Server s) {
        s.authGet("taxonomy/menu", r -> toArray(s.all("taxonomies").map(t -> copy(t))));
        s.authGet("product/taxonomy/{id}", r -> toArray(s.all("products").filter(p -> onSale(p)
                && p.has("taxonomies") && p.get("taxonomies").isJsonArray()
                && p.getAsJsonArray("taxonomies").contains(new JsonPrimitive(r.i("id")))).map(Shop::prod)));
        s.authGet("product/featured", r -> toArray(s.all("products").filter(p -> onSale(p) && n(p, "featured", 0) == 1).map(Shop::prod)));
        s.route("POST", "product/text/search", r -> {
            r.user();
            String term = any(r.body(), "term", "text", "search");
            if (term == null || term.length() < 2) return new JsonArray();
            return toArray(s.all("products").filter(p -> onSale(p) && matches(term, s(p, "name"), s(p, "author"), s(p, "sku"),
                    objs(arrayOf(p.deepCopy(), "authors")).stream().map(Server::fullname).collect(Collectors.joining(" ")))).map(Shop::prod));
        });
        // Products giftable to uid: flagged for gifts, not tickets or credits, not already owned, level allowed.
        s.route("POST", "product/gift/foruid/{uid}/search", r -> {
            r.user();
            JsonObject to = s.userById(r.i("uid"));
            if (to == null) throw err(404, "Destinatario non trovato");
            String term = any(r.body(), "term", "text", "search");
            if (term == null || term.length() < 3) return new JsonArray();
            return toArray(s.all("products").filter(p -> onSale(p) && n(p, "availableforgift", 0) == 1 && !isType(p, "ticket")
                    && !isType(p, "credit") && matches(term, s(p, "name"), s(p, "author")) && !owns(s, r.i("uid"), p)
                    && level(s(to, "amwaylevel")) >= level(s(p, "minawaylevel"))).map(Shop::prod));
        });

        // ---- cart ----
        s.route("GET", "ntsorder/user/cart/{uid}", r -> render(s, cart(s, n(r.user(r.i("uid")), "id", 0))));
        s.route("POST", "ntsorder/user/cart/{uid}/add", r -> {
            JsonObject u = r.user(r.i("uid")), b = r.body(), p = product(s, s(b, "id"));
            JsonArray guests = isType(p, "ticket") ? guests(b) : new JsonArray();
            int qty = n(b, "qty", 1);
            if (qty < 1) throw err(400, "Quantità non valida");
            JsonObject cart = cart(s, r.i("uid"));
            addToCart(s, u, cart, p, qty, guests);
            return render(s, cart);
        });
        s.route("POST", "ntsorder/user/cart/{uid}/remove", r -> {
            JsonObject cart = cart(s, n(r.user(r.i("uid")), "id", 0));
            JsonArray items = arrayOf(cart, "items");
            JsonObject line = objs(items).stream().filter(i -> s(i, "id").equals(s(r.body(), "id"))).findFirst()
                    .orElseThrow(() -> err(404, "Articolo non presente nel carrello"));
            items.remove(line);
            if (items.size() == 0) for (String k : new String[]{"giftfor", "giftmsg"}) cart.remove(k);
            return render(s, cart);
        });
        // Only quantities of physical and credit lines change (the app's selector shows only for them).
        s.route("PUT", "ntsorder/{cid}", r -> {
            JsonObject u = r.user(), cart = cart(s, n(u, "id", 0));
            if (n(cart, "id", 0) != r.i("cid")) throw err(409, "Il carrello è cambiato: aggiornalo e riprova");
            for (JsonObject posted : objs(r.body().has("items") && r.body().get("items").isJsonArray() ? r.body().getAsJsonArray("items") : null)) {
                JsonObject line = objs(arrayOf(cart, "items")).stream().filter(i -> s(i, "id").equals(s(posted, "id"))).findFirst().orElse(null);
                JsonObject p = line == null ? null : s.find("products", "id", s(line, "pid"));
                if (p == null || !(physical(p) || isType(p, "credit")) || n(posted, "qty", 0) == n(line, "qty", 0)) continue;
                if (n(posted, "qty", 0) < 1) throw err(400, "Quantità non valida");
                checkStock(p, n(posted, "qty", 0));
                line.addProperty("qty", n(posted, "qty", 0));
            }
            return render(s, cart);
        });
        s.route("POST", "ntsorder/user/cart/{uid}/gift", r -> {
            JsonObject u = r.user(r.i("uid")), b = r.body();
            JsonObject to = s.userById(any(b, "uid", "recipient"));
            if (to == null || !active(to)) throw err(404, "Destinatario non trovato");
            if (to == u) throw err(400, "Non puoi fare un omaggio a te stesso");
            JsonObject p = product(s, any(b, "pid", "productId"));
            if (n(p, "availableforgift", 0) != 1 || isType(p, "ticket")) throw err(409, "Prodotto non disponibile come omaggio");
            if (level(s(to, "amwaylevel")) < level(s(p, "minawaylevel"))) throw err(403, "Prodotto non disponibile per il destinatario");
            if (owns(s, n(to, "id", 0), p)) throw err(409, "Il destinatario ha già questo prodotto");
            JsonObject cart = cart(s, r.i("uid"));
            if (has(cart, "giftfor") ? n(cart, "giftfor", 0) != n(to, "id", 0) : arrayOf(cart, "items").size() > 0)
                throw err(409, "Il carrello contiene altri prodotti: completa o svuota il carrello prima dell'omaggio");
            cart.addProperty("giftfor", n(to, "id", 0));
            cart.addProperty("giftmsg", any(b, "giftmsg", "message", "msg"));
            addToCart(s, to, cart, p, 1, new JsonArray());
            return render(s, cart);
        });

        // ---- billing ----
        // The intent for the cart's total; the device then pays with Stripe (never reached here).
        s.route("POST", "ntsorder/payment/intent", r -> {
            JsonObject u = r.user(), cart = cart(s, n(u, "id", 0)), out = render(s, cart);
            if (has(r.body(), "id") && n(r.body(), "id", 0) != n(cart, "id", 0)) throw err(409, "Il carrello è cambiato: aggiornalo e riprova");
            if (arrayOf(cart, "items").size() == 0) throw err(409, "Il carrello è vuoto");
            if (n(u, "payok", 0) != 1) throw err(403, "Il tuo account non è abilitato ai pagamenti");
            if (n(out, "digitalonly", 1) == 0) {
                JsonObject a = s.all("addresses").filter(x -> n(x, "uid", 0) == n(u, "id", 0) && n(x, "preferred", 0) == 1).findFirst()
                        .orElseThrow(() -> err(409, "Scegli un indirizzo di spedizione preferito"));
                for (String k : new String[]{"shipto", "address", "streetno", "city", "province", "zipcode"}) cart.add(k, a.get(k));
                cart.add("mobile", u.get("mobile"));
            }
            int amount = n(out, "total", 0) + (n(out, "digitalonly", 1) == 1 ? 0 : n(out, "shipment", 0)) + n(out, "extra", 0);
            // Stripe issues a PaymentIntent's id and client secret from its own servers; here both
            // are composed from the local intent's id, so Stripe never knows this intent.
            JsonObject intent = s.insert("intents", obj("uid", n(u, "id", 0), "oid", n(cart, "id", 0), "amount", amount, "status", "requires_payment_method"));
            intent.addProperty("clientsecret", "pi_local" + s(intent, "id") + "_secret_local"); // the form Stripe's SDK accepts: pi_<id>_secret_<s>
            // The payment outcome comes only from Server.paid(), not from Stripe: when it is true,
            // the order is fulfilled inside this request, before the device has paid anything.
            if (s.paid()) {
                intent.addProperty("status", "succeeded");
                fulfil(s, cart);
            }
            return obj("id", "pi_local" + s(intent, "id"), "clientsecret", s(intent, "clientsecret"));
        });
        s.route("GET", "user/{uid}/paymentintent", r -> {
            JsonObject intent = s.insert("intents", obj("uid", n(r.user(r.i("uid")), "id", 0), "status", "requires_payment_method", "setup", true));
            // A Stripe SetupIntent and its secret would be created on Stripe's side; this one
            // exists only in the local "intents" collection, marked with setup true.
            intent.addProperty("clientsecret", "seti_local" + s(intent, "id") + "_secret_local");
            return obj("id", "seti_local" + s(intent, "id"), "clientsecret", s(intent, "clientsecret"));
        });
        s.route("POST", "ntsorder/app/oneclickpurchase", r -> {
            JsonObject b = r.body(), u = r.user(n(b, "uid", -1)), p = product(s, s(b, "pid"));
            if (!isType(p, "ticket") || !s(p, "eid").equals(s(b, "eid"))) throw err(400, "Biglietto non valido per questo evento");
            JsonArray guests = guests(b);
            int qty = n(b, "qty", 0);
            Events.checkTickets(s, u, p, qty, guests, null);
            checkStock(p, qty);
            JsonObject card = s.all("cards").filter(c -> n(c, "uid", 0) == n(u, "id", 0) && n(c, "preferred", 0) == 1).findFirst()
                    .orElseThrow(() -> err(402, "Nessuna carta predefinita: aggiungi una carta di pagamento"));
            // No card is charged: the stored preferred card only supplies the brand and last
            // digits, and success depends solely on Server.paid().
            if (!s.paid()) throw err(402, "Pagamento non riuscito: la carta non è stata addebitata");
            JsonObject order = s.insert("orders", obj("uid", n(u, "id", 0), "status", "cart", "insdate", nowS(), "extra", 0,
                    "cardbrand", s(card, "brand"), "cardlast", s(card, "lastdigit")));
            arrayOf(order, "items").add(obj("id", s.nextId(), "oid", n(order, "id", 0), "pid", n(p, "id", 0), "qty", qty, "guests", guests));
            fulfil(s, order);
            return new JsonObject();
        });

        // ---- addresses ----
        s.route("GET", "address/filter/uid/{uid}/range/0/100", r -> {
            r.user(r.i("uid"));
            return toArray(s.all("addresses").filter(a -> n(a, "uid", 0) == r.i("uid")).limit(100).map(a -> copy(a)));
        });
        s.route("POST", "address", r -> {
            JsonObject u = r.user(), b = r.body();
            if (has(b, "uid") && n(b, "uid", 0) != n(u, "id", 0)) throw err(403, "Operazione non consentita");
            for (String k : new String[]{"shipto", "address", "zipcode", "city", "province"})
                if (blank(s(b, k))) throw err(400, "Compila tutti i campi dell'indirizzo");
            JsonObject a = obj("uid", n(u, "id", 0), "preferred", n(b, "preferred", 0) == 1 ? 1 : 0);
            for (String k : new String[]{"shipto", "address", "streetno", "location", "zipcode", "city", "province"})
                if (has(b, k)) a.addProperty(k, s(b, k).trim());
            if (n(a, "preferred", 0) == 1) s.all("addresses").filter(x -> n(x, "uid", 0) == n(u, "id", 0)).forEach(x -> x.addProperty("preferred", 0));
            return copy(s.insert("addresses", a));
        });
        s.route("PUT", "address/preferred", r -> {
            JsonObject u = r.user(), a = s.get("addresses", n(r.body(), "id", -1), "Indirizzo non trovato");
            if (n(a, "uid", 0) != n(u, "id", 0)) throw err(403, "Operazione non consentita");
            s.all("addresses").filter(x -> n(x, "uid", 0) == n(u, "id", 0)).forEach(x -> x.addProperty("preferred", x == a ? 1 : 0));
            return copy(a);
        });
        s.route("DELETE", "address/{id}", r -> {
            JsonObject u = r.user(), a = s.get("addresses", r.i("id"), "Indirizzo non trovato");
            if (n(a, "uid", 0) != n(u, "id", 0)) throw err(403, "Operazione non consentita");
            s.delete("addresses", a);
            return copy(a);
        });
        s.authGet("province", r -> toArray(s.all("provinces").map(p -> copy(p))));
        s.authGet("comuni/filter/pid/{pid}/range/0/1000", r -> toArray(s.all("comuni").filter(c -> n(c, "pid", 0) == r.i("pid")).limit(1000).map(c -> copy(c))));

        // ---- cards (StripeCard.id is the payment method id) ----
        s.route("GET", "user/paymentmethods/{uid}", r -> cards(s, n(r.user(r.i("uid")), "id", 0)));
        // The method must be known on the Stripe side: the data file's "stripepaymentmethods".
        s.route("POST", "user/paymentmethod/add", r -> {
            JsonObject b = r.body(), u = r.user(n(b, "uid", -1));
            // A real payment method would be retrieved from Stripe; here it is looked up in the
            // data's "stripepaymentmethods" collection, and an unknown id gives 402.
            JsonObject pm = s.find("stripepaymentmethods", "id", any(b, "paymentmethod", "paymentmethodid", "paymentMethodId"));
            if (pm == null) throw err(402, "Carta non valida o non confermata");
            if (s.all("cards").anyMatch(c -> n(c, "uid", 0) == n(u, "id", 0) && s(pm, "id").equals(s(c, "id")))) throw err(409, "Carta già presente");
            boolean first = s.all("cards").noneMatch(c -> n(c, "uid", 0) == n(u, "id", 0));
            JsonObject card = copy(pm);
            card.addProperty("uid", n(u, "id", 0));
            card.addProperty("preferred", first ? 1 : 0);
            s.arr("cards").add(card);
            u.addProperty("payok", 1);
            return u.deepCopy();
        });
        s.route("POST", "user/{uid}/paymentmethod/delete", r -> {
            int uid = n(r.user(r.i("uid")), "id", 0);
            JsonObject c = card(s, uid, s(r.body(), "id"));
            s.delete("cards", c);
            if (n(c, "preferred", 0) == 1) s.all("cards").filter(x -> n(x, "uid", 0) == uid).findFirst().ifPresent(x -> x.addProperty("preferred", 1));
            return cards(s, uid);
        });
        s.route("POST", "user/{uid}/paymentmethod/makedefault", r -> {
            int uid = n(r.user(r.i("uid")), "id", 0);
            JsonObject c = card(s, uid, s(r.body(), "id"));
            s.all("cards").filter(x -> n(x, "uid", 0) == uid).forEach(x -> x.addProperty("preferred", x == c ? 1 : 0));
            return cards(s, uid);
        });
    }

    static JsonArray cards(Server s, int uid) { return toArray(s.all("cards").filter(c -> n(c, "uid", 0) == uid).map(c -> copy(c, "uid"))); }

    static JsonObject card(Server s, int uid, String id) {
        return s.all("cards").filter(c -> n(c, "uid", 0) == uid && String.valueOf(id).equals(s(c, "id"))).findFirst()
                .orElseThrow(() -> err(404, "Carta non trovata"));
    }

    /** Marks an order paid and grants its products to the buyer (or the gift recipient); points go to the buyer and up the sponsor tree. */
    static void fulfil(Server s, JsonObject order) {
        JsonObject rendered = render(s, order), buyer = s.userById(s(order, "uid"));
        JsonObject to = has(order, "giftfor") ? s.userById(s(order, "giftfor")) : buyer;
        int toId = n(to, "id", 0);
        for (String k : new String[]{"total", "shipment", "digitalonly"}) order.add(k, rendered.get(k));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("CET"));
        for (JsonObject it : objs(arrayOf(order, "items"))) {
            JsonObject p = s.find("products", "id", s(it, "pid"));
            if (p == null) continue;
            int qty = n(it, "qty", 0);
            it.addProperty("unitprice", price(p, buyer));
            if (isType(p, "ticket")) Events.issueTickets(s, buyer, p, qty, arrayOf(it, "guests"), n(order, "id", 0));
            if (isType(p, "credit")) {
                int c = qty * n(p, "credits", 1);
                to.addProperty("creditiresidui", n(to, "creditiresidui", 0) + c);
                to.addProperty("creditiscadenza", n(to, "creditiscadenza", 0) + c);
                to.addProperty("datacreditiscadenza", String.valueOf(now() + 365L * 86400));
            }
            for (JsonObject a : s.list("albums"))
                if (s(p, "id").equals(s(a, "pid")) && s.all("library").noneMatch(e -> n(e, "uid", 0) == toId && s(a, "id").equals(s(e, "aid"))))
                    s.insert("library", obj("uid", toId, "aid", n(a, "id", 0), "oid", n(order, "id", 0), "insdate", nowS()));
            for (JsonObject d : s.list("digitalcontents"))
                if (s(p, "id").equals(s(d, "pid")) && !has(d, "uid")) {
                    JsonObject mine = copy(d, "id");
                    mine.addProperty("uid", toId);
                    s.insert("digitalcontents", mine);
                }
            if (has(p, "stock")) p.addProperty("stock", n(p, "stock", 0) - qty);
            if (n(p, "pts", 0) > 0) {
                String field = cep(p) ? "ceppts" : "sppts";
                int pts = n(p, "pts", 0) * qty, month = cal.get(Calendar.MONTH) + 1, year = cal.get(Calendar.YEAR);
                JsonObject own = Accounts.bonus(s, n(buyer, "id", 0), month, year, true);
                own.addProperty(field, n(own, field, 0) + pts);
                for (JsonObject up = buyer; up != null; up = s.userById(s(up, "parent"))) {
                    JsonObject b = Accounts.bonus(s, n(up, "id", 0), month, year, true);
                    b.addProperty("group" + field, n(b, "group" + field, 0) + pts);
                    if (n(up, "parent", -1) == n(up, "id", 0)) break;
                }
            }
        }
        order.addProperty("status", "payment_ok");
        order.addProperty("purchasedate", nowS());
        if (n(buyer, "newuser", 0) == 1) buyer.addProperty("newuser", 0);
    }
}
