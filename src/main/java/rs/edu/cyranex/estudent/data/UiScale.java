/*
 * Stores a global text-size factor in private preferences and applies it by wrapping a context
 * whose configuration copy has its fontScale replaced. cycleNext steps through 1.0, 1.25 and 1.5,
 * then back to 1.0, and buttonLabel names the current step.
 */
package rs.edu.cyranex.estudent.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/** Globalna veličina teksta u celoj aplikaciji (accessibility). */
public final class UiScale {

    private static final String PREF = "estudent_ui";
    private static final String KEY = "fontScale";

    /** 100% → 125% → 150% → 100% … */
    private static final float[] STEPS = {1.0f, 1.25f, 1.5f};

    private UiScale() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static float getScale(Context ctx) {
        float v = prefs(ctx).getFloat(KEY, 1.0f);
        // Stored values outside 0.9 to 2.0 read as 1.0, so a bad value cannot make the text
        // extreme.
        if (v < 0.9f || v > 2.0f) {
            return 1.0f;
        }
        return v;
    }

    public static void setScale(Context ctx, float scale) {
        prefs(ctx).edit().putFloat(KEY, scale).apply();
    }

    public static float cycleNext(Context ctx) {
        float cur = getScale(ctx);
        int idx = 0;
        for (int i = 0; i < STEPS.length; i++) {
            // Matches within 0.05 so float rounding still finds the step. An unmatched value
            // counts as index 0: for example, 1.1 is 0.1 from 1.0 and 0.15 from 1.25, so the next
            // step is 1.25.
            if (Math.abs(STEPS[i] - cur) < 0.05f) {
                idx = i;
                break;
            }
        }
        idx = (idx + 1) % STEPS.length;
        float next = STEPS[idx];
        setScale(ctx, next);
        return next;
    }

    public static String buttonLabel(Context ctx) {
        float s = getScale(ctx);
        if (s >= 1.4f) return "Tekst A++";
        if (s >= 1.15f) return "Tekst A+";
        return "Tekst A";
    }

    /** Apply scaled fontScale to activity / dialog context. */
    public static Context apply(Context base) {
        float scale = getScale(base);
        if (Math.abs(scale - 1.0f) < 0.01f) {
            // At the default scale the original context is returned unchanged, and no new
            // configuration context is created.
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = scale;
        return base.createConfigurationContext(config);
    }
}
