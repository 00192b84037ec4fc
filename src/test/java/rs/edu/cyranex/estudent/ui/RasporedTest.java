/*
 * Tests the teacher's exam and colloquium schedules. A list is opened by a home-screen button,
 * then the detail of one row with its registered students. Detail screens are also started
 * directly with unknown, foreign or missing ids, and a colloquium list is requested as a student.
 * Rows are read from views the adapter builds on request, not from what is laid out on screen.
 */
package rs.edu.cyranex.estudent.ui;

import static org.junit.Assert.assertEquals;
import static rs.edu.cyranex.estudent.Screens.click;
import static rs.edu.cyranex.estudent.Screens.next;
import static rs.edu.cyranex.estudent.Screens.signIn;
import static rs.edu.cyranex.estudent.Screens.start;
import static rs.edu.cyranex.estudent.Screens.text;
import static rs.edu.cyranex.estudent.Screens.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.edu.cyranex.estudent.Portal;
import rs.edu.cyranex.estudent.R;

@RunWith(RobolectricTestRunner.class)
public class RasporedTest {

    /**
     * The columns of a schedule row, in order: code, name, date, time and number registered.
     */
    private static final int[] RED = {R.id.tvSifra, R.id.tvNaziv, R.id.tvDatum, R.id.tvVreme, R.id.tvBroj};
    /**
     * The columns of a registered-student row, joined in this order by row().
     */
    private static final int[] STUDENT = {R.id.tvRb, R.id.tvIndeks, R.id.tvPrezime, R.id.tvIme, R.id.tvSmer,
            R.id.tvStatusStudent, R.id.tvIzasao};

    @Before
    public void setUp() throws Exception {
        // Restarts the portal with its data file's data, so every test sees the same schedules.
        Portal.fresh();
    }

    /** The row's texts at position, joined by "|". */
    private static String row(Activity a, int list, int pos, int... ids) {
        ListView l = a.findViewById(list);
        // With no view to reuse, getView builds a fresh row, so any position can be read even if
        // it isn't laid out.
        View v = l.getAdapter().getView(pos, null, l);
        StringBuilder sb = new StringBuilder();
        // Only the first text has no leading "|", as in "IT101|Osnove programiranja|...".
        for (int id : ids) sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
        return sb.toString();
    }

    /** Opens the list from the teacher's home by the button, then the detail of the row at pos. */
    private static Activity[] listAndDetail(int button, int pos) {
        Activity home = signIn("mmarkovic", "Marko2026!");
        click(home, button);
        Activity list = next(home);
        // "Ukupno" appears only once the list has loaded.
        waitUntil(() -> text(list, R.id.tvStatus).startsWith("Ukupno"));
        ListView l = list.findViewById(R.id.listRaspored);
        // The details button on the built row carries the listener that starts the detail screen.
        l.getAdapter().getView(pos, null, l).findViewById(R.id.btnDetalji).performClick();
        Activity detail = next(list);
        // The detail has loaded once its count text is filled.
        waitUntil(() -> !text(detail, R.id.tvBroj).isEmpty());
        return new Activity[] {list, detail};
    }

    @Test
    public void teacherSeesExamsAndTheRegisteredStudents() {
        Activity[] a = listAndDetail(R.id.btnIspiti, 0);
        assertEquals("Ukupno: 5", text(a[0], R.id.tvStatus));
        assertEquals("IT101|Osnove programiranja|2027-01-18|10:00|1", row(a[0], R.id.listRaspored, 0, RED));
        assertEquals("IT102|Baze podataka|2027-01-20|12:00|2", row(a[0], R.id.listRaspored, 1, RED));
        assertEquals("IT101 Osnove programiranja", text(a[1], R.id.tvHeader));
        assertEquals("2027-01-18 · ponedeljak · 10:00 · kab. A1 · Zgrada A, prizemlje\nPoneti indeks",
                text(a[1], R.id.tvMeta));
        assertEquals("Prijavljeno studenata: 1", text(a[1], R.id.tvBroj));
        // The exam row's last column shows 0.
        assertEquals("1|2023/0103|Stanković|Jovana|Informacione tehnologije|Prijavljen|0",
                row(a[1], R.id.listStudenti, 0, STUDENT));
    }

    @Test
    public void teacherSeesColloquiumsAndTheRegisteredStudents() {
        Activity[] a = listAndDetail(R.id.btnKolokvijumi, 0);
        assertEquals("Ukupno: 4", text(a[0], R.id.tvStatus));
        assertEquals("IT101|Osnove programiranja|2026-12-21|10:00|2", row(a[0], R.id.listRaspored, 0, RED));
        assertEquals("IT101 Osnove programiranja", text(a[1], R.id.tvHeader));
        assertEquals("2026-12-21 · 10:00 · kab. A1 · Zgrada A, prizemlje\nGradivo prvih pet nedelja",
                text(a[1], R.id.tvMeta));
        assertEquals("Prijavljeno studenata: 2", text(a[1], R.id.tvBroj));
        // For colloquiums the last column is empty, where the exam row showed 0.
        assertEquals("1|2023/0102|Ilić|Miloš|Informacione tehnologije|Prijavljen|",
                row(a[1], R.id.listStudenti, 0, STUDENT));
        assertEquals("2|2023/0103|Stanković|Jovana|Informacione tehnologije|Prijavljen|",
                row(a[1], R.id.listStudenti, 1, STUDENT));
    }

    private static String detailStatus(String mode, Integer id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RasporedDetaljActivity.class)
                .putExtra("mode", mode);
        // A null id leaves the extra out altogether, so the screen sees no id.
        if (id != null) i.putExtra("id", id);
        Activity a = start(i);
        waitUntil(() -> !text(a, R.id.tvStatus).isEmpty());
        return text(a, R.id.tvStatus);
    }

    @Test
    public void unknownOrOtherTeachersIdShowsThePortalsMessage() {
        // The session is needed because the detail screens ask the portal as the signed-in
        // teacher.
        signIn("mmarkovic", "Marko2026!");
        assertEquals("Ispit sa brojem 99 ne postoji.", detailStatus("ispiti", 99));
        // Ids 3 and 6 exist but belong to a subject this teacher doesn't teach, going by the
        // expected text.
        assertEquals("Nemate pravo pristupa ovom ispitu: niste nastavnik na predmetu.", detailStatus("ispiti", 3));
        assertEquals("Kolokvijum sa brojem 99 ne postoji.", detailStatus("kolokvijumi", 99));
        assertEquals("Nemate pravo pristupa ovom kolokvijumu: niste nastavnik na predmetu.",
                detailStatus("kolokvijumi", 6));
        // Without the id extra the screen reports the missing id.
        assertEquals("Nedostaje ID", detailStatus("ispiti", null));
    }

    @Test
    public void examWithoutNoteOrStudentsSaysSo() {
        signIn("mmarkovic", "Marko2026!");
        Activity a = start(new Intent(RuntimeEnvironment.getApplication(), RasporedDetaljActivity.class)
                .putExtra("mode", "ispiti").putExtra("id", 7));
        waitUntil(() -> !text(a, R.id.tvBroj).isEmpty());
        // With no note, tvMeta has no second line.
        assertEquals("2027-06-14 · ponedeljak · 12:00 · kab. B2 · Zgrada B, prvi sprat", text(a, R.id.tvMeta));
        assertEquals("Prijavljeno studenata: 0", text(a, R.id.tvBroj));
        assertEquals("Nema prijavljenih studenata.", text(a, R.id.tvStatus));
    }

    @Test
    public void listRefusedByThePortalShowsItsMessage() {
        // A student's session: the portal refuses the colloquium list.
        signIn("ajovanovic", "Ana2026!");
        Activity a = start(new Intent(RuntimeEnvironment.getApplication(), RasporedListaActivity.class)
                .putExtra("mode", "kolokvijumi"));
        waitUntil(() -> !text(a, R.id.tvStatus).startsWith("Učitavam"));
        assertEquals("Ova funkcija je dostupna samo nastavnicima.", text(a, R.id.tvStatus));
        // The adapter is set but empty, so no stale rows show.
        assertEquals(0, ((ListView) a.findViewById(R.id.listRaspored)).getAdapter().getCount());
    }
}
