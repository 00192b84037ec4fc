package rs.edu.cyranex.estudent.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import rs.edu.cyranex.estudent.data.UiScale;

/**
 * Bazna AppCompat klasa koja primenjuje skaliranje interfejsa na kontekst.
 */
public abstract class ScaledAppCompatActivity extends AppCompatActivity {
    /**
     * The context is wrapped before it is attached, so every subclass gets scaled resources before
     * onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(UiScale.apply(newBase));
    }
}
