/*
 * Lets a teacher pick a subject for attendance scanning. The assigned subjects for the session's
 * school year are fetched on a worker thread and turned into list labels on the main thread. A tap
 * stores the chosen subject in SessionManager and then opens the scanner.
 */
package rs.edu.cyranex.estudent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

public class PredmetPickerActivity extends ScaledAppCompatActivity {

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the loaded items in the same order as the labels, so a list position indexes straight
     * into it; the whole list is replaced when loading finishes.
     */
    private List<MobileApi.PredmetItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predmet_picker);
        setTitle("Predmet");
        ApiClient.ensureInit(this);

        TextView tvStatus = findViewById(R.id.tvStatus);
        ListView list = findViewById(R.id.listPredmeti);

        new Thread(() -> {
            try {
                List<MobileApi.PredmetItem> loaded =
                        MobileApi.poveravanja(SessionManager.getSkolskaGodina());
                main.post(() -> {
                    items = loaded;
                    List<String> labels = new ArrayList<>();
                    for (MobileApi.PredmetItem it : loaded) {
                        // Each label is built from optional parts. Code "X1" with name "Algebra"
                        // gives "X1 — Algebra". With no code and no name it falls back to "#" plus
                        // the id, for example "#42".
                        labels.add((it.predmetSifra != null ? it.predmetSifra + " — " : "")
                                + (it.predmetNaziv != null ? it.predmetNaziv : "#" + it.predmetId));
                    }
                    // An empty result leaves the status view visible with a message, and sets no
                    // adapter or click listener.
                    if (labels.isEmpty()) {
                        tvStatus.setText("Nema poverenih predmeta.");
                        return;
                    }
                    tvStatus.setVisibility(View.GONE);
                    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
                    list.setOnItemClickListener((parent, view, position, id) -> {
                        MobileApi.PredmetItem p = items.get(position);
                        // The item's own school year wins and the session's year is used when it
                        // is null; the lecture/exercise choice already in the session passes
                        // through unchanged.
                        SessionManager.setSelectedPredmet(
                                p.predmetId,
                                p.predmetSifra,
                                p.predmetNaziv,
                                p.skolskaGodina != null ? p.skolskaGodina : SessionManager.getSkolskaGodina(),
                                SessionManager.getSelectedPredavanjaVezbe());
                        startActivity(new Intent(this, ScanPrisustvaActivity.class));
                    });
                });
            } catch (Exception ex) {
                // On failure the message appears in the status view, which is still visible, and
                // the list stays empty.
                main.post(() -> tvStatus.setText(ex.getMessage() != null ? ex.getMessage() : "Greška"));
            }
        }).start();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Replaces any requested animation with none.
        super.overridePendingTransition(0, 0);
    }
}
