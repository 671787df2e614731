// Server replacement (stubs/server): the data of the stand-in business server, loaded from dane.json and kept in memory.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dane serwera: sekcje pliku dane.json (server, users, params, colors, actions, profiles,
 * dictionaries...) oraz tabele: id tabeli -> definicja (columns, mappings, defFilter...) i rekordy.
 * Rekordy trzymane są w postaci "zwykłej": daty jako long ms, memo jako tekst, bloby jako byte[];
 * na postać protokołu zamienia je naJson(typ, wartosc).
 */
public class Dane {

	/** Typy wartości (jak Const.ValueTypes aplikacji). */
	public static final int T_STRING = 1, T_INTEGER = 2, T_BOOLEAN = 3, T_DOUBLE = 4, T_CURRENCY = 5,
			T_DATE = 6, T_TIME = 7, T_DATETIME = 8, T_BLOB = 9, T_MEMO = 10, T_WIDESTRING = 11,
			T_INTARRAY = 12, T_WIDEMEMO = 13, T_STRINGARRAY = 14;

	/** Pusta data w protokole. */
	public static final long PUSTA_DATA = -2209165200000L;

	public final JSONObject root;
	public final Map<Integer, Tabela> tabele = new LinkedHashMap<Integer, Tabela>();
	/** Id blokady -> {tableId, recordId, sessionId} (runEditAction, lockItem, unlockItem). */
	public final Map<Integer, int[]> blokady = new HashMap<Integer, int[]>();
	public int nastepnaBlokada = 1;

	public static class Tabela {
		public final int id;
		/** Definicja z pliku: name, caption, columns, mappings, defFilter (i co dodadzą kolejne części). */
		public final JSONObject def;
		public final List<JSONObject> rekordy = new ArrayList<JSONObject>();
		/** Id rekordu -> historia zmian [{actionType, date, user}] (getRecordInfo). */
		public final Map<Integer, JSONArray> historia = new HashMap<Integer, JSONArray>();
		public int nastepneId = 1;

		Tabela(int id, JSONObject def) {
			this.id = id;
			this.def = def;
		}

		public JSONObject kolumna(String key) {
			JSONArray k = def.optJSONArray("columns");
			for (int i = 0; k != null && i < k.length(); i++)
				if (key.equals(k.optJSONObject(i).optString("key")))
					return k.optJSONObject(i);
			return null;
		}

		/** Typ kolumny, 0 gdy brak kolumny. */
		public int typ(String key) {
			JSONObject k = kolumna(key);
			return k == null ? 0 : k.optInt("type", 0);
		}

		public JSONObject rekord(int id) {
			for (JSONObject r : rekordy)
				if (r.optInt("id", -1) == id)
					return r;
			return null;
		}

		/** Dodaje rekord, nadając mu kolejne id, gdy go nie ma. */
		public JSONObject dodaj(JSONObject r) throws JSONException {
			if (r.optInt("id", 0) <= 0)
				r.put("id", nastepneId);
			nastepneId = Math.max(nastepneId, r.getInt("id") + 1);
			rekordy.add(r);
			return r;
		}
	}

	public Dane(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			b.write(buf, 0, n);
		root = new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
		JSONObject t = root.optJSONObject("tables");
		for (Iterator<String> it = t == null ? null : t.keys(); it != null && it.hasNext(); ) {
			String id = it.next();
			Tabela tab = new Tabela(Integer.parseInt(id), t.getJSONObject(id));
			uzupelnij(tab);
			JSONArray rek = tab.def.optJSONArray("records");
			for (int i = 0; rek != null && i < rek.length(); i++)
				tab.dodaj(zwykly(tab, rek.getJSONObject(i)));
			tab.def.remove("records");
			tabele.put(tab.id, tab);
		}
		dodajAkcje();
	}

	/**
	 * Akcje dodania, edycji, podglądu i listy (id 10000 + tableId * 10 + typ) tym tabelom, które
	 * w pliku ich nie mają (chyba że tabela ma "autoActions": false).
	 */
	private void dodajAkcje() throws JSONException {
		JSONArray a = root.optJSONArray("actions");
		if (a == null)
			root.put("actions", a = new JSONArray());
		String[] nazwy = {"Dodaj", "Edytuj", "Podgląd"};
		int[] ikony = {5, 11, 12, 4};
		for (Tabela t : tabele.values())
			for (int typ = 0; typ < 4 && t.def.optBoolean("autoActions", true); typ++) {
				boolean ma = false;
				for (int i = 0; i < a.length(); i++)
					ma |= a.getJSONObject(i).optInt("tableId") == t.id && a.getJSONObject(i).optInt("actionType") == typ;
				if (!ma)
					a.put(new JSONObject().put("id", 10000 + t.id * 10 + typ).put("caption", typ == 3 ? t.def.optString("caption") : nazwy[typ])
							.put("ico", ikony[typ]).put("actionType", typ).put("tableId", t.id).put("categoryId", 0).put("system", 1));
			}
	}

	/**
	 * Domyślne części definicji: kolumny id i usuniety (ukryte), mapowanie tableId*1000 (text0 =
	 * pierwsza wymagana kolumna tekstowa, text1 = dwie następne widoczne), filtry (szukanie po
	 * text0, arc = false).
	 */
	private static void uzupelnij(Tabela tab) throws JSONException {
		JSONArray k = tab.def.optJSONArray("columns");
		if (k == null)
			tab.def.put("columns", k = new JSONArray());
		if (tab.kolumna("id") == null) {
			JSONArray n = new JSONArray().put(new JSONObject("{key:id,caption:Id,type:2,visible:false,readOnly:true}"));
			for (int i = 0; i < k.length(); i++)
				n.put(k.get(i));
			tab.def.put("columns", k = n);
		}
		if (tab.kolumna("usuniety") == null)
			k.put(new JSONObject("{key:usuniety,caption:Usunięty,type:3,visible:false}"));
		String glowne = null;
		JSONArray reszta = new JSONArray();
		for (int i = 1; i < k.length(); i++) {
			JSONObject c = k.getJSONObject(i);
			if (glowne == null && c.optInt("type") == T_STRING && c.optBoolean("require"))
				glowne = c.getString("key");
		}
		for (int i = 1; i < k.length(); i++) {
			JSONObject c = k.getJSONObject(i);
			if (glowne == null && c.optInt("type") == T_STRING)
				glowne = c.getString("key");
			else if (!c.getString("key").equals(glowne) && c.optBoolean("visible", true) && c.optInt("type") != T_BLOB
					&& c.optInt("type") != T_MEMO && c.optInt("subType") != 15 && reszta.length() < 2)
				reszta.put(c.getString("key"));
		}
		if (glowne == null)
			glowne = "id";
		if (!tab.def.has("mappings"))
			tab.def.put("mappings", new JSONArray().put(new JSONObject().put("mappingId", tab.id * 1000).put("layoutId", 1)
					.put("caption", tab.def.optString("caption")).put("data", new JSONArray()
							.put(new JSONObject().put("itemName", "text0").put("fieldKeys", new JSONArray().put(glowne)))
							.put(new JSONObject().put("itemName", "text1").put("fieldKeys", reszta)))));
		if (!tab.def.has("defFilter")) {
			JSONArray f = new JSONArray();
			if (!"id".equals(glowne))
				f.put(new JSONObject().put("fieldKey", glowne).put("condition", 8).put("values", new JSONArray().put(""))
						.put("search", tab.kolumna(glowne).optString("caption")).put("active", false).put("readOnly", false));
			if (tab.kolumna("arc") != null)
				f.put(new JSONObject().put("fieldKey", "arc").put("condition", 1).put("values", new JSONArray().put(false))
						.put("search", "").put("active", true).put("readOnly", false));
			tab.def.put("defFilter", f);
		}
	}

	/** Tabela, do której należy mapowanie (getListItems podaje tylko mappingId), albo null. */
	public Tabela tabelaMapowania(int mappingId) {
		for (Tabela t : tabele.values()) {
			JSONArray m = t.def.optJSONArray("mappings");
			for (int i = 0; m != null && i < m.length(); i++)
				if (m.optJSONObject(i).optInt("mappingId") == mappingId)
					return t;
		}
		return null;
	}

	/** Rekord z pliku -> rekord w pamięci (daty "yyyy-MM-dd[ HH:mm]" na ms). */
	private static JSONObject zwykly(Tabela tab, JSONObject r) throws Exception {
		JSONObject w = new JSONObject();
		for (Iterator<String> it = r.keys(); it.hasNext(); ) {
			String k = it.next();
			Object v = r.get(k);
			int typ = tab.typ(k);
			if ((typ == T_DATE || typ == T_TIME || typ == T_DATETIME) && v instanceof String)
				v = data((String) v);
			w.put(k, v);
		}
		return w;
	}

	public static long data(String s) throws ParseException {
		return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(s).getTime();
	}

	public Tabela tabela(int id) {
		return tabele.get(id);
	}

	/** Element tablicy sekcji o danym polu id, albo null. */
	public JSONObject element(String sekcja, String pole, Object wartosc) {
		JSONArray a = root.optJSONArray(sekcja);
		for (int i = 0; a != null && i < a.length(); i++)
			if (String.valueOf(wartosc).equals(a.optJSONObject(i).opt(pole) + ""))
				return a.optJSONObject(i);
		return null;
	}

	public JSONObject uzytkownik(int id) {
		return element("users", "id", id);
	}

	public JSONObject uzytkownikPoLoginie(String login) {
		JSONArray a = root.optJSONArray("users");
		for (int i = 0; login != null && i < a.length(); i++)
			if (login.equalsIgnoreCase(a.optJSONObject(i).optString("login")))
				return a.optJSONObject(i);
		return null;
	}

	public JSONObject serwer() {
		return root.optJSONObject("server");
	}

	/** Wartość w pamięci -> postać protokołu dla typu (memo i blob w Base64, puste daty). */
	public static Object naJson(int typ, Object v) {
		if (v == null || v == JSONObject.NULL) {
			switch (typ) {
				case T_DATE: case T_TIME: case T_DATETIME: return PUSTA_DATA;
				case T_INTEGER: return -1;
				case T_STRING: case T_WIDESTRING: case T_MEMO: case T_WIDEMEMO: return "";
				case T_BOOLEAN: return false;
				default: return JSONObject.NULL;
			}
		}
		if (typ == T_MEMO || typ == T_WIDEMEMO)
			return Base64.getEncoder().encodeToString(v.toString().getBytes(StandardCharsets.UTF_8));
		if (typ == T_BLOB && v instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) v);
		return v;
	}

	/** Tekst z Base64 (także z łamaniem linii, jak wysyła klient); null, gdy to nie Base64. */
	public static String zBase64(String s) {
		try {
			return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** DataSet protokołu: {"fields","fieldsType","data","count"}. */
	public static JSONObject dataSet(String[] pola, int[] typy, List<Object[]> wiersze) throws JSONException {
		JSONArray data = new JSONArray();
		for (Object[] w : wiersze) {
			JSONArray row = new JSONArray();
			for (Object o : w)
				row.put(o == null ? JSONObject.NULL : o);
			data.put(row);
		}
		JSONArray p = new JSONArray(), t = new JSONArray();
		for (int i = 0; i < pola.length; i++) {
			p.put(pola[i]);
			t.put(typy[i]);
		}
		return new JSONObject().put("fields", p).put("fieldsType", t).put("data", data).put("count", wiersze.size());
	}
}
