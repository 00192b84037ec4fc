/*
 * Drives the teacher's attendance screens under Robolectric against a portal restarted before each
 * test. Each test signs in as the teacher through the login form, opens attendance entry from the
 * home screen, and works it in one of three ways: ticking rows in the day's list, typing index
 * numbers, or feeding QR frames straight into the scanner's analyzer. It then reads the status
 * texts, lists and the day's overview that result. Every wait goes through Screens.waitUntil, so
 * assertions run only once the app's portal call has answered on the main looper. The portal
 * restarts with its data file's data each time, so records made in one test don't reach the next.
 */
package rs.edu.cyranex.estudent.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rs.edu.cyranex.estudent.Screens.click;
import static rs.edu.cyranex.estudent.Screens.next;
import static rs.edu.cyranex.estudent.Screens.signIn;
import static rs.edu.cyranex.estudent.Screens.start;
import static rs.edu.cyranex.estudent.Screens.text;
import static rs.edu.cyranex.estudent.Screens.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import rs.edu.cyranex.estudent.Portal;
import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.net.MobileApi;

/** Teacher's attendance: by list, by index number, by QR scan; today's overview; subject picker. */
@RunWith(RobolectricTestRunner.class)
public class EvidencijaPrisustvaTest {

    /**
     * The school year the screen selects first. The direct MobileApi calls use it to reach the
     * same records the screen shows.
     */
    private static final String G = "2026/2027";
    /**
     * These are set in setUp because they depend on the portal's base URL, which is known only
     * once Portal.fresh has run.
     */
    private String qrAna, qrMilos, base;

    @Before
    public void setUp() throws Exception {
        // QR payloads are built from the base URL Portal.fresh just set. On the first start the
        // port comes from port 0, so it can't be known earlier.
        base = Portal.fresh().baseUrl() + "/evidencija_prisustva/";
        // Each payload is the base URL plus a code. The tests expect the first to record 2023/0101
        // and the second 2023/0102; base + "NEPOZNAT" is refused.
        qrAna = base + "f3K9qLx2T7mBw4Zs";
        qrMilos = base + "Zp8wR4nY1cVdQ6tE";
        // Granted before any screen opens, so the scanner reaches camera binding. kamera() waits
        // for the toast that binding reports.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void yearsAndSubjectsComeFromThePortal() {
        Activity a = evidencija();
        Spinner god = a.findViewById(R.id.spinnerGodina), pred = a.findViewById(R.id.spinnerPredmet);
        // The portal offers two school years, and the later one is selected on opening. Three
        // subjects are listed for it, as the status waited on in evidencija() shows.
        assertEquals(2, god.getCount());
        assertEquals(G, god.getSelectedItem());
        assertEquals("IT101 — Osnove programiranja [2026/2027]", pred.getItemAtPosition(0));
        assertEquals("IT203 — Veb programiranje [2026/2027]", pred.getItemAtPosition(2));
        // Picking the first year reloads the subjects. Waiting for "Predmeta: 1" keeps the next
        // assertion from reading the old adapter.
        god.setSelection(0);
        waitUntil(() -> text(a, R.id.tvStatus).equals("Predmeta: 1"));
        assertEquals("IT101 — Osnove programiranja [2025/2026]", pred.getSelectedItem());
    }

    @Test
    public void ticksRecordAndDeleteTypeSwitchReloads() {
        Activity a = evidencija();
        View vezbe = a.findViewById(R.id.rbVezbe), predavanja = a.findViewById(R.id.rbPredavanja);
        LinearLayout ll = studenti(a);
        // Rows come under a "Čas" header per class number, each as "[ ] index  name". The expected
        // order follows surnames, not index numbers.
        assertEquals("— Čas 1 (3 studenata) —\n[ ] 2023/0102  Ilić Miloš\n[ ] 2023/0101  Jovanović Ana\n"
                + "[ ] 2023/0103  Stanković Jovana\n", rows(ll));
        // Ticking a box sends a record for that student, and the status line confirms it with the
        // index number.
        box(ll, "2023/0101").performClick();
        waitUntil(() -> lista(a).equals("Prisutan: 2023/0101"));
        // Switching to exercises reloads the list for that type. Nobody is present for it yet, so
        // the count shows 0.
        vezbe.performClick();
        waitUntil(() -> lista(a).startsWith("Studenata: 3 · prisutnih danas: 0"));
        predavanja.performClick();
        waitUntil(() -> lista(a).startsWith("Studenata: 3 · prisutnih danas: 1"));
        // Back on lectures, the ticked student now sits, ticked, under its own "Čas 3" header. The
        // other two remain under "Čas 1".
        assertEquals("— Čas 1 (2 studenata) —\n[ ] 2023/0102  Ilić Miloš\n[ ] 2023/0103  Stanković Jovana\n"
                + "— Čas 3 (1 studenata) —\n[x] 2023/0101  Jovanović Ana\n", rows(ll));
        // Unticking deletes the record that the tick made.
        box(ll, "2023/0101").performClick();
        waitUntil(() -> lista(a).equals("Uklonjen: 2023/0101"));
        // Switching away and back forces a reload from the portal. The count of 0 then proves the
        // deletion reached the portal, not just the checkbox.
        vezbe.performClick();
        predavanja.performClick();
        waitUntil(() -> lista(a).startsWith("Studenata: 3 · prisutnih danas: 0"));
    }

    @Test
    public void refusedTickOrUntickGoesBackWithThePortalsMessage() throws Exception {
        Activity a = evidencija();
        LinearLayout ll = studenti(a);
        box(ll, "2023/0102").performClick();
        waitUntil(() -> lista(a).equals("Prisutan: 2023/0102"));
        // meanwhile, from another screen: Ana recorded, Miloš's record deleted
        int id = MobileApi.listaPrisustva(G, "IT101", "PREDAVANJA").items.get(0).id;
        // These two direct calls change the portal behind the open screen, which still shows
        // 2023/0102 ticked and 2023/0101 not.
        MobileApi.obrisiPrisustvo(id);
        MobileApi.unosPrisustva(G, "IT101", "2023/0101", "PREDAVANJA");

        CheckBox ana = box(ll, "2023/0101"), milos = box(ll, "2023/0102");
        ana.performClick();
        // The portal refuses the tick as already recorded. The box returns to unticked and stays
        // enabled for another try.
        waitUntil(() -> lista(a).startsWith("Prisustvo je već evidentirano danas: 2023/0101"));
        assertFalse(ana.isChecked());
        assertTrue(ana.isEnabled());
        milos.performClick();
        // Unticking refers to the record deleted above. The portal's message names that id, and
        // the box returns to ticked.
        waitUntil(() -> lista(a).equals("Zapis prisustva " + id + " ne postoji."));
        assertTrue(milos.isChecked());
    }

    @Test
    public void indexNumberIsRecordedAndFieldCleared() {
        Activity a = evidencija();
        EditText ix = a.findViewById(R.id.etIndeks);
        // On success the status names the subject, the type and the class number the portal
        // assigned.
        assertEquals("Evidentirano prisustvo: 2023/0102 (IT101, predavanja, čas 3)", sacuvaj(a, "2023/0102"));
        // The field is emptied after a recording, ready for the next index number.
        assertEquals("", ix.getText().toString());
        LinearLayout ll = studenti(a);
        // The list tab loaded afterwards shows the typed-in student as present and ticked.
        waitUntil(() -> lista(a).startsWith("Studenata: 3 · prisutnih danas: 1"));
        assertTrue(box(ll, "2023/0102").isChecked());
    }

    @Test
    public void emptyUnknownOrNotAttendingIndexRecordsNothing() {
        Activity a = evidencija();
        // An empty field is refused with a toast only, before anything is sent.
        sacuvaj(a, "");
        assertEquals("Unesite broj indeksa", ShadowToast.getTextOfLatestToast());
        // An unknown index number and a student outside the subject are both refused with the
        // portal's own text.
        assertEquals("Nepoznat broj indeksa: 2099/0001", sacuvaj(a, "2099/0001"));
        assertEquals("Student 2024/0015 ne sluša predmet IT101 u školskoj godini 2026/2027.", sacuvaj(a, "2024/0015"));
        // After a refusal the field keeps what was typed, unlike after a success.
        assertEquals("2024/0015", text(a, R.id.etIndeks));
        // None of the three attempts left a record, so the day's overview is empty.
        Activity p = prikaz(a);
        waitUntil(() -> text(p, R.id.tvStatus).equals("Nema unetih za danas."));
        assertTrue(text(p, R.id.tvBroj).endsWith("Prijavljeno: 0"));
    }

    @Test
    public void overviewShowsTodaysIndexNumbersOfSubjectAndType() {
        Activity a = evidencija();
        // Two lectures and one exercise are recorded. The radio is put back on lectures before the
        // overview opens, because the overview shows only the selected type.
        sacuvaj(a, "2023/0101");
        sacuvaj(a, "2023/0102");
        click(a, R.id.rbVezbe);
        sacuvaj(a, "2023/0103");
        click(a, R.id.rbPredavanja);
        Activity p = prikaz(a);
        // tvBroj stays empty until the overview's data has arrived.
        waitUntil(() -> !text(p, R.id.tvBroj).isEmpty());
        assertEquals("IT101 — Osnove programiranja", text(p, R.id.tvNaslov));
        // Whitespace is collapsed so that a line break in the shown text doesn't affect the
        // comparison.
        assertEquals("Datum: " + LocalDate.now() + " · Prijavljeno: 2", text(p, R.id.tvBroj).replaceAll("\\s+", " "));
        ListView l = p.findViewById(R.id.listPrisustvo);
        // Only the two lecture entries appear, in index-number order; the exercise entry is left
        // out.
        assertEquals(2, l.getCount());
        assertEquals("2023/0101", l.getItemAtPosition(0));
        assertEquals("2023/0102", l.getItemAtPosition(1));
    }

    @Test
    public void qrScanRecordsEachStudentAndListsThem() throws Exception {
        Activity a = evidencija();
        Activity s = skener(a);
        assertEquals("IT101 · Osnove programiranja · 2026/2027", text(s, R.id.tvPredmet));
        skeniraj(s, qrAna);
        waitUntil(() -> text(s, R.id.tvBroj).equals("1"));
        assertEquals("Evidentirano prisustvo: 2023/0101 (IT101, predavanja, čas 3)", text(s, R.id.tvStatus));
        // Advances the looper clock by 1800 ms so the pause after a successful scan is over before
        // the next code is shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1800));
        skeniraj(s, qrMilos);
        waitUntil(() -> text(s, R.id.tvBroj).equals("2"));
        ListView l = s.findViewById(R.id.listSkenirani);
        // The scanned list puts the newest scan first.
        assertEquals("2023/0102  Ilić Miloš", l.getItemAtPosition(0));
        assertEquals("2023/0101  Jovanović Ana", l.getItemAtPosition(1));
        // Scans are recorded like typed entries, so the overview counts both.
        Activity p = prikaz(a);
        waitUntil(() -> text(p, R.id.tvBroj).endsWith("Prijavljeno: 2"));
    }

    @Test
    public void repeatedCodeIsNotSentAgainAndUnknownCodeIsRefused() throws Exception {
        Activity s = skener(evidencija());
        skeniraj(s, qrMilos);
        waitUntil(() -> text(s, R.id.tvBroj).equals("1"));
        // The first scan's message is kept to show that later sightings don't replace it.
        String poruka = text(s, R.id.tvStatus);
        // the code stays in front of the camera while scanning is paused, and after it reopens
        Thread.sleep(1800);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1800));
        // Three more sightings of the same code, 1.2 s apart in real time. Each must leave the
        // status unchanged, so the repeated code is never sent again.
        for (int seen = 0; seen < 3; seen++) {
            if (seen > 0) Thread.sleep(1200);
            skeniraj(s, qrMilos);
            assertEquals(poruka, text(s, R.id.tvStatus));
        }
        // An unknown code gets the portal's refusal, and the count stays at 1.
        skeniraj(s, base + "NEPOZNAT");
        waitUntil(() -> text(s, R.id.tvStatus).equals("Nepoznat QR kod."));
        assertEquals("1", text(s, R.id.tvBroj));
    }

    @Test
    public void cameraIsBoundAgainWhenTheScannerComesBack() {
        Activity a = evidencija();
        click(a, R.id.btnSkeniraj);
        // The controller is built from the started intent rather than through next(), so the test
        // keeps hold of it for driving the lifecycle.
        ActivityController<ScanPrisustvaActivity> c =
                Robolectric.buildActivity(ScanPrisustvaActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        kamera(c.get());
        // The toast is cleared so that the second kamera() call waits for a new binding attempt,
        // not the old one.
        ShadowToast.reset();
        // Takes the scanner through stop and back to resume, as leaving and returning to the
        // screen does.
        c.pause().stop().restart().resume();
        kamera(c.get());
    }

    @Test
    public void pickerOpensScanningForTheTappedSubject() throws Exception {
        Activity home = signIn("mmarkovic", "Marko2026!");
        Activity p = start(new Intent(home, PredmetPickerActivity.class));
        ListView l = p.findViewById(R.id.listPredmeti);
        // The adapter is set only once the subjects have loaded.
        waitUntil(() -> l.getAdapter() != null);
        assertEquals(3, l.getCount());
        assertEquals("IT101 — Osnove programiranja", l.getItemAtPosition(0));
        assertEquals("IT203 — Veb programiranje", l.getItemAtPosition(2));
        // Tapping the third subject opens the scanner for it, as the header of the screen that
        // opens shows.
        l.performItemClick(null, 2, 2);
        Activity s = next(p);
        assertEquals("IT203 · Veb programiranje · 2026/2027", text(s, R.id.tvPredmet));
        kamera(s);
        skeniraj(s, qrMilos);
        waitUntil(() -> text(s, R.id.tvBroj).equals("1"));
        // The same code is recorded under the tapped subject, as class 1.
        assertEquals("Evidentirano prisustvo: 2023/0102 (IT203, predavanja, čas 1)", text(s, R.id.tvStatus));
    }

    // ---- helpers ----

    /** Signs in as the teacher and opens attendance entry from the home screen, subjects loaded. */
    private static Activity evidencija() {
        Activity home = signIn("mmarkovic", "Marko2026!");
        click(home, R.id.btnEvidencija);
        Activity a = next(home);
        // The subjects are loaded when the status shows three of them. Every test starts from this
        // point.
        waitUntil(() -> text(a, R.id.tvStatus).equals("Predmeta: 3"));
        return a;
    }

    /** Opens the "Studenti danas" tab and waits for the list. */
    private static LinearLayout studenti(Activity a) {
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The null check covers the time before the tab's content exists. The status prefix
        // confirms all three students have loaded.
        waitUntil(() -> a.findViewById(R.id.llStudenti) != null && lista(a).startsWith("Studenata: 3"));
        return a.findViewById(R.id.llStudenti);
    }

    private static String lista(Activity a) {
        return text(a, R.id.tvListaStatus);
    }

    /**
     * CheckBox is a TextView, so headers and rows both print their text. Only rows get the "[x] "
     * or "[ ] " prefix.
     */
    private static String rows(LinearLayout ll) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            if (v instanceof CheckBox) sb.append(((CheckBox) v).isChecked() ? "[x] " : "[ ] ");
            sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Matches the first box whose label begins with the index number, e.g. "2023/0101" matches
     * "2023/0101  " followed by the name.
     */
    private static CheckBox box(LinearLayout ll, String indeks) {
        for (int i = 0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            if (v instanceof CheckBox && ((CheckBox) v).getText().toString().startsWith(indeks)) return (CheckBox) v;
        }
        throw new AssertionError("no row " + indeks);
    }

    /** Enters the index number, taps Sačuvaj and returns the status once answered. */
    private static String sacuvaj(Activity a, String indeks) {
        ((EditText) a.findViewById(R.id.etIndeks)).setText(indeks);
        click(a, R.id.btnSacuvaj);
        // "Čuvam…" shows while the request runs. For an empty field the status may never change,
        // and the current text is returned at once.
        waitUntil(() -> !text(a, R.id.tvStatus).equals("Čuvam…"));
        return text(a, R.id.tvStatus);
    }

    private static Activity prikaz(Activity a) {
        click(a, R.id.btnPrikaz);
        return next(a);
    }

    private static Activity skener(Activity a) {
        click(a, R.id.btnSkeniraj);
        return kamera(next(a));
    }

    /** Waits until CameraX, finding no camera here, has had its say on binding the camera. */
    private static Activity kamera(Activity s) {
        // String.valueOf turns a missing toast into "null", so the check runs even before any
        // toast appears.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Kamera: "));
        return s;
    }

    /**
     * Hands the analyzer four frames (it decodes every 4th) showing the payload's QR code, with
     * rows wider than the image, as many cameras give them.
     */
    private static void skeniraj(Activity s, String payload) throws Exception {
        // Rows are 256 bytes long but only the first 240 belong to the image. That leaves 16 bytes
        // of padding per row, 61440 bytes in all.
        int n = 240, stride = 256;
        BitMatrix m = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, n, n);
        byte[] y = new byte[stride * n];
        // Byte i lies at column i % 256 and row i / 256; for example i = 300 is column 44 of row
        // 1. Dark modules become 0, while light modules and padding become 255.
        for (int i = 0; i < y.length; i++) y[i] = i % stride < n && m.get(i % stride, i / stride) ? 0 : (byte) 255;
        // analyze is reached by reflection and made accessible, so the test calls it as the camera
        // would.
        Method analyze = ScanPrisustvaActivity.class.getDeclaredMethod("analyze", ImageProxy.class);
        analyze.setAccessible(true);
        for (int f = 0; f < 4; f++) {
            ImageProxy.PlaneProxy plane = fake(ImageProxy.PlaneProxy.class, name -> switch (name) {
                // Each getBuffer call wraps the bytes anew, so a read that moves one buffer's
                // position leaves later frames whole.
                case "getBuffer" -> ByteBuffer.wrap(y);
                case "getRowStride" -> stride;
                // Every other plane call, the pixel stride among them, answers 1.
                default -> 1;
            });
            analyze.invoke(s, fake(ImageProxy.class, name -> switch (name) {
                case "getPlanes" -> new ImageProxy.PlaneProxy[] {plane};
                case "getWidth", "getHeight" -> n;
                // Any other image call answers null.
                default -> null;
            }));
        }
        // Runs whatever the analyzer posted to the main looper, so the screen's texts are updated
        // before the caller reads them.
        shadowOf(getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.apply(method.getName()));
    }
}
