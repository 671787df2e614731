package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.solnelix.gonetdroid.ui.ActivityLogin;
import pl.solnelix.gonetdroid.ui.ActivitySplash;

public class StartTest extends ServerTest {

	@Test
	public void splashTestsConnectionAndAsksForLogin() throws Exception {
		final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final Intent login = nextStarted(splash);
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
	}
}
