/*
 * Shows the student's QR card. onCreate keeps the window awake at full brightness and calls
 * ApiClient.ensureInit. It then starts a background thread that fetches data with
 * MobileApi.studentQr and turns the payload into a bitmap with encodeQr. The image, name and
 * details are posted back through the main-thread handler. A not-ok response, a missing payload or
 * any exception is shown instead as text in the status view.
 */
package rs.edu.cyranex.estudent.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

public class StudentQrActivity extends ScaledAppCompatActivity {

    /**
     * Bound to the main looper so the worker thread can hand every view update back to the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_qr);
        setTitle("QR kartica");

        // Keeps the display on and overrides this window's brightness to 1.0, the top of the 0–1
        // range, while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1.0f;
        getWindow().setAttributes(lp);

        ApiClient.ensureInit(this);

        ImageView img = findViewById(R.id.imgQr);
        TextView tvIme = findViewById(R.id.tvIme);
        TextView tvMeta = findViewById(R.id.tvMeta);
        TextView tvStatus = findViewById(R.id.tvStatus);

        new Thread(() -> {
            try {
                MobileApi.StudentQrResult qr = MobileApi.studentQr();
                if (!qr.ok) {
                    main.post(() -> tvStatus.setText(qr.poruka != null ? qr.poruka : "QR nije dostupan"));
                    return;
                }
                String payload = qr.payload;
                // Falls back to qrUrl when payload is null or empty; if both are missing, nothing
                // is encoded.
                if (payload == null || payload.isEmpty()) payload = qr.qrUrl;
                if (payload == null || payload.isEmpty()) {
                    main.post(() -> tvStatus.setText("QR sadržaj nije stigao sa servera"));
                    return;
                }
                Bitmap bmp = encodeQr(payload, 512);
                main.post(() -> {
                    img.setImageBitmap(bmp);
                    // Null name parts become empty strings and trim drops the spare space, so ime
                    // "Ana" with prezime null gives "Ana".
                    tvIme.setText(((qr.ime != null ? qr.ime : "") + " " + (qr.prezime != null ? qr.prezime : "")).trim());
                    StringBuilder meta = new StringBuilder();
                    // Only non-null fields are joined, with " · " placed between them, so an index
                    // and a year without smer give "index · year".
                    if (qr.brojIndeksa != null) meta.append(qr.brojIndeksa);
                    if (qr.smer != null) {
                        if (meta.length() > 0) meta.append(" · ");
                        meta.append(qr.smer);
                    }
                    if (qr.skolskaGodina != null) {
                        if (meta.length() > 0) meta.append(" · ");
                        meta.append(qr.skolskaGodina);
                    }
                    tvMeta.setText(meta.toString());
                    // Clears the status text once the card has rendered.
                    tvStatus.setText("");
                });
            } catch (Exception ex) {
                main.post(() -> tvStatus.setText(ex.getMessage() != null ? ex.getMessage() : "Greška"));
            }
        }).start();
    }

    /**
     * Encodes content as a size×size QR matrix with a one-module margin and copies it into an
     * RGB_565 bitmap. Encoding errors propagate to the caller's catch.
     */
    private Bitmap encodeQr(String content, int size) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 1);
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            int off = y * size;
            for (int x = 0; x < size; x++) {
                // Row-major layout puts pixel (x,y) at index y*size+x, which matches the stride of
                // size passed to setPixels.
                pixels[off + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        bmp.setPixels(pixels, 0, size, 0, 0, size, size);
        return bmp;
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Always passes 0,0 whatever is requested, so transitions started from this activity run
        // without animation.
        super.overridePendingTransition(0, 0);
    }
}
