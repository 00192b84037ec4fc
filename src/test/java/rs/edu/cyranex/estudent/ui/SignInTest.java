/*
 * Signs in and out through the login form against a portal restarted before each test. It checks
 * which home screen opens for each role, what SessionManager keeps, and that wrong passwords and
 * unserved roles are refused with no role or cookie left behind. It also covers remembered
 * credentials, skipping the form while a session is open, and that signing out ends the token on
 * the portal too.
 */
package rs.edu.cyranex.estudent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rs.edu.cyranex.estudent.Screens.click;
import static rs.edu.cyranex.estudent.Screens.launch;
import static rs.edu.cyranex.estudent.Screens.next;
import static rs.edu.cyranex.estudent.Screens.signIn;
import static rs.edu.cyranex.estudent.Screens.text;
import static rs.edu.cyranex.estudent.Screens.waitUntil;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import rs.edu.cyranex.estudent.Portal;
import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.net.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void portal() throws Exception {
        // Each test starts from the portal's data file, with its sessions gone.
        Portal.fresh();
    }

    /** Fills the form, taps Prijava and waits for the answer; the login screen stays open. */
    private static Activity refused(String user, String pass) {
        Activity a = launch();
        ((EditText) a.findViewById(R.id.etUsername)).setText(user);
        ((EditText) a.findViewById(R.id.etPassword)).setText(pass);
        click(a, R.id.btnLogin);
        // The answer has arrived once the button is enabled again; the screen must still be open.
        waitUntil(() -> a.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(a.isFinishing());
        return a;
    }

    @Test
    public void teacherSignsIn() {
        Activity home = signIn("mmarkovic", "Marko2026!");
        assertTrue(home instanceof NastavnikHomeActivity);
        assertEquals("Zdravo, dr Marko Marković", text(home, R.id.tvWelcome));
        assertEquals("NASTAVNIK", SessionManager.getRole());
        assertEquals(Integer.valueOf(1), SessionManager.getNastavnikId());
        // The stored token must be a non-empty value other than the literal "SESSION".
        assertFalse(SessionManager.getToken().isEmpty() || "SESSION".equals(SessionManager.getToken()));
    }

    @Test
    public void studentSignsIn() {
        Activity home = signIn("ajovanovic", "Ana2026!");
        assertTrue(home instanceof StudentHomeActivity);
        assertEquals("Ana Jovanović (2023/0101)", text(home, R.id.tvWelcome));
    }

    @Test
    public void wrongPasswordStaysOnTheForm() {
        Activity a = refused("mmarkovic", "pogresna");
        assertEquals("Pogrešno korisničko ime ili lozinka", text(a, R.id.tvStatus));
    }

    @Test
    public void rolesTheAppDoesNotServeAreRefused() {
        // Two accounts whose roles the app doesn't serve.
        for (String[] u : new String[][] {{"dkostic", "Biblioteka2026!"}, {"spopovic", "Sluzba2026!"}}) {
            Activity a = refused(u[0], u[1]);
            assertEquals("Aplikacija je samo za nastavnike i studente.", text(a, R.id.tvStatus));
            assertNull(SessionManager.getRole());
            // No cookie for the portal's base URL survives the refusal.
            assertTrue(ApiClient.client().cookieJar()
                    .loadForRequest(HttpUrl.get(ApiClient.baseUrl())).isEmpty());
        }
    }

    @Test
    public void credentialsAreRememberedOnlyWhenTicked() {
        signIn("ajovanovic", "Ana2026!");
        // Clearing the session leaves the remembered credentials, which refill the form.
        SessionManager.clear();
        Activity a = launch();
        assertEquals("ajovanovic", text(a, R.id.etUsername));
        assertEquals("Ana2026!", text(a, R.id.etPassword));

        ((CheckBox) a.findViewById(R.id.cbSacuvajPodatke)).setChecked(false);
        click(a, R.id.btnLogin);
        waitUntil(a::isFinishing);
        SessionManager.clear();
        a = launch();
        assertFalse(((CheckBox) a.findViewById(R.id.cbSacuvajPodatke)).isChecked());
        assertEquals("", text(a, R.id.etUsername));
        assertEquals("", text(a, R.id.etPassword));
    }

    @Test
    public void anOpenSessionSkipsTheForm() {
        signIn("mmarkovic", "Marko2026!");
        Activity login = launch();
        // With a session open, the login screen finishes at once and starts the home screen for
        // the role.
        assertTrue(login.isFinishing());
        assertTrue(next(login) instanceof NastavnikHomeActivity);
    }

    @Test
    public void signingOutReturnsToTheFormAndEndsTheToken() throws Exception {
        // Runs for both roles the app serves.
        for (String[] u : new String[][] {{"mmarkovic", "Marko2026!"}, {"ajovanovic", "Ana2026!"}}) {
            Activity home = signIn(u[0], u[1]);
            String token = SessionManager.getToken();
            click(home, R.id.btnLogout);
            waitUntil(home::isFinishing);
            Activity login = next(home);
            assertTrue(login instanceof LoginActivity);
            assertFalse(login.isFinishing());
            // Signing out clears the token and the portal cookie on the device.
            assertNull(SessionManager.getToken());
            assertTrue(ApiClient.client().cookieJar()
                    .loadForRequest(HttpUrl.get(ApiClient.baseUrl())).isEmpty());
            // The old token is sent straight to the portal. An answer that isn't a JSON object
            // shows the portal no longer accepts it.
            Request me = new Request.Builder().url(ApiClient.baseUrl() + "/api/mobile/me")
                    .header("Authorization", "Bearer " + token).build();
            try (Response r = ApiClient.client().newCall(me).execute()) {
                assertFalse(r.body().string().trim().startsWith("{"));
            }
        }
    }
}
