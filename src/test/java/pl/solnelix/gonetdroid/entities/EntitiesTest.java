/*
 * Checks that server replies parse into the app's entities, and that those entities come back
 * intact after an Intent round trip. The reply helper wraps a result in the server's JSON envelope
 * and lets Response pick the reply type for the request. The passed helper marshals a Parcelable
 * through a Parcel, the way Android moves extras between screens. The tests cover grouped lists
 * with summaries, dictionary lookups, form categories, value maps, the colour cache, a streamed
 * reply that ends in an error, and data parked in blob storage. The two blob tests first register
 * the Robolectric application through Utils.setApp.
 */
package pl.solnelix.gonetdroid.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.solnelix.gonetdroid.GoNetDroidApplication;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.requests.RequestGetColors;
import pl.solnelix.gonetdroid.requests.RequestGetFile;
import pl.solnelix.gonetdroid.requests.RequestGetListItems;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetColors;
import pl.solnelix.gonetdroid.responses.ResponseGetListItems;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;
import pl.solnelix.gonetdroid.ui.BlobStorage;

/** Server replies read into the app's entities, and the entities passed between screens in an Intent. */
@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {

	/** The JSON envelope of a reply, as the server sends it. */
	static Response reply(pl.solnelix.gonetdroid.requests.Request request, String result) {
		// Response.getResponse chooses the reply class from the request, which is what lets
		// callers cast the result to ResponseGetListItems, ResponseGetLookup and the rest.
		final Response response = Response.getResponse(request);
		// The result text is spliced in raw, so it must itself be valid JSON; the id is fixed at
		// 1.
		response.loadJson("{\"id\":1,\"result\":" + result + "}");
		return response;
	}

	/** Passes the extra through an Intent written to a Parcel and read back, as Android does between screens. */
	static <T extends Parcelable> T passed(T extra) {
		final Parcel parcel = Parcel.obtain();
		new Intent().putExtra("x", extra).writeToParcel(parcel, 0);
		// Rewinds to the start; without it createFromParcel would read from where writing stopped
		// and find nothing.
		parcel.setDataPosition(0);
		final Intent intent = Intent.CREATOR.createFromParcel(parcel);
		// The extras hold the app's own Parcelable classes, so their class loader must be set
		// before getParcelableExtra unmarshals them.
		intent.setExtrasClassLoader(EntitiesTest.class.getClassLoader());
		parcel.recycle();
		return intent.getParcelableExtra("x");
	}

	@Test
	public void listReplyGroupsWithHeadersSummariesAndTotal() throws Exception {
		// Three rows: two in group A with amounts 10 and 20.5, and one in group B with 5, with
		// grouping requested on the grupa column.
		final Response r = reply(new RequestGetListItems(7, new JSONArray(), 0, 25, "grupa", 0, "grupa", 0, 0, -1),
				"{\"fields\":[\"id\",\"grupa\",\"kwota\"],\"fieldsType\":[2,1,4],\"count\":3,\"data\":[[1,\"A\",10],[2,\"A\",20.5],[3,\"B\",5]]}");
		assertTrue(r.isOK());
		final DataSet ds = ((ResponseGetListItems) r).getDataSet();
		// The summaries come with runListAction and reach the list screen in its intent.
		final Summaries summaries = passed(new Summaries(new JSONArray("[{\"name\":\"Wartość\",\"text\":\"Razem\",\"items\":"
				+ "[{\"key\":\"kwota\",\"type\":0,\"format\":\"0.00\"},{\"key\":\"kwota\",\"type\":3}]}]")));
		final Summary s = summaries.get(0);
		// The one summary serves both for each group and for the whole set.
		ds.setGroupBy("grupa", s, s);
		// header A, row 1, row 2, summary A, header B, row 3, summary B
		assertEquals(7, ds.getDisplayCount());
		final StringBuilder types = new StringBuilder();
		for (int i = 0; i < 7; i++)
			types.append(ds.getViewType(i));
		// 1 marks a group header, 0 a data row and 2 a group summary, in the order given above.
		assertEquals("1002102", types.toString());
		// Position 5 is the data row of group B, whose id column holds 3.
		assertEquals(3, ((Values) ds.getDisplayItem(5)).getItem(0).asInteger());
		final GroupInfo a = (GroupInfo) ds.getDisplayItem(3);
		assertEquals("A", a.getValue());
		// The 0.00 item sums group A: 10 + 20.5 = 30.50. Whitespace is collapsed so the check does
		// not depend on how the items are spaced.
		assertEquals("30.50 20.50", a.getText(s).replaceAll("\\s+", " "));
		// The total runs over all rows, 10 + 20.5 + 5 = 35.50, while the second item gives 20.50
		// here, as it did for group A.
		assertEquals("35.50 20.50", ds.getTotal().getText(s).replaceAll("\\s+", " "));
		// A field the set lacks leaves the grouping as it was; an empty one turns it off.
		ds.setGroupBy("brak", s, s);
		// Still the two groups of grupa.
		assertEquals(2, ds.getGroupCount());
		ds.setGroupBy("", null, s);
		// With grouping off, only the three data rows are shown, all of view type 0.
		assertEquals(3, ds.getDisplayCount());
		assertEquals(0, ds.getViewType(2));
	}

	@Test
	public void dictionaryRepliesGiveLookupItemsInIdOrderThatSurviveAnIntent() throws Exception {
		// The server sends the rows out of id order.
		final ResponseGetLookup lookup = (ResponseGetLookup) reply(new RequestGetLookup("statusy"), "[[2,\"Zamknięte\"],[0,\"Nowe\"],[1,\"W toku\"]]");
		final List<LookupItem> items = lookup.getData();
		// Sorting by id gives 0, 1, 2, so Nowe, W toku, Zamknięte; each item's toString shows its
		// text.
		Collections.sort(items, new LookupItem.ByIdComparable());
		assertEquals("[Nowe, W toku, Zamknięte]", items.toString());
		// Each item carries the dictionary name from the request, not from the reply rows.
		assertEquals("statusy", items.get(0).getDictionary());

		// An add/edit form's unresolved values: the server's rows plus the values the request carried.
		final ResponseGetLookupItems rp = (ResponseGetLookupItems) reply(
				new RequestGetLookupItems(new JSONArray("[{\"dictionary\":\"waluty\",\"id\":2,\"value\":\"EUR\"}]")),
				"{\"fields\":[\"dictionary\",\"id\",\"value\"],\"fieldsType\":[1,2,1],\"data\":[[\"statusy\",1,\"W toku\"]]}");
		assertTrue(rp.isOK());
		final List<LookupItem> got = passed(new LookupItems(rp.getDataSet())).getItems();
		// The server's row comes first, followed by the request's own value EUR, which keeps its
		// dictionary and id.
		assertEquals("[W toku, EUR]", got.toString());
		assertEquals("waluty", got.get(1).getDictionary());
		assertEquals(2, got.get(1).getId());
	}

	@Test
	public void formCategoriesFollowTheFieldsAndSkipHiddenTabs() throws Exception {
		// Column names in the order of the form metadata. types gives one type code per name, 22
		// of each, and every row below has 22 cells to match.
		final String[] fields = { "key", "caption", "type", "subType", "maxLen", "value", "require", "category", "visible", "dictionary",
				"tableId", "regEx", "size", "newLine", "readOnly", "hint", "validateKeys", "requireKeys", "pick", "modified", "extra", "text" };
		final int[] types = { 1, 1, 2, 2, 2, 1, 3, 1, 3, 1, 2, 1, 2, 3, 3, 1, 14, 14, 2, 3, 1, 14 };
		final JSONArray data = new JSONArray();
		// Each row gives the field key, its category and whether it is visible; Ogólne and ogólne
		// differ only in case.
		final Object[][] rows = { { "nazwa", "Ogólne", true }, { "ukryte", "Tajne", false }, { "miasto", "Adres", true }, { "nip", "ogólne", true } };
		for (Object[] row : rows)
			data.put(new JSONArray().put(row[0]).put(row[0]).put(1).put(0).put(50).put("").put(false).put(row[1]).put(row[2]).put("")
					.put(0).put("").put(0).put(false).put(false).put("").put(new JSONArray()).put(new JSONArray()).put(0).put(false).put("")
					.put(new JSONArray()));
		final DataSet ds = new DataSet(new JSONObject().put("fields", new JSONArray(fields)).put("fieldsType", new JSONArray(types)).put("data", data));
		final MetadataItemCategories c = passed(new MetadataItems(ds)).getCategories();
		// Three categories, not four: the two spellings of Ogólne fold into one, shown upper-cased
		// as OGÓLNE at index 0.
		assertEquals(3, c.getCount());
		assertEquals("OGÓLNE", c.getName(0));
		// Tajne holds only the hidden field, so it stays a category but is not visible, which
		// leaves two visible ones.
		assertEquals(2, c.getVisibleCount());
		assertFalse(c.get(1).isVisible());
		// With index 1 hidden, visible index 1 is category 2 (Adres), and the mapping back gives
		// 1.
		assertEquals(2, c.visibleIndexToCategoryIndex(1));
		assertEquals(1, c.categoryIndexToVisibleIndex(2));
	}

	@Test
	public void valueMapSurvivesAnIntent() {
		final ValueMap values = new ValueMap(2);
		values.add("ilosc", Value.getValue(Integer.valueOf(3), 2));
		values.add("nazwa", Value.getValue("Śruba", 1));
		// A second add under the same key replaces the value, so after the round trip nazwa reads
		// Wkręt.
		values.add("nazwa", Value.getValue("Wkręt", 1));
		final ValueMap back = passed(values);
		assertEquals(3, back.get("ilosc").asInteger());
		assertEquals("Wkręt", back.get("nazwa").asString());
		// A key that was never added reads as null.
		assertEquals(null, back.get("brak"));
	}

	@Test
	public void colorRepliesFillTheCacheUnlessAColumnIsMissing() {
		final ResponseGetColors ok = (ResponseGetColors) reply(new RequestGetColors(new int[0]),
				"{\"fields\":[\"id\",\"color\",\"name\"],\"fieldsType\":[2,2,1],\"data\":[[91,-1762269,\"Czerwony\"]]}");
		ColorCache.update(ok);
		// The signed int -1762269 from the JSON is the ARGB value 0xFFE51C23, stored as it came.
		assertEquals(0xFFE51C23, ColorCache.getColor(91));
		final ResponseGetColors bad = (ResponseGetColors) reply(new RequestGetColors(new int[0]),
				"{\"fields\":[\"id\",\"color\"],\"fieldsType\":[2,2],\"data\":[[92,-1]]}");
		// Without the name column the reply is not OK.
		assertFalse(bad.isOK());
		ColorCache.update(bad);
		// The failed reply adds nothing, so id 92 reads 0, the value for an unknown id.
		assertEquals(0, ColorCache.getColor(92));
	}

	@Test
	public void aStreamedReplyEndingBeforeItsClosingBraceIsAnError() throws Throwable {
		// Both an empty body and a bare envelope with a null result must end with the same error
		// code.
		for (String body : new String[] { "", "{\"id\":1,\"result\":null}" }) {
			final Response r = Response.getResponse(new RequestGetFile(25, 1));
			// Read under JUnit's timeout on a thread of its own: Robolectric's @Test(timeout) only interrupts, which a spin ignores.
			Timeout.seconds(10).apply(new Statement() {
				@Override
				public void evaluate() {
					r.loadJsonStream(new ByteArrayInputStream(body.getBytes()));
				}
			}, Description.EMPTY).evaluate();
			// The body is the assertion message, naming which of the two inputs failed.
			assertEquals(body, 2003, r.getErrorCode());
		}
	}

	@Test
	public void aDetailsParkedDataComeBackWholeAfterTheSummaryIsSwitched() throws Exception {
		// Registers the Robolectric application with Utils before blob storage is used.
		Utils.setApp((GoNetDroidApplication) RuntimeEnvironment.getApplication(), false);
		final DetailItem d = new DetailItem(new JSONObject("{\"key\":\"pozycje\",\"mapping\":[],\"summary\":[],"
				+ "\"data\":{\"fields\":[\"id\"],\"fieldsType\":[2],\"data\":[[1],[2]]}}"));
		// Parks the two rows in blob storage; switching to summary 0 afterwards must bring both
		// back.
		d.exportBlobs();
		d.setCurrentSummary(0);
		assertEquals(2, d.getDataSet().count());
	}

	@Test
	public void aFieldWhoseLongTextIsParkedCanBeCleared() {
		Utils.setApp((GoNetDroidApplication) RuntimeEnvironment.getApplication(), false);
		final MetadataItem opis = new MetadataItem("opis", "Opis", 1);
		// The field's text lives in blob storage and is referenced only by its id.
		opis.setBlobId(BlobStorage.putBlob("Długi opis".getBytes()));
		// Clearing such a field is accepted and leaves an empty string as its value.
		assertTrue(opis.setValue(Value.getValue("", 1)));
		assertEquals("", opis.getValue().asString());
	}
}
