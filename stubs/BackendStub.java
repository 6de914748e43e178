// Stand-in for the app's PHP backend (the *_api.php endpoints), for the tests and the start: a small
// in-memory HTTP server on 127.0.0.1 seeded from stubs/seed.json. It is not the real service.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendStub {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(in -> {
        String s = in.nextString();
        try { return Integer.valueOf(s); } catch (NumberFormatException e) { return Double.valueOf(s); }
    }).create();
    private static final String[] CLIENT_KEYS = {"id", "Cognome", "Nome", "indirizzo", "cap", "loc", "prov", "telefono", "email", "nota"};

    private static final class Fail extends RuntimeException { Fail(String m) { super(m); } }

    private Map<String, Map<String, Object>> tenants = new LinkedHashMap<>();
    private int nextBooking, nextRow, nextClient;
    private HttpServer server;
    private ExecutorService executor;
    /** While set, each connection is closed unanswered, as when the backend can't be reached; reset() clears it. */
    public volatile boolean unreachable;

    public static BackendStub start() throws IOException {
        BackendStub s = new BackendStub();
        s.reset();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        s.server.createContext("/", s::serve);
        s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        s.server.setExecutor(s.executor);
        // threads inherit the daemon flag: start from a daemon thread so the dispatcher is daemon too
        Thread t = new Thread(s.server::start);
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return s;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public synchronized void reset() {
        try {
            String json = Files.readString(Path.of(System.getProperty("stubs.seed", "stubs/seed.json")), StandardCharsets.UTF_8);
            tenants = GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Map<String, Object>>>() {}.getType());
        } catch (IOException e) { throw new RuntimeException("cannot read seed", e); }
        nextBooking = nextRow = nextClient = 1;
        unreachable = false;
        for (Map<String, Object> t : tenants.values()) {
            for (Map<String, Object> c : list(t, "clienti")) nextClient = Math.max(nextClient, toInt(c.get("id")) + 1);
            for (Map<String, Object> b : list(t, "prenotazioni")) {
                nextBooking = Math.max(nextBooking, toInt(b.get("id")) + 1);
                b.putIfAbsent("righe", new ArrayList<>());
                for (Map<String, Object> r : rows(b)) nextRow = Math.max(nextRow, toInt(r.get("id")) + 1);
            }
        }
    }

    public synchronized List<Map<String, Object>> prenotazioni(String piva) {
        Map<String, Object> t = tenants.get(piva);
        return t == null ? new ArrayList<>() : new ArrayList<>(list(t, "prenotazioni"));
    }

    public synchronized List<Map<String, Object>> clienti(String piva) {
        Map<String, Object> t = tenants.get(piva);
        return t == null ? new ArrayList<>() : new ArrayList<>(list(t, "clienti"));
    }

    // ---- HTTP plumbing ----
    private void serve(HttpExchange ex) throws IOException {
        if (unreachable) { ex.close(); return; }
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            Object res;
            int code = 200;
            try {
                synchronized (this) { res = handle(path.substring(path.lastIndexOf('/') + 1), p); }
                if (res == null) { code = 404; res = fail("endpoint sconosciuto"); }
            } catch (Fail f) { res = fail(f.getMessage()); }
            catch (RuntimeException e) { code = 500; res = fail(String.valueOf(e)); }
            byte[] out = GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } finally { ex.close(); }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) into.put(dec(kv), "");
            else into.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    // ---- endpoints ----
    private Object handle(String name, Map<String, String> p) {
        String piva = p.getOrDefault("piva", "");
        Map<String, Object> t = tenants.get(piva);
        switch (name) {
            case "login_api.php":
                if (t == null || !Objects.equals(t.get("password"), p.get("password"))) return Map.of("success", false, "cod_errore", 1);
                // an account with a "scadenza" date before today has expired
                return t.containsKey("scadenza") && LocalDate.parse(str(t.get("scadenza"))).isBefore(LocalDate.now())
                        ? Map.of("success", false, "cod_errore", 2) : ok();
            case "get_impostazioni_api.php":
                return Map.of("nome_risorsa", t == null ? "" : str(t.get("nome_risorsa")));
            case "get_form_dati_api.php": {
                List<Object> cl = new ArrayList<>();
                if (t != null) for (Map<String, Object> c : list(t, "clienti")) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (String k : CLIENT_KEYS) m.put(k, c.getOrDefault(k, ""));
                    cl.add(m);
                }
                return Map.of("servizi", t == null ? List.of() : list(t, "servizi"), "clienti", cl);
            }
            case "get_calendario_api.php": {
                List<Object> pren = new ArrayList<>();
                if (t != null) list(t, "prenotazioni").stream().filter(b -> str(b.get("data_cons")).equals(p.get("data")))
                        .sorted(Comparator.comparing(b -> str(b.get("ore")))).forEach(b -> pren.add(calendarEntry(t, b)));
                return Map.of("risorse", t == null ? List.of() : list(t, "risorse"), "orari", t == null ? List.of() : list(t, "orari"), "prenotazioni", pren);
            }
            case "get_dettagli.php":
                for (Map<String, Object> tt : tenants.values())
                    for (Map<String, Object> b : list(tt, "prenotazioni"))
                        if (str(b.get("id")).equals(p.get("idlav"))) return rows(b);
                return List.of();
            case "verifica_attivazione_pos_api.php":
            case "verifica_attivazione_sf_api.php":
                return Map.of("success", false, "status", "NOT_ACTIVATED");
            case "richiedi_attivazione_pos_api.php":
            case "richiedi_attivazione_sf_api.php":
                return fail("Attivazione non disponibile");
            case "aggiungi_pren_api.php": {
                need(t);
                String[] c = p.getOrDefault("cliente_insp", "").split("-", -1);
                Integer cliente = null;
                if ("1".equals(p.get("cliente_nuovo"))) {
                    Map<String, Object> nc = new LinkedHashMap<>();
                    for (String k : CLIENT_KEYS) nc.put(k, "");
                    nc.put("id", nextClient++);
                    nc.put("Cognome", part(c, 1)); nc.put("Nome", part(c, 2)); nc.put("telefono", part(c, 3)); nc.put("email", part(c, 4));
                    list(t, "clienti").add(nc);
                    cliente = (Integer) nc.get("id");
                } else if (client(t, part(c, 0)) != null) cliente = toInt(client(t, part(c, 0)).get("id"));
                String ora = p.getOrDefault("ora_pren", "");
                if (ora.isEmpty()) ora = p.getOrDefault("orario_insp", "");
                Map<String, Object> b = newBooking(t, p.get("data_pren"), ora, p.get("n_unitas"), p.get("risorsa_insp"), cliente, p.getOrDefault("nota_pren", ""), false);
                addRow(b, p.get("cod_art"), p.get("desc_art"), 1, num(p.get("prezzo")), hms(ora));
                return Map.of("success", true, "id", b.get("id"));
            }
            case "blocca_fascia_api.php":
                need(t);
                newBooking(t, p.get("data_pren"), p.getOrDefault("orario_insp", ""), p.get("n_unitas"), p.get("risorsa_insp"), null, "", true);
                return ok();
            case "elimina_prenotazione_api.php":
                Map<String, Object> del = booking(t, p.get("idlav"));
                list(t, "prenotazioni").remove(del);
                return ok();
            case "aggiorna_nota_api.php":
                booking(t, p.get("idlav")).put("nota", p.getOrDefault("nota", ""));
                return ok();
            case "aggiungi_dettaglio_api.php":
                addRow(booking(t, p.get("idlav")), p.get("cod_art"), p.get("descrizione"), num(p.get("qta")), num(p.get("prezzo")), p.getOrDefault("ore", ""));
                return ok();
            case "modifica_prezzo_dett_api.php":
                for (Map<String, Object> b : list(need(t), "prenotazioni"))
                    for (Map<String, Object> r : rows(b))
                        if (str(r.get("id")).equals(p.get("id_dett"))) {
                            r.put("prezzo", num(p.get("prezzo")));
                            r.put("importo", num(p.get("importo")));
                            return ok();
                        }
                throw new Fail("dettaglio non trovato");
            case "sposta_prenotazione_api.php": {
                Map<String, Object> b = booking(t, p.get("id_prenotazione"));
                Map<String, Object> r = resource(t, p.getOrDefault("risorsa", ""), p.getOrDefault("nome_risorsa", ""));
                b.put("ore", hms(p.getOrDefault("ora", str(b.get("ore")))));
                b.put("data_cons", p.getOrDefault("data_prenotazione", str(b.get("data_cons"))));
                b.put("id_risorsa", r.get("id"));
                b.put("risorsa", r.get("nome"));
                return ok();
            }
            case "ripeti_prenotazione_api.php": {
                Map<String, Object> b = booking(t, p.get("id_prenotazione"));
                int giorni = toInt(p.get("n_giorni")), n = toInt(p.get("n_ripetizioni"));
                for (int k = 1; k <= n; k++) {
                    Map<String, Object> copy = new LinkedHashMap<>(b);
                    copy.put("id", nextBooking++);
                    copy.put("data_cons", LocalDate.parse(str(b.get("data_cons"))).plusDays((long) k * giorni).toString());
                    copy.put("stato", "prenotato");
                    copy.put("metodo_pagamento", "");
                    copy.put("emetti_scontrino", "");
                    List<Map<String, Object>> rs = new ArrayList<>();
                    for (Map<String, Object> r : rows(b)) {
                        Map<String, Object> rc = new LinkedHashMap<>(r);
                        rc.put("id", nextRow++);
                        rc.put("idlav", copy.get("id"));
                        rs.add(rc);
                    }
                    copy.put("righe", rs);
                    list(t, "prenotazioni").add(copy);
                }
                return ok();
            }
            case "imposta_incassato_api.php": {
                Map<String, Object> b = booking(t, p.get("idlav"));
                b.put("stato", "incassato");
                b.put("metodo_pagamento", p.getOrDefault("metodo_pagamento", ""));
                b.put("emetti_scontrino", p.getOrDefault("emetti_scontrino", ""));
                return ok();
            }
            case "annulla_incasso_api.php": {
                Map<String, Object> b = booking(t, p.get("idlav"));
                b.put("stato", "prenotato");
                b.put("metodo_pagamento", "");
                return ok();
            }
            case "get_cassa_api.php": {
                String dal = p.getOrDefault("dal", ""), al = p.getOrDefault("al", ""), ris = p.getOrDefault("risorsa", "");
                Map<String, double[]> tot = new LinkedHashMap<>();
                for (Map<String, Object> b : list(need(t), "prenotazioni")) {
                    String d = str(b.get("data_cons"));
                    if (!"incassato".equals(b.get("stato")) || (!dal.isEmpty() && d.compareTo(dal) < 0)
                            || (!al.isEmpty() && d.compareTo(al) > 0) || (!ris.isEmpty() && !ris.equals(b.get("risorsa")))) continue;
                    for (Map<String, Object> r : rows(b)) {
                        double[] a = tot.computeIfAbsent(str(r.get("descrizione")), k -> new double[2]);
                        a[0] += num(str(r.get("qta")));
                        a[1] += num(str(r.get("importo")));
                    }
                }
                List<Object> out = new ArrayList<>();
                tot.forEach((k, a) -> out.add(Map.of("servizio", k, "qta_totale", number(a[0]), "importo_totale", round(a[1]))));
                return out;
            }
            case "get_storico_cliente_api.php": {
                Set<String> ids = new HashSet<>();
                for (Map<String, Object> c : list(need(t), "clienti"))
                    if (str(c.get("Nome")).equalsIgnoreCase(p.getOrDefault("nome", "").trim())
                            && str(c.get("Cognome")).equalsIgnoreCase(p.getOrDefault("cognome", "").trim())) ids.add(str(c.get("id")));
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> b : list(t, "prenotazioni")) {
                    if (b.get("cliente") == null || !ids.contains(str(b.get("cliente")))) continue;
                    StringJoiner sj = new StringJoiner(", ");
                    for (Map<String, Object> r : rows(b)) sj.add(str(r.get("descrizione")));
                    out.add(Map.of("data_cons", str(b.get("data_cons")), "ore", str(b.get("ore")), "servizi", sj.toString(),
                            "nota", str(b.get("nota")), "risorsa", str(b.get("risorsa"))));
                }
                return out;
            }
            case "salva_cliente_api.php": {
                String id = p.getOrDefault("id", "");
                Map<String, Object> c;
                if (id.isEmpty() || id.equals("0")) {
                    c = new LinkedHashMap<>();
                    for (String k : CLIENT_KEYS) c.put(k, "");
                    c.put("id", nextClient++);
                    list(need(t), "clienti").add(c);
                } else if ((c = client(need(t), id)) == null) throw new Fail("cliente non trovato");
                for (String k : new String[]{"nome", "cognome", "indirizzo", "cap", "loc", "prov", "telefono", "email", "nota", "password"})
                    if (p.containsKey(k)) c.put(k.equals("nome") ? "Nome" : k.equals("cognome") ? "Cognome" : k, p.get(k));
                return Map.of("success", true, "id", c.get("id"));
            }
            default:
                return null;
        }
    }

    private Map<String, Object> calendarEntry(Map<String, Object> t, Map<String, Object> b) {
        boolean blocco = Boolean.TRUE.equals(b.get("blocco"));
        Map<String, Object> r0 = rows(b).isEmpty() ? Map.of() : rows(b).get(0);
        Map<String, Object> c = b.get("cliente") == null ? null : client(t, str(b.get("cliente")));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.get("id"));
        m.put("data_cons", str(b.get("data_cons")));
        m.put("ore", str(b.get("ore")));
        m.put("nunita", b.get("nunita"));
        m.put("nome_risorsa", str(b.get("risorsa")));
        m.put("cod_art", str(r0.get("cod_art")));
        m.put("descrizione", blocco ? "Non Disponibile" : str(r0.get("descrizione")));
        m.put("nome", blocco ? "Non Disponibile" : c == null ? "" : str(c.get("Nome")));
        m.put("cognome", c == null ? "" : str(c.get("Cognome")));
        m.put("tel", c == null ? "" : str(c.get("telefono")));
        m.put("nota", str(b.get("nota")));
        m.put("stato", str(b.get("stato")));
        return m;
    }

    private Map<String, Object> newBooking(Map<String, Object> t, String data, String ora, String nunita, String risorsaInsp,
                                           Integer cliente, String nota, boolean blocco) {
        if (data == null || data.isEmpty()) throw new Fail("data mancante");
        String[] r = (risorsaInsp == null ? "" : risorsaInsp).split("-", 3);
        Map<String, Object> res = resource(t, r[0], r.length > 2 ? r[2] : "");
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("id", nextBooking++);
        b.put("data_cons", data);
        b.put("ore", hms(ora));
        b.put("nunita", nunita == null || nunita.isEmpty() ? 1 : toInt(nunita));
        b.put("risorsa", res.get("nome"));
        b.put("id_risorsa", res.get("id"));
        b.put("stato", "prenotato");
        b.put("metodo_pagamento", "");
        b.put("emetti_scontrino", "");
        b.put("nota", nota);
        b.put("cliente", cliente);
        b.put("blocco", blocco);
        b.put("righe", new ArrayList<Map<String, Object>>());
        list(t, "prenotazioni").add(b);
        return b;
    }

    private void addRow(Map<String, Object> b, String cod, String desc, double qta, double prezzo, String ore) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", nextRow++);
        r.put("idlav", b.get("id"));
        r.put("cod_art", cod == null ? "" : cod);
        r.put("descrizione", desc == null ? "" : desc);
        r.put("qta", number(qta));
        r.put("prezzo", prezzo);
        r.put("importo", round(qta * prezzo));
        r.put("aliq", 22);
        r.put("ore", ore == null ? "" : ore);
        rows(b).add(r);
    }

    // ---- lookups and small helpers ----
    private static Map<String, Object> need(Map<String, Object> t) {
        if (t == null) throw new Fail("partita iva sconosciuta");
        return t;
    }

    private static Map<String, Object> booking(Map<String, Object> t, String id) {
        for (Map<String, Object> b : list(need(t), "prenotazioni")) if (str(b.get("id")).equals(id)) return b;
        throw new Fail("prenotazione non trovata");
    }

    private static Map<String, Object> client(Map<String, Object> t, String id) {
        for (Map<String, Object> c : list(t, "clienti")) if (str(c.get("id")).equals(id)) return c;
        return null;
    }

    private static Map<String, Object> resource(Map<String, Object> t, String id, String name) {
        for (Map<String, Object> r : list(t, "risorse")) if (str(r.get("id")).equals(id)) return r;
        for (Map<String, Object> r : list(t, "risorse")) if (str(r.get("nome")).equals(name)) return r;
        Map<String, Object> m = new HashMap<>();
        m.put("id", id.matches("\\d+") ? Integer.parseInt(id) : 0);
        m.put("nome", name);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static List<Map<String, Object>> rows(Map<String, Object> b) { return list(b, "righe"); }

    private static Map<String, Object> ok() { return Map.of("success", true); }

    private static Map<String, Object> fail(String msg) { return Map.of("success", false, "message", msg); }

    private static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o == null ? "" : String.valueOf(o);
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static String part(String[] a, int i) { return i < a.length ? dec(a[i]) : ""; }

    private static String hms(String t) { return t != null && t.matches("\\d{1,2}:\\d{2}") ? t + ":00" : t == null ? "" : t; }

    private static int toInt(Object o) {
        try { return (int) Double.parseDouble(str(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static double num(String s) {
        if (s == null || s.isBlank() || s.equals("null")) return 0;
        try { return Double.parseDouble(s.trim().replace(',', '.')); } catch (NumberFormatException e) { return 0; }
    }

    private static Number number(double v) { return v == Math.rint(v) && Math.abs(v) < 1e9 ? (Number) (int) v : (Number) v; }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }
}
