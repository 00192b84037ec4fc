/*
 * Student home screen: it sends the user to login unless a session with role STUDENT exists, and
 * otherwise greets them and opens the QR screen or the exam or pre-exam registration list. Logout
 * runs on a background thread.
 */
package rs.edu.cyranex.estudent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

/**
 * Početni ekran za STUDENT korisnika.
 * Tri dugmeta (Moj QR, Prijava ispita, Prijava predispitne) + odjava.
 */
public class StudentHomeActivity extends ScaledAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before setContentView so the layout is never shown to anyone else, and
        // finish removes this screen from the back stack.
        if (!SessionManager.isLoggedIn() || !"STUDENT".equals(SessionManager.getRole())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_student_home);
        ApiClient.ensureInit(this);

        TextView tvWelcome = findViewById(R.id.tvWelcome);
        String name = SessionManager.getDisplayName();
        String idx = SessionManager.getBrojIndeksa();
        // When the index number is null, only the display name is shown.
        tvWelcome.setText(idx != null ? name + " (" + idx + ")" : name);

        findViewById(R.id.btnQr).setOnClickListener(v ->
                startActivity(new Intent(this, StudentQrActivity.class)));

        findViewById(R.id.btnPrijavaIspita).setOnClickListener(v -> {
            Intent i = new Intent(this, StudentPrijavaListaActivity.class);
            // The tip extra chooses whether the list shows exam or pre-exam registrations.
            i.putExtra(StudentPrijavaListaActivity.EXTRA_TIP, StudentPrijavaListaActivity.TIP_ISPIT);
            startActivity(i);
        });

        findViewById(R.id.btnPrijavaPredispitne).setOnClickListener(v -> {
            Intent i = new Intent(this, StudentPrijavaListaActivity.class);
            i.putExtra(StudentPrijavaListaActivity.EXTRA_TIP, StudentPrijavaListaActivity.TIP_PREDISPITNE);
            startActivity(i);
        });

        Button btnLogout = findViewById(R.id.btnLogout);
        // The server logout runs first, before clearCookies and SessionManager.clear, so the
        // request goes out before the client's cookies are cleared. The login screen opens back on
        // the UI thread.
        btnLogout.setOnClickListener(v -> new Thread(() -> {
            MobileApi.logout();
            ApiClient.clearCookies();
            SessionManager.clear();
            runOnUiThread(() -> {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            });
        }).start());
    }
}
