/*
 * Robolectric tests that drive the student screens against the portal returned by Portal.fresh():
 * the QR card, and the exam and pre-exam registration lists with their detail screens. Each test
 * reads what the screens show through their adapters and text views. Where the app does not show
 * the sent fields or file, a test reads the portal's kept requests by reflection. hold() replaces
 * the static client inside ApiClient with one whose interceptor parks matching requests on a
 * latch, so a test can change the spinner while a load is in flight and then call release().
 * restoreClient puts the app's own client back after each test.
 */
package rs.edu.cyranex.estudent.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rs.edu.cyranex.estudent.Screens.click;
import static rs.edu.cyranex.estudent.Screens.next;
import static rs.edu.cyranex.estudent.Screens.signIn;
import static rs.edu.cyranex.estudent.Screens.text;
import static rs.edu.cyranex.estudent.Screens.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

import org.junit.After;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStub;
import rs.edu.cyranex.estudent.Portal;
import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.net.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class StudentTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so attach() can write
     * files under fixed names.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set in setUp. The QR assertion reads baseUrl() from it, and lastRequest() walks its private
     * fields.
     */
    private PortalStub portal;
    /** The app's own client, while hold() has put one in its place; the held threads; their gate. */
    private OkHttpClient app;
    /**
     * Written by OkHttp worker threads inside the interceptor while the test thread polls
     * isEmpty() and iterates in release(), hence a concurrent list.
     */
    private final List<Thread> held = new CopyOnWriteArrayList<>();
    /**
     * One-shot gate with a count of 1. Once release() counts it down it stays open, so later
     * matching requests in the same test pass without waiting.
     */
    private final CountDownLatch go = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        portal = Portal.fresh();
    }

    @Test
    public void qrCardShowsThePortalPayload() throws Exception {
        Activity home = signIn("ajovanovic", "Ana2026!");
        click(home, R.id.btnQr);
        Activity qr = next(home);
        ImageView img = qr.findViewById(R.id.imgQr);
        // getDrawable() stays null until the screen sets the image, so the cast below must wait
        // for it.
        waitUntil(() -> img.getDrawable() != null);
        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // Copies the bitmap as packed ARGB ints. RGBLuminanceSource turns them into luminance,
        // HybridBinarizer thresholds them, and QRCodeReader.decode throws if no code is found,
        // which fails the test.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        // The decoded text must be the portal's base URL followed by the attendance path and the
        // student's token.
        assertEquals(portal.baseUrl() + "/evidencija_prisustva/f3K9qLx2T7mBw4Zs", new QRCodeReader().decode(bb).getText());
        assertEquals("Ana Jovanović", text(qr, R.id.tvIme));
        assertEquals("2023/0101 · Informacione tehnologije · 2026/2027", text(qr, R.id.tvMeta));
    }

    @Test
    public void examRegistrationWithAttachment() throws Exception {
        Activity home = signIn("ajovanovic", "Ana2026!");
        Activity list = openList(home, R.id.btnPrijavaIspita);
        // Checks the exam-period names the type spinner offers.
        assertEquals(List.of("Januarski", "Februarski", "Aprilski"), items(list, R.id.spinnerTipRoka));
        assertEquals(List.of("1"), items(list, R.id.spinnerBrojRoka));
        // The counts match the rows below: two subjects open for registration, no requests yet,
        // and one subject already approved.
        assertEquals("Za prijavu: 2 · zahtevi: 0 · odobreno: 1", text(list, R.id.tvStatus));
        String it101 = "IT101 — Osnove programiranja\n2027-01-18 · 10:00";
        String mat = "MAT101 — Matematika 1\n2027-01-22 · 09:00";
        String it102 = "IT102 — Baze podataka\n2027-01-20 · 12:00";
        // Each section starts with a header row, and an empty section shows a single "(nema)" row.
        // Positions here are 0 header, 1 IT101, 2 MAT101, 3 header, 4 "(nema)", 5 header, 6 IT102.
        assertEquals(List.of("— Za prijavu —", it101, mat, "— Podneti zahtevi —", "(nema)",
                "— Odobreno / prijavljeno —", it102), items(list, R.id.listPredmeti));

        // Row 1 is the IT101 entry under the first header.
        Activity detalj = open(list, 1);
        assertEquals("IT101 — Osnove programiranja", text(detalj, R.id.tvPredmet));
        assertEquals("Ispitni rok: Januarski / broj 1\nDatum: 2027-01-18 (ponedeljak)\nTermin: 10:00\n"
                + "Kabinet: A1\nNastavnik: dr Marko Marković", text(detalj, R.id.tvDetalji));
        attach(detalj, "indeks.pdf", "PDF sadrzaj");
        send(detalj);
        // A successful submission closes the detail screen, although its status text can still be
        // read below.
        assertTrue(detalj.isFinishing());
        assertEquals("Zahtev je podnet: Osnove programiranja (Januarski 1).", text(detalj, R.id.tvStatus));
        // The bytes the portal kept under prilog must equal the file written by attach(), which
        // shows the attachment reached the portal as the file part.
        assertEquals("PDF sadrzaj", new String((byte[]) field(lastRequest(), "prilog"), UTF_8));

        // Opens a second list from the home screen. One subject moved from "to register" to
        // "requests", so the counts become 1 · 1 · 1.
        Activity again = openList(home, R.id.btnPrijavaIspita);
        assertEquals("Za prijavu: 1 · zahtevi: 1 · odobreno: 1", text(again, R.id.tvStatus));
        assertEquals(List.of("— Za prijavu —", mat, "— Podneti zahtevi —", it101,
                "— Odobreno / prijavljeno —", it102), items(again, R.id.listPredmeti));
        // In this list rows 0, 3 and 5 are the three headers; row 4 is the requested IT101 and is
        // not tapped.
        opensNothing(again, 0, 3, 5);

        // the first list still offers the subject: a second request is refused
        Activity twice = open(list, 1);
        send(twice);
        // A refused request keeps the detail screen open so the portal's message stays visible.
        assertFalse(twice.isFinishing());
        assertEquals("Zahtev za ispit iz predmeta Osnove programiranja je već podnet.", text(twice, R.id.tvStatus));
    }

    @Test
    public void preExamRegistrationSendsTheColloquium() throws Exception {
        Activity home = signIn("ajovanovic", "Ana2026!");
        Activity list = openList(home, R.id.btnPrijavaPredispitne);
        assertEquals(List.of("Kolokvijumska nedelja", "Popravna kolokvijumska nedelja", "Dodatna kolokvijumska nedelja"),
                items(list, R.id.spinnerTipRoka));
        // Three colloquiums are open for registration here, against two exams in the exam list.
        assertEquals("Za prijavu: 3 · zahtevi: 0 · odobreno: 1", text(list, R.id.tvStatus));
        String kol2 = "IT101 — Osnove programiranja\nKolokvijum 2 · Gradivo druge polovine semestra\n2026-12-24 · 10:00";
        // Index 3 is the third row after the header at 0, which is the second colloquium of IT101.
        assertEquals(kol2, items(list, R.id.listPredmeti).get(3));

        Activity detalj = open(list, 3);
        assertEquals("Naziv roka: Kolokvijumska nedelja / broj roka 1\nKolokvijum: 2\n"
                + "Napomena: Gradivo druge polovine semestra\nDatum: 2026-12-24 (četvrtak)\nTermin: 10:00\n"
                + "Kabinet: A1\nNastavnik: dr Marko Marković", text(detalj, R.id.tvDetalji));
        attach(detalj, "potvrda.txt", "potvrda");
        send(detalj);
        assertTrue(detalj.isFinishing());
        // polja holds the text parts of the multipart request as strings. This checks that the ids
        // shown on the screen were sent.
        Map<?, ?> polja = (Map<?, ?>) field(lastRequest(), "polja");
        assertEquals("4", polja.get("kolId"));
        assertEquals("2", polja.get("brojKolokvijuma"));

        Activity again = openList(home, R.id.btnPrijavaPredispitne);
        // After the request, one colloquium has moved from "to register" to "requests".
        assertEquals("Za prijavu: 2 · zahtevi: 1 · odobreno: 1", text(again, R.id.tvStatus));
        List<String> rows = items(again, R.id.listPredmeti);
        // The row right after the requests header must be the colloquium just requested.
        assertEquals(kol2, rows.get(rows.indexOf("— Podneti zahtevi —") + 1));

        // The first list was never reloaded, so its row 3 still offers the same colloquium.
        Activity twice = open(list, 3);
        send(twice);
        assertEquals("Zahtev za kolokvijum iz predmeta Osnove programiranja je već podnet.", text(twice, R.id.tvStatus));
    }

    @Test
    public void emptyPeriodAndTypeWithoutNumbersShowTheScreensMessages() {
        Activity list = openList(signIn("ajovanovic", "Ana2026!"), R.id.btnPrijavaIspita);
        Spinner tip = list.findViewById(R.id.spinnerTipRoka);
        // setSelection(int) would also call the listener at once under Robolectric; this one, as on a
        // device, lets the next layout pass report the selection, once
        tip.setSelection(1, false);
        // For the second period type, all three sections are empty and each shows its "(nema)"
        // row.
        List<String> empty = List.of("— Za prijavu —", "(nema)", "— Podneti zahtevi —", "(nema)",
                "— Odobreno / prijavljeno —", "(nema)");
        // The reload after the selection runs asynchronously, so the test polls instead of
        // asserting at once.
        waitUntil(() -> items(list, R.id.listPredmeti).equals(empty));
        assertEquals("Za prijavu: 0 · zahtevi: 0 · odobreno: 0", text(list, R.id.tvStatus));
        // Neither headers nor "(nema)" rows may open a detail screen.
        opensNothing(list, 0, 1, 2, 3, 4, 5);

        // The third type has no open period number, so the status line shows a message instead of
        // counts.
        tip.setSelection(2, false);
        waitUntil(() -> text(list, R.id.tvStatus).startsWith("Nema"));
        assertEquals("Nema otvorenog broja roka za izabrani naziv", text(list, R.id.tvStatus));
        // items() returns an empty list also when the spinner has no adapter at all.
        assertEquals(List.of(), items(list, R.id.spinnerBrojRoka));
        assertEquals(List.of(), items(list, R.id.listPredmeti));
    }

    @Test
    public void aTypeChosenWhileNumbersLoadIsLoadedAfterThem() throws Exception {
        Activity list = openList(signIn("ajovanovic", "Ana2026!"), R.id.btnPrijavaIspita);
        Spinner tip = list.findViewById(R.id.spinnerTipRoka);
        // Parks only the period-number request for the second type ("Februarski"). Loads for the
        // other types pass through.
        hold("brojevi-rokova?tipRoka=Februarski");
        tip.setSelection(1, false);
        // A thread in held means its request is now blocked on the gate.
        waitUntil(() -> !held.isEmpty());
        // the subjects of the type left can no longer be tapped
        assertEquals(List.of(), items(list, R.id.listPredmeti));
        tip.setSelection(2, false);
        // Advances the paused main looper by 100 ms so the third type's selection is reported
        // while the Februarski reply is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The late Februarski reply now arrives after the third type was chosen.
        release();
        // Waits for either outcome, then asserts it is the third type's, so the late reply must
        // not have overwritten it.
        waitUntil(() -> text(list, R.id.tvStatus).matches("(Nema|Za prijavu).*"));
        assertEquals("Nema otvorenog broja roka za izabrani naziv", text(list, R.id.tvStatus));
        assertEquals(List.of(), items(list, R.id.spinnerBrojRoka));
    }

    @Test
    public void subjectsOfATypeLeftWhileTheyLoadedAreDropped() throws Exception {
        Activity home = signIn("ajovanovic", "Ana2026!");
        // Parks the subjects request for the first type, which the list loads when it opens.
        hold("predmeti?tipRoka=Januarski");
        click(home, R.id.btnPrijavaIspita);
        Activity list = next(home);
        waitUntil(() -> !held.isEmpty());
        ((Spinner) list.findViewById(R.id.spinnerTipRoka)).setSelection(1, false);
        waitUntil(() -> text(list, R.id.tvStatus).startsWith("Za prijavu:"));
        release();
        // Runs whatever the released Januarski reply posted to the main thread before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Za prijavu: 0 · zahtevi: 0 · odobreno: 0", text(list, R.id.tvStatus));
        assertEquals(List.of("— Za prijavu —", "(nema)", "— Podneti zahtevi —", "(nema)",
                "— Odobreno / prijavljeno —", "(nema)"), items(list, R.id.listPredmeti));
    }

    // ---- helpers ----

    /** From now on the app's requests whose URL holds part wait on their threads for release(). */
    private void hold(String part) throws Exception {
        // Kept so that restoreClient() can put it back. newBuilder() gives a client that shares
        // the original's connection pool and dispatcher.
        app = ApiClient.client();
        setClient(app.newBuilder().addInterceptor(chain -> {
            // Matches on the whole URL string, so the part must appear verbatim, including the
            // order of the query parameters.
            if (chain.request().url().toString().contains(part)) {
                // Recorded before blocking, so a non-empty held list means the request is already
                // waiting.
                held.add(Thread.currentThread());
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // OkHttp reports this IOException as a failed call instead of a reply.
                    throw new IOException(e);
                }
            }
            // Requests that do not match, and held ones after release(), go on unchanged.
            return chain.proceed(chain.request());
        }).build());
    }

    /** Lets the held requests go and waits until their threads, their replies posted, end. */
    private void release() throws InterruptedException {
        go.countDown();
        // Iterating a CopyOnWriteArrayList sees a snapshot, so only threads already parked when
        // the loop starts are joined.
        for (Thread t : held) t.join();
    }

    @After
    public void restoreClient() throws Exception {
        // app is set only by hold(), so tests that never hold leave ApiClient's client untouched.
        if (app != null) setClient(app);
    }

    private static void setClient(OkHttpClient c) throws Exception {
        // Writes ApiClient's private static field named client. The null target is for a static
        // field, and renaming the field makes this throw NoSuchFieldException.
        java.lang.reflect.Field f = ApiClient.class.getDeclaredField("client");
        f.setAccessible(true);
        f.set(null, c);
    }

    private static Activity openList(Activity home, int button) {
        click(home, button);
        Activity list = next(home);
        // The status line starts with "Za prijavu:" once the counts for the loaded subjects are
        // shown.
        waitUntil(() -> text(list, R.id.tvStatus).startsWith("Za prijavu:"));
        return list;
    }

    private static List<String> items(Activity a, int id) {
        // Works for both Spinner and ListView, since both are AdapterViews.
        Adapter ad = ((AdapterView<?>) a.findViewById(id)).getAdapter();
        List<String> out = new ArrayList<>();
        // A missing adapter yields an empty list, and each item is turned into text with
        // String.valueOf.
        for (int i = 0; ad != null && i < ad.getCount(); i++) out.add(String.valueOf(ad.getItem(i)));
        return out;
    }

    private static void tap(Activity list, int pos) {
        ListView lv = list.findViewById(R.id.listPredmeti);
        // performItemClick needs a row view, so getView is called with no view to reuse. The idle
        // then runs work the click posted, such as starting a screen.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the rows: none opens a screen. */
    private static void opensNothing(Activity list, int... rows) {
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue
        // and the final check sees only starts caused by these taps.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // drops what was started before
        }
        for (int r : rows) tap(list, r);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    private static Activity open(Activity list, int pos) {
        tap(list, pos);
        return next(list);
    }

    /** Picks a new file with the given content through btnIzaberiPrilog; checks that its name shows. */
    private void attach(Activity detalj, String name, String content) throws Exception {
        // newFile throws if the name already exists in the folder, so each name can be used once
        // per test.
        File f = tmp.newFile(name);
        Files.writeString(f.toPath(), content);
        click(detalj, R.id.btnIzaberiPrilog);
        // Consumes the picker intent that the button started. receiveResult then hands the screen
        // a result carrying the file's URI, as a picker would.
        Intent pick = shadowOf(detalj).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(detalj).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // On failure, the shown text is used as the assertion message.
        assertTrue(text(detalj, R.id.tvPrilog), text(detalj, R.id.tvPrilog).endsWith(name));
    }

    private static void send(Activity detalj) {
        click(detalj, R.id.btnPrijavi);
        // Returns once the button is enabled again. Callers then check isFinishing() or the status
        // text to tell success from refusal.
        waitUntil(() -> detalj.findViewById(R.id.btnPrijavi).isEnabled());
    }

    /** The request the stand-in kept last (its in-memory data: the app shows neither fields nor file). */
    private Object lastRequest() throws Exception {
        // Follows the private fields routes, d and zahtevi, the list MobileRoutes.prijava appends
        // each accepted request to. Renaming any of them breaks this at runtime.
        List<?> kept = (List<?>) field(field(field(portal, "routes"), "d"), "zahtevi");
        // The last element is the newest request. An empty list makes this throw instead of
        // returning null.
        return kept.get(kept.size() - 1);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
