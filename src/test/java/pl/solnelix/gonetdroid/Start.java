package pl.solnelix.gonetdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.ui.ActivityMain;

/**
 * The start (not one of the tests): Robolectric is the app's host here. It starts the server replacement, points
 * the app's server setting at it, starts ActivitySplash as the launcher would, logs in as a sample user of the
 * server's data, prints the tiles ActivityMain then shows and saves a screenshot to target/start.png.
 * Run: mvn -B -q test -Dtest=Start -Dstart.user=jan -Dstart.password=haslo123
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest {

	@Test
	public void start() throws Exception {
		final ActivityMain main = StartTest.login(System.getProperty("start.user", "jan"),
				System.getProperty("start.password", "haslo123"));
		System.out.println("GoNet: " + main.getTitle() + " (serwer zastępczy na porcie " + port + ")");
		final ListAdapter tiles = ((GridView) main.findViewById(R.id.gdvMain)).getAdapter();
		for (int i = 0; i < tiles.getCount(); i++) {
			System.out.println("  [" + (i + 1) + "] " + ((Action) tiles.getItem(i)).getCaption());
		}
		final View root = main.getWindow().getDecorView();
		final Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		final File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Zrzut ekranu: " + file.getAbsolutePath());
	}
}
