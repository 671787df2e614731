/*
 * Checks that the resources the app names exist and fit the code that uses them. Every drawable
 * must load, and icon numbers must map to drawables of the matching name. Pressed selector states
 * must change colour. Every view the source casts must exist in some layout with a fitting class.
 * The last check reads the Java sources under src/main/java as text and compares what regular
 * expressions find there against views collected from inflating every layout.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.solnelix.gonetdroid.ui.IcoHelper;

/** The resources the code names: drawables, icon numbers, selectors and layouts. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/**
	 * The application context resolves every R id below.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void everyDrawableLoads() throws Exception {
		// Reflection over R.drawable visits every drawable id, so a new drawable is checked
		// without editing the test.
		for (Field f : R.drawable.class.getFields())
			assertNotNull(f.getName(), context.getDrawable(f.getInt(null)));
	}

	@Test
	public void iconNumbersResolveToTheirOwnDrawables() {
		int mapped = 0;
		// Covers icon numbers 0 to 999; an unmapped number yields ico999 from getPngResId.
		for (int ico = 0; ico < 1000; ico++) {
			final int png = IcoHelper.getPngResId(ico);
			if (png != R.drawable.ico999) {
				// A mapped number must land on the file of its own number, e.g. 7 on "ico007".
				assertEquals(String.format("ico%03d", ico), context.getResources().getResourceEntryName(png));
				mapped++;
			}
			// 0 means no vector icon exists for the number.
			final int vector = IcoHelper.getVectorResId(ico);
			if (vector != 0)
				assertEquals(String.format("gi_ico%03d", ico), context.getResources().getResourceEntryName(vector));
			// getIcoResId must give a loadable drawable for every number, mapped or not.
			assertNotNull(context.getDrawable(IcoHelper.getIcoResId(ico)));
		}
		// Guards against a mapping that falls back for nearly every number.
		assertTrue(mapped > 100);
		// A negative number also falls back to ico999.
		assertEquals(R.drawable.ico999, IcoHelper.getIcoResId(-1));
	}

	@Test
	public void selectorsDrawPressedTilesOtherwise() throws Exception {
		// Only StateListDrawables are checked. Their current child, plain and pressed, must be a
		// GradientDrawable, or the cast fails the test.
		for (Field f : R.drawable.class.getFields()) {
			final Drawable d = context.getDrawable(f.getInt(null));
			if (d instanceof StateListDrawable) {
				// An empty state array selects the normal look.
				d.setState(new int[0]);
				final Object normal = ((GradientDrawable) d.getCurrent()).getColor();
				d.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed });
				assertFalse(f.getName(), normal.equals(((GradientDrawable) d.getCurrent()).getColor()));
			}
		}
	}

	/**
	 * Every (Type) getControl(R.id.x) of the code finds x in a layout (getControl shows an error dialog
	 * when it is missing), and every view x a cast to Type finds in a layout is a Type.
	 */
	@Test
	public void layoutsInflateWithTheViewsTheCodeCasts() throws Exception {
		// Maps each id's entry name to every view carrying it, across all layouts.
		final Map<String, List<View>> views = new HashMap<String, List<View>>();
		for (Field f : R.layout.class.getFields()) {
			// Inflating into an attached FrameLayout gives layout parameters to each root, as at
			// run time.
			final View root = LayoutInflater.from(context).inflate(f.getInt(null), new FrameLayout(context), true);
			collect(root, views);
		}
		// Matches casts such as "(TextView) getControl(R.id.txvItem)" or "(ListView)
		// list.findViewById(R.id.lsvList)". Group 1 is the type, group 2 the method, group 3 the
		// id.
		final Pattern cast = Pattern.compile("\\((\\w+)\\)\\s*(?:\\w+\\.)*(getControl|findViewById)\\(\\s*R\\.id\\.(\\w+)\\s*\\)");
		for (String source : sources()) {
			final Matcher m = cast.matcher(source);
			while (m.find()) {
				final List<View> found = views.getOrDefault(m.group(3), new ArrayList<View>());
				// Only getControl ids must appear in a layout; a findViewById id may be absent.
				assertTrue("no layout holds " + m.group(3), !found.isEmpty() || m.group(2).equals("findViewById"));
				for (View v : found)
					assertTrue(m.group(3) + " is no " + m.group(1), viewClass(m.group(1)).isInstance(v));
			}
		}
	}

	/**
	 * Records the view under its id name, then walks its children depth first.
	 */
	private void collect(View v, Map<String, List<View>> views) {
		// 0x7f is the package byte of the app's own ids, e.g. 0x7f0a0012 >>> 24 is 0x7f; platform
		// ids (package 0x01) have no entry here.
		if (v.getId() != View.NO_ID && v.getId() >>> 24 == 0x7f)
			views.computeIfAbsent(context.getResources().getResourceEntryName(v.getId()), k -> new ArrayList<View>()).add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), views);
	}

	/**
	 * The path is relative to the working directory, so the test expects to run from the module
	 * folder.
	 */
	private static List<String> sources() throws IOException {
		// try-with-resources closes the directory walk's open handles.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			return files.filter(p -> p.toString().endsWith(".java")).map(p -> {
				try {
					return new String(Files.readAllBytes(p), "UTF-8");
				} catch (IOException e) {
					// The lambda cannot throw IOException, so it is wrapped and fails the test.
					throw new RuntimeException(e);
				}
			}).collect(Collectors.toList());
		}
	}

	/**
	 * Tries each package in order and returns the first class that loads. A type in none of them
	 * throws, failing the test.
	 */
	private static Class<?> viewClass(String name) throws ClassNotFoundException {
		for (String p : new String[] { "android.widget.", "android.view.", "android.webkit.", "android.support.v4.view.",
				"android.support.v4.widget.", "pl.solnelix.gonetdroid.views." })
			try {
				return Class.forName(p + name);
			} catch (ClassNotFoundException e) {
				// next package
			}
		throw new ClassNotFoundException(name);
	}
}
