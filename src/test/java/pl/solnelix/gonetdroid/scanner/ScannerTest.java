/*
 * Checks the scanner opened from the main screen's extras menu. Each test logs in, starts the
 * scanner, paints a code into an NV21 camera frame and answers the dialog that shows what was
 * read. Copying an EAN-13 puts it in the result lists and, once main gets the result, in the
 * clipboard. Opening a gonet record link returns a view URL, which main follows. In list mode with
 * the quantity asked afterwards, cancelling the quantity ends the scan as cancelled.
 */
package pl.solnelix.gonetdroid.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import java.util.Arrays;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.ServerTest;
import pl.solnelix.gonetdroid.StartTest;
import pl.solnelix.gonetdroid.ui.ActivityMain;

/** The code scanner opened from the main screen, fed camera frames of codes drawn here. */
public class ScannerTest extends ServerTest {

	/**
	 * The logged-in main screen that every test starts from.
	 */
	private ActivityMain main;
	/**
	 * The intent that started the scanner; a test may replace it with one started by a link.
	 */
	private Intent request;

	@Before
	public void openScannerFromTheMainScreen() throws Exception {
		// Logs in through StartTest's login method, reached by reflection.
		main = ReflectionHelpers.callStaticMethod(StartTest.class, "login", ClassParameter.from(String.class, "jan"),
				ClassParameter.from(String.class, "haslo123"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		final Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		main.onExtrasClick(77011, 0); // "Skaner kodów"
		request = nextStarted(main);
		// The extras entry must have started ScannerActivity.
		assertEquals(ScannerActivity.class.getName(), request.getComponent().getClassName());
	}

	/** Shows the code to the started scanner's camera and returns the scanner. */
	private ScannerActivity scan(BitMatrix code) throws Exception {
		final ScannerActivity scanner = start(request);
		final Camera camera = ReflectionHelpers.getField(scanner, "camera");
		final Camera.Size size = camera.getParameters().getPreviewSize();
		final byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: luminance, then colour
		Arrays.fill(frame, (byte) 0xFF);
		// Offsets that centre the code in the frame; a 300-wide code in a 640-wide preview starts
		// at column 170.
		final int ox = (size.width - code.getWidth()) / 2, oy = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					frame[(oy + y) * size.width + ox + x] = 0;
		// Frames are fed until a new alert dialog appears, at most three times, so a frame read on
		// the first attempt ends the loop.
		final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 3 && ShadowAlertDialog.getLatestAlertDialog() == before; i++)
			shadowOf(camera).invokePreviewCallback(frame);
		return scanner;
	}

	@Test
	public void eanCodeIsReadAndCopiedForTheMainScreen() throws Exception {
		final ScannerActivity scanner = scan(new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 300, 120));
		final android.app.AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("5901234123457", shadowOf(asked).getMessage().toString());
		asked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // "Kopiuj"
		// Lets the button's click and the scanner's finish run on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scanner.isFinishing());
		assertEquals("[5901234123457]", shadowOf(scanner).getResultIntent().getStringArrayListExtra(ScannerLauncher.EXTRA_TEXTS).toString());
		// Texts and formats are parallel lists, one entry per code read.
		assertEquals("[EAN-13]", shadowOf(scanner).getResultIntent().getStringArrayListExtra(ScannerLauncher.EXTRA_FORMATS).toString());
		// Main copies the code to the clipboard only after it receives the result, so waitFor
		// gives it time to do so.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		final ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
		waitFor("the code in the clipboard", () -> clipboard.hasPrimaryClip());
		assertEquals("5901234123457", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void qrRecordLinkOpensTheRecordsPreview() throws Exception {
		final ScannerActivity scanner = scan(new QRCodeWriter().encode("gonet://25/1", BarcodeFormat.QR_CODE, 200, 200));
		final android.app.AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("gonet://25/1", shadowOf(asked).getMessage().toString());
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Otwórz"
		shadowOf(Looper.getMainLooper()).idle();
		final Intent result = shadowOf(scanner).getResultIntent();
		// Opening a record link adds action=view to it for the starter.
		assertEquals("gonet://25/1?action=view", result.getStringExtra(ScannerLauncher.EXTRA_OPEN_URL));
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		final Intent opened = nextStarted(main);
		// Main follows that URL and opens the contractor's preview for record 1.
		assertEquals("pl.solnelix.gonetdroid.ui.system.ActivityKontrahent", opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
	}

	@Test
	public void listWithQuantitiesAfterEndsWhenTheQuantityIsCancelled() throws Exception {
		// This link starts a new scanner, so request is replaced with its intent before scanning.
		GoNetURL.Parse(main, "gonet://scan?mode=list&qty=after");
		request = nextStarted(main);
		final ScannerActivity scanner = scan(new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 300, 120));
		// Gotowe ends the list, after which the scanner asks for the code's quantity.
		tap(scanner.getWindow().getDecorView(), "Gotowe");
		final android.app.AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("5901234123457", shadowOf(asked).getMessage().toString());
		asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Anuluj"
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scanner.isFinishing());
		// Cancelling the quantity finishes the scanner with RESULT_CANCELED instead of returning
		// the list.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
	}
}
