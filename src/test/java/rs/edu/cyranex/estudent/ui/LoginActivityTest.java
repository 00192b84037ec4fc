/*
 * Checks the login screen on its own, with no successful portal call. It covers startup with the
 * app's Application and no session, local refusal of an unfilled form, the text-size button
 * cycling through recreated screens, and the password visibility toggle.
 */
package rs.edu.cyranex.estudent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rs.edu.cyranex.estudent.Screens.click;
import static rs.edu.cyranex.estudent.Screens.launch;
import static rs.edu.cyranex.estudent.Screens.text;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rs.edu.cyranex.estudent.EStudentApp;
import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void appStartsOnTheFormAndRefusesEmptyFields() {
        Activity a = launch();
        // Launching by the launcher intent gives the app's own Application subclass.
        assertTrue(a.getApplication() instanceof EStudentApp);
        assertFalse(SessionManager.isLoggedIn());
        ((EditText) a.findViewById(R.id.etUsername)).setText("marko");
        click(a, R.id.btnLogin);
        assertEquals("Unesite korisničko ime i lozinku", text(a, R.id.tvStatus));
        // The button stays enabled, as nothing was sent.
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void textSizeCyclesAndTheRecreatedScreenFollows() {
        // The controller is kept because screen.get() returns the recreated activity after each
        // tap.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("Tekst A", text(screen.get(), R.id.btnFontScale));
        String[] labels = {"Tekst A+", "Tekst A++", "Tekst A"};
        float[] scales = {1.25f, 1.5f, 1.0f};
        // Three taps go A+, A++, then back to A, with scales 1.25, 1.5 and 1.0.
        for (int i = 0; i < 3; i++) {
            Activity old = screen.get();
            click(old, R.id.btnFontScale);
            Activity a = screen.get();
            // Each tap recreates the screen, destroying the old activity.
            assertTrue(old.isDestroyed());
            assertEquals(labels[i], text(a, R.id.btnFontScale));
            assertEquals(scales[i], a.getResources().getConfiguration().fontScale, 0.001f);
        }
    }

    @Test
    public void passwordShowsAndHides() {
        Activity a = launch();
        EditText pass = a.findViewById(R.id.etPassword);
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each tap switches between hidden and shown text.
        click(a, R.id.btnTogglePassword);
        assertFalse(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(a, R.id.btnTogglePassword);
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
