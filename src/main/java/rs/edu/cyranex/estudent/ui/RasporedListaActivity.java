/*
 * Shows a list of exam or pre-exam (kolokvijum) schedule entries, chosen by the mode intent extra,
 * which defaults to exams when absent. onCreate wires the views and binds an adapter to the shared
 * items list, then load fetches the matching list on a background thread. The result is posted
 * back to the main thread, where items is refilled and the adapter notified. Each row's details
 * button opens RasporedDetaljActivity with the same mode and that row's id, and screen transitions
 * run without animation.
 */
package rs.edu.cyranex.estudent.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

public class RasporedListaActivity extends ScaledAppCompatActivity {

    public static final String EXTRA_MODE = "mode";
    public static final String MODE_ISPITI = "ispiti";
    public static final String MODE_KOLOKVIJUMI = "kolokvijumi";

    /**
     * Holds the extra, or MODE_ISPITI when none was sent; any other string also behaves like
     * exams, because only equality with MODE_KOLOKVIJUMI is tested.
     */
    private String mode;
    private TextView tvStatus;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The activity and the adapter hold the same list reference; it is changed only inside
     * main-thread callbacks posted by load.
     */
    private final List<MobileApi.RasporedItem> items = new ArrayList<>();
    private RasporedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raspored_lista);
        ApiClient.ensureInit(this);

        mode = getIntent().getStringExtra(EXTRA_MODE);
        if (mode == null) mode = MODE_ISPITI;
        boolean kolokvijum = MODE_KOLOKVIJUMI.equals(mode);

        setTitle(kolokvijum ? "Predispitne obaveze" : "Raspored ispita");

        TextView tvNaslov = findViewById(R.id.tvNaslov);
        tvNaslov.setText(kolokvijum ? "Predispitne obaveze" : "Ispiti");

        tvStatus = findViewById(R.id.tvStatus);
        ListView list = findViewById(R.id.listRaspored);

        findViewById(R.id.btnNazad).setOnClickListener(v -> finish());

        // The adapter keeps a reference to items rather than a copy of its current contents, so
        // load's clear and addAll show up after notifyDataSetChanged.
        adapter = new RasporedAdapter(this, items, kolokvijum);
        list.setAdapter(adapter);

        load();
    }

    private void load() {
        tvStatus.setText("Učitavam…");
        boolean kolokvijum = MODE_KOLOKVIJUMI.equals(mode);
        // The network call stays off the main thread; every touch of the views or of items goes
        // through main.post.
        new Thread(() -> {
            try {
                MobileApi.RasporedListaResult res = kolokvijum
                        ? MobileApi.listaKolokvijuma()
                        : MobileApi.listaIspita();
                main.post(() -> {
                    // Clearing before the ok check means a failed reload empties the list instead
                    // of leaving the old rows visible.
                    items.clear();
                    if (!res.ok) {
                        tvStatus.setText(res.poruka != null ? res.poruka : "Greška");
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    items.addAll(res.items);
                    adapter.notifyDataSetChanged();
                    // With three items the status reads "Ukupno: 3"; an empty successful result
                    // shows "Nema podataka." instead.
                    tvStatus.setText(items.isEmpty() ? "Nema podataka." : "Ukupno: " + items.size());
                });
            } catch (Exception e) {
                // On an exception items and the adapter are left as they were; only the status
                // text changes, falling back to "Greška" when the message is null.
                main.post(() -> tvStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška"));
            }
        }).start();
    }

    /**
     * Forwards the current mode so the detail screen loads the same kind of entry as this list.
     */
    private void openDetalj(int id) {
        Intent i = new Intent(this, RasporedDetaljActivity.class);
        i.putExtra(EXTRA_MODE, mode);
        i.putExtra(RasporedDetaljActivity.EXTRA_ID, id);
        startActivity(i);
    }

    private class RasporedAdapter extends BaseAdapter {
        private final LayoutInflater inf;
        private final List<MobileApi.RasporedItem> data;
        private final boolean kolokvijum;

        RasporedAdapter(Context ctx, List<MobileApi.RasporedItem> data, boolean kolokvijum) {
            this.inf = LayoutInflater.from(ctx);
            this.data = data;
            this.kolokvijum = kolokvijum;
        }

        @Override public int getCount() { return data.size(); }
        @Override public Object getItem(int position) { return data.get(position); }
        /**
         * Uses the server id of the entry, not its position, as the row id.
         */
        @Override public long getItemId(int position) { return data.get(position).id; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; its child views are looked up again on every
            // bind.
            View v = convertView;
            if (v == null) {
                v = inf.inflate(R.layout.item_raspored_red, parent, false);
            }
            MobileApi.RasporedItem it = data.get(position);
            TextView tvSifra = v.findViewById(R.id.tvSifra);
            TextView tvNaziv = v.findViewById(R.id.tvNaziv);
            TextView tvDatum = v.findViewById(R.id.tvDatum);
            TextView tvVreme = v.findViewById(R.id.tvVreme);
            TextView tvBroj = v.findViewById(R.id.tvBroj);
            Button btnDetalji = v.findViewById(R.id.btnDetalji);

            tvSifra.setText(it.predmetSifra != null ? it.predmetSifra : "");
            tvNaziv.setText(it.predmetNaziv != null ? it.predmetNaziv : "");
            tvDatum.setText(it.datum != null ? it.datum : "");
            // The same tvVreme view shows vreme for pre-exam rows and termin for exam rows; null
            // fields show as empty text.
            if (kolokvijum) {
                tvVreme.setText(it.vreme != null ? it.vreme : "");
            } else {
                tvVreme.setText(it.termin != null ? it.termin : "");
            }
            tvBroj.setText(String.valueOf(it.brojStudenata));

            // The listener is set on every bind, so a recycled row opens the item now at its
            // position rather than the one it first showed.
            btnDetalji.setOnClickListener(x -> openDetalj(it.id));
            return v;
        }
    }

    /**
     * The requested animations are ignored and 0, 0 is always passed, so switching screens is not
     * animated.
     */
    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(0, 0);
    }
}
