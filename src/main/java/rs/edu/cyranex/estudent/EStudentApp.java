/*
 * Sets up the session store once per process, before any activity reads or writes it.
 */
package rs.edu.cyranex.estudent;

import android.app.Application;

import rs.edu.cyranex.estudent.data.SessionManager;

public class EStudentApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SessionManager.init(this);
    }
}
