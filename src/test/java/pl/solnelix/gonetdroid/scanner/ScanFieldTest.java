package pl.solnelix.gonetdroid.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import java.util.Arrays;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import pl.solnelix.gonetdroid.FormsTest;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.ListsTest;
import pl.solnelix.gonetdroid.ServerTest;
import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

/** The scanner started from a form's text field and from a gonet://scan link, its code handed back to the starter. */
public class ScanFieldTest extends ServerTest {

	/**
	 * Runs before each test: grants the camera permission and registers one back-facing camera at
	 * index 0, so the scanner has a camera to open.
	 */
	@Before
	public void camera() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		final Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** Starts the scanner the activity asked for, shows it the QR code of the text and hands its result back. */
	static void scan(Activity from, String text) throws Exception {
		final Intent request = nextStarted(from);
		final ScannerActivity scanner = start(request);
		final BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		final Camera camera = ReflectionHelpers.getField(scanner, "camera");
		final Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame: width × height luminance bytes, followed by half as many bytes for
		// colour.
		final byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The frame starts all white; only the luminance plane is then drawn on.
		Arrays.fill(frame, (byte) 0xFF);
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					frame[((size.height - code.getHeight()) / 2 + y) * size.width + (size.width - code.getWidth()) / 2 + x] = 0;
		// At most three frames are fed, stopping as soon as the scanner finishes with its result.
		for (int i = 0; i < 3 && !scanner.isFinishing(); i++)
			shadowOf(camera).invokePreviewCallback(frame);
		FormsTest.idle();
		// Hands the scanner's result code and intent to the starter, as if the scanner had
		// returned.
		shadowOf(from).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void formsTextFieldTakesTheScannedCode() throws Exception {
		final ActivityList list = ListsTest.openFromTiles(ListsTest.loggedIn(), "Klienci", "Kontrahenci");
		final ActivityItem form = FormsTest.openRow(list, 1);
		form.onEditClick();
		final ActivityItem edit = FormsTest.shown(start(nextStarted(form)));
		((View) edit.itemController.getDbControls().get("nip")).performLongClick();
		ListsTest.choose(ListsTest.shownChoice("Skanuj kod"));
		scan(edit, "521-000-00-07");
		waitFor("the scanned NIP", () -> "521-000-00-07".equals(edit.itemController.getValue("nip").asString()));
	}

	@Test
	public void scanLinkOpensTheRecordFoundByTheCode() throws Exception {
		final ActivityMain main = ListsTest.loggedIn();
		// A single scan looked up by the nip field of table 25; the record found opens in
		// ActivityKontrahent with id 1.
		GoNetURL.Parse(main, "gonet://scan?mode=single&table=25&field=nip");
		scan(main, "525-000-00-01");
		final Intent opened = nextStarted(main);
		assertEquals("pl.solnelix.gonetdroid.ui.system.ActivityKontrahent", opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("pl.solnelix.gonetdroid.RECORDID", -1));
	}
}
