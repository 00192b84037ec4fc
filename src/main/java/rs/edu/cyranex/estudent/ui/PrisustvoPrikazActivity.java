/*
 * Shows the attendance entries recorded for the subject currently selected in the session. The
 * selected year, code and lecture/exercise type are read once at creation. They feed both the
 * title and a background listaPrisustva request. The main thread renders the result as a
 * date-and-count line plus one row per entry.
 */
package rs.edu.cyranex.estudent.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

public class PrisustvoPrikazActivity extends ScaledAppCompatActivity {

    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prisustvo_prikaz);
        setTitle("Prikaz unetih");
        ApiClient.ensureInit(this);

        TextView tvNaslov = findViewById(R.id.tvNaslov);
        TextView tvBroj = findViewById(R.id.tvBroj);
        TextView tvStatus = findViewById(R.id.tvStatus);
        ListView list = findViewById(R.id.listPrisustvo);
        Button btnNazad = findViewById(R.id.btnNazad);
        btnNazad.setOnClickListener(v -> finish());

        String godina = SessionManager.getSelectedSkolskaGodina();
        String sifra = SessionManager.getSelectedPredmetSifra();
        String pv = SessionManager.getSelectedPredavanjaVezbe();
        String naziv = SessionManager.getSelectedPredmetNaziv();
        // The title is the code alone, or code and name joined by a dash when the name is
        // non-empty; if both are null the title is empty.
        tvNaslov.setText((sifra != null ? sifra : "")
                + (naziv != null && !naziv.isEmpty()
                ? " — " + naziv : ""));

        new Thread(() -> {
            try {
                MobileApi.ListaResult res = MobileApi.listaPrisustva(godina, sifra, pv);
                main.post(() -> {
                    if (!res.ok) {
                        tvStatus.setText(res.poruka != null ? res.poruka : "Greška");
                        return;
                    }
                    tvStatus.setText("");
                    // A missing date is shown as today. The count comes from res.broj rather than
                    // from counting the items.
                    tvBroj.setText("Datum: " + (res.datum != null ? res.datum : "danas")
                            + "  ·  Prijavljeno: " + res.broj);
                    List<String> labels = new ArrayList<>();
                    for (MobileApi.PrisustvoItem it : res.items) {
                        // An entry without an index number shows "?", so there is still one row
                        // per item.
                        labels.add(it.brojIndeksa != null ? it.brojIndeksa : "?");
                    }
                    // The adapter is set even when the list is empty; the status line carries the
                    // message.
                    if (labels.isEmpty()) {
                        tvStatus.setText("Nema unetih za danas.");
                    }
                    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
                });
            } catch (Exception ex) {
                // On failure only the status text changes and no adapter is set.
                main.post(() -> tvStatus.setText(ex.getMessage() != null ? ex.getMessage() : "Greška"));
            }
        }).start();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Transitions here run without animation.
        super.overridePendingTransition(0, 0);
    }
}
