/*
 * Signs a user in and opens the home screen that matches their role. When a session already
 * exists, the form is skipped. Otherwise the form is filled from saved credentials if saving is
 * enabled. The login button runs the network call on a worker thread and posts the result back
 * through the main-thread handler. On success the credential preference and the session are stored
 * before routing, and the busy flag stops a second login from starting while one is running.
 */
package rs.edu.cyranex.estudent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SavedCredentials;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.data.UiScale;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

/**
 * Prijava nastavnika i studenta.
 */
public class LoginActivity extends ScaledAppCompatActivity {

    /**
     * Handler bound to the main looper; worker-thread results are posted through it because views
     * may only be touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a login request starts until its success, rejection or exception is
     * posted back; it stops overlapping requests.
     */
    private boolean busy;
    /**
     * Starts false, which matches the masked field and the dimmed toggle set up below.
     */
    private boolean passwordVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a stored session the form is not needed, so the user is routed at once and this
        // activity finishes and leaves the back stack.
        if (SessionManager.isLoggedIn()) {
            routeByRole(SessionManager.getRole());
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        ApiClient.ensureInit(this);

        EditText etUser = findViewById(R.id.etUsername);
        EditText etPass = findViewById(R.id.etPassword);
        CheckBox cb = findViewById(R.id.cbSacuvajPodatke);
        ImageButton btnTogglePassword = findViewById(R.id.btnTogglePassword);
        Button btnLogin = findViewById(R.id.btnLogin);
        Button btnScale = findViewById(R.id.btnFontScale);
        TextView tvStatus = findViewById(R.id.tvStatus);

        cb.setChecked(SavedCredentials.isSaveEnabled(this));
        // Saved values load only when saving is enabled, and a null or empty saved value leaves
        // its field untouched.
        if (cb.isChecked()) {
            String su = SavedCredentials.getUsername(this);
            String sp = SavedCredentials.getPassword(this);
            if (su != null && !su.isEmpty()) {
                etUser.setText(su);
            }
            if (sp != null && !sp.isEmpty()) {
                etPass.setText(sp);
            }
        }

        btnScale.setText(UiScale.buttonLabel(this));
        btnScale.setOnClickListener(v -> {
            UiScale.cycleNext(this);
            // recreate rebuilds the activity, so onCreate runs again and reads the button label
            // anew from UiScale.
            recreate();
        });

        btnTogglePassword.setOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            // The selection is captured before the transformation method is swapped and restored
            // afterwards, because the swap can move the cursor. Math.max turns the -1 that Android
            // returns for a missing selection into 0.
            int sel = etPass.getSelectionStart();
            int selEnd = etPass.getSelectionEnd();
            if (passwordVisible) {
                etPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                btnTogglePassword.setContentDescription("Sakrij lozinku");
                btnTogglePassword.setAlpha(1f);
            } else {
                etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                btnTogglePassword.setContentDescription("Prikaži lozinku");
                btnTogglePassword.setAlpha(0.55f);
            }
            etPass.setSelection(Math.max(0, sel), Math.max(0, selEnd));
        });
        // The dimmed starting alpha matches the masked starting state; the toggle then alternates
        // between 1 and 0.55.
        btnTogglePassword.setAlpha(0.55f);

        btnLogin.setOnClickListener(v -> {
            if (busy) {
                return;
            }
            // The username is trimmed but the password is taken as typed, so spaces around a
            // password are kept.
            String u = etUser.getText().toString().trim();
            String p = etPass.getText().toString();
            if (u.isEmpty() || p.isEmpty()) {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText("Unesite korisničko ime i lozinku");
                return;
            }
            // The checkbox is read here on the UI thread and captured for the worker, instead of
            // being read later from the background thread.
            boolean saveEnabled = cb.isChecked();
            busy = true;
            btnLogin.setEnabled(false);
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText("Prijava…");
            // Every outcome (success, rejection or exception) posts back to clear busy and
            // re-enable the button.
            new Thread(() -> {
                try {
                    MobileApi.LoginResult r = MobileApi.login(u, p);
                    main.post(() -> {
                        busy = false;
                        btnLogin.setEnabled(true);
                        // A rejected login keeps the form open and shows the server's message, or
                        // fallback text when it is null.
                        if (!r.ok) {
                            tvStatus.setText(r.poruka != null ? r.poruka : "Prijava nije uspela");
                            return;
                        }
                        // Credentials are saved or cleared only after success, following the
                        // captured checkbox. The session is then stored before routing, so the
                        // home screen's session check passes.
                        SavedCredentials.applyAfterLogin(this, saveEnabled, u, p);
                        SessionManager.saveLogin(
                                r.token,
                                r.role,
                                r.displayName,
                                r.username,
                                r.nastavnikId,
                                r.studentId,
                                r.brojIndeksa,
                                r.skolskaGodina);
                        routeByRole(r.role);
                        finish();
                    });
                } catch (Exception ex) {
                    main.post(() -> {
                        busy = false;
                        btnLogin.setEnabled(true);
                        tvStatus.setText(ex.getMessage() != null ? ex.getMessage() : "Greška mreže");
                    });
                }
            }).start();
        });
    }

    /**
     * Maps the role string to a home activity. Any other role, including null, clears the session
     * and starts nothing.
     */
    private void routeByRole(String role) {
        Intent next;
        if ("NASTAVNIK".equals(role)) {
            next = new Intent(this, NastavnikHomeActivity.class);
        } else if ("STUDENT".equals(role)) {
            next = new Intent(this, StudentHomeActivity.class);
        } else {
            SessionManager.clear();
            return;
        }
        startActivity(next);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Ignores the requested animations and always passes 0, 0, so transitions here run without
        // animation.
        super.overridePendingTransition(0, 0);
    }
}
