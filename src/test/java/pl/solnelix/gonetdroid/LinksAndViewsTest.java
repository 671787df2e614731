/*
 * Opens three screens from a plain ActivityAuthenticator that is set up before each test. The file
 * browser is requested by calling BaseActivity's selectFile by reflection, and its result intent
 * is read back. The photo viewer is started through ActivityFotoView.show with a JPEG made by
 * ImageIO, and again with no bytes. TextViewClickMovement receives real touch events on a laid-out
 * text view and reports each tapped link's kind and value to a listener, which collects them.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.solnelix.gonetdroid.ui.ActivityAuthenticator;
import pl.solnelix.gonetdroid.ui.ActivityFileBrowser;
import pl.solnelix.gonetdroid.ui.ActivityFotoView;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

/** The file browser, the full-screen photo and links in a text view, each opened from a screen of the app. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndViewsTest {

	/**
	 * The activity the other screens are started from, rebuilt before every test.
	 */
	private Activity screen;

	@Before
	public void someScreen() {
		screen = Robolectric.buildActivity(ActivityAuthenticator.class).setup().get();
	}

	@Test
	public void fileBrowserListsTheFolderAndReturnsTheTappedFile() throws Exception {
		// The folder in the app's cache holds a subfolder, a .pdf and a .txt; with the ".txt"
		// filter only the subfolder and the text file should be listed.
		final File dir = new File(screen.getCacheDir(), "przegladarka");
		new File(dir, "kat").mkdirs();
		new File(dir, "b.pdf").createNewFile();
		// Three bytes, which the browser must report as the file's size.
		java.nio.file.Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
		// As a form's file field asks for a file: selectFile(startDir, ext, readableOnly, field).
		ReflectionHelpers.callInstanceMethod(BaseActivity.class, screen, "selectFile", ClassParameter.from(String.class, dir.getPath()),
				ClassParameter.from(String.class, ".txt"), ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "plik"));
		final ActivityFileBrowser browser = ServerTest.start(ServerTest.nextStarted(screen));
		final ListView list = (ListView) browser.findViewById(R.id.lsvList);
		// Two rows, the subfolder and "a.txt"; b.pdf is filtered out by its extension.
		assertEquals(2, list.getAdapter().getCount());
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < 2; i++)
			names.add(((TextView) ((ViewGroup) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals("[kat, a.txt]", names.toString());
		// Position 1 is "a.txt", listed after the folder.
		list.performItemClick(null, 1, 1);
		final Intent result = shadowOf(browser).getResultIntent();
		// The result returns the absolute path, the size and the field name given to selectFile,
		// so the caller knows which field to fill.
		assertEquals(new File(dir, "a.txt").getAbsolutePath(), result.getStringExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNFILE"));
		assertEquals(3L, result.getLongExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNFILESIZE", -1));
		assertEquals("plik", result.getStringExtra("pl.solnelix.gonetdroid.FILEBROWSE_FIELD"));
	}

	@Test
	public void photoOpensFullScreenAndAnEmptyOneCloses() throws Exception {
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 64x48 image encoded as JPEG; a decoded bitmap width of 64 shows that the bytes reached
		// the viewer intact.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ActivityFotoView.show(screen, jpeg.toByteArray(), "Zdjęcie kontrahenta");
		final ActivityFotoView photo = ServerTest.start(ServerTest.nextStarted(screen));
		assertEquals("Zdjęcie kontrahenta", photo.getTitle().toString());
		// The image view is expected as the first child of the content view.
		final ImageView image = (ImageView) ((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// With no bytes and no title, the viewer must finish as soon as it starts.
		ActivityFotoView.show(screen, new byte[0], null);
		assertTrue(ServerTest.start(ServerTest.nextStarted(screen)).isFinishing());
	}

	@Test
	public void tappedLinksReachTheListenerWithTheirKind() {
		final List<String> clicked = new ArrayList<String>();
		final TextViewClickMovement movement = new TextViewClickMovement(new TextViewClickMovement.OnLinkClickedListener() {
			@Override
			public void onLinkClicked(String value, TextViewClickMovement.LinkType linkType) {
				clicked.add(linkType + " " + value);
			}
		});
		// The null url makes plain text with no span, which must not reach the listener, so five
		// taps give four entries.
		for (String url : new String[] { "tel:601200300", "mailto:jan@firma.pl", "gonet://25/1", "https://firma.pl", null })
			tap(movement, url);
		// A phone link arrives without its "tel:" prefix; the email, command and website links
		// arrive as the full url.
		assertEquals("[PHONE 601200300, EMAIL mailto:jan@firma.pl, COMMAND gonet://25/1, WEBSITE https://firma.pl]", clicked.toString());
	}

	/** Taps a text view whose whole text is a link to url (plain text when null). */
	private void tap(TextViewClickMovement movement, String url) {
		final TextView text = new TextView(screen);
		final SpannableString s = new SpannableString("odnośnik");
		if (url != null)
			s.setSpan(new URLSpan(url), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(s);
		text.setMovementMethod(movement);
		screen.setContentView(text);
		// Measuring and laying out at 1000x200 gives getLayout a layout to read character
		// positions from.
		text.measure(0, 0);
		text.layout(0, 0, 1000, 200);
		final Layout layout = text.getLayout();
		// x is the left padding plus the offset of character 3, and y is the middle of the first
		// line, so the touch lands inside the span.
		final float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(3);
		final float y = text.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
		final long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap, delivered straight to the view's
		// onTouchEvent.
		text.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		text.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}
}
