package rs.edu.cyranex.estudent;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, under Robolectric, as Android starts it (the Application, then the launcher
 * activity) and prints what the screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity a = Screens.launch();
        System.out.println("== " + a.getClass().getSimpleName() + "\n" + Screens.shown(a));
    }
}
