/*
 * Home screen for a teacher session. It first confirms that a session exists with role NASTAVNIK
 * and sends anyone else back to login. It then wires buttons that open the exam or colloquium
 * schedule list and attendance entry, cycle the font scale, and log out.
 */
package rs.edu.cyranex.estudent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.data.UiScale;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

public class NastavnikHomeActivity extends ScaledAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a missing or non-teacher session never sees this
        // layout; finish removes the screen from the back stack.
        if (!SessionManager.isLoggedIn() || !"NASTAVNIK".equals(SessionManager.getRole())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_nastavnik_home);
        ApiClient.ensureInit(this);

        TextView tv = findViewById(R.id.tvWelcome);
        // The name comes from the stored session; a null name would display as "null" through
        // string concatenation.
        tv.setText("Zdravo, " + SessionManager.getDisplayName());

        findViewById(R.id.btnIspiti).setOnClickListener(v -> {
            Intent i = new Intent(this, RasporedListaActivity.class);
            // The mode extra selects which schedule is listed. MODE_ISPITI and MODE_KOLOKVIJUMI
            // are the only values passed from here.
            i.putExtra(RasporedListaActivity.EXTRA_MODE, RasporedListaActivity.MODE_ISPITI);
            startActivity(i);
        });
        findViewById(R.id.btnKolokvijumi).setOnClickListener(v -> {
            Intent i = new Intent(this, RasporedListaActivity.class);
            i.putExtra(RasporedListaActivity.EXTRA_MODE, RasporedListaActivity.MODE_KOLOKVIJUMI);
            startActivity(i);
        });
        findViewById(R.id.btnEvidencija).setOnClickListener(v ->
                startActivity(new Intent(this, EvidencijaUnosActivity.class)));

        Button btnScale = findViewById(R.id.btnFontScale);
        btnScale.setText(UiScale.buttonLabel(this));
        // Same scale cycle as on login: recreate reruns onCreate so the label is read again.
        btnScale.setOnClickListener(v -> {
            UiScale.cycleNext(this);
            recreate();
        });

        findViewById(R.id.btnLogout).setOnClickListener(v -> doLogout());
    }

    /**
     * The server logout runs on a worker thread. Cookies and the local session are cleared after
     * it, then the UI thread opens login and closes this screen.
     */
    private void doLogout() {
        new Thread(() -> {
            MobileApi.logout();
            ApiClient.clearCookies();
            SessionManager.clear();
            runOnUiThread(() -> {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            });
        }).start();
    }
}
