/*
 * Shows one item the student can register for, taken entirely from intent extras, lets the student
 * attach an optional file, and sends the registration. onCreate checks the session and role, then
 * builds a read-only summary from the extras. The file picker callback stores the chosen Uri and
 * its display name in fields. posalji reads those fields on a new thread, loads the file bytes,
 * and calls the exam or the pre-exam MobileApi method depending on tip. It posts the outcome back
 * through the main-thread Handler. Extras are read again from the intent at submit time, not
 * cached from onCreate.
 */
package rs.edu.cyranex.estudent.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

public class StudentPrijavaDetaljActivity extends ScaledAppCompatActivity {

    /**
     * Intent extra keys; StudentPrijavaListaActivity fills them from the tapped item and the
     * current spinner selections.
     */
    public static final String EXTRA_TIP = "tip";
    public static final String EXTRA_SIFRA = "sifra";
    public static final String EXTRA_NAZIV = "naziv";
    public static final String EXTRA_DATUM = "datum";
    public static final String EXTRA_TERMIN = "termin";
    public static final String EXTRA_KABINET = "kabinet";
    public static final String EXTRA_NAST_IME = "nastIme";
    public static final String EXTRA_NAST_PREZIME = "nastPrezime";
    public static final String EXTRA_NAST_TITULA = "nastTitula";
    public static final String EXTRA_TIP_ROKA = "tipRoka";
    public static final String EXTRA_BROJ_ROKA = "brojRoka";
    public static final String EXTRA_DAN = "dan";
    public static final String EXTRA_NAPOMENA = "napomena";
    public static final String EXTRA_BROJ_KOLOKVIJUMA = "brojKolokvijuma";
    public static final String EXTRA_PREDMET_ID = "predmetId";
    public static final String EXTRA_RI_ID = "riId";
    public static final String EXTRA_KOL_ID = "kolId";

    /**
     * Worker threads post through this Handler because views may only be touched on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private String tip;
    /**
     * Set by the picker callback and read by the submit worker; a null Uri means the registration
     * is sent without an attachment.
     */
    private Uri prilogUri;
    private String prilogIme;
    private TextView tvPrilog;
    private TextView tvStatus;
    private Button btnPrijavi;

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. A cancelled pick delivers a null Uri, which keeps any earlier
     * attachment.
     */
    private final ActivityResultLauncher<String> pickFile =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null) return;
                prilogUri = uri;
                prilogIme = queryDisplayName(uri);
                // If the provider gives no display name, the raw Uri string is shown instead.
                tvPrilog.setText(prilogIme != null ? prilogIme : uri.toString());
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a logged-in STUDENT may stay; anyone else goes to login and the method returns
        // before the layout and fields are set up.
        if (!SessionManager.isLoggedIn() || !"STUDENT".equals(SessionManager.getRole())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_student_prijava_detalj);
        ApiClient.ensureInit(this);

        tip = getIntent().getStringExtra(EXTRA_TIP);
        // A missing tip means exam mode; every other value, including TIP_PREDISPITNE, takes the
        // pre-exam branches below.
        if (tip == null) tip = StudentPrijavaListaActivity.TIP_ISPIT;
        setTitle(StudentPrijavaListaActivity.TIP_ISPIT.equals(tip) ? "Prijava ispita" : "Predispitne");

        TextView tvPredmet = findViewById(R.id.tvPredmet);
        TextView tvDetalji = findViewById(R.id.tvDetalji);
        tvPrilog = findViewById(R.id.tvPrilog);
        tvStatus = findViewById(R.id.tvStatus);
        Button btnIzaberi = findViewById(R.id.btnIzaberiPrilog);
        btnPrijavi = findViewById(R.id.btnPrijavi);

        String sifra = getIntent().getStringExtra(EXTRA_SIFRA);
        String naziv = getIntent().getStringExtra(EXTRA_NAZIV);
        // Missing parts become empty strings, so a null code with name "X" shows " — X".
        tvPredmet.setText((sifra != null ? sifra : "") + " — " + (naziv != null ? naziv : ""));

        StringBuilder sb = new StringBuilder();
        if (StudentPrijavaListaActivity.TIP_ISPIT.equals(tip)) {
            sb.append("Ispitni rok: ").append(nz(getIntent().getStringExtra(EXTRA_TIP_ROKA)))
                    .append(" / broj ").append(nz(getIntent().getStringExtra(EXTRA_BROJ_ROKA))).append("\n");
        } else {
            sb.append("Naziv roka: ").append(nz(getIntent().getStringExtra(EXTRA_TIP_ROKA)))
                    .append(" / broj roka ").append(nz(getIntent().getStringExtra(EXTRA_BROJ_ROKA))).append("\n");
            // The list sends 0 when the item has no colloquium number, so only positive values get
            // a line.
            int k = getIntent().getIntExtra(EXTRA_BROJ_KOLOKVIJUMA, 0);
            if (k > 0) sb.append("Kolokvijum: ").append(k).append("\n");
            String napomena = getIntent().getStringExtra(EXTRA_NAPOMENA);
            if (napomena != null && !napomena.trim().isEmpty()) {
                sb.append("Napomena: ").append(napomena.trim()).append("\n");
            }
        }
        if (getIntent().getStringExtra(EXTRA_DATUM) != null) {
            sb.append("Datum: ").append(getIntent().getStringExtra(EXTRA_DATUM));
            if (getIntent().getStringExtra(EXTRA_DAN) != null) {
                sb.append(" (").append(getIntent().getStringExtra(EXTRA_DAN)).append(")");
            }
            sb.append("\n");
        }
        if (getIntent().getStringExtra(EXTRA_TERMIN) != null) {
            sb.append("Termin: ").append(getIntent().getStringExtra(EXTRA_TERMIN)).append("\n");
        }
        if (getIntent().getStringExtra(EXTRA_KABINET) != null) {
            sb.append("Kabinet: ").append(getIntent().getStringExtra(EXTRA_KABINET)).append("\n");
        }
        // The trim removes spaces left by missing parts: only a surname "P" gives "  P", which
        // trims to "P". If all three parts are missing the result is empty and the line is
        // skipped.
        String nast = (nz(getIntent().getStringExtra(EXTRA_NAST_TITULA)) + " "
                + nz(getIntent().getStringExtra(EXTRA_NAST_IME)) + " "
                + nz(getIntent().getStringExtra(EXTRA_NAST_PREZIME))).trim();
        if (!nast.isEmpty()) sb.append("Nastavnik: ").append(nast);
        // The trim drops the newline left after the last appended line.
        tvDetalji.setText(sb.toString().trim());

        btnIzaberi.setOnClickListener(v -> pickFile.launch("*/*"));
        btnPrijavi.setOnClickListener(v -> posalji());
    }

    private void posalji() {
        // Disabling the button blocks a second submit while one runs; both the success and the
        // error paths enable it again.
        btnPrijavi.setEnabled(false);
        tvStatus.setText("Šaljem prijavu…");

        String tipNaziv = getIntent().getStringExtra(EXTRA_TIP_ROKA);
        String broj = getIntent().getStringExtra(EXTRA_BROJ_ROKA);
        int predmetId = getIntent().getIntExtra(EXTRA_PREDMET_ID, 0);
        // A missing id reads as 0, and the calls below send 0 as null.
        Integer riId = getIntent().getIntExtra(EXTRA_RI_ID, 0);
        Integer kolId = getIntent().getIntExtra(EXTRA_KOL_ID, 0);

        new Thread(() -> {
            try {
                byte[] prilog = null;
                String fileName = null;
                String mime = null;
                // The whole file is read into memory before the request is made.
                if (prilogUri != null) {
                    prilog = readBytes(prilogUri);
                    // "prilog.bin" is used when the display-name lookup returned null.
                    fileName = prilogIme != null ? prilogIme : "prilog.bin";
                    // The provider may not know the type, so mime can be null.
                    mime = getContentResolver().getType(prilogUri);
                }
                MobileApi.UnosResult r;
                if (StudentPrijavaListaActivity.TIP_ISPIT.equals(tip)) {
                    r = MobileApi.studentPrijaviIspit(
                            tipNaziv, broj,
                            predmetId,
                            riId > 0 ? riId : null,
                            getIntent().getStringExtra(EXTRA_SIFRA),
                            getIntent().getStringExtra(EXTRA_NAZIV),
                            getIntent().getStringExtra(EXTRA_DATUM),
                            getIntent().getStringExtra(EXTRA_DAN),
                            getIntent().getStringExtra(EXTRA_TERMIN),
                            getIntent().getStringExtra(EXTRA_KABINET),
                            getIntent().getStringExtra(EXTRA_NAST_IME),
                            getIntent().getStringExtra(EXTRA_NAST_PREZIME),
                            getIntent().getStringExtra(EXTRA_NAST_TITULA),
                            prilog, fileName, mime);
                } else {
                    // A colloquium number of 0 (missing) is sent as null, like kolId.
                    int brK = getIntent().getIntExtra(EXTRA_BROJ_KOLOKVIJUMA, 0);
                    r = MobileApi.studentPrijaviPredispitnu(
                            tipNaziv, broj,
                            predmetId,
                            kolId > 0 ? kolId : null,
                            brK > 0 ? brK : null,
                            getIntent().getStringExtra(EXTRA_SIFRA),
                            getIntent().getStringExtra(EXTRA_NAZIV),
                            getIntent().getStringExtra(EXTRA_DATUM),
                            getIntent().getStringExtra(EXTRA_TERMIN),
                            getIntent().getStringExtra(EXTRA_KABINET),
                            getIntent().getStringExtra(EXTRA_NAST_IME),
                            getIntent().getStringExtra(EXTRA_NAST_PREZIME),
                            getIntent().getStringExtra(EXTRA_NAST_TITULA),
                            getIntent().getStringExtra(EXTRA_NAPOMENA),
                            prilog, fileName, mime);
                }
                // The result is applied on the main thread. On success a toast shows and the
                // activity closes, returning to the list. On failure it stays open with the button
                // enabled so the student can retry.
                main.post(() -> {
                    btnPrijavi.setEnabled(true);
                    // The server message wins; without one, the status falls back to "OK" or
                    // "Greška" from r.ok.
                    tvStatus.setText(r.poruka != null ? r.poruka : (r.ok ? "OK" : "Greška"));
                    if (r.ok) {
                        Toast.makeText(this, r.poruka != null ? r.poruka : "Poslato", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            } catch (Exception e) {
                // Any exception lands here, including a failed file read or a network error, and
                // its message becomes the status.
                main.post(() -> {
                    btnPrijavi.setEnabled(true);
                    tvStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška");
                });
            }
        }).start();
    }

    /**
     * Asks the content provider for the display-name column. It returns null for a null or empty
     * cursor, a missing column, or any exception, and the caller then falls back.
     */
    private String queryDisplayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return c.getString(idx);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Copies the stream in 8 KB chunks until read reports end of stream. A null stream from the
     * provider is turned into an exception, and try-with-resources closes both streams.
     */
    private byte[] readBytes(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            if (in == null) throw new Exception("Ne mogu da otvorim datoteku");
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) >= 0) bos.write(b, 0, n);
            return bos.toByteArray();
        }
    }

    /**
     * Maps null to an empty string so concatenation never prints "null".
     */
    private static String nz(String s) { return s != null ? s : ""; }
}
