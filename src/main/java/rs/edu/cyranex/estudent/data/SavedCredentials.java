/*
 * Keeps a remembered username and password in a private preferences file, along with a flag that
 * says whether remembering is on. Saving the pair turns the flag on, and turning the flag off also
 * erases the stored pair. After a successful login, applyAfterLogin either stores the credentials
 * just used or wipes the old ones.
 */
package rs.edu.cyranex.estudent.data;

import android.content.Context;
import android.content.SharedPreferences;

/** Zapamćeni kredencijali na uređaju — uključeno po defaultu, korisnik isključuje checkboxom. */
public final class SavedCredentials {

    private static final String PREF = "estudent_credentials";
    private static final String KEY_SAVE = "saveData";
    private static final String KEY_USER = "username";
    private static final String KEY_PASS = "password";

    private SavedCredentials() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
            .getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isSaveEnabled(Context ctx) {
        // Defaults to true when the flag was never written, so remembering stays on until the user
        // turns it off.
        return prefs(ctx).getBoolean(KEY_SAVE, true);
    }

    public static void setSaveEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_SAVE, on).apply();
        // Switching off erases the stored pair, so no credentials remain after the user opts out.
        if (!on) {
            clearCredentials(ctx);
        }
    }

    public static String getUsername(Context ctx) {
        return prefs(ctx).getString(KEY_USER, "");
    }

    public static String getPassword(Context ctx) {
        return prefs(ctx).getString(KEY_PASS, "");
    }

    /** Čuva kredencijale i uključuje čuvanje. */
    public static void save(Context ctx, String username, String password) {
        // Null arguments are stored as empty strings, which matches the empty default the getters
        // return.
        prefs(ctx).edit()
            .putBoolean(KEY_SAVE, true)
            .putString(KEY_USER, username == null ? "" : username)
            .putString(KEY_PASS, password == null ? "" : password)
            .apply();
    }

    public static void clearCredentials(Context ctx) {
        prefs(ctx).edit().remove(KEY_USER).remove(KEY_PASS).apply();
    }

    /**
     * Nakon uspešne prijave: ako korisnik NE želi čuvanje, očisti staro;
     * ako želi — zapamti trenutne kredencijale.
     */
    public static void applyAfterLogin(Context ctx, boolean userWantsSave, String username, String password) {
        if (userWantsSave) {
            save(ctx, username, password);
        } else {
            // Calling setSaveEnabled both records the opt-out and removes the stored pair.
            setSaveEnabled(ctx, false);
        }
    }
}
