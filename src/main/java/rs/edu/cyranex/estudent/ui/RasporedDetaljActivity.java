/*
 * Shows the details of one scheduled exam or colloquium and the students registered for it. The
 * mode extra chooses the endpoint, title and columns, and the id extra must be positive or nothing
 * is fetched. The adapter is created up front over a shared list. The main-thread callback clears
 * and refills that list and then notifies the adapter, so rows appear without a new adapter being
 * built.
 */
package rs.edu.cyranex.estudent.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

public class RasporedDetaljActivity extends ScaledAppCompatActivity {

    /**
     * Intent extra keys: callers put the mode string and an int id under these.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_ID = "id";

    /**
     * Adapter over studenti; the list object is never replaced, only its contents change.
     */
    private StudentAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<MobileApi.StudentPrijavaItem> studenti = new ArrayList<>();

    /**
     * Set once in onCreate from the mode extra, and passed to the adapter, which keeps its own
     * copy.
     */
    private boolean kolokvijum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raspored_detalj);
        ApiClient.ensureInit(this);

        String mode = getIntent().getStringExtra(EXTRA_MODE);
        // A missing id yields -1, which the check below rejects.
        int id = getIntent().getIntExtra(EXTRA_ID, -1);
        // Only the exact value MODE_KOLOKVIJUMI selects the colloquium endpoint and columns.
        // Anything else, including null, is treated as an exam.
        kolokvijum = RasporedListaActivity.MODE_KOLOKVIJUMI.equals(mode);
        setTitle(kolokvijum ? "Detalji predispitne" : "Detalji ispita");

        TextView tvHeader = findViewById(R.id.tvHeader);
        TextView tvMeta = findViewById(R.id.tvMeta);
        TextView tvBroj = findViewById(R.id.tvBroj);
        TextView tvStatus = findViewById(R.id.tvStatus);
        ListView listView = findViewById(R.id.listStudenti);
        findViewById(R.id.btnNazad).setOnClickListener(v -> finish());
        // Attached before the id check, so the list view has an empty adapter even when no request
        // is made.
        adapter = new StudentAdapter(this, studenti, kolokvijum);
        listView.setAdapter(adapter);

        // Zero and negative ids, including the -1 default, stop here with a message and no network
        // call.
        if (id <= 0) {
            tvStatus.setText("Nedostaje ID");
            return;
        }

        new Thread(() -> {
            try {
                MobileApi.RasporedDetaljResult res = kolokvijum
                        ? MobileApi.detaljKolokvijuma(id)
                        : MobileApi.detaljIspita(id);
                main.post(() -> {
                    if (!res.ok) {
                        tvStatus.setText(res.poruka != null ? res.poruka : "Greška");
                        return;
                    }
                    tvStatus.setText("");
                    // Code and name are joined by a space and trimmed, so one missing part leaves
                    // no stray space; both missing gives empty text.
                    tvHeader.setText(((res.header.predmetSifra != null ? res.header.predmetSifra : "")
                            + " " + (res.header.predmetNaziv != null ? res.header.predmetNaziv : "")).trim());
                    StringBuilder sb = new StringBuilder();
                    // Prvi red: datum, dan (samo ispiti), termin/vreme, kabinet, lokacija
                    if (res.header.datum != null && !res.header.datum.isEmpty()) {
                        sb.append(res.header.datum);
                    }
                    // The weekday is added only for exams; colloquium headers leave it out even
                    // when the field is present.
                    if (!kolokvijum) {
                        if (res.header.dan != null && !res.header.dan.isEmpty()) {
                            // Each part gets a " · " prefix only when something comes before it,
                            // so the line never starts with a separator. For example, a date and
                            // termin with no day, plus kabinet "12", gives "date · termin · kab.
                            // 12".
                            if (sb.length() > 0) {
                                sb.append(" · ");
                            }
                            sb.append(res.header.dan);
                        }
                    }
                    // Colloquia carry their time in vreme and exams in termin; either one fills
                    // the same slot.
                    String termin = kolokvijum ? res.header.vreme : res.header.termin;
                    if (termin != null && !termin.isEmpty()) {
                        if (sb.length() > 0) {
                            sb.append(" · ");
                        }
                        sb.append(termin);
                    }
                    if (res.header.kabinet != null && !res.header.kabinet.isEmpty()) {
                        if (sb.length() > 0) {
                            sb.append(" · ");
                        }
                        sb.append("kab. ").append(res.header.kabinet);
                    }
                    if (res.header.lokacija != null && !res.header.lokacija.isEmpty()) {
                        if (sb.length() > 0) {
                            sb.append(" · ");
                        }
                        sb.append(res.header.lokacija);
                    }
                    // The note goes on its own line after a newline, unless nothing comes before
                    // it.
                    if (res.header.napomena != null && !res.header.napomena.isEmpty()) {
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(res.header.napomena);
                    }
                    tvMeta.setText(sb.toString());
                    // The count comes from the server's broj, not from the size of the student
                    // list.
                    tvBroj.setText("Prijavljeno studenata: " + res.broj);
                    // Clear and addAll change the very list the adapter holds, and
                    // notifyDataSetChanged makes the ListView redraw it.
                    studenti.clear();
                    studenti.addAll(res.studenti);
                    adapter.notifyDataSetChanged();
                    // With no students the header details still show; only the status text
                    // changes.
                    if (studenti.isEmpty()) {
                        tvStatus.setText("Nema prijavljenih studenata.");
                    }
                });
            } catch (Exception ex) {
                main.post(() -> tvStatus.setText(ex.getMessage() != null ? ex.getMessage() : "Greška"));
            }
        }).start();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(0, 0);
    }

    /**
     * Static, so it holds no implicit reference to the activity. It renders each registered
     * student as one row, numbered by position.
     */
    private static class StudentAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<MobileApi.StudentPrijavaItem> data;
        private final boolean kolokvijum;

        StudentAdapter(Context ctx, List<MobileApi.StudentPrijavaItem> items, boolean kolokvijum) {
            this.inflater = LayoutInflater.from(ctx);
            // Keeps the caller's list rather than a copy, so the activity's later changes show
            // after notifyDataSetChanged.
            this.data = items;
            this.kolokvijum = kolokvijum;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids do not stay with a student when the data
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused and only new rows are inflated. Every field is set
            // below, so no stale values survive recycling.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_student_red, parent, false);
            }
            MobileApi.StudentPrijavaItem it = data.get(position);
            TextView tvRb = convertView.findViewById(R.id.tvRb);
            TextView tvIndeks = convertView.findViewById(R.id.tvIndeks);
            TextView tvPrezime = convertView.findViewById(R.id.tvPrezime);
            TextView tvIme = convertView.findViewById(R.id.tvIme);
            TextView tvSmer = convertView.findViewById(R.id.tvSmer);
            TextView tvStatus = convertView.findViewById(R.id.tvStatusStudent);
            TextView tvIzasao = convertView.findViewById(R.id.tvIzasao);

            // The row number is one-based: position 0 shows "1".
            tvRb.setText(String.valueOf(position + 1));
            tvIndeks.setText(it.brojIndeksa != null ? it.brojIndeksa : "");
            tvPrezime.setText(it.prezime != null ? it.prezime : "");
            tvIme.setText(it.ime != null ? it.ime : "");
            tvSmer.setText(it.smer != null ? it.smer : "");
            tvStatus.setText(it.status != null ? it.status : "");

            // The izasao column is blank for colloquia. For exams a null izasao is also blank;
            // otherwise its String.valueOf text is shown.
            if (kolokvijum) {
                tvIzasao.setText("");
            } else {
                tvIzasao.setText(it.izasao != null ? String.valueOf(it.izasao) : "");
            }
            return convertView;
        }
    }
}
