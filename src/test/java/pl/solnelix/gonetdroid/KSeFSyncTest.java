/*
 * Taps the KSeF sync tile and watches StubServer's data for what the background job writes into
 * table 127. imported scans that table for an invoice number while holding the data's lock. sync
 * opens the sales category, taps the sync tile, waits for the start toast and returns the grid, so
 * a test can tap the tile again. A file added to "ksefFolder" before login ends the job with a
 * "warn" result, and the next tap must then ask before syncing.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.solnelix.gonetdroid.ui.ActivityMain;
import stubserver.StubServer;

/** The KSeF sync tile against the server replacement's background job, which imports a folder's invoice files. */
public class KSeFSyncTest extends ServerTest {

	static boolean imported(String number) {
		// Locks on the shared data object because the job writes to it on another thread; the
		// tests use the same monitor wherever they touch dane.
		synchronized (StubServer.biezacy().dane) {
			for (JSONObject r : StubServer.biezacy().dane.tabela(127).rekordy)
				if (number.equals(r.optString("numerfv")))
					return true;
			return false;
		}
	}

	/** Opens the sales tiles and taps the sync tile until it reports the start; returns the grid. */
	static GridView sync(ActivityMain main) {
		waitFor("the parameters", ParamsCache::getLoaded);
		final GridView tiles = (GridView) main.findViewById(R.id.gdvMain);
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Sprzedaż"), 0);
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Synchronizacja KSeF"), 0);
		waitFor("the sync started", () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("Wysłano polecenie synchronizacji z KSeF"));
		return tiles;
	}

	@Test
	public void syncBringsANewDocumentIntoTheKSeFList() throws Exception {
		final ActivityMain main = StartTest.login("jan", "haslo123");
		sync(main);
		// The import happens in the job, not in the tap, so the table is polled before the list is
		// opened.
		waitFor("the job's import", () -> imported("BM/88/2026"));
		assertTrue(ListsTest.rows(ListsTest.openFromTiles(main, null, "Dokumenty KSeF")).contains("BM/88/2026"));
	}

	@Test
	public void afterASyncThatSkippedAFileTheNextOneIsAskedFor() throws Exception {
		synchronized (StubServer.biezacy().dane) {
			// The added file is only an empty "<Faktura/>" element, so the job skips it and
			// records "warn" as its result in "_ksef".
			StubServer.biezacy().dane.root.getJSONArray("ksefFolder").put(new JSONObject().put("nazwa", "uszkodzony.xml").put("xml", "<Faktura/>"));
		}
		final ActivityMain main = StartTest.login("jan", "haslo123");
		final GridView tiles = sync(main);
		waitFor("the job's end", () -> {
			synchronized (StubServer.biezacy().dane) {
				return "warn".equals(StubServer.biezacy().dane.root.optJSONObject("_ksef").optString("wynik"));
			}
		});
		// A second tap after the warned run must raise the confirmation question, looked up in the
		// dialog by its text.
		tiles.performItemClick(null, ListsTest.tileOf(tiles, "Synchronizacja KSeF"), 0);
		waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Synchronizować z KSeF?") != null);
	}
}
