/*
 * Wraps the server's mobile HTTP endpoints for teachers and students as static calls. Each call
 * builds one OkHttp request against ApiClient.baseUrl(), runs it synchronously on
 * ApiClient.client(), and maps the JSON reply into one of the nested public result classes.
 * Replies are parsed either through parseJsonObject, which turns empty, non-JSON or malformed
 * bodies into IOExceptions with readable messages, or by a direct JsonParser call. Fields are then
 * read through str, bool and intOrNull, which give null or false instead of throwing when a key is
 * missing, null or of the wrong type. Some calls throw when the reply's ok flag is false, while
 * others return the result and leave ok for the caller to check. Because execute() blocks, callers
 * must run these off the Android main thread.
 */
package rs.edu.cyranex.estudent.net;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Mobilni API (nastavnik i student).
 */
public final class MobileApi {

	/**
	 * Content type for every JSON request body posted here; multipart uploads build their own body
	 * type instead.
	 */
	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	/**
	 * Private constructor: the class is only a holder for static calls and nested result types.
	 */
	private MobileApi() {
	}

	/**
	 * Delegates the whole login exchange to PortalFormLogin; nothing in this class fills
	 * LoginResult itself.
	 */
	public static LoginResult login(String username, String password) throws IOException {
		return PortalFormLogin.login(username, password);
	}

	/**
	 * Ends both sessions in two independent try blocks, so a failure or timeout on the first
	 * request still lets the second one run. Every exception is swallowed, so logout never reports
	 * failure and the caller can always proceed to clear local state.
	 */
	public static void logout() {
		// Odjava web sesije
		try {
			Request req = new Request.Builder().url(ApiClient.baseUrl() + "/logout").get().build();
			try (Response r = ApiClient.client().newCall(req).execute()) {
				r.close();
			}
		} catch (Exception ignored) {
		}
		// Odjava mobilnog API-ja
		try {
			// Posts an empty JSON object because the endpoint is called with POST and
			// RequestBody.create needs some content.
			Request req = new Request.Builder().url(ApiClient.baseUrl() + "/api/mobile/logout")
					.post(RequestBody.create("{}", JSON)).build();
			try (Response r = ApiClient.client().newCall(req).execute()) {
				r.close();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns the list of enrollment years and throws IOException, carrying the server's poruka if
	 * there is one, when ok is false or absent.
	 */
	public static GodineResult godineUpisa() throws IOException {
		Request req = new Request.Builder().url(ApiClient.baseUrl() + "/api/mobile/nastavnik/godine-upisa").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			// A missing body is treated as "{}", which yields ok=false and so ends in the generic
			// "Greška godine" exception rather than a null pointer.
			JsonObject o = JsonParser.parseString(r.body() != null ? r.body().string() : "{}").getAsJsonObject();
			GodineResult res = new GodineResult();
			res.ok = o.has("ok") && o.get("ok").getAsBoolean();
			res.poruka = str(o, "poruka");
			res.danas = str(o, "danas");
			// getAsJsonArray returns null when "items" is absent, hence the null check before
			// looping.
			JsonArray arr = o.getAsJsonArray("items");
			if (arr != null) {
				for (JsonElement e : arr) {
					JsonObject i = e.getAsJsonObject();
					GodinaItem g = new GodinaItem();
					// An item without an id, or with a null id, keeps the default 0 in
					// GodinaItem.id.
					if (i.has("id") && !i.get("id").isJsonNull()) {
						g.id = i.get("id").getAsInt();
					}
					g.naziv = str(i, "naziv");
					res.items.add(g);
				}
			}
			// Items are parsed before the ok check, so on failure that work is discarded and only
			// the exception reaches the caller.
			if (!res.ok) {
				throw new IOException(res.poruka != null ? res.poruka : "Greška godine");
			}
			return res;
		}
	}

	/**
	 * Lists the teacher's subjects, optionally for one school year. A null or empty skolskaGodina
	 * omits the sg parameter entirely, so the server picks its own default.
	 */
	public static java.util.List<PredmetItem> poveravanja(String skolskaGodina) throws IOException {
		String url = ApiClient.baseUrl() + "/api/mobile/nastavnik/poveravanja";
		if (skolskaGodina != null && !skolskaGodina.isEmpty()) {
			url += "?sg=" + encodeSkolskaGodina(skolskaGodina);
		}
		Request req = new Request.Builder().url(url).header("Accept", "application/json").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			java.util.List<PredmetItem> out = new ArrayList<>();
			// Both a missing ok key and ok=false count as failure. The server's poruka becomes the
			// exception message, or "Greška poveravanja" if there is none.
			if (!o.has("ok") || !bool(o, "ok")) {
				String p = str(o, "poruka");
				throw new IOException(p != null ? p : "Greška poveravanja");
			}
			JsonArray arr = o.getAsJsonArray("items");
			if (arr != null) {
				for (JsonElement e : arr) {
					JsonObject i = e.getAsJsonObject();
					PredmetItem p = new PredmetItem();
					// A missing predmetId leaves PredmetItem.predmetId at 0.
					if (i.has("predmetId") && !i.get("predmetId").isJsonNull()) {
						p.predmetId = i.get("predmetId").getAsInt();
					}
					p.predmetSifra = str(i, "predmetSifra");
					p.predmetNaziv = str(i, "predmetNaziv");
					p.skolskaGodina = str(i, "skolskaGodina");
					out.add(p);
				}
			}
			return out;
		}
	}

	/**
	 * Records one attendance entry from a typed index number. It does not throw on ok=false; the
	 * caller must check UnosResult.ok and show poruka. Here UnosResult.id is filled from the
	 * reply's "id", and it is null when the key is absent.
	 */
	public static UnosResult unosPrisustva(String skolskaGodina, String sifraPredmeta, String brojIndeksa, String predavanjaVezbe) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("skolskaGodina", skolskaGodina);
		body.addProperty("sifraPredmeta", sifraPredmeta);
		body.addProperty("brojIndeksa", brojIndeksa);
		body.addProperty("predavanjaVezbe", predavanjaVezbe);
		Request req = new Request.Builder().url(ApiClient.baseUrl() + "/api/mobile/nastavnik/prisustvo")
				.post(RequestBody.create(body.toString(), JSON)).build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = JsonParser.parseString(r.body() != null ? r.body().string() : "{}").getAsJsonObject();
			UnosResult u = new UnosResult();
			u.ok = o.has("ok") && o.get("ok").getAsBoolean();
			u.poruka = str(o, "poruka");
			u.brojIndeksa = str(o, "brojIndeksa");
			u.id = intOrNull(o, "id");
			return u;
		}
	}

	/**
	 * Skeniranje QR koda za prisustvo po predmetu i predavanjima/vezbama.
	 */
	public static ScanResult scanPrisustvo(String payload, String skolskaGodina, String sifraPredmeta, String predavanjaVezbe)
			throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("payload", payload);
		body.addProperty("skolskaGodina", skolskaGodina);
		body.addProperty("sifraPredmeta", sifraPredmeta);
		body.addProperty("predavanjaVezbe", predavanjaVezbe);
		Request req = new Request.Builder().url(ApiClient.baseUrl() + "/api/mobile/nastavnik/prisustvo/scan")
				.post(RequestBody.create(body.toString(), JSON)).build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = JsonParser.parseString(r.body() != null ? r.body().string() : "{}").getAsJsonObject();
			ScanResult s = new ScanResult();
			s.ok = o.has("ok") && o.get("ok").getAsBoolean();
			s.poruka = str(o, "poruka");
			s.brojIndeksa = str(o, "brojIndeksa");
			s.ime = str(o, "ime");
			s.prezime = str(o, "prezime");
			return s;
		}
	}

	/** Legacy (predmetId); QR skeniranje ide na {@link #scanPrisustvo}. */
	@Deprecated
	public static ScanResult scan(String payload, int predmetId, String skolskaGodina) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("payload", payload);
		body.addProperty("predmetId", predmetId);
		body.addProperty("skolskaGodina", skolskaGodina);
		Request req = new Request.Builder().url(ApiClient.baseUrl() + "/api/evidencija-prisustva/scan")
				.post(RequestBody.create(body.toString(), JSON)).build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = JsonParser.parseString(r.body() != null ? r.body().string() : "{}").getAsJsonObject();
			ScanResult s = new ScanResult();
			s.ok = o.has("ok") && o.get("ok").getAsBoolean();
			s.poruka = str(o, "poruka");
			s.brojIndeksa = str(o, "brojIndeksa");
			if (o.has("cas") && !o.get("cas").isJsonNull()) {
				s.cas = o.get("cas").getAsInt();
			}
			return s;
		}
	}

	// ====== Lista studenata za evidenciju prisustva ======

	public static StudentiPrisustvoResult listaStudenataZaPrisustvo(String skolskaGodina, String sifraPredmeta, String predavanjaVezbe) throws IOException {
		// sg is always present, empty when skolskaGodina is null, and sifraPredmeta is
		// form-encoded with null sent as empty; for example "AB 1" becomes "AB+1". predavanjaVezbe
		// is appended only when non-empty.
		String url = ApiClient.baseUrl() + "/api/mobile/nastavnik/prisustvo/studenti?sg="
				+ encodeSkolskaGodina(skolskaGodina) + "&sifraPredmeta="
				+ URLEncoder.encode(sifraPredmeta == null ? "" : sifraPredmeta, "UTF-8");
		if (predavanjaVezbe != null && !predavanjaVezbe.isEmpty()) {
			url += "&predavanjaVezbe=" + URLEncoder.encode(predavanjaVezbe, "UTF-8");
		}
		Request req = new Request.Builder().url(url).header("Accept", "application/json").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			StudentiPrisustvoResult res = new StudentiPrisustvoResult();
			res.ok = bool(o, "ok");
			res.poruka = str(o, "poruka");
			res.datum = str(o, "datum");
			// broj stays 0 when missing or null.
			if (o.has("broj") && !o.get("broj").isJsonNull()) {
				res.broj = o.get("broj").getAsInt();
			}
			if (!res.ok) {
				throw new IOException(res.poruka != null ? res.poruka : "Greška liste studenata");
			}
			JsonArray arr = o.getAsJsonArray("items");
			if (arr != null) {
				for (JsonElement e : arr) {
					JsonObject i = e.getAsJsonObject();
					StudentPrisustvoItem s = new StudentPrisustvoItem();
					// studentId, prisustvoId and cas stay null when the server omits them.
					// prisutan defaults to false through bool, so a missing flag reads as absent.
					s.studentId = intOrNull(i, "studentId");
					s.brojIndeksa = str(i, "brojIndeksa");
					s.prezime = str(i, "prezime");
					s.ime = str(i, "ime");
					s.prisutan = bool(i, "prisutan");
					s.prisustvoId = intOrNull(i, "prisustvoId");
					s.cas = intOrNull(i, "cas");
					res.items.add(s);
				}
			}
			return res;
		}
	}

	/**
	 * Deletes the attendance record with the given id. Only ok and poruka are filled;
	 * UnosResult.id and brojIndeksa stay null. Failure is reported through ok, not by an
	 * exception.
	 */
	public static UnosResult obrisiPrisustvo(int id) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("id", id);
		Request req = new Request.Builder().url(ApiClient.baseUrl() + "/api/mobile/nastavnik/prisustvo/obrisi")
				.post(RequestBody.create(body.toString(), JSON)).build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = JsonParser.parseString(r.body() != null ? r.body().string() : "{}").getAsJsonObject();
			UnosResult u = new UnosResult();
			u.ok = o.has("ok") && o.get("ok").getAsBoolean();
			u.poruka = str(o, "poruka");
			return u;
		}
	}

	/**
	 * Builds the same query shape as listaStudenataZaPrisustvo but against the list endpoint. It
	 * never throws on ok=false: items are parsed regardless and the caller must check ok.
	 */
	public static ListaResult listaPrisustva(String skolskaGodina, String sifraPredmeta, String predavanjaVezbe) throws IOException {
		String url = ApiClient.baseUrl() + "/api/mobile/nastavnik/prisustvo?sg="
				+ encodeSkolskaGodina(skolskaGodina) + "&sifraPredmeta="
				+ URLEncoder.encode(sifraPredmeta == null ? "" : sifraPredmeta, "UTF-8");
		if (predavanjaVezbe != null && !predavanjaVezbe.isEmpty()) {
			url += "&predavanjaVezbe=" + URLEncoder.encode(predavanjaVezbe, "UTF-8");
		}
		Request req = new Request.Builder().url(url).header("Accept", "application/json").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			ListaResult res = new ListaResult();
			res.ok = bool(o, "ok");
			res.poruka = str(o, "poruka");
			res.datum = str(o, "datum");
			if (o.has("broj") && !o.get("broj").isJsonNull()) {
				res.broj = o.get("broj").getAsInt();
			}
			JsonArray arr = o.getAsJsonArray("items");
			if (arr != null) {
				for (JsonElement e : arr) {
					JsonObject it = e.getAsJsonObject();
					PrisustvoItem p = new PrisustvoItem();
					// A missing id leaves PrisustvoItem.id at 0, which cannot be told apart from a
					// real id of 0 by callers that later pass it to obrisiPrisustvo.
					if (it.has("id") && !it.get("id").isJsonNull()) {
						p.id = it.get("id").getAsInt();
					}
					p.brojIndeksa = str(it, "brojIndeksa");
					p.predavanjaVezbe = str(it, "predavanjaVezbe");
					p.datum = str(it, "datum");
					res.items.add(p);
				}
			}
			return res;
		}
	}

	/**
	 * Encodes the school year as URL-safe Base64 so characters such as '/' travel in the query
	 * string without percent-encoding. With URL_SAFE, NO_PADDING and NO_WRAP, "a/b" encodes to
	 * "YS9i" and "ab" to "YWI" (no trailing '='), all on one line. Null yields "", so callers that
	 * always append sg send an empty value.
	 */
	private static String encodeSkolskaGodina(String sg) {
		if (sg == null) {
			return "";
		}
		return Base64.encodeToString(sg.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	// ====== Ispiti / kolokvijumi ======

	public static RasporedListaResult listaIspita() throws IOException {
		// Exams and colloquia share one list parser; only the endpoint differs.
		return listaRaspored("/api/mobile/nastavnik/ispiti", false);
	}

	public static RasporedListaResult listaKolokvijuma() throws IOException {
		return listaRaspored("/api/mobile/nastavnik/kolokvijumi", true);
	}

	/**
	 * Reads a schedule list without throwing on ok=false. When the server fails without a message,
	 * the HTTP status is put into poruka, so a 403 reply with no poruka gives "Greška učitavanja
	 * (403)".
	 */
	private static RasporedListaResult listaRaspored(String path, boolean kolokvijum) throws IOException {
		Request req = new Request.Builder().url(ApiClient.baseUrl() + path).header("Accept", "application/json").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			RasporedListaResult res = new RasporedListaResult();
			res.ok = bool(o, "ok");
			res.poruka = str(o, "poruka");
			JsonArray arr = o.getAsJsonArray("items");
			if (arr != null) {
				for (JsonElement e : arr) {
					JsonObject it = e.getAsJsonObject();
					RasporedItem item = new RasporedItem();
					// Missing id and brojStudenata become 0 rather than null, while bodovaZaProlaz
					// stays nullable so "no pass threshold" remains distinct from 0.
					Integer id = intOrNull(it, "id");
					item.id = id != null ? id : 0;
					item.predmetSifra = str(it, "predmetSifra");
					item.predmetNaziv = str(it, "predmetNaziv");
					Integer bs = intOrNull(it, "brojStudenata");
					item.brojStudenata = bs != null ? bs : 0;
					item.datum = str(it, "datum");
					item.dan = str(it, "dan");
					item.termin = str(it, "termin");
					item.vreme = str(it, "vreme");
					item.kabinet = str(it, "kabinet");
					item.lokacija = str(it, "lokacija");
					item.napomena = str(it, "napomena");
					item.bodovaZaProlaz = intOrNull(it, "bodovaZaProlaz");
					res.items.add(item);
				}
			}
			if (!res.ok && (res.poruka == null || res.poruka.isEmpty())) {
				res.poruka = "Greška učitavanja (" + r.code() + ")";
			}
			return res;
		}
	}

	/**
	 * The id is appended as a path segment. headKey names the nested object that holds the event
	 * header in the reply.
	 */
	public static RasporedDetaljResult detaljIspita(int id) throws IOException {
		return detaljRaspored("/api/mobile/nastavnik/ispiti/" + id, "ispit", false);
	}

	public static RasporedDetaljResult detaljKolokvijuma(int id) throws IOException {
		return detaljRaspored("/api/mobile/nastavnik/kolokvijumi/" + id, "kolokvijum", true);
	}

	/**
	 * Reads one scheduled event and its registered students. If the reply has no object under
	 * headKey, res.header keeps its default RasporedItem with id 0 and null texts, so callers
	 * should check ok before using it. A failure without a message gets the HTTP status appended,
	 * like the list call.
	 */
	private static RasporedDetaljResult detaljRaspored(String path, String headKey, boolean kolokvijum) throws IOException {
		Request req = new Request.Builder().url(ApiClient.baseUrl() + path).header("Accept", "application/json").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			RasporedDetaljResult res = new RasporedDetaljResult();
			res.ok = bool(o, "ok");
			res.poruka = str(o, "poruka");
			if (o.has("broj") && !o.get("broj").isJsonNull()) {
				res.broj = o.get("broj").getAsInt();
			}
			// isJsonObject guards against the key holding null or a primitive, which
			// getAsJsonObject would otherwise reject with a ClassCastException.
			if (o.has(headKey) && o.get(headKey).isJsonObject()) {
				JsonObject it = o.getAsJsonObject(headKey);
				Integer id = intOrNull(it, "id");
				res.header.id = id != null ? id : 0;
				res.header.predmetSifra = str(it, "predmetSifra");
				res.header.predmetNaziv = str(it, "predmetNaziv");
				res.header.datum = str(it, "datum");
				res.header.dan = str(it, "dan");
				res.header.termin = str(it, "termin");
				res.header.vreme = str(it, "vreme");
				res.header.kabinet = str(it, "kabinet");
				res.header.lokacija = str(it, "lokacija");
				res.header.napomena = str(it, "napomena");
				res.header.bodovaZaProlaz = intOrNull(it, "bodovaZaProlaz");
			}
			JsonArray arr = o.getAsJsonArray("studenti");
			if (arr != null) {
				for (JsonElement e : arr) {
					JsonObject st = e.getAsJsonObject();
					StudentPrijavaItem s = new StudentPrijavaItem();
					s.brojIndeksa = str(st, "brojIndeksa");
					s.prezime = str(st, "prezime");
					s.ime = str(st, "ime");
					s.smer = str(st, "smer");
					s.status = str(st, "status");
					// izasao is read as a nullable integer, so a missing value stays null instead
					// of becoming 0.
					s.izasao = intOrNull(st, "izasao");
					res.studenti.add(s);
				}
			}
			if (!res.ok && (res.poruka == null || res.poruka.isEmpty())) {
				res.poruka = "Greška detalja (" + r.code() + ")";
			}
			return res;
		}
	}

	// ====== QR ======

	public static StudentQrResult studentQr() throws IOException {
		Request req = new Request.Builder().url(ApiClient.baseUrl() + "/api/mobile/student/qr")
				.header("Accept", "application/json").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			StudentQrResult res = new StudentQrResult();
			res.ok = bool(o, "ok");
			res.poruka = str(o, "poruka");
			res.qrUrl = str(o, "qrUrl");
			res.payload = str(o, "payload");
			res.ime = str(o, "ime");
			res.prezime = str(o, "prezime");
			res.brojIndeksa = str(o, "brojIndeksa");
			res.skolskaGodina = str(o, "skolskaGodina");
			res.smer = str(o, "smer");
			if (!res.ok && (res.poruka == null || res.poruka.isEmpty())) {
				res.poruka = "QR nije dostupan (" + r.code() + ")";
			}
			return res;
		}
	}

	// ====== Prijava ispita / predispitne (student) ======

	public static java.util.List<PrijavaRokTip> studentIspitiTipoviRokova() throws IOException {
		// Each public listing call below is a thin wrapper over a shared loader. The exam and
		// pre-exam variants differ only in the path under /api/mobile/student.
		return loadTipoviRokova("/api/mobile/student/ispiti/tipovi-rokova");
	}

	public static java.util.List<PrijavaRokTip> studentPredispitneTipoviRokova() throws IOException {
		return loadTipoviRokova("/api/mobile/student/predispitne/tipovi-rokova");
	}

	public static java.util.List<PrijavaBrojRoka> studentIspitiBrojeviRokova(final String tipRoka) throws IOException {
		return loadBrojeviRokova("/api/mobile/student/ispiti/brojevi-rokova", tipRoka);
	}

	public static java.util.List<PrijavaBrojRoka> studentPredispitneBrojeviRokova(final String tipRoka) throws IOException {
		return loadBrojeviRokova("/api/mobile/student/predispitne/brojevi-rokova", tipRoka);
	}

	public static PrijavaPredmetiResult studentIspitiPredmeti(String tipRoka, String brojRoka) throws IOException {
		return loadPredmeti("/api/mobile/student/ispiti/predmeti", tipRoka, brojRoka);
	}

	public static PrijavaPredmetiResult studentPredispitnePredmeti(String tipRoka, String brojRoka) throws IOException {
		return loadPredmeti("/api/mobile/student/predispitne/predmeti", tipRoka, brojRoka);
	}

	/**
	 * Submits an exam registration as a multipart form. tipRoka, brojRoka and predmetId are always
	 * sent, with null strings sent as empty. riId goes only when non-null, and the descriptive
	 * fields only when non-empty, through addOpt. The file part is added only when both bytes and
	 * name are given; its type falls back to application/octet-stream when prilogMimeType is null.
	 */
	public static UnosResult studentPrijaviIspit(String tipRoka, String brojRoka, int predmetId, Integer riId,
			String predmetSifra, String predmetNaziv, String datum, String dan, String termin, String kabinet,
			String nastavnikIme, String nastavnikPrezime, String nastavnikTitula, byte[] prilogBytes, String prilogName,
			String prilogMimeType) throws IOException {
		MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
		mb.addFormDataPart("tipRoka", tipRoka == null ? "" : tipRoka);
		mb.addFormDataPart("brojRoka", brojRoka == null ? "" : brojRoka);
		mb.addFormDataPart("predmetId", String.valueOf(predmetId));
		if (riId != null) {
			mb.addFormDataPart("riId", String.valueOf(riId));
		}
		addOpt(mb, "predmetSifra", predmetSifra);
		addOpt(mb, "predmetNaziv", predmetNaziv);
		addOpt(mb, "datum", datum);
		addOpt(mb, "dan", dan);
		addOpt(mb, "termin", termin);
		addOpt(mb, "kabinet", kabinet);
		addOpt(mb, "nastavnikIme", nastavnikIme);
		addOpt(mb, "nastavnikPrezime", nastavnikPrezime);
		addOpt(mb, "nastavnikTitula", nastavnikTitula);
		if (prilogBytes != null && prilogName != null) {
			mb.addFormDataPart("prilog", prilogName,
					RequestBody.create(prilogBytes, MediaType.parse(prilogMimeType != null ? prilogMimeType : "application/octet-stream")));
		}
		return postMultipart("/api/mobile/student/ispiti/prijava", mb.build());
	}

	/**
	 * Same form shape as studentPrijaviIspit, but with kolId and brojKolokvijuma, each sent only
	 * when non-null, plus napomena. It posts to the pre-exam endpoint, and the result comes from
	 * postMultipart.
	 */
	public static UnosResult studentPrijaviPredispitnu(String tipRoka, String brojRoka, int predmetId, Integer kolId,
			Integer brojKolokvijuma, String predmetSifra, String predmetNaziv, String datum, String termin,
			String kabinet, String nastavnikIme, String nastavnikPrezime, String nastavnikTitula, String napomena,
			byte[] prilogBytes, String prilogName, String prilogMimeType) throws IOException {
		MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
		mb.addFormDataPart("tipRoka", tipRoka == null ? "" : tipRoka);
		mb.addFormDataPart("brojRoka", brojRoka == null ? "" : brojRoka);
		mb.addFormDataPart("predmetId", String.valueOf(predmetId));
		if (kolId != null) {
			mb.addFormDataPart("kolId", String.valueOf(kolId));
		}
		if (brojKolokvijuma != null) {
			mb.addFormDataPart("brojKolokvijuma", String.valueOf(brojKolokvijuma));
		}
		addOpt(mb, "predmetSifra", predmetSifra);
		addOpt(mb, "predmetNaziv", predmetNaziv);
		addOpt(mb, "datum", datum);
		addOpt(mb, "termin", termin);
		addOpt(mb, "kabinet", kabinet);
		addOpt(mb, "nastavnikIme", nastavnikIme);
		addOpt(mb, "nastavnikPrezime", nastavnikPrezime);
		addOpt(mb, "nastavnikTitula", nastavnikTitula);
		addOpt(mb, "napomena", napomena);
		if (prilogBytes != null && prilogName != null) {
			mb.addFormDataPart("prilog", prilogName,
					RequestBody.create(prilogBytes, MediaType.parse(prilogMimeType != null ? prilogMimeType : "application/octet-stream")));
		}
		return postMultipart("/api/mobile/student/predispitne/prijava", mb.build());
	}

	/**
	 * Skips both null and empty values, so the server sees the field as absent rather than blank.
	 */
	private static void addOpt(MultipartBody.Builder mb, String name, String value) {
		if (value != null && !value.isEmpty()) {
			mb.addFormDataPart(name, value);
		}
	}

	/**
	 * Runs a multipart POST and maps the reply. UnosResult.id is taken from "idZahtev", not "id".
	 * The default message is applied only when poruka is null, so an empty poruka from the server
	 * is kept as is.
	 */
	private static UnosResult postMultipart(String path, MultipartBody body) throws IOException {
		Request req = new Request.Builder().url(ApiClient.baseUrl() + path).post(body).build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			UnosResult u = new UnosResult();
			u.ok = bool(o, "ok");
			u.poruka = str(o, "poruka");
			u.id = intOrNull(o, "idZahtev");
			if (!u.ok && u.poruka == null) {
				u.poruka = "Greška prijave";
			}
			return u;
		}
	}

	/**
	 * Loads the list of term types and throws on ok=false. An empty list accompanied by a
	 * non-empty poruka is also turned into an exception carrying that text. An empty list with no
	 * message is returned as an empty list.
	 */
	private static java.util.List<PrijavaRokTip> loadTipoviRokova(String path) throws IOException {
		Request req = new Request.Builder().url(ApiClient.baseUrl() + path).header("Accept", "application/json").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			if (!bool(o, "ok")) {
				String p = str(o, "poruka");
				throw new IOException(p != null ? p : "Greška rokova");
			}
			java.util.List<PrijavaRokTip> out = new ArrayList<>();
			JsonArray arr = o.getAsJsonArray("items");
			if (arr != null) {
				for (JsonElement e : arr) {
					JsonObject i = e.getAsJsonObject();
					PrijavaRokTip t = new PrijavaRokTip();
					t.naziv = str(i, "naziv");
					// idRedosled stays null when the server omits it.
					t.idRedosled = intOrNull(i, "idRedosled");
					out.add(t);
				}
			}
			if (out.isEmpty()) {
				String p = str(o, "poruka");
				if (p != null && !p.isEmpty()) {
					throw new IOException(p);
				}
			}
			return out;
		}
	}

	/**
	 * tipRoka is form-encoded and sent even when null, as an empty value. Errors and empty results
	 * follow the same rules as loadTipoviRokova, with "Greška brojeva" as the fallback message.
	 */
	private static java.util.List<PrijavaBrojRoka> loadBrojeviRokova(String path, String tipRoka) throws IOException {
		String url = ApiClient.baseUrl() + path + "?tipRoka="
				+ URLEncoder.encode(tipRoka == null ? "" : tipRoka, "UTF-8");
		Request req = new Request.Builder().url(url).header("Accept", "application/json").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			if (!bool(o, "ok")) {
				String p = str(o, "poruka");
				throw new IOException(p != null ? p : "Greška brojeva");
			}
			java.util.List<PrijavaBrojRoka> out = new ArrayList<>();
			JsonArray arr = o.getAsJsonArray("items");
			if (arr != null) {
				for (JsonElement e : arr) {
					JsonObject i = e.getAsJsonObject();
					PrijavaBrojRoka b = new PrijavaBrojRoka();
					b.brojRoka = str(i, "brojRoka");
					b.naziv = str(i, "naziv");
					out.add(b);
				}
			}
			if (out.isEmpty()) {
				String p = str(o, "poruka");
				if (p != null && !p.isEmpty()) {
					throw new IOException(p);
				}
			}
			return out;
		}
	}

	/**
	 * Both term parameters are always sent, empty when null. On success, the three reply arrays
	 * replace the result's default lists. A missing array becomes a new empty list, so the three
	 * fields are never null after a successful return.
	 */
	private static PrijavaPredmetiResult loadPredmeti(String path, String tipRoka, String brojRoka) throws IOException {
		String url = ApiClient.baseUrl() + path + "?tipRoka="
				+ URLEncoder.encode(tipRoka == null ? "" : tipRoka, "UTF-8") + "&brojRoka="
				+ URLEncoder.encode(brojRoka == null ? "" : brojRoka, "UTF-8");
		Request req = new Request.Builder().url(url).header("Accept", "application/json").get().build();
		try (Response r = ApiClient.client().newCall(req).execute()) {
			JsonObject o = parseJsonObject(r.body() != null ? r.body().string() : "{}");
			PrijavaPredmetiResult res = new PrijavaPredmetiResult();
			res.ok = bool(o, "ok");
			res.poruka = str(o, "poruka");
			res.skolskaGodina = str(o, "skolskaGodina");
			if (!res.ok) {
				throw new IOException(res.poruka != null ? res.poruka : "Greška predmeta");
			}
			res.zaPrijavu = parsePredmetiArr(o.getAsJsonArray("zaPrijavu"));
			res.prijavljeni = parsePredmetiArr(o.getAsJsonArray("prijavljeni"));
			res.zahtevi = parsePredmetiArr(o.getAsJsonArray("zahtevi"));
			return res;
		}
	}

	/**
	 * Shared by all three lists in loadPredmeti. Null input returns an empty list, and each
	 * element must be a JSON object or getAsJsonObject throws.
	 */
	private static java.util.List<PrijavaPredmetItem> parsePredmetiArr(JsonArray arr) {
		java.util.List<PrijavaPredmetItem> out = new ArrayList<>();
		if (arr != null) {
			for (JsonElement e : arr) {
				JsonObject it = e.getAsJsonObject();
				PrijavaPredmetItem p = new PrijavaPredmetItem();
				// riId and kolId stay nullable because a subject row carries one or the other
				// depending on exam or pre-exam context. predmetId falls back to 0.
				p.riId = intOrNull(it, "riId");
				p.kolId = intOrNull(it, "kolId");
				Integer pid = intOrNull(it, "predmetId");
				p.predmetId = pid != null ? pid : 0;
				p.predmetSifra = str(it, "predmetSifra");
				p.predmetNaziv = str(it, "predmetNaziv");
				p.datum = str(it, "datum");
				p.dan = str(it, "dan");
				p.termin = str(it, "termin");
				p.kabinet = str(it, "kabinet");
				p.nastavnikIme = str(it, "nastavnikIme");
				p.nastavnikPrezime = str(it, "nastavnikPrezime");
				p.nastavnikTitula = str(it, "nastavnikTitula");
				p.napomena = str(it, "napomena");
				p.brojKolokvijuma = intOrNull(it, "brojKolokvijuma");
				out.add(p);
			}
		}
		return out;
	}

	/**
	 * One term type as returned by loadTipoviRokova; naziv is what the student-side calls pass
	 * back as tipRoka.
	 */
	public static class PrijavaRokTip {
		public String naziv;
		public Integer idRedosled;
	}

	/**
	 * One term number for a given type; brojRoka is what studentIspitiPredmeti and
	 * studentPredispitnePredmeti expect.
	 */
	public static class PrijavaBrojRoka {
		public String brojRoka;
		public String naziv;
	}

	/**
	 * The three lists are always non-null: either the initial empty lists or those built by
	 * parsePredmetiArr.
	 */
	public static class PrijavaPredmetiResult {
		public boolean ok;
		public String poruka;
		public String skolskaGodina;
		public java.util.List<PrijavaPredmetItem> zaPrijavu = new ArrayList<>();
		public java.util.List<PrijavaPredmetItem> prijavljeni = new ArrayList<>();
		public java.util.List<PrijavaPredmetItem> zahtevi = new ArrayList<>();
	}

	/**
	 * Fields mirror the form fields the registration calls send, so a chosen item's values can be
	 * passed straight into studentPrijaviIspit or studentPrijaviPredispitnu.
	 */
	public static class PrijavaPredmetItem {
		public Integer riId;
		public Integer kolId;
		public int predmetId;
		public String predmetSifra;
		public String predmetNaziv;
		public String datum;
		public String dan;
		public String termin;
		public String kabinet;
		public String nastavnikIme;
		public String nastavnikPrezime;
		public String nastavnikTitula;
		public String napomena;
		public Integer brojKolokvijuma;
	}

	/**
	 * Returned by login; no code here fills or reads it.
	 */
	public static class LoginResult {
		public boolean ok;
		public String poruka;
		public String token;
		public String role;
		public String username;
		public String displayName;
		public Integer nastavnikId;
		public Integer studentId;
		public String brojIndeksa;
		public String skolskaGodina;
	}

	/**
	 * Shared result for writes. id comes from "id" in unosPrisustva and from "idZahtev" in
	 * postMultipart, and it is never set by obrisiPrisustvo. brojIndeksa is filled only by
	 * unosPrisustva.
	 */
	public static class UnosResult {
		public boolean ok;
		public String poruka;
		public String brojIndeksa;
		public Integer id;
	}

	public static class GodineResult {
		public boolean ok;
		public String poruka;
		public String danas;
		public java.util.List<GodinaItem> items = new ArrayList<>();
	}

	public static class GodinaItem {
		/**
		 * 0 when the server omitted the id.
		 */
		public int id;
		public String naziv;
	}

	public static class PredmetItem {
		public int predmetId;
		public String predmetSifra;
		public String predmetNaziv;
		public String skolskaGodina;
	}

	public static class ScanResult {
		public boolean ok;
		public String poruka;
		public String brojIndeksa;
		public String ime;
		public String prezime;
		/**
		 * Set only by the deprecated scan call; scanPrisustvo leaves it null.
		 */
		public Integer cas;
	}

	public static class StudentiPrisustvoResult {
		public boolean ok;
		public String poruka;
		public String datum;
		/**
		 * 0 when the reply has no broj.
		 */
		public int broj;
		public java.util.List<StudentPrisustvoItem> items = new ArrayList<>();
	}

	public static class StudentPrisustvoItem {
		public Integer studentId;
		public String brojIndeksa;
		public String prezime;
		public String ime;
		public boolean prisutan;
		public Integer prisustvoId;
		public Integer cas;
	}

	public static class ListaResult {
		public boolean ok;
		public String poruka;
		public String datum;
		/**
		 * 0 when the reply has no broj; it is read independently of the items list.
		 */
		public int broj;
		public java.util.List<PrisustvoItem> items = new ArrayList<>();
	}

	public static class PrisustvoItem {
		public int id;
		public String brojIndeksa;
		public String predavanjaVezbe;
		public String datum;
	}

	public static class RasporedListaResult {
		public boolean ok;
		public String poruka;
		public java.util.List<RasporedItem> items = new ArrayList<>();
	}

	public static class RasporedItem {
		/**
		 * Filled as 0 when absent, as is brojStudenata.
		 */
		public int id;
		public String predmetSifra;
		public String predmetNaziv;
		public int brojStudenata;
		public String datum;
		public String dan;
		public String termin;
		public String vreme;
		public String kabinet;
		public String lokacija;
		public String napomena;
		public Integer bodovaZaProlaz;
	}

	public static class RasporedDetaljResult {
		public boolean ok;
		public String poruka;
		public int broj;
		/**
		 * Pre-created so callers never see a null header even when the detail reply lacks the head
		 * object.
		 */
		public RasporedItem header = new RasporedItem();
		public java.util.List<StudentPrijavaItem> studenti = new ArrayList<>();
	}

	public static class StudentPrijavaItem {
		public String brojIndeksa;
		public String prezime;
		public String ime;
		public String smer;
		public String status;
		public Integer izasao;
	}

	public static class StudentQrResult {
		public boolean ok;
		public String poruka;
		public String qrUrl;
		public String payload;
		public String ime;
		public String prezime;
		public String brojIndeksa;
		public String skolskaGodina;
		public String smer;
	}

	/**
	 * Turns a raw body into a JsonObject or a descriptive IOException. A null, empty or
	 * whitespace-only body gives "Prazan odgovor servera". A body not starting with '{' or '[' is
	 * treated as non-JSON: if it contains "login" in any letter case, such as an HTML login page,
	 * the message asks the user to sign in again.
	 */
	private static JsonObject parseJsonObject(String body) throws IOException {
		if (body == null) {
			throw new IOException("Prazan odgovor servera");
		}
		String t = body.trim();
		if (t.isEmpty()) {
			throw new IOException("Prazan odgovor servera");
		}
		// The prefix check uses the trimmed text, so leading whitespace before '{' is accepted.
		if (!t.startsWith("{") && !t.startsWith("[")) {
			if (t.toLowerCase().contains("login")) {
				throw new IOException("Niste prijavljeni na API. Odjavite se i prijavite ponovo.");
			}
			throw new IOException("Server nije vratio JSON. Proverite da li je noveji WAR na serveru.");
		}
		try {
			JsonElement el = JsonParser.parseString(t);
			// A top-level array such as "[1,2]" passes the prefix check but is rejected here,
			// because every caller expects an object.
			if (!el.isJsonObject()) {
				throw new IOException("Neočekivan JSON odgovor");
			}
			return el.getAsJsonObject();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Greška čitanja odgovora servera", e);
		}
	}

	/**
	 * Reads a flag leniently. Missing or null gives false, a JSON boolean gives its value, and a
	 * string is compared case-insensitively to "true", so "TRUE" gives true. Any other type, such
	 * as the number 1, gives false.
	 */
	private static boolean bool(JsonObject o, String k) {
		if (!o.has(k) || o.get(k).isJsonNull()) {
			return false;
		}
		try {
			JsonElement e = o.get(k);
			if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
				return e.getAsBoolean();
			}
			if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
				return "true".equalsIgnoreCase(e.getAsString());
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Returns primitives as text, so a number 42 becomes "42" and a boolean becomes "true" or
	 * "false". Nested objects or arrays come back as their JSON text, for example {"a":1}. Missing
	 * or null keys give null.
	 */
	private static String str(JsonObject o, String k) {
		if (!o.has(k) || o.get(k).isJsonNull()) {
			return null;
		}
		try {
			JsonElement e = o.get(k);
			if (e.isJsonPrimitive()) {
				return e.getAsJsonPrimitive().getAsString();
			}
			return e.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the integer value, or null when it is missing, null or unconvertible. Gson truncates
	 * a numeric 3.7 to 3 and parses a string "12" to 12, while a string such as "x" or "3.7" fails
	 * to parse and yields null.
	 */
	private static Integer intOrNull(JsonObject o, String k) {
		if (!o.has(k) || o.get(k).isJsonNull()) {
			return null;
		}
		try {
			return o.get(k).getAsInt();
		} catch (Exception ex) {
			return null;
		}
	}
}
