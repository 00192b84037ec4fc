package rs.edu.cyranex.estudent;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, under Robolectric, as Android starts it (the Application, then the launcher
 * activity), with the portal stand-in beside it, and prints what the screen shows. Given
 * -Destudent.user and -Destudent.password it signs in and prints the screen that opens. Run by the
 * README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Portal stand-in: " + Portal.fresh().baseUrl());
        String user = System.getProperty("estudent.user");
        Activity login = Screens.launch();
        Activity a = login;
        if (user != null) {
            ((EditText) login.findViewById(R.id.etUsername)).setText(user);
            ((EditText) login.findViewById(R.id.etPassword)).setText(System.getProperty("estudent.password", ""));
            Screens.click(login, R.id.btnLogin);
            Screens.waitUntil(() -> login.isFinishing() || !Screens.text(login, R.id.tvStatus).equals("Prijava…"));
            if (login.isFinishing()) a = Screens.next(login);
        }
        System.out.println("== " + a.getClass().getSimpleName() + "\n" + Screens.shown(a));
    }
}
