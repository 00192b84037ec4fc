/*
 * Holds the logged-in user's session and the last chosen subject in one private preferences file,
 * read through static getters. init must run before any other method, because every call goes
 * through the static prefs field that init sets. saveLogin writes the whole session at once, and
 * clear wipes it along with the remembered subject.
 */
package rs.edu.cyranex.estudent.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionManager {

    private static final String PREF = "estudent_session";
    /**
     * Null until init runs, so any call made before init throws a NullPointerException.
     */
    private static SharedPreferences prefs;

    private SessionManager() {}

    public static void init(Context ctx) {
        prefs = ctx.getApplicationContext()
            .getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void saveLogin(String token, String role, String displayName, String username,
                                 Integer nastavnikId, Integer studentId, String brojIndeksa,
                                 String skolskaGodina) {
        // Missing IDs are stored as -1 because preferences cannot hold a null int; the getters
        // turn that value back into null.
        prefs.edit()
            .putString("token", token)
            .putString("role", role)
            .putString("displayName", displayName)
            .putString("username", username)
            .putInt("nastavnikId", nastavnikId != null ? nastavnikId : -1)
            .putInt("studentId", studentId != null ? studentId : -1)
            .putString("brojIndeksa", brojIndeksa)
            .putString("skolskaGodina", skolskaGodina)
            .apply();
    }

    public static void clear() {
        prefs.edit().clear().apply();
    }

    public static boolean isLoggedIn() {
        String role = getRole();
        // Only these two role values count as logged in, so a stored token without a recognised
        // role does not.
        return role != null && (role.equals("NASTAVNIK") || role.equals("STUDENT"));
    }

    public static String getToken() { return prefs.getString("token", null); }
    public static String getRole() { return prefs.getString("role", null); }
    public static String getDisplayName() { return prefs.getString("displayName", ""); }

    public static Integer getNastavnikId() {
        int v = prefs.getInt("nastavnikId", -1);
        // Any value of zero or less comes back as null, including the -1 placeholder, so a stored
        // ID of 0 also reads as absent.
        return v > 0 ? v : null;
    }

    public static Integer getStudentId() {
        int v = prefs.getInt("studentId", -1);
        return v > 0 ? v : null;
    }

    public static String getBrojIndeksa() { return prefs.getString("brojIndeksa", null); }

    public static String getSkolskaGodina() {
        return prefs.getString("skolskaGodina", null);
    }

    /** Zapamti poslednji izabrani predmet. */
    public static void setSelectedPredmet(int id, String naziv, String skolskaGodina) {
        prefs.edit()
            .putInt("selPredmetId", id)
            .putString("selPredmetNaziv", naziv)
            .putString("selSkolskaGodina", skolskaGodina)
            .apply();
    }

    /** Sa oznakom predavanja / vežbe. */
    public static void setSelectedPredmet(int id, String sifra, String naziv, String skolskaGodina,
                                          String predavanjaVezbe) {
        // Unlike the three-argument overload, this one also records the code and the
        // lecture/exercise mark, with a null mark stored as PREDAVANJA. The shorter overload
        // leaves any earlier code and mark in place.
        prefs.edit()
            .putInt("selPredmetId", id)
            .putString("selPredmetSifra", sifra)
            .putString("selPredmetNaziv", naziv)
            .putString("selSkolskaGodina", skolskaGodina)
            .putString("selPredavanjaVezbe", predavanjaVezbe != null ? predavanjaVezbe : "PREDAVANJA")
            .apply();
    }

    public static int getSelectedPredmetId() {
        return prefs.getInt("selPredmetId", -1);
    }

    public static String getSelectedPredmetSifra() {
        return prefs.getString("selPredmetSifra", "");
    }

    public static String getSelectedPredmetNaziv() {
        return prefs.getString("selPredmetNaziv", "");
    }

    public static String getSelectedPredavanjaVezbe() {
        String v = prefs.getString("selPredavanjaVezbe", "PREDAVANJA");
        // An empty stored mark is treated like a missing one and also yields PREDAVANJA.
        return v != null && !v.isEmpty() ? v : "PREDAVANJA";
    }

    public static String getSelectedSkolskaGodina() {
        String v = prefs.getString("selSkolskaGodina", null);
        // Falls back to the login session's school year when the subject was chosen without a year
        // or with an empty one.
        return v != null && !v.isEmpty() ? v : getSkolskaGodina();
    }
}
