/*
 * Runs a camera preview and passes the luminance of each preview frame through CodeReader, then
 * handles a read by the configured mode: fields (one code per label), list (a series with optional
 * quantities and duplicate rules), single (one code, possibly turned into an object link) or, in
 * any other mode, a dialog of actions for the content. Reads collect in three parallel lists that
 * returnTexts packs into the result intent. finishWith returns one extra instead, and cancel
 * returns RESULT_CANCELED. The waiting flag and pauseUntil hold back onPreviewFrame while a dialog
 * is open and after each read. The camera opens in onResume or after the permission grant, and
 * closes in onPause.
 */
package pl.solnelix.gonetdroid.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.solnelix.gonetdroid.AuthQR;
import pl.solnelix.gonetdroid.Utils;

/**
 * Ekran skanera: podgląd z aparatu (android.hardware.Camera), każda klatka podglądu idzie przez
 * CodeReader z formatami z konfiguracji. Wynik wraca do ScannerLauncher w dodatkach EXTRA_TEXTS i
 * EXTRA_FORMATS, EXTRA_OPEN_URL (link do otwarcia) albo EXTRA_MAIL, zależnie od trybu z ScannerConfig.
 */
public class ScannerActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Read once in onCreate from the launching intent. Every mode, format, delay and quantity
     * decision below reads it.
     */
    private ScannerConfig cfg;
    /**
     * Built with the configured format mask and used on every frame.
     */
    private CodeReader reader;
    /**
     * Non-null only between startCamera and onPause. The null check in startCamera keeps a second
     * call, from resume plus the permission grant, from opening the camera twice.
     */
    private Camera camera;
    /**
     * The first back-facing camera found. It is kept across pause and resume, so the search runs
     * only while it is still -1. When there is no such camera it stays -1 and camera 0 is opened.
     */
    private int cameraId = -1;
    /**
     * The preview size, read after the parameters are applied. onPreviewFrame needs at least
     * width*height bytes, for example 640*480 = 307200.
     */
    private int width, height;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. The camera is attached to it only
     * while it is non-null.
     */
    private SurfaceHolder surface;
    /**
     * Created on the first beep and released in onDestroy.
     */
    private ToneGenerator tone;
    private TextView txvPrompt, txvStatus;
    /** Frames are skipped while a dialog is open and until this time (after a read). */
    private boolean waiting;
    /**
     * Set to now plus cfg.delay after every read, whether or not the code matches.
     */
    private long pauseUntil;
    /**
     * The last text read and when it was read, so a code held in front of the lens is not reported
     * on every frame.
     */
    private String lastText;
    private long lastTime;
    /** Scanned codes with their formats and quantities, in the order read. */
    private final ArrayList<String> texts = new ArrayList<String>();
    /**
     * Format names kept parallel to texts. Index i of texts, formats and counts describes the same
     * code, and add and askAfter change all three together.
     */
    private final ArrayList<String> formats = new ArrayList<String>();
    /**
     * The quantity of each code. It is 1 unless asked for, and in DUP_COUNT mode a repeat adds to
     * it in place.
     */
    private final ArrayList<Integer> counts = new ArrayList<Integer>();

    /**
     * Continuation for quantity. It receives the chosen quantity, or 0 when the question was
     * cancelled, and every caller drops the code on a value below 1.
     */
    private interface OnQty {
        void onQty(int qty);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cfg = ScannerConfig.fromIntent(getIntent());
        reader = new CodeReader(cfg.formats);
        setTitle(Utils.isEmpty(cfg.title) ? "Skaner kodów" : cfg.title);

        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(0x99000000);
        bar.setPadding(16, 16, 16, 16);
        txvPrompt = new TextView(this);
        txvPrompt.setTextColor(Color.WHITE);
        txvStatus = new TextView(this);
        txvStatus.setTextColor(Color.LTGRAY);
        bar.addView(txvPrompt);
        bar.addView(txvStatus);
        // Series modes end with the button; a single read ends the other modes by itself.
        if (cfg.mode == ScannerConfig.MODE_LIST || cfg.mode == ScannerConfig.MODE_FIELDS) {
            Button done = new Button(this);
            done.setText("Gotowe");
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishList();
                }
            });
            bar.addView(done);
        }
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        showPrompt();

        // Without the permission the camera waits for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since only the camera was requested. A refusal closes
        // the scanner with a toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else cancel("Skaner potrzebuje dostępu do aparatu");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera released by onPause. Before the permission is granted this does
        // nothing, and the result callback starts the camera instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is removed before stopping so no frame arrives for a released camera.
            // camera is set to null so the next startCamera opens it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tone != null) tone.release();
    }

    private void startCamera() {
        if (camera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first back-facing camera. On later calls cameraId is already set, so the
        // loop body never runs.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) cameraId = i;
        }
        try {
            // A RuntimeException from Camera.open and a null camera both end the activity through
            // cancel.
            camera = Camera.open(cameraId < 0 ? 0 : cameraId);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            cancel("Nie można uruchomić aparatu");
            return;
        }
        Camera.Parameters p = camera.getParameters();
        List<String> focus = p.getSupportedFocusModes();
        // Continuous focus and the torch are set only when the device lists them among its
        // supported modes.
        if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        List<String> flash = p.getSupportedFlashModes();
        if (cfg.torch && flash != null && flash.contains(Camera.Parameters.FLASH_MODE_TORCH))
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        try {
            camera.setParameters(p);
        } catch (RuntimeException e) {
            // the camera keeps its own settings
        }
        // Read back from the camera rather than taken from p, since setParameters may have failed
        // and left the camera's own settings.
        width = camera.getParameters().getPreviewSize().width;
        height = camera.getParameters().getPreviewSize().height;
        if (cameraId >= 0) {
            Camera.getCameraInfo(cameraId, info);
            // Turns the preview to match the screen. A camera mounted at 90 degrees gives (90 -
            // 1*90 + 360) % 360 = 0 at rotation index 1, and 90 at index 0. Adding 360 keeps the
            // value non-negative. This is skipped when no back camera was found.
            camera.setDisplayOrientation((info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360);
        }
        camera.setPreviewCallback(this);
        // The surface may not exist yet. surfaceCreated calls setPreviewDisplay as well, so
        // whichever of the two comes second attaches the preview.
        setPreviewDisplay();
        camera.startPreview();
    }

    private void setPreviewDisplay() {
        try {
            if (camera != null && surface != null) camera.setPreviewDisplay(surface);
        } catch (Exception e) {
            // no preview on screen; frames still come
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        setPreviewDisplay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Later startCamera calls skip attaching the preview until surfaceCreated sets the holder
        // again.
        surface = null;
    }

    /**
     * NV21 frame: its first width*height bytes are the luminance CodeReader reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        // Frames are dropped while a dialog is open, during the pause after a read, and when
        // shorter than the luminance plane. A null result from decode means the frame held no
        // code.
        if (waiting || SystemClock.uptimeMillis() < pauseUntil || data == null || data.length < width * height) return;
        CodeReader.Result r = reader.decode(data, width, height);
        if (r != null) onCode(r.text, r.format);
    }

    private void onCode(final String text, final int format) {
        long now = SystemClock.uptimeMillis();
        // The same code still in front of the lens is read again only after a pause.
        if (text.equals(lastText) && now - lastTime < Math.max(cfg.delay, 2000)) return;
        lastText = text;
        lastTime = now;
        // This bookkeeping runs before the pattern check, so a rejected code is also not reported
        // again until its window passes.
        pauseUntil = now + cfg.delay;
        // An empty pattern accepts every code. Otherwise the whole text must match, as
        // String.matches requires.
        if (!Utils.isEmpty(cfg.pattern) && !text.matches(cfg.pattern)) {
            txvStatus.setText("Kod nie pasuje: " + text);
            return;
        }
        // Sound and vibration mark only the codes that passed the pattern.
        signal();
        if (cfg.mode == ScannerConfig.MODE_FIELDS) {
            add(text, format, 1);
            // One code per label. With three labels the third read makes texts.size() 3 and ends
            // the series. Without labels the first code ends it.
            if (cfg.labels == null || texts.size() >= cfg.labels.length) finishList();
            else showPrompt();
        } else if (cfg.mode == ScannerConfig.MODE_LIST) {
            // Looked up before the quantity dialog and captured, so DUP_COUNT adds to the row that
            // existed when the code was read.
            final int i = texts.indexOf(text);
            if (i >= 0 && cfg.duplicates == ScannerConfig.DUP_SKIP) {
                txvStatus.setText("Kod już jest na liście: " + text);
                return;
            }
            // The quantity is asked per code only in QTY_EACH. Other settings pass 1 straight to
            // the callback.
            quantity(text, cfg.qty == ScannerConfig.QTY_EACH, 1, new OnQty() {
                @Override
                public void onQty(int qty) {
                    if (qty < 1) return;
                    // In DUP_COUNT a repeat adds its quantity to the existing row and does not
                    // grow the list. Any other duplicate setting that reaches here adds a new row.
                    if (i >= 0 && cfg.duplicates == ScannerConfig.DUP_COUNT) counts.set(i, counts.get(i) + qty);
                    else add(text, format, qty);
                    showPrompt();
                    // A maxCount of 0 or less means there is no limit.
                    if (cfg.maxCount > 0 && texts.size() >= cfg.maxCount) finishList();
                }
            });
        } else if (cfg.mode == ScannerConfig.MODE_SINGLE) {
            // Any quantity setting other than QTY_NONE asks for the quantity here, since a single
            // code has no later stage to ask in.
            quantity(text, cfg.qty != ScannerConfig.QTY_NONE, 1, new OnQty() {
                @Override
                public void onQty(int qty) {
                    if (qty < 1) return;
                    add(text, format, qty);
                    // With a table set, objectLink builds a link from the code and the preferred
                    // action. A null link falls back to returning the text.
                    String link = cfg.table > 0 ? cfg.objectLink(text, objectAction()) : null;
                    if (link != null) finishWith(ScannerLauncher.EXTRA_OPEN_URL, link);
                    else finishList();
                }
            });
        } else {
            // Any other mode shows the content dialog, which decides the result itself.
            ask(text, format);
        }
    }

    /**
     * Tryb "pytaj": rodzaj treści i to, co da się z nią zrobić - otworzyć (obiekt, link GoNet,
     * kod uwierzytelniający), napisać e-mail, skopiować albo skanować dalej.
     */
    private void ask(final String text, final int format) {
        final ScanContent c = ScanContent.parse(text, format);
        // A link is built for record links or when a table is set. Failing that, GoNet content and
        // TOTP URIs are opened as they stand.
        String link = ScannerConfig.isRecordLink(text) || cfg.table > 0 ? cfg.objectLink(text, objectAction()) : null;
        if (link == null && (c.type == ScanContent.GONET || AuthQR.isTotpUri(text))) link = text;
        final String open = link;
        // Frame reads stay blocked until the dialog goes away, by any button, back or an outside
        // tap, through the dismiss listener.
        waiting = true;
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(c.typeName())
                .setMessage(text)
                .setNegativeButton("Skanuj dalej", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        waiting = false;
                    }
                });
        // Login and two-step codes are not copied to the clipboard.
        if (!AuthQR.isGoNetCode(text))
            b.setNeutralButton("Kopiuj", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Kopiuj returns the code as a one-item list through the normal result path.
                    add(text, format, 1);
                    finishList();
                }
            });
        // E-mail content gets the mail action in place of Otwórz, even when a link exists.
        if (c.type == ScanContent.EMAIL)
            b.setPositiveButton("Napisz e-mail", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    finishWith(ScannerLauncher.EXTRA_MAIL, text);
                }
            });
        else if (open != null)
            b.setPositiveButton("Otwórz", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    finishWith(ScannerLauncher.EXTRA_OPEN_URL, open);
                }
            });
        b.show();
    }

    private String objectAction() {
        // Read at each use, so a changed preference applies to the next read. The default is view.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(ScannerConfig.PREF_OBJECT_ACTION, "view");
    }

    /**
     * Asks for the quantity of a code when wanted, else gives def. A cancelled question gives 0,
     * which drops the code.
     */
    private void quantity(String text, boolean wanted, int def, final OnQty done) {
        if (!wanted) {
            done.onQty(def);
            return;
        }
        waiting = true;
        // The positive click runs before onDismiss, and this flag keeps onDismiss from also
        // reporting 0 for an answered question. An array holds it because the listeners can
        // capture only final locals.
        final boolean[] answered = new boolean[1];
        final EditText edt = new EditText(this);
        edt.setInputType(InputType.TYPE_CLASS_NUMBER);
        edt.setText(String.valueOf(def));
        edt.selectAll();
        new AlertDialog.Builder(this)
                .setTitle("Ilość")
                .setMessage(text)
                .setView(edt)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answered[0] = true;
                        // Clamped to at least 1, so entering 0 keeps the code with quantity 1.
                        // Only cancelling drops the code.
                        done.onQty(Math.max(1, Utils.strToIntDef(edt.getText().toString().trim(), 1)));
                    }
                })
                .setNegativeButton("Anuluj", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        waiting = false;
                        // Anuluj, back and an outside tap all end here with 0.
                        if (!answered[0]) done.onQty(0);
                    }
                })
                .show();
    }

    private void add(String text, int format, int qty) {
        texts.add(text);
        // Stores the readable name rather than the flag, since the names go back in EXTRA_FORMATS.
        formats.add(CodeReader.formatName(format));
        counts.add(qty);
    }

    private void showPrompt() {
        String prompt = Utils.ifNull(cfg.prompt, "Skieruj aparat na kod");
        // Shows the next field's label with its position. With three labels and one code read,
        // this is labels[1] followed by (2/3).
        if (cfg.mode == ScannerConfig.MODE_FIELDS && cfg.labels != null && texts.size() < cfg.labels.length)
            prompt = cfg.labels[texts.size()] + " (" + (texts.size() + 1) + "/" + cfg.labels.length + ")";
        txvPrompt.setText(prompt);
        if (cfg.mode == ScannerConfig.MODE_LIST)
            txvStatus.setText("Zeskanowano: " + texts.size() + (cfg.maxCount > 0 ? " z " + cfg.maxCount : ""));
    }

    private void signal() {
        try {
            // The generator is made once, on the first beep, and then reused. Any failure here is
            // ignored, so a read never fails for lack of sound.
            if (cfg.beep && tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            if (cfg.beep) tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            if (cfg.vibrate) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(80);
        } catch (RuntimeException e) {
            // no sound or vibration on this device
        }
    }

    /**
     * Ends with the codes read so far; "after" quantities are asked for each code first. With
     * quantities each text gets the separator and its quantity.
     */
    private void finishList() {
        // No more reads while the quantities are asked and the screen closes.
        if (camera != null) camera.setPreviewCallback(null);
        // Only list mode asks for quantities at the end. Other modes return at once.
        if (cfg.qty == ScannerConfig.QTY_AFTER && cfg.mode == ScannerConfig.MODE_LIST) askAfter(0);
        else returnTexts();
    }

    private void askAfter(final int i) {
        // Past the last row the list is returned. Rows removed along the way shorten texts, so the
        // bound is read again at each step.
        if (i >= texts.size()) {
            returnTexts();
            return;
        }
        // Each question starts from the row's current count.
        quantity(texts.get(i), true, counts.get(i), new OnQty() {
            @Override
            public void onQty(int qty) {
                if (qty < 1) {
                    texts.remove(i);
                    formats.remove(i);
                    counts.remove(i);
                    // The next row has slid into index i, so i is asked again. With three rows,
                    // cancelling the second leaves two, and index 1 is now the former third.
                    askAfter(i);
                    return;
                }
                counts.set(i, qty);
                askAfter(i + 1);
            }
        });
    }

    private void returnTexts() {
        // Nothing read, or every row dropped in askAfter, ends with RESULT_CANCELED and no toast.
        if (texts.isEmpty()) {
            cancel(null);
            return;
        }
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < texts.size(); i++)
            out.add(cfg.withQuantity() ? texts.get(i) + cfg.separator + counts.get(i) : texts.get(i));
        Intent data = new Intent();
        data.putStringArrayListExtra(ScannerLauncher.EXTRA_TEXTS, out);
        data.putStringArrayListExtra(ScannerLauncher.EXTRA_FORMATS, formats);
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWith(String extra, String value) {
        // Returns only this one extra, without the lists.
        setResult(RESULT_OK, new Intent().putExtra(extra, value));
        finish();
    }

    private void cancel(String message) {
        // A null message closes without a toast.
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
