// Stand-in for the college e-student portal, written for local runs and tests (in-memory data).
package portal;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All portal data, loaded from the JSON file and then changed only in memory. */
final class PortalData {

    static final class Korisnik {
        String username, password, role, ime, prezime, titula, brojIndeksa, smer, qrToken;
        Integer nastavnikId, studentId;
    }

    static final class Godina {
        int id;
        String naziv;
        boolean aktivna;
    }

    static final class Predmet {
        int id;
        String sifra, naziv;
    }

    static final class Poveravanje {
        int nastavnikId, predmetId, skolskaGodinaId;
    }

    static final class Slusanje {
        int studentId, predmetId, skolskaGodinaId;
    }

    /** One period type of a kind ("ispit" or "predispitne") with its numbers. */
    static final class Rok {
        String vrsta, tipRoka;
        int idRedosled;
        boolean otvoren;
        List<BrojRoka> brojevi = new ArrayList<>();
    }

    static final class BrojRoka {
        String brojRoka;
        boolean otvoren;
    }

    static final class Ispit {
        int id, predmetId;
        String tipRoka, brojRoka, datum, dan, termin, kabinet, lokacija, napomena;
        Integer bodovaZaProlaz;
    }

    static final class Kolokvijum {
        int id, predmetId, brojKolokvijuma;
        String tipRoka, brojRoka, datum, vreme, kabinet, lokacija, napomena;
        Integer bodovaZaProlaz;
    }

    static final class PrijavaIspita {
        int studentId, ispitId, izasao;
        String status;
    }

    static final class PrijavaKolokvijuma {
        int studentId, kolokvijumId;
        String status;
    }

    static final class Prisustvo {
        int id, studentId, predmetId, skolskaGodinaId, cas;
        String predavanjaVezbe, datum;
    }

    /** A registration request a student sent through the app (never in the file). */
    static final class Zahtev {
        int id, studentId;
        String vrsta;
        Integer ispitId, kolokvijumId;
        Map<String, String> polja;
        String prilogNaziv, prilogTip;
        byte[] prilog;
    }

    List<Godina> skolskeGodine = new ArrayList<>();
    List<Korisnik> korisnici = new ArrayList<>();
    List<Predmet> predmeti = new ArrayList<>();
    List<Poveravanje> poveravanja = new ArrayList<>();
    List<Slusanje> slusanja = new ArrayList<>();
    List<Rok> rokovi = new ArrayList<>();
    List<Ispit> ispiti = new ArrayList<>();
    List<Kolokvijum> kolokvijumi = new ArrayList<>();
    List<PrijavaIspita> prijaveIspita = new ArrayList<>();
    List<PrijavaKolokvijuma> prijaveKolokvijuma = new ArrayList<>();
    List<Prisustvo> prisustva = new ArrayList<>();
    /**
     * Gson skips transient fields, so the file never supplies requests or id counters, and they
     * last only as long as the process.
     */
    transient List<Zahtev> zahtevi = new ArrayList<>();
    transient int sledeciZahtev = 1;
    transient int sledeciPrisustvo = 1;

    /**
     * Nothing changed later is ever written back to the file, so each load starts again from the
     * file's contents. Requests are emptied and their ids restart at 1. The next attendance id is
     * one past the highest id in the file, so records with ids 1 and 4 make the next one 5.
     */
    static PortalData load(Path file) throws IOException {
        PortalData d = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), PortalData.class);
        if (d == null) {
            throw new IOException("Prazan fajl sa podacima: " + file);
        }
        d.zahtevi = new ArrayList<>();
        d.sledeciZahtev = 1;
        for (Prisustvo p : d.prisustva) {
            d.sledeciPrisustvo = Math.max(d.sledeciPrisustvo, p.id + 1);
        }
        return d;
    }

    // ---- lookups ----

    Korisnik korisnik(String username) {
        for (Korisnik k : korisnici) {
            if (k.username.equals(username)) return k;
        }
        return null;
    }

    Korisnik student(int studentId) {
        for (Korisnik k : korisnici) {
            if (k.studentId != null && k.studentId == studentId) return k;
        }
        return null;
    }

    Korisnik studentPoIndeksu(String brojIndeksa) {
        for (Korisnik k : korisnici) {
            if (k.studentId != null && k.brojIndeksa != null && k.brojIndeksa.equals(brojIndeksa)) return k;
        }
        return null;
    }

    Korisnik studentPoQr(String token) {
        for (Korisnik k : korisnici) {
            if (k.studentId != null && k.qrToken != null && k.qrToken.equals(token)) return k;
        }
        return null;
    }

    Godina tekuca() {
        for (Godina g : skolskeGodine) {
            if (g.aktivna) return g;
        }
        return skolskeGodine.isEmpty() ? null : skolskeGodine.get(skolskeGodine.size() - 1);
    }

    Godina godina(String naziv) {
        for (Godina g : skolskeGodine) {
            if (g.naziv.equals(naziv)) return g;
        }
        return null;
    }

    Predmet predmet(int id) {
        for (Predmet p : predmeti) {
            if (p.id == id) return p;
        }
        return null;
    }

    Predmet predmetPoSifri(String sifra) {
        for (Predmet p : predmeti) {
            if (p.sifra.equals(sifra)) return p;
        }
        return null;
    }

    boolean predaje(int nastavnikId, int predmetId, int godinaId) {
        for (Poveravanje p : poveravanja) {
            if (p.nastavnikId == nastavnikId && p.predmetId == predmetId && p.skolskaGodinaId == godinaId) return true;
        }
        return false;
    }

    /** The teacher of a subject in a year (lowest nastavnikId when several), or null. */
    Korisnik nastavnikPredmeta(int predmetId, int godinaId) {
        Korisnik best = null;
        for (Korisnik k : korisnici) {
            if (k.nastavnikId != null && predaje(k.nastavnikId, predmetId, godinaId)
                    && (best == null || k.nastavnikId < best.nastavnikId)) {
                best = k;
            }
        }
        return best;
    }

    boolean slusa(int studentId, int predmetId, int godinaId) {
        for (Slusanje s : slusanja) {
            if (s.studentId == studentId && s.predmetId == predmetId && s.skolskaGodinaId == godinaId) return true;
        }
        return false;
    }

    Rok rok(String vrsta, String tipRoka) {
        for (Rok r : rokovi) {
            if (r.vrsta.equals(vrsta) && r.tipRoka.equals(tipRoka)) return r;
        }
        return null;
    }

    /** A period is open when its type and its number are both open. */
    boolean rokOtvoren(String vrsta, String tipRoka, String brojRoka) {
        Rok r = rok(vrsta, tipRoka);
        if (r == null || !r.otvoren) return false;
        for (BrojRoka b : r.brojevi) {
            if (b.brojRoka.equals(brojRoka)) return b.otvoren;
        }
        return false;
    }

    Ispit ispit(int id) {
        for (Ispit i : ispiti) {
            if (i.id == id) return i;
        }
        return null;
    }

    Kolokvijum kolokvijum(int id) {
        for (Kolokvijum k : kolokvijumi) {
            if (k.id == id) return k;
        }
        return null;
    }

    List<PrijavaIspita> prijaveZaIspit(int ispitId) {
        List<PrijavaIspita> out = new ArrayList<>();
        for (PrijavaIspita p : prijaveIspita) {
            if (p.ispitId == ispitId) out.add(p);
        }
        return out;
    }

    List<PrijavaKolokvijuma> prijaveZaKolokvijum(int kolokvijumId) {
        List<PrijavaKolokvijuma> out = new ArrayList<>();
        for (PrijavaKolokvijuma p : prijaveKolokvijuma) {
            if (p.kolokvijumId == kolokvijumId) out.add(p);
        }
        return out;
    }

    PrijavaIspita prijavaIspita(int studentId, int ispitId) {
        for (PrijavaIspita p : prijaveIspita) {
            if (p.studentId == studentId && p.ispitId == ispitId) return p;
        }
        return null;
    }

    PrijavaKolokvijuma prijavaKolokvijuma(int studentId, int kolokvijumId) {
        for (PrijavaKolokvijuma p : prijaveKolokvijuma) {
            if (p.studentId == studentId && p.kolokvijumId == kolokvijumId) return p;
        }
        return null;
    }

    Zahtev zahtevIspita(int studentId, int ispitId) {
        for (Zahtev z : zahtevi) {
            if (z.studentId == studentId && z.ispitId != null && z.ispitId == ispitId) return z;
        }
        return null;
    }

    Zahtev zahtevKolokvijuma(int studentId, int kolokvijumId) {
        for (Zahtev z : zahtevi) {
            if (z.studentId == studentId && z.kolokvijumId != null && z.kolokvijumId == kolokvijumId) return z;
        }
        return null;
    }

    Prisustvo prisustvo(int id) {
        for (Prisustvo p : prisustva) {
            if (p.id == id) return p;
        }
        return null;
    }

    /** Today's record of a student for a subject/year; tip null matches both kinds of class. */
    Prisustvo prisustvoDanas(int studentId, int predmetId, int godinaId, String tip, LocalDate danas) {
        for (Prisustvo p : prisustva) {
            if (p.studentId == studentId && p.predmetId == predmetId && p.skolskaGodinaId == godinaId
                    && (tip == null || tip.equals(p.predavanjaVezbe)) && danas.toString().equals(p.datum)) {
                return p;
            }
        }
        return null;
    }

    /** Class number for a new record today: distinct dates with records, today included. */
    int sledeciCas(int predmetId, int godinaId, String tip, LocalDate danas) {
        Set<String> datumi = new HashSet<>();
        datumi.add(danas.toString());
        for (Prisustvo p : prisustva) {
            if (p.predmetId == predmetId && p.skolskaGodinaId == godinaId && tip.equals(p.predavanjaVezbe)) {
                datumi.add(p.datum);
            }
        }
        return datumi.size();
    }

    /** Ids are never reused, even after a delete. */
    int sledeciPrisustvoId() {
        return sledeciPrisustvo++;
    }
}
