/*
 * Drives a teacher's attendance screen made of two pages in a ViewPager2. The first page has
 * school-year and subject spinners, a lesson-type choice, manual index entry and buttons. The
 * second page lists today's students as checkboxes grouped by lesson number. Loading runs as a
 * chain: loadGodine fills the years, picking a year runs loadPredmeti, and that runs
 * loadStudentiLista. Each network call runs on its own thread and posts results back through the
 * main-thread handler, where request counters drop stale replies. Toggling a checkbox records or
 * deletes attendance on the server, and the updatingChecks flag stops checkbox changes made by the
 * code from sending new requests.
 */
package rs.edu.cyranex.estudent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

/** Tabovi: unos prisustva + studenti sa čekiranjem danas. */
public class EvidencijaUnosActivity extends ScaledAppCompatActivity {

    /**
     * Every background thread hands its UI work to this handler, because views may only be touched
     * on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Spinner spinnerGodina;
    private Spinner spinnerPredmet;
    private TextView tvDatum;
    private TextView tvStatus;
    private EditText etIndeks;
    private RadioButton rbPredavanja;

    private TextView tvListaStatus;
    private LinearLayout llStudenti;

    /**
     * Positions in these lists match the spinner adapters index for index, which selectedGodina
     * and selectedPredmet rely on when turning a spinner position into an item.
     */
    private final List<MobileApi.GodinaItem> godine = new ArrayList<>();
    private final List<MobileApi.PredmetItem> predmeti = new ArrayList<>();
    /**
     * Checkbox listeners capture positions in this list, so it is only replaced as a whole and
     * then re-rendered, never reordered in place.
     */
    private final List<MobileApi.StudentPrisustvoItem> studentiLista = new ArrayList<>();

    /**
     * Together with loadingPredmeti, records which year's subject request is in flight so a
     * repeated request for the same year can be skipped.
     */
    private String loadingGodina;
    private boolean loadingPredmeti;
    /**
     * Each counter is bumped per request and captured by its thread, and a reply is applied only
     * if the counter still matches. For example, picking year A gets seq 1 and year B gets seq 2;
     * if A answers last, 1 != 2 and its reply is dropped.
     */
    private int predmeteReqSeq;
    private int studentiReqSeq;
    /**
     * Set while the code itself changes checkboxes; listeners return early while it is true, so
     * those changes never reach the server.
     */
    private boolean updatingChecks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anyone not logged in or whose role is not NASTAVNIK is sent to login. The return skips
        // all view setup, which is why onResume checks spinnerPredmet for null.
        if (!SessionManager.isLoggedIn() || !"NASTAVNIK".equals(SessionManager.getRole())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_evidencija_unos);
        setTitle("Unos prisustva");
        ApiClient.ensureInit(this);

        ViewPager2 pager = findViewById(R.id.viewPager);
        LayoutInflater inf = LayoutInflater.from(this);
        // Both pages are inflated once, with the pager as parent only for layout params and not
        // attached; the adapter later hands out these same instances.
        View tabUnos = inf.inflate(R.layout.tab_unos_prisustva, pager, false);
        View tabStudenti = inf.inflate(R.layout.tab_studenti_danas, pager, false);

        spinnerGodina = tabUnos.findViewById(R.id.spinnerGodina);
        spinnerPredmet = tabUnos.findViewById(R.id.spinnerPredmet);
        tvDatum = tabUnos.findViewById(R.id.tvDatum);
        tvStatus = tabUnos.findViewById(R.id.tvStatus);
        etIndeks = tabUnos.findViewById(R.id.etIndeks);
        rbPredavanja = tabUnos.findViewById(R.id.rbPredavanja);
        Button btnSacuvaj = tabUnos.findViewById(R.id.btnSacuvaj);
        Button btnSkeniraj = tabUnos.findViewById(R.id.btnSkeniraj);
        Button btnPrikaz = tabUnos.findViewById(R.id.btnPrikaz);
        RadioGroup rgTip = tabUnos.findViewById(R.id.rgTip);

        tvListaStatus = tabStudenti.findViewById(R.id.tvListaStatus);
        llStudenti = tabStudenti.findViewById(R.id.llStudenti);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // The mediator gives page 0 and page 1 their fixed tab titles.
        pager.setAdapter(new EvidencijaPagerAdapter(tabUnos, tabStudenti));
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
            if (position == 0) tab.setText("Unos i opcije");
            else tab.setText("Studenti danas");
        }).attach();

        tvStatus.setText("Učitavam godine…");
        // The reply is posted to the main queue, so it runs only after onCreate returns, by which
        // time the spinner listeners below are attached.
        loadGodine();

        spinnerGodina.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Guards against a spinner position outside the year list before indexing it.
                if (position >= 0 && position < godine.size()) {
                    loadPredmeti(godine.get(position).naziv);
                }
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        spinnerPredmet.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Changing the subject or the lesson type reloads the list, since the server list
                // depends on both.
                loadStudentiLista();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        rgTip.setOnCheckedChangeListener((group, checkedId) -> loadStudentiLista());

        btnSacuvaj.setOnClickListener(v -> sacuvaj());
        btnSkeniraj.setOnClickListener(v -> otvoriSken());
        btnPrikaz.setOnClickListener(v -> otvoriPrikaz());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list on return to this screen, for example after scanning. A spinner with
        // nothing selected reports -1 and is skipped.
        if (spinnerPredmet != null && spinnerPredmet.getSelectedItemPosition() >= 0) {
            loadStudentiLista();
        }
    }

    private void loadGodine() {
        new Thread(() -> {
            try {
                // Runs off the main thread because the network call blocks.
                MobileApi.GodineResult res = MobileApi.godineUpisa();
                main.post(() -> {
                    godine.clear();
                    godine.addAll(res.items);
                    // Shows the server's date text, or the word danas when none is sent.
                    tvDatum.setText(res.danas != null ? res.danas : "danas");
                    List<String> labels = new ArrayList<>();
                    for (MobileApi.GodinaItem g : godine) labels.add(g.naziv != null ? g.naziv : "");
                    spinnerGodina.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
                    if (labels.isEmpty()) {
                        tvStatus.setText("Nema školskih godina.");
                        return;
                    }
                    // Preselects the year stored in the session and falls back to index 0 when it
                    // is absent or not found. setSelection then fires the listener, which loads
                    // subjects.
                    String pref = SessionManager.getSkolskaGodina();
                    int idx = 0;
                    if (pref != null) {
                        for (int i = 0; i < godine.size(); i++) {
                            if (pref.equals(godine.get(i).naziv)) {
                                idx = i;
                                break;
                            }
                        }
                    }
                    spinnerGodina.setSelection(idx);
                    tvStatus.setText("");
                });
            } catch (Exception e) {
                // Errors show the exception message, or a generic text when it has none.
                main.post(() -> tvStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška"));
            }
        }).start();
    }

    private void loadPredmeti(String godina) {
        // A null or empty year name is ignored.
        if (godina == null || godina.isEmpty()) return;
        // Skips a second request for the year already loading. A different year goes ahead, and
        // its higher sequence number makes the earlier reply stale.
        if (loadingPredmeti && godina.equals(loadingGodina)) return;

        loadingPredmeti = true;
        loadingGodina = godina;
        final int reqSeq = ++predmeteReqSeq;
        tvStatus.setText("Učitavam predmete…");
        new Thread(() -> {
            try {
                List<MobileApi.PredmetItem> list = MobileApi.poveravanja(godina);
                main.post(() -> {
                    // The stale check comes before clearing loadingPredmeti, so an old reply
                    // cannot clear the flag owned by the newer request.
                    if (reqSeq != predmeteReqSeq) return;
                    loadingPredmeti = false;
                    predmeti.clear();
                    predmeti.addAll(list);
                    List<String> labels = new ArrayList<>();
                    for (MobileApi.PredmetItem p : predmeti) {
                        String sifra = p.predmetSifra != null ? p.predmetSifra : "";
                        String naziv = p.predmetNaziv != null ? p.predmetNaziv : "";
                        String godLabel = p.skolskaGodina != null && !p.skolskaGodina.isEmpty()
                                ? " [" + p.skolskaGodina + "]" : "";
                        // Label is code, then an optional name, then an optional year in brackets.
                        // For example, code MAT1, name Analiza and year G1 give "MAT1 — Analiza
                        // [G1]"; an empty name gives "MAT1 [G1]".
                        labels.add(sifra + (naziv.isEmpty() ? "" : " — " + naziv) + godLabel);
                    }
                    // A fresh adapter resets the subject selection. The list load below may also
                    // be triggered by the selection listener, and the request counter makes sure
                    // only the last reply renders.
                    spinnerPredmet.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
                    if (labels.isEmpty()) {
                        tvStatus.setText("Nema poverenih predmeta za nastavnika / " + godina);
                        clearStudentiLista("Nema predmeta.");
                    } else {
                        tvStatus.setText("Predmeta: " + labels.size());
                        loadStudentiLista();
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (reqSeq != predmeteReqSeq) return;
                    loadingPredmeti = false;
                    tvStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška");
                });
            }
        }).start();
    }

    private void loadStudentiLista() {
        String godina = selectedGodina();
        MobileApi.PredmetItem p = selectedPredmet();
        // Both a year and a subject code are required; without them the list is cleared and a
        // prompt is shown instead of making a request.
        if (godina == null || godina.isEmpty() || p == null || p.predmetSifra == null || p.predmetSifra.isEmpty()) {
            clearStudentiLista("Izaberite predmet da se učita lista.");
            return;
        }
        // Lesson type and subject code are read here on the main thread so the background thread
        // never touches views.
        final int reqSeq = ++studentiReqSeq;
        tvListaStatus.setText("Učitavam studente…");
        final String tip = tipNastave();
        final String sifra = p.predmetSifra;
        new Thread(() -> {
            try {
                MobileApi.StudentiPrisustvoResult res =
                        MobileApi.listaStudenataZaPrisustvo(godina, sifra, tip);
                main.post(() -> {
                    // Drops replies superseded by a later list request.
                    if (reqSeq != studentiReqSeq) return;
                    studentiLista.clear();
                    studentiLista.addAll(res.items);
                    renderStudentiCheckboxes();
                    // The present count comes from the prisutan flag of each item in the loaded
                    // list.
                    int prisutnih = 0;
                    for (MobileApi.StudentPrisustvoItem s : studentiLista) {
                        if (s.prisutan) prisutnih++;
                    }
                    tvListaStatus.setText("Studenata: " + studentiLista.size()
                            + " · prisutnih danas: " + prisutnih
                            + (res.datum != null ? " (" + res.datum + ")" : ""));
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (reqSeq != studentiReqSeq) return;
                    clearStudentiLista(e.getMessage() != null ? e.getMessage() : "Greška liste");
                });
            }
        }).start();
    }

    private void clearStudentiLista(String msg) {
        studentiLista.clear();
        llStudenti.removeAllViews();
        tvListaStatus.setText(msg != null ? msg : "");
    }

    /**
     * Groups students by lesson number in a TreeMap so headers come out in ascending order. A null
     * or non-positive number falls under lesson 1. For example, values 3, null, 1 and 3 give
     * lesson 1 with two students and lesson 3 with two.
     */
    private void renderStudentiCheckboxes() {
        updatingChecks = true;
        llStudenti.removeAllViews();
        // grupa po času
        Map<Integer, List<MobileApi.StudentPrisustvoItem>> byCas = new TreeMap<>();
        for (MobileApi.StudentPrisustvoItem s : studentiLista) {
            int cas = s.cas != null && s.cas > 0 ? s.cas : 1;
            List<MobileApi.StudentPrisustvoItem> g = byCas.get(cas);
            if (g == null) {
                g = new ArrayList<>();
                byCas.put(cas, g);
            }
            g.add(s);
        }
        // The flag is reset before this early return; otherwise every later checkbox tap would be
        // ignored.
        if (byCas.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("Nema studenata.");
            tv.setPadding(8, 16, 8, 16);
            llStudenti.addView(tv);
            updatingChecks = false;
            return;
        }
        for (Map.Entry<Integer, List<MobileApi.StudentPrisustvoItem>> e : byCas.entrySet()) {
            TextView hdr = new TextView(this);
            hdr.setText("— Čas " + e.getKey() + " (" + e.getValue().size() + " studenata) —");
            hdr.setTypeface(null, android.graphics.Typeface.BOLD);
            hdr.setTextSize(14);
            hdr.setTextColor(0xFF222222);
            hdr.setBackgroundColor(0xFFE8EEF4);
            hdr.setPadding(12, 12, 12, 12);
            llStudenti.addView(hdr);
            for (int i = 0; i < e.getValue().size(); i++) {
                final MobileApi.StudentPrisustvoItem s = e.getValue().get(i);
                CheckBox cb = new CheckBox(this);
                String label = (s.brojIndeksa != null ? s.brojIndeksa : "?")
                        + "  " + (s.prezime != null ? s.prezime : "")
                        + " " + (s.ime != null ? s.ime : "");
                cb.setText(label.trim());
                cb.setChecked(s.prisutan);
                cb.setTextSize(15);
                cb.setPadding(8, 10, 8, 10);
                // Stores the position in the flat list rather than within the group, because
                // togglePrisustvo looks the student up in studentiLista.
                final int indexInFull = studentiLista.indexOf(s);
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (updatingChecks) return;
                    togglePrisustvo(indexInFull, isChecked, buttonView);
                });
                llStudenti.addView(cb);
            }
        }
        updatingChecks = false;
    }

    private void togglePrisustvo(int index, boolean prisutan, CompoundButton cb) {
        // An out-of-range index, for example after the list was cleared, is ignored.
        if (index < 0 || index >= studentiLista.size()) return;
        final MobileApi.StudentPrisustvoItem s = studentiLista.get(index);
        final String godina = selectedGodina();
        final MobileApi.PredmetItem p = selectedPredmet();
        if (godina == null || p == null) return;
        // The checkbox is disabled while the request runs, so the same student cannot be toggled
        // twice at once.
        cb.setEnabled(false);
        tvListaStatus.setText(prisutan ? "Beleži prisustvo…" : "Uklanja prisustvo…");
        final String tip = tipNastave();
        final String sifra = p.predmetSifra;
        final String indeks = s.brojIndeksa;
        // Index and record id are captured before the thread starts, because the item is updated
        // later on the main thread.
        final Integer zapId = s.prisustvoId;
        new Thread(() -> {
            try {
                // Checking inserts a record. Unchecking deletes by stored id when it is positive.
                // Unchecking without an id makes no server call and reloads the list to get the
                // server's state.
                if (prisutan) {
                    MobileApi.UnosResult res = MobileApi.unosPrisustva(godina, sifra, indeks, tip);
                    main.post(() -> {
                        cb.setEnabled(true);
                        if (!res.ok) {
                            // The revert runs under the flag, so undoing the tick does not start
                            // another toggle.
                            updatingChecks = true;
                            cb.setChecked(false);
                            updatingChecks = false;
                            tvListaStatus.setText(res.poruka != null ? res.poruka : "Greška");
                            return;
                        }
                        s.prisutan = true;
                        // The new record id is kept so a later uncheck can delete exactly this
                        // record.
                        s.prisustvoId = res.id;
                        tvListaStatus.setText("Prisutan: " + indeks);
                        Toast.makeText(this, "Prisutan: " + indeks, Toast.LENGTH_SHORT).show();
                    });
                } else if (zapId != null && zapId > 0) {
                    MobileApi.UnosResult res = MobileApi.obrisiPrisustvo(zapId);
                    main.post(() -> {
                        cb.setEnabled(true);
                        if (!res.ok) {
                            updatingChecks = true;
                            cb.setChecked(true);
                            updatingChecks = false;
                            tvListaStatus.setText(res.poruka != null ? res.poruka : "Greška");
                            return;
                        }
                        s.prisutan = false;
                        s.prisustvoId = null;
                        tvListaStatus.setText("Uklonjen: " + indeks);
                        Toast.makeText(this, "Uklonjen: " + indeks, Toast.LENGTH_SHORT).show();
                    });
                } else {
                    // No record id is known locally, so the list is reloaded instead of calling
                    // delete.
                    main.post(() -> {
                        cb.setEnabled(true);
                        s.prisutan = false;
                        loadStudentiLista();
                    });
                }
            } catch (Exception e) {
                main.post(() -> {
                    cb.setEnabled(true);
                    updatingChecks = true;
                    // On an exception the checkbox returns to its state before the tap, which is
                    // the opposite of the requested value.
                    cb.setChecked(!prisutan);
                    updatingChecks = false;
                    tvListaStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška");
                });
            }
        }).start();
    }

    private String selectedGodina() {
        int pos = spinnerGodina.getSelectedItemPosition();
        // Returns null when the spinner position is outside the list, for example -1 before any
        // adapter is set.
        if (pos < 0 || pos >= godine.size()) return null;
        return godine.get(pos).naziv;
    }

    private MobileApi.PredmetItem selectedPredmet() {
        int idx = spinnerPredmet.getSelectedItemPosition();
        if (idx < 0 || idx >= predmeti.size()) return null;
        return predmeti.get(idx);
    }

    private String tipNastave() {
        // Any state other than rbPredavanja checked counts as VEZBE.
        return rbPredavanja.isChecked() ? "PREDAVANJA" : "VEZBE";
    }

    /**
     * Checks that a year and a subject are chosen, showing a toast and returning false if not. On
     * success it stores the choice and lesson type in SessionManager, which sacuvaj then reads
     * back.
     */
    private boolean zapamtiIzbor() {
        String godina = selectedGodina();
        MobileApi.PredmetItem p = selectedPredmet();
        if (godina == null || godina.isEmpty()) {
            Toast.makeText(this, "Izaberite školsku godinu", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (p == null || p.predmetSifra == null || p.predmetSifra.isEmpty()) {
            Toast.makeText(this, "Izaberite predmet", Toast.LENGTH_SHORT).show();
            return false;
        }
        SessionManager.setSelectedPredmet(p.predmetId, p.predmetSifra, p.predmetNaziv,
                godina, tipNastave());
        return true;
    }

    private void sacuvaj() {
        if (!zapamtiIzbor()) return;
        // The index is trimmed, so input made only of spaces is rejected as empty.
        String ix = etIndeks.getText() != null ? etIndeks.getText().toString().trim() : "";
        if (ix.isEmpty()) {
            Toast.makeText(this, "Unesite broj indeksa", Toast.LENGTH_SHORT).show();
            return;
        }
        tvStatus.setText("Čuvam…");
        // Reads back the values zapamtiIzbor stored a moment earlier.
        final String godina = SessionManager.getSelectedSkolskaGodina();
        final String sifra = SessionManager.getSelectedPredmetSifra();
        final String tip = SessionManager.getSelectedPredavanjaVezbe();
        new Thread(() -> {
            try {
                MobileApi.UnosResult res = MobileApi.unosPrisustva(godina, sifra, ix, tip);
                main.post(() -> {
                    // The server message is preferred; without one the result flag decides between
                    // OK and Greška.
                    tvStatus.setText(res.poruka != null ? res.poruka : (res.ok ? "OK" : "Greška"));
                    if (res.ok) {
                        // On success the field is cleared and the list is reloaded so the new
                        // student shows as present.
                        etIndeks.setText("");
                        Toast.makeText(this, "Sačuvano: " + ix, Toast.LENGTH_SHORT).show();
                        loadStudentiLista();
                    }
                });
            } catch (Exception e) {
                main.post(() -> tvStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška"));
            }
        }).start();
    }

    private void otvoriSken() {
        if (!zapamtiIzbor()) return;
        // The current selection is saved to the session before the scan screen opens.
        startActivity(new Intent(this, ScanPrisustvaActivity.class));
    }

    private void otvoriPrikaz() {
        if (!zapamtiIzbor()) return;
        // Same validation and saving as for scanning, before the attendance view opens.
        startActivity(new Intent(this, PrisustvoPrikazActivity.class));
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Whatever animations are requested, both are replaced with 0, so screen changes run
        // without animation.
        super.overridePendingTransition(0, 0);
    }

    /** ViewPager2 adapter nad statičnim View-ovima. */
    private static class EvidencijaPagerAdapter extends RecyclerView.Adapter<EvidencijaPagerAdapter.VH> {
        /**
         * Holds exactly the two prebuilt pages; the item count and view types come from this
         * array.
         */
        private final View[] views;

        EvidencijaPagerAdapter(View tab0, View tab1) {
            this.views = new View[] { tab0, tab1 };
        }

        @Override public int getItemCount() { return views.length; }

        @Override
        public int getItemViewType(int position) { return position; }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = views[viewType];
            // A view can have only one parent, so a page is detached from any earlier parent
            // before being reused for a new holder.
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            // Pages inflated with the pager as parent may carry another params type, so they get
            // full-size RecyclerView params to fill the page.
            if (v.getLayoutParams() == null || !(v.getLayoutParams() instanceof RecyclerView.LayoutParams)) {
                v.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) { }

        static class VH extends RecyclerView.ViewHolder {
            VH(View v) { super(v); }
        }
    }
}
