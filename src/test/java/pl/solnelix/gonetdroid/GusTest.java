/*
 * Drives the new-contractor form and checks what typing a tax number into its "nip" field does. A
 * valid number fills the name and address fields from the register's reply. A number with a bad
 * check digit gives a refusal toast and leaves the fields empty. newContractor opens the form
 * through the tiles, and value reads a field back from the form's item controller.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.ui.ActivityMain;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

/** The GUS lookup of a new contractor's tax number in the server replacement's company register. */
public class GusTest extends ServerTest {

	/** Opens the new-contractor form from its tile. */
	static ActivityItem newContractor() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		waitFor("the parameters", ParamsCache::getLoaded);
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Klienci"), 0);
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Dodaj kontrahenta"), 0);
		return FormsTest.shown(start(nextStarted(main)));
	}

	static String value(ActivityItem form, String key) {
		return form.itemController.getValue(key).asString();
	}

	@Test
	public void typedTaxNumberFillsTheNameAndAddress() throws Exception {
		final ActivityItem form = newContractor();
		FormsTest.set(form, "nip", "521-300-00-09");
		// The fields fill asynchronously, so the test polls until the full name arrives and only
		// then checks the remaining fields.
		waitFor("the register's data", () -> "Nowa Firma Sp. z o.o.".equals(value(form, "pelnanazwa")));
		assertEquals("Nowa Firma", value(form, "skrotnazwy"));
		assertEquals("ul. Leśna 4", value(form, "adres"));
		assertEquals("00-950", value(form, "kodpocztowy"));
		assertEquals("Warszawa", value(form, "miasto"));
	}

	@Test
	public void numberWithAWrongCheckDigitIsRefusedAndFillsNothing() throws Exception {
		final ActivityItem form = newContractor();
		FormsTest.set(form, "nip", "5213000008");
		// Waits for any toast with the refusal prefix, then asserts the whole text, so a wrong
		// reason fails the assertion instead of timing out.
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Nie pobrano danych z GUS"));
		assertEquals("Nie pobrano danych z GUS: Nieprawidłowy numer NIP: 5213000008", ShadowToast.getTextOfLatestToast());
		// An empty full name shows that the refused number filled nothing.
		assertEquals("", value(form, "pelnanazwa"));
	}
}
