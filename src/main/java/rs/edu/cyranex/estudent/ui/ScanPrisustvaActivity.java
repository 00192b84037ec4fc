/*
 * Scans attendance QR codes for the subject chosen in SessionManager and sends each one to
 * MobileApi.scanPrisustvo. onCreate reads the selection, closing the screen when no subject code
 * is set, prepares the list and asks for camera permission if needed. startCamera binds a preview
 * and a 640x480 analysis use case whose frames go to analyze on a single-thread executor. analyze
 * decodes one frame in four with ZXing and passes the text to handleQr, which extracts the
 * payload, drops repeats, closes the scanning gate and sends the request on a new thread. The
 * main-thread reply adds the student to the top of the list and reopens scanning after a delay.
 */
package rs.edu.cyranex.estudent.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import rs.edu.cyranex.estudent.R;
import rs.edu.cyranex.estudent.data.SessionManager;
import rs.edu.cyranex.estudent.net.ApiClient;
import rs.edu.cyranex.estudent.net.MobileApi;

/**
 * Skener prisustva – CameraX + ZXing; skenirani QR kod se šalje preko MobileApi.scanPrisustvo.
 */
public class ScanPrisustvaActivity extends ScaledAppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * reply.
     */
    private static final int REQ_CAMERA = 42;
    /**
     * The same payload is ignored until it has been out of sight for 1800 ms, counted from when
     * scanning reopens after it was accepted. Scanning is paused for 1800 ms after each result is
     * shown.
     */
    private static final long DEBOUNCE_MS = 1800L;
    /**
     * Only frames whose counter is a multiple of 4 are decoded, e.g. frames 4, 8 and 12; the other
     * three of each four are closed at once.
     */
    private static final int FRAME_SKIP = 4;

    private PreviewView previewView;
    private TextView tvStatus, tvBroj;
    private ListView listSkenirani;
    private ArrayAdapter<String> adapter;

    private ProcessCameraProvider cameraProvider;
    private ExecutorService cameraExecutor;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One reader is reused for every frame and reset after each decode attempt, successful or not.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Gate that starts open; handleQr closes it with compareAndSet so one request is in flight at
     * a time, the delayed callbacks reopen it, and onDestroy closes it.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(true);
    private final AtomicLong lastScanAt = new AtomicLong(0);
    private final AtomicInteger frameCounter = new AtomicInteger(0);
    /**
     * Starts empty, and handleQr returns on an empty payload before comparing, so the first real
     * code never counts as a repeat.
     */
    private String lastPayload = "";

    private String sifraPredmeta, skolskaGodina, predavanjaVezbe;
    /**
     * Backing list of the ArrayAdapter, with the newest accepted scan at index 0.
     */
    private final List<String> skenirani = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_prisustva);
        setTitle("Skeniranje");
        ApiClient.ensureInit(this);

        // The hints limit decoding to QR codes and leave TRY_HARDER off.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.FALSE);
        reader.setHints(hints);

        previewView = findViewById(R.id.previewView);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        tvStatus = findViewById(R.id.tvStatus);
        tvBroj = findViewById(R.id.tvBroj);
        TextView tvPredmet = findViewById(R.id.tvPredmet);
        listSkenirani = findViewById(R.id.listSkenirani);
        findViewById(R.id.btnNazad).setOnClickListener(v -> finish());

        // All three values come from SessionManager; a null or empty subject code shows a toast
        // and ends the screen before any camera setup.
        sifraPredmeta = SessionManager.getSelectedPredmetSifra();
        skolskaGodina = SessionManager.getSelectedSkolskaGodina();
        predavanjaVezbe = SessionManager.getSelectedPredavanjaVezbe();

        if (sifraPredmeta == null || sifraPredmeta.isEmpty()) {
            Toast.makeText(this, "Izaberite predmet na formi", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        tvPredmet.setText(sifraPredmeta + " · " + SessionManager.getSelectedPredmetNaziv() + " · " + (skolskaGodina == null ? "" : skolskaGodina));

        adapter = new ArrayAdapter<>(this, R.layout.item_sken_red, skenirani);
        listSkenirani.setAdapter(adapter);
        updateBroj();

        // A single thread means analyze handles one frame at a time; the executor must exist
        // before startCamera passes it to setAnalyzer.
        cameraExecutor = Executors.newSingleThreadExecutor();

        // With permission already granted the camera starts now; otherwise it starts from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    private void updateBroj() {
        tvBroj.setText(String.valueOf(skenirani.size()));
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_CAMERA) {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // closes the screen.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startCamera();
            else {
                Toast.makeText(this, "Kamera je potrebna", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void startCamera() {
        // The listener runs on the main executor, so the preview surface and the lifecycle binding
        // are set up on the main thread.
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while analyze is still busy,
                // handing over only the newest one.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(640, 480))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(cameraExecutor, this::analyze);
                // Unbinding first lets onStart call startCamera again without binding the same use
                // cases twice.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            } catch (Exception e) {
                // A failure only shows a toast; the screen stays open without a camera.
                Toast.makeText(this, "Kamera: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void analyze(ImageProxy image) {
        // Every exit path closes the image, because CameraX delivers no further frames until the
        // current ImageProxy is closed.
        if (!scanning.get()) { image.close(); return; }
        int frame = frameCounter.incrementAndGet();
        if (frame % FRAME_SKIP != 0) { image.close(); return; }
        try {
            // Plane 0 of the YUV_420_888 frame is the luminance plane, which is all the ZXing
            // source reads.
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            int w = image.getWidth(), h = image.getHeight();
            // Rows of the plane are rowStride bytes apart, which can be more than the width.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    data, plane.getRowStride(), h, 0, 0, w, h, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(src));
            // decodeWithState uses the hints set in onCreate; when no code is found it throws, and
            // the catch below handles it.
            Result result = reader.decodeWithState(bitmap);
            reader.reset();
            if (result != null && result.getText() != null) {
                handleQr(result.getText());
            }
        } catch (Exception ignored) {
            // A frame with no readable code ends here, and the reader is reset for the next one.
            reader.reset();
        } finally {
            image.close();
        }
    }

    private void handleQr(String raw) {
        final long now = System.currentTimeMillis();
        final String payload = extractPayload(raw);
        if (payload == null || payload.isEmpty()) return;
        // Only a repeat of the same payload is debounced, and each sighting of it restarts the
        // window. A different code passes at once if scanning is open.
        if (payload.equals(lastPayload) && now - lastScanAt.getAndSet(now) < DEBOUNCE_MS) return;
        // When a request is already in flight the code is dropped here, so only one scan is sent
        // at a time.
        if (!scanning.compareAndSet(true, false)) return;
        lastPayload = payload;
        lastScanAt.set(now);

        main.post(() -> tvStatus.setText("Šaljem…"));
        new Thread(() -> {
            try {
                MobileApi.ScanResult res = MobileApi.scanPrisustvo(
                        payload, skolskaGodina, sifraPredmeta, predavanjaVezbe);
                main.post(() -> {
                    if (res.ok) {
                        String b = res.brojIndeksa != null ? res.brojIndeksa : "?";
                        // With index b, surname P and no first name the text is "b  P " and is
                        // stored trimmed as "b  P"; with both names null only b is shown, or "?"
                        // when the index is missing too.
                        String prefix = (res.ime != null || res.prezime != null)
                                ? (b + "  " + (res.prezime != null ? res.prezime : "") + " " +
                                   (res.ime != null ? res.ime : ""))
                                : b;
                        // Inserting at index 0 keeps the newest scan on top, and updateBroj shows
                        // the new count.
                        skenirani.add(0, prefix.trim());
                        adapter.notifyDataSetChanged();
                        updateBroj();
                        tvStatus.setText(res.poruka != null ? res.poruka : "OK");
                    } else {
                        tvStatus.setText(res.poruka != null ? res.poruka : "Greška");
                    }
                    // Scanning reopens 1800 ms after the result is shown, and the same code's
                    // window starts again then. The error path below reopens without it.
                    main.postDelayed(() -> {
                        lastScanAt.set(System.currentTimeMillis());
                        scanning.set(true);
                    }, DEBOUNCE_MS);
                });
            } catch (final Exception e) {
                // On an exception no row is added; only the message is shown before scanning
                // reopens.
                main.post(() -> {
                    tvStatus.setText(e.getMessage() != null ? e.getMessage() : "Greška");
                    main.postDelayed(() -> scanning.set(true), DEBOUNCE_MS);
                });
            }
        }).start();
    }

    /**
     * For "…/evidencija_prisustva/ABC?x=1" the text after the anchor is "ABC?x=1", cutting at '?'
     * gives "ABC", and with no slash left "ABC" is returned. Without the anchor, "a/b/C" yields
     * "C". A trailing slash keeps the whole string, and a '?' at index 0 is not cut because only q
     * > 0 is checked.
     */
    private String extractPayload(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        int anchor = s.indexOf("/evidencija_prisustva/");
        if (anchor >= 0) s = s.substring(anchor + "/evidencija_prisustva/".length());
        int q = s.indexOf('?');
        if (q > 0) s = s.substring(0, q);
        int slash = s.lastIndexOf('/');
        if (slash >= 0 && slash < s.length() - 1) s = s.substring(slash + 1);
        return s;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the camera again when the screen comes back after onStop released it.
        if (cameraProvider != null) startCamera();
    }

    @Override
    protected void onStop() {
        // Releases the camera while the screen is hidden; cameraProvider stays set so onStart can
        // bind it again.
        if (cameraProvider != null) cameraProvider.unbindAll();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closing the gate makes any frame still queued be dropped in analyze, and shutdownNow
        // stops the analysis thread.
        scanning.set(false);
        if (cameraExecutor != null) cameraExecutor.shutdownNow();
        if (cameraProvider != null) cameraProvider.unbindAll();
        super.onDestroy();
    }

    /** Bez tranzicione animacije pri promeni aktivnosti. */
    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(0, 0);
    }
}
