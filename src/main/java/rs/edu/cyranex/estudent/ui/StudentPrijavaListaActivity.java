/*
 * Lets a student narrow down registerable subjects in three chained steps: deadline type, then
 * deadline number, then the subjects for that pair. loadTipovi fills the type spinner, a type
 * selection calls loadBrojevi to fill the number spinner, and a number selection calls
 * loadPredmeti to build a sectioned subject list. Each step runs its MobileApi call on a new
 * thread and applies the result on the main thread through the Handler. The rows list runs
 * parallel to the list adapter, so a tapped position maps to a Row. Only MOZE rows open
 * StudentPrijavaDetaljActivity, with the item fields and current spinner choices passed as extras.
 * tip, read once from the intent, picks the exam or pre-exam endpoints for every call.
 */
package rs.edu.cyranex.estudent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

public class StudentPrijavaListaActivity extends ScaledAppCompatActivity {

    public static final String EXTRA_TIP = "tip";
    /**
     * The detail screen compares against TIP_ISPIT, so any other value acts as pre-exam there.
     */
    public static final String TIP_ISPIT = "ispit";
    public static final String TIP_PREDISPITNE = "predispitne";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * tipovi and brojevi hold the data behind the two spinners, index for index; they are replaced
     * only on the main thread, together with their spinner adapter.
     */
    private final List<MobileApi.PrijavaRokTip> tipovi = new ArrayList<>();
    private final List<MobileApi.PrijavaBrojRoka> brojevi = new ArrayList<>();
    /**
     * rows.get(i) describes predmetAdapter item i; addRow keeps the two in step.
     */
    private final List<Row> rows = new ArrayList<>();

    private Spinner spinnerTip;
    private Spinner spinnerBroj;
    private TextView tvStatus;
    private ArrayAdapter<String> predmetAdapter;

    private String tip;
    /**
     * Blocks overlapping number loads. A type selected while a load runs is loaded when that load
     * ends. The flag is only read and written on the main thread.
     */
    private boolean loadingBrojevi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SessionManager.isLoggedIn() || !"STUDENT".equals(SessionManager.getRole())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        tip = getIntent().getStringExtra(EXTRA_TIP);
        // With no extra, the screen runs in exam mode.
        if (tip == null) tip = TIP_ISPIT;

        setContentView(R.layout.activity_student_prijava_lista);
        setTitle(TIP_ISPIT.equals(tip) ? "Prijava ispita" : "Predispitne obaveze");
        ApiClient.ensureInit(this);
        TextView tvNaslov = findViewById(R.id.tvNaslov);
        tvNaslov.setText(TIP_ISPIT.equals(tip) ? "Prijava ispita" : "Prijava predispitnih obaveza");
        TextView tvLabelRoka = findViewById(R.id.tvLabelNazivRoka);
        tvLabelRoka.setText(TIP_ISPIT.equals(tip) ? "Ispitni rok" : "Naziv roka");

        spinnerTip = findViewById(R.id.spinnerTipRoka);
        spinnerBroj = findViewById(R.id.spinnerBrojRoka);
        tvStatus = findViewById(R.id.tvStatus);
        ListView listPredmeti = findViewById(R.id.listPredmeti);

        // A mutable ArrayList backs the adapter so clear and addAll can change it later.
        predmetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listPredmeti.setAdapter(predmetAdapter);

        // A selected type loads its deadline numbers; the bounds check ignores positions that
        // tipovi does not cover.
        spinnerTip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < tipovi.size()) {
                    loadBrojevi(tipovi.get(position).naziv);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerBroj.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A number selection needs a selected type too, because the request uses both the
                // type name and the number.
                if (position >= 0 && position < brojevi.size()
                        && spinnerTip.getSelectedItemPosition() >= 0) {
                    String naziv = tipovi.get(spinnerTip.getSelectedItemPosition()).naziv;
                    loadPredmeti(naziv, brojevi.get(position).brojRoka);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Header, "(nema)", request and approved rows are ignored; only a MOZE row with an item
        // opens the detail screen.
        listPredmeti.setOnItemClickListener((p, v, pos, id) -> {
            if (pos < 0 || pos >= rows.size()) return;
            Row row = rows.get(pos);
            if (row.kind != RowKind.MOZE || row.item == null) return;
            MobileApi.PrijavaPredmetItem it = row.item;
            Intent i = new Intent(this, StudentPrijavaDetaljActivity.class);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_TIP, tip);
            // The deadline name and number come from the current spinner selections, not from the
            // item.
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_TIP_ROKA,
                    tipovi.get(spinnerTip.getSelectedItemPosition()).naziv);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_BROJ_ROKA,
                    brojevi.get(spinnerBroj.getSelectedItemPosition()).brojRoka);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_PREDMET_ID, it.predmetId);
            // Null ids and counts are sent as 0; the detail screen turns 0 back into null when it
            // submits.
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_RI_ID, it.riId != null ? it.riId : 0);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_KOL_ID, it.kolId != null ? it.kolId : 0);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_SIFRA, it.predmetSifra);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_NAZIV, it.predmetNaziv);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_DATUM, it.datum);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_DAN, it.dan);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_TERMIN, it.termin);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_KABINET, it.kabinet);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_NAST_IME, it.nastavnikIme);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_NAST_PREZIME, it.nastavnikPrezime);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_NAST_TITULA, it.nastavnikTitula);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_NAPOMENA, it.napomena);
            i.putExtra(StudentPrijavaDetaljActivity.EXTRA_BROJ_KOLOKVIJUMA,
                    it.brojKolokvijuma != null ? it.brojKolokvijuma : 0);
            startActivity(i);
        });

        // Starts the chain; the later steps follow from spinner selections.
        loadTipovi();
    }

    /**
     * Shows a loading status, fetches the deadline types, and on success replaces tipovi and the
     * spinner adapter together. An empty reply shows "Nema aktivnih rokova". On error only the
     * status changes and any earlier types stay.
     */
    private void loadTipovi() {
        tvStatus.setText("Učitavam rokove…");
        new Thread(() -> {
            try {
                List<MobileApi.PrijavaRokTip> list = TIP_ISPIT.equals(tip)
                        ? MobileApi.studentIspitiTipoviRokova()
                        : MobileApi.studentPredispitneTipoviRokova();
                main.post(() -> {
                    tipovi.clear();
                    tipovi.addAll(list);
                    List<String> names = new ArrayList<>();
                    for (MobileApi.PrijavaRokTip t : tipovi) {
                        names.add(t.naziv != null ? t.naziv : "");
                    }
                    // A null name is shown as an empty entry so names keeps the same size and
                    // order as tipovi.
                    spinnerTip.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
                    tvStatus.setText(names.isEmpty() ? "Nema aktivnih rokova" : "");
                });
            } catch (Exception e) {
                main.post(() -> tvStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška"));
            }
        }).start();
    }

    private void loadBrojevi(String tipNaziv) {
        // Null or empty names are ignored, and so is any call made while a load is running. The
        // selection skipped this way is picked up when that load ends.
        if (tipNaziv == null || tipNaziv.isEmpty() || loadingBrojevi) return;
        loadingBrojevi = true;
        tvStatus.setText("Učitavam brojeve rokova…");
        // Rows of the previous choice go at once, so a tap cannot pair them with the new one.
        rows.clear();
        predmetAdapter.clear();
        // The network call runs off the main thread; tipNaziv is captured so the reply can be
        // checked against the current selection.
        new Thread(() -> {
            try {
                List<MobileApi.PrijavaBrojRoka> list = TIP_ISPIT.equals(tip)
                        ? MobileApi.studentIspitiBrojeviRokova(tipNaziv)
                        : MobileApi.studentPredispitneBrojeviRokova(tipNaziv);
                main.post(() -> {
                    // The flag is cleared before the re-check so the recursive call below is not
                    // blocked by it.
                    loadingBrojevi = false;
                    // A type chosen while this load ran is loaded now, in place of these numbers.
                    int sel = spinnerTip.getSelectedItemPosition();
                    // If a load started for type "A" and the user then chose "B", the position now
                    // names "B": the numbers for "A" are dropped and "B" is loaded instead.
                    if (sel >= 0 && sel < tipovi.size() && !tipNaziv.equals(tipovi.get(sel).naziv)) {
                        loadBrojevi(tipovi.get(sel).naziv);
                        return;
                    }
                    brojevi.clear();
                    brojevi.addAll(list);
                    List<String> nums = new ArrayList<>();
                    for (MobileApi.PrijavaBrojRoka b : brojevi) {
                        // An entry shows its number, or its name when the number is null or empty;
                        // the request still sends brojRoka from brojevi.
                        nums.add(b.brojRoka != null && !b.brojRoka.isEmpty() ? b.brojRoka : (b.naziv != null ? b.naziv : ""));
                    }
                    spinnerBroj.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, nums));
                    // The subject list is cleared again because the number list under it has just
                    // been replaced.
                    rows.clear();
                    predmetAdapter.clear();
                    predmetAdapter.notifyDataSetChanged();
                    tvStatus.setText(nums.isEmpty()
                            ? "Nema otvorenog broja roka za izabrani naziv"
                            : "");
                });
            } catch (Exception e) {
                // On failure the flag is still cleared so later selections can load; a type chosen
                // during this load is not loaded here.
                main.post(() -> {
                    loadingBrojevi = false;
                    tvStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška");
                });
            }
        }).start();
    }

    /**
     * Not guarded against overlap: several requests may run at once, and the check in the reply
     * drops those that no longer match the spinners.
     */
    private void loadPredmeti(String tipNaziv, String brojRoka) {
        tvStatus.setText("Učitavam predmete…");
        rows.clear();
        predmetAdapter.clear();
        new Thread(() -> {
            try {
                MobileApi.PrijavaPredmetiResult res = TIP_ISPIT.equals(tip)
                        ? MobileApi.studentIspitiPredmeti(tipNaziv, brojRoka)
                        : MobileApi.studentPredispitnePredmeti(tipNaziv, brojRoka);
                main.post(() -> {
                    // A reply for a type or number no longer selected is dropped.
                    int t = spinnerTip.getSelectedItemPosition(), b = spinnerBroj.getSelectedItemPosition();
                    // A reply is applied only if both spinners still show the pair it was
                    // requested for; for example, a reply for number "1" is ignored once "2" is
                    // selected.
                    if (t < 0 || b < 0 || b >= brojevi.size() || !Objects.equals(tipNaziv, tipovi.get(t).naziv)
                            || !Objects.equals(brojRoka, brojevi.get(b).brojRoka)) {
                        return;
                    }
                    rows.clear();
                    List<String> lines = new ArrayList<>();

                    // Three sections, each starting with a HEADER row. An empty or null section
                    // gets a "(nema)" row, also of kind HEADER, so it cannot be tapped.
                    addRow(lines, "— Za prijavu —", RowKind.HEADER, null);
                    if (res.zaPrijavu != null && !res.zaPrijavu.isEmpty()) {
                        for (MobileApi.PrijavaPredmetItem it : res.zaPrijavu) {
                            addRow(lines, formatPredmet(it), RowKind.MOZE, it);
                        }
                    } else {
                        addRow(lines, "(nema)", RowKind.HEADER, null);
                    }

                    addRow(lines, "— Podneti zahtevi —", RowKind.HEADER, null);
                    if (res.zahtevi != null && !res.zahtevi.isEmpty()) {
                        for (MobileApi.PrijavaPredmetItem it : res.zahtevi) {
                            // Items with a submitted request are listed as ZAHTEV and cannot be
                            // opened.
                            addRow(lines, formatPredmet(it), RowKind.ZAHTEV, it);
                        }
                    } else {
                        addRow(lines, "(nema)", RowKind.HEADER, null);
                    }

                    addRow(lines, "— Odobreno / prijavljeno —", RowKind.HEADER, null);
                    if (res.prijavljeni != null && !res.prijavljeni.isEmpty()) {
                        for (MobileApi.PrijavaPredmetItem it : res.prijavljeni) {
                            // Items already approved or registered are listed as PRIJAVLJEN and
                            // cannot be opened.
                            addRow(lines, formatPredmet(it), RowKind.PRIJAVLJEN, it);
                        }
                    } else {
                        addRow(lines, "(nema)", RowKind.HEADER, null);
                    }

                    predmetAdapter.clear();
                    predmetAdapter.addAll(lines);
                    predmetAdapter.notifyDataSetChanged();

                    // Null sections count as zero.
                    int nZaP = res.zaPrijavu != null ? res.zaPrijavu.size() : 0;
                    int nZ = res.zahtevi != null ? res.zahtevi.size() : 0;
                    int nP = res.prijavljeni != null ? res.prijavljeni.size() : 0;
                    // The server message is shown only when all three sections are empty.
                    // Otherwise counts are shown, e.g. 2, 1 and 0 give "Za prijavu: 2 · zahtevi: 1
                    // · odobreno: 0".
                    if (nZaP + nZ + nP == 0 && res.poruka != null && !res.poruka.isEmpty()) {
                        tvStatus.setText(res.poruka);
                    } else {
                        tvStatus.setText("Za prijavu: " + nZaP + " · zahtevi: " + nZ + " · odobreno: " + nP);
                    }
                });
            } catch (Exception e) {
                // On error the list stays empty, since it was cleared before the request.
                main.post(() -> tvStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška"));
            }
        }).start();
    }

    /**
     * The kind decides whether a tapped row can open the detail screen; only MOZE can.
     */
    private enum RowKind { HEADER, MOZE, ZAHTEV, PRIJAVLJEN }

    /**
     * One list entry: its kind, shown text, and the item behind it, which is null for header rows.
     */
    private static final class Row {
        final RowKind kind;
        final String label;
        final MobileApi.PrijavaPredmetItem item;

        Row(RowKind kind, String label, MobileApi.PrijavaPredmetItem item) {
            this.kind = kind;
            this.label = label;
            this.item = item;
        }
    }

    /**
     * Appends to lines and rows together so their indices stay aligned.
     */
    private void addRow(List<String> lines, String label, RowKind kind, MobileApi.PrijavaPredmetItem item) {
        lines.add(label);
        rows.add(new Row(kind, label, item));
    }

    /**
     * Builds the row text "code — name". In pre-exam mode it adds a line with the colloquium
     * and/or note: count 2 and note "x" give "Kolokvijum 2 · x", while a note alone gives just
     * "x". The date is added last, and the term appears only when a date is present.
     */
    private String formatPredmet(MobileApi.PrijavaPredmetItem it) {
        StringBuilder sb = new StringBuilder();
        sb.append(it.predmetSifra != null ? it.predmetSifra : "")
                .append(" — ")
                .append(it.predmetNaziv != null ? it.predmetNaziv : "");
        if (TIP_PREDISPITNE.equals(tip)) {
            if (it.brojKolokvijuma != null && it.brojKolokvijuma > 0) {
                sb.append("\nKolokvijum ").append(it.brojKolokvijuma);
            }
            if (it.napomena != null && !it.napomena.trim().isEmpty()) {
                sb.append(it.brojKolokvijuma != null && it.brojKolokvijuma > 0 ? " · " : "\n")
                        .append(it.napomena.trim());
            }
        }
        if (it.datum != null) {
            sb.append("\n").append(it.datum);
            if (it.termin != null) sb.append(" · ").append(it.termin);
        }
        return sb.toString();
    }
}
