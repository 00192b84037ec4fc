// Stand-in for the college e-student portal, written for local runs and tests (mobile JSON API).
package portal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Buffer;

import portal.PortalData.Godina;
import portal.PortalData.Ispit;
import portal.PortalData.Kolokvijum;
import portal.PortalData.Korisnik;
import portal.PortalData.Predmet;
import portal.PortalData.Prisustvo;
import portal.PortalData.Rok;
import portal.PortalData.Zahtev;

/** Answers under /api/mobile/ for teachers and students, computed from PortalData. */
final class MobileRoutes {

    /** HTTP status plus JSON body. */
    record Reply(int status, Map<String, Object> body) {
    }

    private static final String[] DANI = {"ponedeljak", "utorak", "sreda", "četvrtak", "petak", "subota", "nedelja"};
    private static final Pattern CD_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern CD_FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final PortalData d;
    private final String baseUrl;
    private final Collator collator = Collator.getInstance(Locale.forLanguageTag("sr-Latn-RS"));
    private final Comparator<Korisnik> poImenu =
            Comparator.comparing((Korisnik k) -> k.prezime, collator).thenComparing(k -> k.ime, collator);

    MobileRoutes(PortalData d, String baseUrl) {
        this.d = d;
        this.baseUrl = baseUrl;
    }

    // ---- login / me ----

    Korisnik proveriLozinku(String username, String password) {
        synchronized (d) {
            Korisnik k = username == null ? null : d.korisnik(username.trim());
            return k != null && k.password.equals(password) ? k : null;
        }
    }

    Korisnik korisnik(String username) {
        synchronized (d) {
            return d.korisnik(username);
        }
    }

    /** Fields shared by /api/mobile/login and /api/mobile/me. */
    Map<String, Object> profil(Korisnik u) {
        synchronized (d) {
            Map<String, Object> m = ok();
            m.put("role", u.role);
            m.put("displayName", (u.titula != null && !u.titula.isEmpty() ? u.titula + " " : "") + u.ime + " " + u.prezime);
            m.put("nastavnikId", u.nastavnikId);
            m.put("studentId", u.studentId);
            m.put("brojIndeksa", u.brojIndeksa);
            Godina g = d.tekuca();
            m.put("skolskaGodina", g == null ? null : g.naziv);
            return m;
        }
    }

    // ---- dispatch ----

    /** path is the part after /api/mobile/. */
    Reply handle(Korisnik u, String method, String path, Map<String, List<String>> q, byte[] body, String contentType) {
        synchronized (d) {
            if (path.startsWith("nastavnik/")) {
                if (!"NASTAVNIK".equals(u.role) || u.nastavnikId == null) {
                    return new Reply(403, fail("Ova funkcija je dostupna samo nastavnicima."));
                }
                return nastavnik(u, method, path.substring("nastavnik/".length()), q, body);
            }
            if (path.startsWith("student/")) {
                if (!"STUDENT".equals(u.role) || u.studentId == null) {
                    return new Reply(403, fail("Ova funkcija je dostupna samo studentima."));
                }
                return student(u, path.substring("student/".length()), q, body, contentType);
            }
            return notFound();
        }
    }

    private Reply nastavnik(Korisnik u, String method, String p, Map<String, List<String>> q, byte[] body) {
        if (p.equals("ispiti") || p.equals("kolokvijumi")) {
            return listaRaspored(u, p.equals("kolokvijumi"));
        }
        if (p.startsWith("ispiti/")) {
            return detaljIspita(u, p.substring("ispiti/".length()));
        }
        if (p.startsWith("kolokvijumi/")) {
            return detaljKolokvijuma(u, p.substring("kolokvijumi/".length()));
        }
        switch (p) {
            case "godine-upisa":
                return godineUpisa();
            case "poveravanja":
                return poveravanja(u, q);
            case "prisustvo/studenti":
                return studentiZaPrisustvo(u, q);
            case "prisustvo":
                return "POST".equals(method) ? unosPrisustva(u, body) : listaPrisustva(u, q);
            case "prisustvo/obrisi":
                return obrisiPrisustvo(u, body);
            case "prisustvo/scan":
                return scan(u, body);
            default:
                return notFound();
        }
    }

    private Reply student(Korisnik u, String p, Map<String, List<String>> q, byte[] body, String ct) {
        if (p.equals("qr")) {
            return qr(u);
        }
        int slash = p.indexOf('/');
        String vrsta = slash < 0 ? null
                : p.startsWith("ispiti/") ? "ispit"
                : p.startsWith("predispitne/") ? "predispitne" : null;
        if (vrsta == null) {
            return notFound();
        }
        switch (p.substring(slash + 1)) {
            case "tipovi-rokova":
                return tipoviRokova(vrsta);
            case "brojevi-rokova":
                return brojeviRokova(vrsta, first(q, "tipRoka"));
            case "predmeti":
                return predmetiZaPrijavu(u, vrsta, first(q, "tipRoka"), first(q, "brojRoka"));
            case "prijava":
                return prijava(u, vrsta, body, ct);
            default:
                return notFound();
        }
    }

    // ---- teacher: exams and colloquiums ----

    private Reply listaRaspored(Korisnik u, boolean kolokvijumi) {
        int g = d.tekuca().id;
        List<Object> items = new ArrayList<>();
        if (kolokvijumi) {
            for (Kolokvijum k : sortiraniKolokvijumi()) {
                if (d.predaje(u.nastavnikId, k.predmetId, g)) items.add(kolokvijumStavka(k));
            }
        } else {
            for (Ispit i : sortiraniIspiti()) {
                if (d.predaje(u.nastavnikId, i.predmetId, g)) items.add(ispitStavka(i));
            }
        }
        Map<String, Object> m = ok();
        m.put("items", items);
        return reply(m);
    }

    private Reply detaljIspita(Korisnik u, String idText) {
        Integer id = parseInt(idText);
        Ispit i = id == null ? null : d.ispit(id);
        if (i == null) {
            return reply(fail("Ispit sa brojem " + idText + " ne postoji."));
        }
        if (!d.predaje(u.nastavnikId, i.predmetId, d.tekuca().id)) {
            return reply(fail("Nemate pravo pristupa ovom ispitu: niste nastavnik na predmetu."));
        }
        Map<Korisnik, Map<String, Object>> redovi = new LinkedHashMap<>();
        for (PortalData.PrijavaIspita p : d.prijaveZaIspit(i.id)) {
            Korisnik s = d.student(p.studentId);
            if (s != null) {
                Map<String, Object> st = studentPrijava(s, p.status);
                st.put("izasao", p.izasao);
                redovi.put(s, st);
            }
        }
        return detalj("ispit", ispitStavka(i), redovi);
    }

    private Reply detaljKolokvijuma(Korisnik u, String idText) {
        Integer id = parseInt(idText);
        Kolokvijum k = id == null ? null : d.kolokvijum(id);
        if (k == null) {
            return reply(fail("Kolokvijum sa brojem " + idText + " ne postoji."));
        }
        if (!d.predaje(u.nastavnikId, k.predmetId, d.tekuca().id)) {
            return reply(fail("Nemate pravo pristupa ovom kolokvijumu: niste nastavnik na predmetu."));
        }
        Map<Korisnik, Map<String, Object>> redovi = new LinkedHashMap<>();
        for (PortalData.PrijavaKolokvijuma p : d.prijaveZaKolokvijum(k.id)) {
            Korisnik s = d.student(p.studentId);
            if (s != null) {
                redovi.put(s, studentPrijava(s, p.status));
            }
        }
        return detalj("kolokvijum", kolokvijumStavka(k), redovi);
    }

    /** A detail reply: the event under its key and its registered students' rows, sorted by name. */
    private Reply detalj(String kljuc, Map<String, Object> dogadjaj, Map<Korisnik, Map<String, Object>> redovi) {
        List<Korisnik> studenti = new ArrayList<>(redovi.keySet());
        studenti.sort(poImenu);
        List<Object> list = new ArrayList<>();
        for (Korisnik s : studenti) {
            list.add(redovi.get(s));
        }
        Map<String, Object> m = ok();
        m.put("broj", list.size());
        m.put(kljuc, dogadjaj);
        m.put("studenti", list);
        return reply(m);
    }

    private Map<String, Object> studentPrijava(Korisnik s, String status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("brojIndeksa", s.brojIndeksa);
        m.put("prezime", s.prezime);
        m.put("ime", s.ime);
        m.put("smer", s.smer);
        m.put("status", status);
        return m;
    }

    private Map<String, Object> ispitStavka(Ispit i) {
        Predmet p = d.predmet(i.predmetId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i.id);
        m.put("predmetSifra", p == null ? null : p.sifra);
        m.put("predmetNaziv", p == null ? null : p.naziv);
        m.put("brojStudenata", d.prijaveZaIspit(i.id).size());
        m.put("datum", i.datum);
        m.put("dan", dan(i.dan, i.datum));
        m.put("termin", i.termin);
        m.put("kabinet", i.kabinet);
        m.put("lokacija", i.lokacija);
        m.put("napomena", i.napomena);
        m.put("bodovaZaProlaz", i.bodovaZaProlaz);
        return m;
    }

    private Map<String, Object> kolokvijumStavka(Kolokvijum k) {
        Predmet p = d.predmet(k.predmetId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", k.id);
        m.put("predmetSifra", p == null ? null : p.sifra);
        m.put("predmetNaziv", p == null ? null : p.naziv);
        m.put("brojStudenata", d.prijaveZaKolokvijum(k.id).size());
        m.put("datum", k.datum);
        m.put("dan", dan(null, k.datum));
        m.put("vreme", k.vreme);
        m.put("kabinet", k.kabinet);
        m.put("lokacija", k.lokacija);
        m.put("napomena", k.napomena);
        m.put("bodovaZaProlaz", k.bodovaZaProlaz);
        return m;
    }

    // ---- teacher: years, subjects, attendance ----

    private Reply godineUpisa() {
        List<Godina> godine = new ArrayList<>(d.skolskeGodine);
        godine.sort(Comparator.comparing((Godina g) -> g.naziv));
        List<Object> items = new ArrayList<>();
        for (Godina g : godine) {
            Map<String, Object> it = new LinkedHashMap<>();
            it.put("id", g.id);
            it.put("naziv", g.naziv);
            items.add(it);
        }
        Map<String, Object> m = ok();
        m.put("danas", LocalDate.now().toString());
        m.put("items", items);
        return reply(m);
    }

    private Reply poveravanja(Korisnik u, Map<String, List<String>> q) {
        Godina g = godina(first(q, "sg"));
        if (g == null) {
            return reply(fail("Nepoznata školska godina."));
        }
        List<Predmet> predmeti = new ArrayList<>();
        for (PortalData.Poveravanje p : d.poveravanja) {
            if (p.nastavnikId == u.nastavnikId && p.skolskaGodinaId == g.id && d.predmet(p.predmetId) != null) {
                predmeti.add(d.predmet(p.predmetId));
            }
        }
        predmeti.sort(Comparator.comparing(p -> p.sifra));
        List<Object> items = new ArrayList<>();
        for (Predmet p : predmeti) {
            Map<String, Object> it = new LinkedHashMap<>();
            it.put("predmetId", p.id);
            it.put("predmetSifra", p.sifra);
            it.put("predmetNaziv", p.naziv);
            it.put("skolskaGodina", g.naziv);
            items.add(it);
        }
        Map<String, Object> m = ok();
        m.put("items", items);
        return reply(m);
    }

    /** The year, class type and subject that a teacher's attendance list names, or the refusal. */
    private record Izbor(Godina g, String tip, Predmet p, Reply greska) {
    }

    private Izbor izbor(Korisnik u, Map<String, List<String>> q) {
        Godina g = godina(first(q, "sg"));
        if (g == null) {
            return new Izbor(null, null, null, reply(fail("Nepoznata školska godina.")));
        }
        String tip = tipNastave(first(q, "predavanjaVezbe"));
        if ("?".equals(tip)) {
            return new Izbor(null, null, null, reply(fail("Tip nastave mora biti PREDAVANJA ili VEZBE.")));
        }
        String greska = predmetGreska(u, g, first(q, "sifraPredmeta"));
        if (greska != null) {
            return new Izbor(null, null, null, reply(fail(greska)));
        }
        return new Izbor(g, tip, d.predmetPoSifri(first(q, "sifraPredmeta").trim()), null);
    }

    private Reply studentiZaPrisustvo(Korisnik u, Map<String, List<String>> q) {
        Izbor iz = izbor(u, q);
        if (iz.greska() != null) {
            return iz.greska();
        }
        Godina g = iz.g();
        String tip = iz.tip();
        Predmet p = iz.p();
        List<Korisnik> studenti = new ArrayList<>();
        for (PortalData.Slusanje s : d.slusanja) {
            if (s.predmetId == p.id && s.skolskaGodinaId == g.id && d.student(s.studentId) != null) {
                studenti.add(d.student(s.studentId));
            }
        }
        studenti.sort(poImenu);
        LocalDate danas = LocalDate.now();
        List<Object> items = new ArrayList<>();
        for (Korisnik s : studenti) {
            Prisustvo pr = d.prisustvoDanas(s.studentId, p.id, g.id, tip, danas);
            Map<String, Object> it = new LinkedHashMap<>();
            it.put("studentId", s.studentId);
            it.put("brojIndeksa", s.brojIndeksa);
            it.put("prezime", s.prezime);
            it.put("ime", s.ime);
            it.put("prisutan", pr != null);
            it.put("prisustvoId", pr == null ? null : pr.id);
            it.put("cas", pr == null ? null : pr.cas);
            items.add(it);
        }
        Map<String, Object> m = ok();
        m.put("datum", danas.toString());
        m.put("broj", items.size());
        m.put("items", items);
        return reply(m);
    }

    private Reply listaPrisustva(Korisnik u, Map<String, List<String>> q) {
        Izbor iz = izbor(u, q);
        if (iz.greska() != null) {
            return iz.greska();
        }
        Godina g = iz.g();
        String tip = iz.tip();
        Predmet p = iz.p();
        String danas = LocalDate.now().toString();
        List<Object> items = new ArrayList<>();
        for (Prisustvo pr : d.prisustva) {
            if (pr.predmetId == p.id && pr.skolskaGodinaId == g.id && danas.equals(pr.datum)
                    && (tip == null || tip.equals(pr.predavanjaVezbe))) {
                Korisnik s = d.student(pr.studentId);
                Map<String, Object> it = new LinkedHashMap<>();
                it.put("id", pr.id);
                it.put("brojIndeksa", s == null ? null : s.brojIndeksa);
                it.put("predavanjaVezbe", pr.predavanjaVezbe);
                it.put("datum", pr.datum);
                items.add(it);
            }
        }
        Map<String, Object> m = ok();
        m.put("datum", danas);
        m.put("broj", items.size());
        m.put("items", items);
        return reply(m);
    }

    private Reply unosPrisustva(Korisnik u, byte[] body) {
        JsonObject b = json(body);
        if (b == null) {
            return badJson();
        }
        String indeks = str(b, "brojIndeksa");
        Korisnik s = isBlank(indeks) ? null : d.studentPoIndeksu(indeks.trim());
        return upisi(u, b, s, "Nepoznat broj indeksa: " + (indeks == null ? "" : indeks));
    }

    private Reply scan(Korisnik u, byte[] body) {
        JsonObject b = json(body);
        if (b == null) {
            return badJson();
        }
        String token = poslednjiSegment(str(b, "payload"));
        Korisnik s = isBlank(token) ? null : d.studentPoQr(token);
        return upisi(u, b, s, "Nepoznat QR kod.");
    }

    /** Shared rules of POST prisustvo and prisustvo/scan; s is the resolved student or null. */
    private Reply upisi(Korisnik u, JsonObject b, Korisnik s, String nepoznatStudent) {
        String sg = str(b, "skolskaGodina");
        Godina g = godina(sg);
        if (g == null) {
            return reply(fail("Nepoznata školska godina: " + sg));
        }
        String tip = tipNastave(str(b, "predavanjaVezbe"));
        if (tip == null || "?".equals(tip)) {
            return reply(fail("Tip nastave mora biti PREDAVANJA ili VEZBE."));
        }
        String sifra = str(b, "sifraPredmeta");
        String greska = predmetGreska(u, g, sifra);
        if (greska != null) {
            return reply(fail(greska));
        }
        Predmet p = d.predmetPoSifri(sifra.trim());
        if (s == null) {
            return reply(fail(nepoznatStudent));
        }
        if (!d.slusa(s.studentId, p.id, g.id)) {
            return reply(fail("Student " + s.brojIndeksa + " ne sluša predmet " + p.sifra
                    + " u školskoj godini " + g.naziv + "."));
        }
        LocalDate danas = LocalDate.now();
        String tipTekst = tip.equals("PREDAVANJA") ? "predavanja" : "vežbe";
        Prisustvo postoji = d.prisustvoDanas(s.studentId, p.id, g.id, tip, danas);
        if (postoji != null) {
            return reply(fail("Prisustvo je već evidentirano danas: " + s.brojIndeksa
                    + " (" + tipTekst + ", čas " + postoji.cas + ")."));
        }
        Prisustvo n = new Prisustvo();
        n.id = d.sledeciPrisustvoId();
        n.studentId = s.studentId;
        n.predmetId = p.id;
        n.skolskaGodinaId = g.id;
        n.predavanjaVezbe = tip;
        n.datum = danas.toString();
        n.cas = d.sledeciCas(p.id, g.id, tip, danas);
        d.prisustva.add(n);
        Map<String, Object> m = ok();
        m.put("poruka", "Evidentirano prisustvo: " + s.brojIndeksa + " (" + p.sifra + ", " + tipTekst + ", čas " + n.cas + ")");
        m.put("brojIndeksa", s.brojIndeksa);
        m.put("ime", s.ime);
        m.put("prezime", s.prezime);
        m.put("id", n.id);
        return reply(m);
    }

    private Reply obrisiPrisustvo(Korisnik u, byte[] body) {
        JsonObject b = json(body);
        if (b == null) {
            return badJson();
        }
        Integer id = parseInt(str(b, "id"));
        if (id == null) {
            return reply(fail("Nije zadat zapis prisustva."));
        }
        Prisustvo p = d.prisustvo(id);
        if (p == null) {
            return reply(fail("Zapis prisustva " + id + " ne postoji."));
        }
        if (!d.predaje(u.nastavnikId, p.predmetId, p.skolskaGodinaId)) {
            return reply(fail("Nemate pravo da obrišete ovaj zapis prisustva."));
        }
        d.prisustva.remove(p);
        Korisnik s = d.student(p.studentId);
        Map<String, Object> m = ok();
        m.put("poruka", "Obrisano prisustvo: " + (s == null ? "?" : s.brojIndeksa));
        return reply(m);
    }

    /** Null when the teacher may keep attendance for this subject in year g, else the message. */
    private String predmetGreska(Korisnik u, Godina g, String sifra) {
        if (isBlank(sifra)) {
            return "Nije izabran predmet.";
        }
        Predmet p = d.predmetPoSifri(sifra.trim());
        if (p == null) {
            return "Nepoznat predmet: " + sifra;
        }
        if (!d.predaje(u.nastavnikId, p.id, g.id)) {
            return "Ne predajete predmet " + p.sifra + " u školskoj godini " + g.naziv + ".";
        }
        return null;
    }

    // ---- student ----

    private Reply qr(Korisnik u) {
        String link = baseUrl + "/evidencija_prisustva/" + u.qrToken;
        Map<String, Object> m = ok();
        m.put("qrUrl", link);
        m.put("payload", link);
        m.put("ime", u.ime);
        m.put("prezime", u.prezime);
        m.put("brojIndeksa", u.brojIndeksa);
        m.put("skolskaGodina", d.tekuca().naziv);
        m.put("smer", u.smer);
        return reply(m);
    }

    private Reply tipoviRokova(String vrsta) {
        List<Rok> rokovi = new ArrayList<>();
        for (Rok r : d.rokovi) {
            if (r.vrsta.equals(vrsta) && r.otvoren) rokovi.add(r);
        }
        rokovi.sort(Comparator.comparingInt(r -> r.idRedosled));
        List<Object> items = new ArrayList<>();
        for (Rok r : rokovi) {
            Map<String, Object> it = new LinkedHashMap<>();
            it.put("naziv", r.tipRoka);
            it.put("idRedosled", r.idRedosled);
            items.add(it);
        }
        Map<String, Object> m = ok();
        m.put("items", items);
        return reply(m);
    }

    private Reply brojeviRokova(String vrsta, String tipRoka) {
        if (isBlank(tipRoka)) {
            return reply(fail("Nije izabran tip roka."));
        }
        Rok r = d.rok(vrsta, tipRoka.trim());
        List<Object> items = new ArrayList<>();
        if (r != null && r.otvoren) {
            for (PortalData.BrojRoka b : r.brojevi) {
                if (b.otvoren) {
                    Map<String, Object> it = new LinkedHashMap<>();
                    it.put("brojRoka", b.brojRoka);
                    it.put("naziv", r.tipRoka + " " + b.brojRoka);
                    items.add(it);
                }
            }
        }
        Map<String, Object> m = ok();
        m.put("items", items);
        return reply(m);
    }

    private Reply predmetiZaPrijavu(Korisnik u, String vrsta, String tipRoka, String brojRoka) {
        if (isBlank(tipRoka) || isBlank(brojRoka)) {
            return reply(fail("Nije izabran rok."));
        }
        String tip = tipRoka.trim();
        String broj = brojRoka.trim();
        Godina g = d.tekuca();
        boolean otvoren = d.rokOtvoren(vrsta, tip, broj);
        List<Object> zaPrijavu = new ArrayList<>();
        List<Object> zahtevi = new ArrayList<>();
        List<Object> prijavljeni = new ArrayList<>();
        if (vrsta.equals("ispit")) {
            for (Ispit i : sortiraniIspiti()) {
                if (!tip.equals(i.tipRoka) || !broj.equals(i.brojRoka)) continue;
                PortalData.PrijavaIspita pr = d.prijavaIspita(u.studentId, i.id);
                Zahtev z = d.zahtevIspita(u.studentId, i.id);
                if (pr != null) {
                    prijavljeni.add(prijavaStavka(i, null, g));
                } else if (z != null) {
                    zahtevi.add(prijavaStavka(i, null, g));
                } else if (otvoren && d.slusa(u.studentId, i.predmetId, g.id)) {
                    zaPrijavu.add(prijavaStavka(i, null, g));
                }
            }
        } else {
            for (Kolokvijum k : sortiraniKolokvijumi()) {
                if (!tip.equals(k.tipRoka) || !broj.equals(k.brojRoka)) continue;
                PortalData.PrijavaKolokvijuma pr = d.prijavaKolokvijuma(u.studentId, k.id);
                Zahtev z = d.zahtevKolokvijuma(u.studentId, k.id);
                if (pr != null) {
                    prijavljeni.add(prijavaStavka(null, k, g));
                } else if (z != null) {
                    zahtevi.add(prijavaStavka(null, k, g));
                } else if (otvoren && d.slusa(u.studentId, k.predmetId, g.id)) {
                    zaPrijavu.add(prijavaStavka(null, k, g));
                }
            }
        }
        Map<String, Object> m = ok();
        m.put("skolskaGodina", g.naziv);
        m.put("zaPrijavu", zaPrijavu);
        m.put("zahtevi", zahtevi);
        m.put("prijavljeni", prijavljeni);
        return reply(m);
    }

    /** One exam (i) or colloquium (k) as the student's registration screens show it. */
    private Map<String, Object> prijavaStavka(Ispit i, Kolokvijum k, Godina g) {
        int predmetId = i != null ? i.predmetId : k.predmetId;
        Predmet p = d.predmet(predmetId);
        Korisnik n = d.nastavnikPredmeta(predmetId, g.id);
        Map<String, Object> m = new LinkedHashMap<>();
        if (i != null) {
            m.put("riId", i.id);
        } else {
            m.put("kolId", k.id);
        }
        m.put("predmetId", predmetId);
        m.put("predmetSifra", p == null ? null : p.sifra);
        m.put("predmetNaziv", p == null ? null : p.naziv);
        m.put("datum", i != null ? i.datum : k.datum);
        m.put("dan", i != null ? dan(i.dan, i.datum) : dan(null, k.datum));
        m.put("termin", i != null ? i.termin : k.vreme);
        m.put("kabinet", i != null ? i.kabinet : k.kabinet);
        m.put("nastavnikIme", n == null ? null : n.ime);
        m.put("nastavnikPrezime", n == null ? null : n.prezime);
        m.put("nastavnikTitula", n == null ? null : n.titula);
        m.put("napomena", i != null ? i.napomena : k.napomena);
        if (k != null) {
            m.put("brojKolokvijuma", k.brojKolokvijuma);
        }
        return m;
    }


    private Reply prijava(Korisnik u, String vrsta, byte[] body, String ct) {
        MediaType mt = ct == null ? null : MediaType.parse(ct);
        String boundary = mt == null ? null : mt.parameter("boundary");
        if (mt == null || !"multipart".equals(mt.type()) || boundary == null) {
            return new Reply(400, fail("Zahtev mora biti multipart/form-data."));
        }
        Zahtev z = new Zahtev();
        z.polja = new LinkedHashMap<>();
        try (MultipartReader reader = new MultipartReader(new Buffer().write(body), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                try (MultipartReader.Part current = part) {
                    String cd = current.headers().get("Content-Disposition");
                    String name = cdParam(CD_NAME, cd);
                    String fileName = cdParam(CD_FILENAME, cd);
                    byte[] bytes = current.body().readByteArray();
                    if (fileName != null) {
                        if ("prilog".equals(name) && !fileName.isEmpty()) {
                            z.prilogNaziv = fileName;
                            z.prilogTip = current.headers().get("Content-Type");
                            z.prilog = bytes;
                        }
                    } else if (name != null) {
                        z.polja.put(name, new String(bytes, StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            return new Reply(400, fail("Neispravan multipart zahtev."));
        }
        String tip = z.polja.get("tipRoka");
        String broj = z.polja.get("brojRoka");
        if (isBlank(tip) || isBlank(broj)) {
            return reply(fail("Nije izabran rok."));
        }
        tip = tip.trim();
        broj = broj.trim();
        Integer predmetId = parseInt(z.polja.get("predmetId"));
        Godina g = d.tekuca();
        int cilj;
        int ciljPredmet;
        String opis;
        if (vrsta.equals("ispit")) {
            Integer riId = parseInt(z.polja.get("riId"));
            Ispit i = riId == null ? null : d.ispit(riId);
            if (i == null) {
                return reply(fail("Ispit sa brojem " + riId + " ne postoji."));
            }
            if (!tip.equals(i.tipRoka) || !broj.equals(i.brojRoka) || (predmetId != null && predmetId != i.predmetId)) {
                return reply(fail("Podaci prijave ne odgovaraju izabranom ispitu."));
            }
            cilj = i.id;
            ciljPredmet = i.predmetId;
            opis = "ispit";
        } else {
            Integer kolId = parseInt(z.polja.get("kolId"));
            Integer brojKol = parseInt(z.polja.get("brojKolokvijuma"));
            Kolokvijum k = kolId == null ? null : d.kolokvijum(kolId);
            if (k == null) {
                return reply(fail("Kolokvijum sa brojem " + kolId + " ne postoji."));
            }
            if (!tip.equals(k.tipRoka) || !broj.equals(k.brojRoka) || (predmetId != null && predmetId != k.predmetId)
                    || (brojKol != null && brojKol != k.brojKolokvijuma)) {
                return reply(fail("Podaci prijave ne odgovaraju izabranom kolokvijumu."));
            }
            cilj = k.id;
            ciljPredmet = k.predmetId;
            opis = "kolokvijum";
        }
        Predmet p = d.predmet(ciljPredmet);
        String naziv = p == null ? "?" : p.naziv;
        boolean ispit = vrsta.equals("ispit");
        if (!d.rokOtvoren(vrsta, tip, broj)) {
            return reply(fail("Rok " + tip + " " + broj + " nije otvoren za prijavu."));
        }
        if (!d.slusa(u.studentId, ciljPredmet, g.id)) {
            return reply(fail("Ne slušate predmet " + naziv + " u školskoj godini " + g.naziv + "."));
        }
        if (ispit ? d.prijavaIspita(u.studentId, cilj) != null : d.prijavaKolokvijuma(u.studentId, cilj) != null) {
            return reply(fail("Već ste prijavljeni za " + opis + " iz predmeta " + naziv + "."));
        }
        if (ispit ? d.zahtevIspita(u.studentId, cilj) != null : d.zahtevKolokvijuma(u.studentId, cilj) != null) {
            return reply(fail("Zahtev za " + opis + " iz predmeta " + naziv + " je već podnet."));
        }
        z.id = d.sledeciZahtev++;
        z.studentId = u.studentId;
        z.vrsta = vrsta;
        if (ispit) {
            z.ispitId = cilj;
        } else {
            z.kolokvijumId = cilj;
        }
        d.zahtevi.add(z);
        Map<String, Object> m = ok();
        m.put("idZahtev", z.id);
        m.put("poruka", "Zahtev je podnet: " + naziv + " (" + tip + " " + broj + ").");
        return reply(m);
    }

    // ---- helpers ----

    private List<Ispit> sortiraniIspiti() {
        List<Ispit> l = new ArrayList<>(d.ispiti);
        l.sort(Comparator.comparing((Ispit i) -> i.datum).thenComparing(i -> i.termin).thenComparingInt(i -> i.id));
        return l;
    }

    private List<Kolokvijum> sortiraniKolokvijumi() {
        List<Kolokvijum> l = new ArrayList<>(d.kolokvijumi);
        l.sort(Comparator.comparing((Kolokvijum k) -> k.datum).thenComparing(k -> k.vreme).thenComparingInt(k -> k.id));
        return l;
    }

    /** sg as sent by the app (URL-safe Base64 of the name), or the plain name; blank means the current year. */
    private Godina godina(String sg) {
        if (isBlank(sg)) {
            return d.tekuca();
        }
        String s = sg.trim();
        try {
            Godina g = d.godina(new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8));
            if (g != null) return g;
        } catch (IllegalArgumentException ignored) {
            // not Base64: try the plain name
        }
        return d.godina(s);
    }

    /** PREDAVANJA or VEZBE; null when blank; "?" when something else. */
    private static String tipNastave(String raw) {
        if (isBlank(raw)) return null;
        String t = raw.trim().toUpperCase(Locale.ROOT);
        return t.equals("PREDAVANJA") || t.equals("VEZBE") ? t : "?";
    }

    private static String dan(String dan, String datum) {
        if (!isBlank(dan)) return dan;
        try {
            return DANI[LocalDate.parse(datum).getDayOfWeek().getValue() - 1];
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String poslednjiSegment(String payload) {
        if (payload == null) return null;
        String s = payload.trim();
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.substring(s.lastIndexOf('/') + 1);
    }

    private static String cdParam(Pattern p, String header) {
        if (header == null) return null;
        Matcher m = p.matcher(header);
        return m.find() ? m.group(1).replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r") : null;
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static Integer parseInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        return m;
    }

    static Map<String, Object> fail(String poruka) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", false);
        m.put("poruka", poruka);
        return m;
    }


    private static Reply reply(Map<String, Object> body) {
        return new Reply(200, body);
    }

    private static Reply badJson() {
        return new Reply(400, fail("Neispravan JSON zahtev."));
    }

    private static Reply notFound() {
        return new Reply(404, fail("Nepoznata putanja."));
    }

}
