// Server replacement (stubs/server): generic list, form, save, lookup, lock and history methods of the stand-in server.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Dane.Tabela;
import stubserver.StubServer.Blad;
import stubserver.StubServer.Metoda;
import stubserver.StubServer.Wywolanie;

/**
 * runListAction, runChooseAction, getListItems, getChooseItems, runAddAction, runEditAction,
 * runViewAction, runCopyAction, getItemView, getFields, getNewRecordId, lockItem, unlockItem,
 * getRecordInfo, validateItem, insertItem, updateItem, updateItems, getLookup, getLookupItems.
 * Wszystko z definicji tabel (columns, mappings, defFilter, summary) i rekordów w pamięci.
 * Kolumna szczegółów (subType 15) wskazuje tabelę wierszy (tableId) i ich klucz obcy (detailKey).
 */
public class MetodyRekordow {

	static final String[] POLA_FORMULARZA = {"key", "caption", "type", "subType", "maxLen", "value", "require", "category",
			"visible", "dictionary", "tableId", "size", "newLine", "regEx", "readOnly", "hint", "validateKeys", "requireKeys",
			"pick", "modified", "extra", "text", "format", "viewId"};
	static final int[] TYPY_FORMULARZA = {1, 1, 2, 2, 2, 0, 3, 1, 3, 1, 2, 2, 3, 1, 3, 1, 14, 14, 2, 3, 1, 14, 1, 2};
	static final String[] POLA_WALIDACJI = {"tableId", "recordId", "key", "message", "details", "values", "names"};
	static final int[] TYPY_WALIDACJI = {2, 2, 1, 1, 1, 12, 14};
	/** Rodzaje wpisów historii (getRecordInfo). */
	static final int DODANIE = 0, MODYFIKACJA = 1, USUNIECIE = 2, ARCHIWIZACJA = 4, DEARCHIWIZACJA = 5;

	public static void dodaj(Map<String, Metoda> m) {
		m.put("runListAction", w -> widok(w, tabela(w, w.p.optInt("tableId"))));
		m.put("runChooseAction", w -> widok(w, tabela(w, w.p.optInt("tableId"))));
		m.put("getListItems", w -> {
			w.sesja();
			Tabela t = w.d.tabelaMapowania(w.p.optInt("mappingId"));
			if (t == null)
				throw new Blad(302, "Nieznane mapowanie: " + w.p.optInt("mappingId"));
			return lista(w, t);
		});
		m.put("getChooseItems", w -> lista(w, tabela(w, w.p.optInt("tableId"))));
		m.put("runAddAction", w -> {
			Tabela t = tabela(w, w.p.optInt("tableId"));
			JSONObject r = nowy(w, t);
			JSONObject v = w.p.optJSONObject("values");
			for (Iterator<String> it = v == null ? null : v.keys(); it != null && it.hasNext(); ) {
				String k = it.next();
				if (t.kolumna(k) != null && !"id".equals(k))
					r.put(k, zJson(t.typ(k), v.get(k)));
			}
			return formularz(w, t, r, false);
		});
		m.put("runEditAction", w -> {
			Tabela t = tabela(w, w.p.optInt("tableId"));
			JSONObject r = rekord(t, w.p.optInt("recordId"));
			JSONObject f = formularz(w, t, r, false);
			return f.put("lockIds", new JSONArray().put(zablokuj(w, t, r.getInt("id"))));
		});
		m.put("runViewAction", w -> {
			Tabela t = tabela(w, w.p.optInt("tableId"));
			return formularz(w, t, rekord(t, w.p.optInt("recordId")), false);
		});
		m.put("runCopyAction", w -> {
			Tabela t = tabela(w, w.p.optInt("tableId"));
			JSONObject r = kopia(rekord(t, w.p.optInt("recordId")));
			JSONObject n = nowy(w, t);
			JSONArray k = t.def.getJSONArray("columns");
			for (int i = 1; i < k.length(); i++) {
				String key = k.getJSONObject(i).getString("key");
				if (k.getJSONObject(i).optBoolean("readOnly") || k.getJSONObject(i).has("numer") || "arc".equals(key))
					r.put(key, n.has(key) ? n.get(key) : JSONObject.NULL);
			}
			return formularz(w, t, r, true);
		});
		m.put("getItemView", w -> formularz(w, tabela(w, w.p.optInt("tableId")), null, false));
		m.put("getFields", MetodyRekordow::getFields);
		m.put("getNewRecordId", w -> {
			Tabela t = tabela(w, w.p.optInt("tableId"));
			return t.nastepneId++;
		});
		m.put("lockItem", w -> {
			Tabela t = tabela(w, w.p.optInt("tableId"));
			return zablokuj(w, t, rekord(t, w.p.optInt("recordId")).getInt("id"));
		});
		m.put("unlockItem", w -> {
			int sesja = w.sesja().id;
			JSONArray a = w.p.optJSONArray("lockIds");
			for (int i = 0; a != null && i < a.length(); i++) {
				int[] b = w.d.blokady.get(a.optInt(i));
				if (b != null && b[2] == sesja)
					w.d.blokady.remove(a.optInt(i));
			}
			return true;
		});
		m.put("getRecordInfo", w -> {
			Tabela t = tabela(w, w.p.optInt("tableId"));
			int rodzaj = w.p.optInt("actionType", -1);
			JSONArray h = historia(w.d, t, rekord(t, w.p.optInt("recordId")));
			List<Object[]> wiersze = new ArrayList<Object[]>();
			for (int i = 0; i < h.length(); i++) {
				JSONObject o = h.getJSONObject(i);
				if (rodzaj < 0 || o.getInt("actionType") == rodzaj)
					wiersze.add(new Object[] {o.getInt("actionType"), o.getLong("date"), o.getString("user")});
			}
			return Dane.dataSet(new String[] {"actionType", "date", "user"}, new int[] {2, 8, 1}, wiersze);
		});
		m.put("validateItem", w -> {
			w.sesja();
			List<Object[]> wiersze = new ArrayList<Object[]>();
			JSONArray a = w.p.optJSONArray("data");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject e = a.getJSONObject(i);
				Tabela t = tabela(w, e.optInt("tableId"));
				int id = e.optInt("recordId", -1);
				JSONObject v = wartosci(t, e.optJSONObject("values"));
				sprawdz(w.d, t, v, id > 0 && t.rekord(id) != null ? t.rekord(id) : null, false);
				pytania(w.d, t, id, v, wiersze);
			}
			return Dane.dataSet(POLA_WALIDACJI, TYPY_WALIDACJI, wiersze);
		});
		m.put("insertItem", w -> zapisz(w, w.p.optJSONArray("data"), true));
		m.put("updateItem", w -> zapisz(w, w.p.optJSONArray("data"), false));
		m.put("updateItems", MetodyRekordow::updateItems);
		m.put("getLookup", w -> {
			w.sesja();
			return slownik(w.d, w.p.optString("dictionary"));
		});
		m.put("getLookupItems", w -> {
			w.sesja();
			List<Object[]> wiersze = new ArrayList<Object[]>();
			JSONArray a = w.p.optJSONArray("values");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				String s = tekstSlownika(w.d, o.optString("dictionary"), o.optInt("id"));
				if (s != null)
					wiersze.add(new Object[] {o.optString("dictionary"), o.optInt("id"), s});
			}
			return Dane.dataSet(new String[] {"dictionary", "id", "value"}, new int[] {1, 2, 1}, wiersze);
		});
	}

	// ---------------------------------------------------------------- tabele i rekordy

	static Tabela tabela(Wywolanie w, int id) throws Blad {
		w.sesja();
		Tabela t = w.d.tabela(id);
		if (t == null)
			throw new Blad(302, "Tabela " + id + " nie jest dostępna na tym serwerze");
		return t;
	}

	/** Rekord nieusunięty o id, inaczej błąd 303. */
	static JSONObject rekord(Tabela t, int id) throws Blad {
		JSONObject r = t.rekord(id);
		if (r == null || r.optBoolean("usuniety"))
			throw new Blad(303, "Rekord " + id + " (" + t.def.optString("caption") + ") nie istnieje lub został usunięty");
		return r;
	}

	static boolean pusty(Object v) {
		return v == null || v == JSONObject.NULL || "".equals(v) || (v instanceof Number && ((Number) v).doubleValue() == -1
				&& !(v instanceof Double)) || (v instanceof Long && (Long) v <= -2209075200000L) || (v instanceof JSONArray && ((JSONArray) v).length() == 0);
	}

	static JSONObject kopia(JSONObject r) throws Exception {
		JSONObject k = new JSONObject();
		for (Iterator<String> it = r.keys(); it.hasNext(); ) {
			String s = it.next();
			k.put(s, r.get(s));
		}
		return k;
	}

	/** Nowy rekord z wartościami domyślnymi kolumn ("default"; %IDOPERATOR%, %TERAZ%, %DZIS%). */
	static JSONObject nowy(Wywolanie w, Tabela t) throws Exception {
		JSONObject r = new JSONObject().put("id", -1);
		JSONArray k = t.def.getJSONArray("columns");
		for (int i = 0; i < k.length(); i++) {
			JSONObject c = k.getJSONObject(i);
			Object d = c.opt("default");
			if ("%IDOPERATOR%".equals(d))
				d = w.sesja().idUzytkownika();
			else if ("%TERAZ%".equals(d))
				d = System.currentTimeMillis();
			else if ("%DZIS%".equals(d))
				d = dzien(System.currentTimeMillis());
			else if (d == null && c.optInt("type") == Dane.T_BOOLEAN)
				d = false;
			if (d != null)
				r.put(c.getString("key"), d);
		}
		return r;
	}

	static long dzien(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Wartość od klienta -> postać w pamięci (memo z Base64 na tekst, blob na byte[], liczby). */
	static Object zJson(int typ, Object v) {
		if (v == null || v == JSONObject.NULL)
			return JSONObject.NULL;
		switch (typ) {
			case Dane.T_MEMO: case Dane.T_WIDEMEMO: {
				String s = Dane.zBase64(v.toString());
				return s == null ? v.toString() : s;
			}
			case Dane.T_BLOB:
				try {
					return java.util.Base64.getMimeDecoder().decode(v.toString());
				} catch (RuntimeException e) {
					return v.toString();
				}
			case Dane.T_INTEGER:
				return v instanceof Number ? ((Number) v).intValue() : liczba(v.toString(), -1);
			case Dane.T_DATE: case Dane.T_TIME: case Dane.T_DATETIME:
				return v instanceof Number ? ((Number) v).longValue() : JSONObject.NULL;
			case Dane.T_DOUBLE: case Dane.T_CURRENCY:
				return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(liczba(v.toString(), 0));
			case Dane.T_BOOLEAN:
				return v instanceof Boolean ? v : Boolean.valueOf("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
			default:
				return v;
		}
	}

	static int liczba(String s, int inna) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return inna;
		}
	}

	/**
	 * Wartości z zapytania (tylko znane kolumny) w postaci z pamięci. Kolumna polecenia ("ustaw":
	 * {pole: wartość albo "{wartosc}"}) nie jest zapisywana: ustawiona (niepusta, nie false) zmienia
	 * wskazane pola.
	 */
	static JSONObject wartosci(Tabela t, JSONObject v) throws Exception {
		JSONObject r = new JSONObject();
		for (Iterator<String> it = v == null ? null : v.keys(); it != null && it.hasNext(); ) {
			String k = it.next();
			if (t.kolumna(k) != null && !t.kolumna(k).has("ustaw"))
				r.put(k, zJson(t.typ(k), v.get(k)));
		}
		for (Iterator<String> it = v == null ? null : v.keys(); it != null && it.hasNext(); ) {
			String k = it.next();
			JSONObject u = t.kolumna(k) == null ? null : t.kolumna(k).optJSONObject("ustaw");
			Object x = u == null ? null : zJson(t.typ(k), v.get(k));
			for (Iterator<String> p = u == null || pusty(x) || Boolean.FALSE.equals(x) ? null : u.keys(); p != null && p.hasNext(); ) {
				String pole = p.next();
				r.put(pole, "{wartosc}".equals(u.get(pole)) ? x : u.get(pole));
			}
		}
		return r;
	}

	// ---------------------------------------------------------------- słowniki i teksty

	/** Słownik [[id, tekst], ...]: SL... (dictionaries), DB... (dbDictionaries), DBSL<n> (tabela 41). */
	static JSONArray slownik(Dane d, String nazwa) throws Exception {
		return slownik(d, nazwa, false);
	}

	/** archiwalne = także pozycje archiwalne (teksty wartości już zapisanych). */
	static JSONArray slownik(Dane d, String nazwa, boolean archiwalne) throws Exception {
		JSONArray w = new JSONArray();
		JSONObject s = d.root.optJSONObject("dictionaries");
		if (s != null && s.has(nazwa))
			return s.getJSONArray(nazwa);
		JSONObject db = d.root.optJSONObject("dbDictionaries") == null ? null : d.root.getJSONObject("dbDictionaries").optJSONObject(nazwa);
		if (db == null && nazwa.startsWith("DBSL") && d.tabela(41) != null && liczba(nazwa.substring(4), -1) >= 0)
			db = new JSONObject().put("tableId", 41).put("text", new JSONArray().put("nazwa"))
					.put("filter", new JSONObject().put("idtypu", liczba(nazwa.substring(4), -1)));
		if (db == null)
			throw new Blad(305, "Nieznany słownik: " + nazwa);
		JSONArray pola = db.optJSONArray("text");
		JSONObject filtr = db.optJSONObject("filter");
		List<JSONObject> zrodlo = new ArrayList<JSONObject>();
		if (db.has("tableId"))
			zrodlo = d.tabela(db.getInt("tableId")).rekordy;
		else
			for (int i = 0; i < MetodySesji.lista(d.root, db.optString("source")).length(); i++)
				zrodlo.add(d.root.getJSONArray(db.optString("source")).getJSONObject(i));
		for (JSONObject r : zrodlo) {
			boolean pasuje = !r.optBoolean("usuniety") && (archiwalne || !r.optBoolean("arc"));
			for (Iterator<String> it = filtr == null ? null : filtr.keys(); pasuje && it != null && it.hasNext(); ) {
				String k = it.next();
				pasuje = String.valueOf(filtr.get(k)).equals(String.valueOf(r.opt(k)));
			}
			if (!pasuje)
				continue;
			StringBuilder b = new StringBuilder();
			for (int i = 0; pola != null && i < pola.length(); i++)
				b.append(i > 0 ? " " : "").append(r.optString(pola.getString(i)));
			w.put(new JSONArray().put(r.optInt("id")).put(b.toString().trim()));
		}
		return w;
	}

	/** Tekst pozycji słownika, null gdy jej nie ma. */
	static String tekstSlownika(Dane d, String nazwa, int id) throws Exception {
		JSONArray s = slownik(d, nazwa, true);
		for (int i = 0; i < s.length(); i++)
			if (s.getJSONArray(i).getInt(0) == id)
				return s.getJSONArray(i).getString(1);
		return null;
	}

	/** Teksty wartości pola słownikowego (typ 2 lub tablica typu 12) dla metadanych ("text"). */
	static JSONArray teksty(Dane d, JSONObject c, Object v) throws Exception {
		JSONArray w = new JSONArray();
		String sl = c.optString("dictionary");
		if (sl.isEmpty() || v == null || v == JSONObject.NULL)
			return w;
		JSONArray ids = v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(v);
		for (int i = 0; i < ids.length(); i++) {
			String s = ids.optInt(i, -1) < 0 ? null : tekstSlownika(d, sl, ids.optInt(i));
			if (s != null)
				w.put(s);
		}
		return w;
	}

	/** Wartość pola do pokazania (listy, wydruki, pliki): teksty słowników, daty, Tak/Nie, kwoty. */
	static String tekst(Dane d, JSONObject c, Object v) throws Exception {
		if (v == null || v == JSONObject.NULL)
			return "";
		int typ = c == null ? 0 : c.optInt("type");
		if (c != null && !c.optString("dictionary").isEmpty() && c.optInt("subType") != 7) {
			JSONArray t = teksty(d, c, v);
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < t.length(); i++)
				b.append(i > 0 ? ", " : "").append(t.getString(i));
			return b.toString();
		}
		switch (typ) {
			case Dane.T_BOOLEAN:
				return Boolean.TRUE.equals(zJson(typ, v)) ? "Tak" : "Nie";
			case Dane.T_DATE: case Dane.T_TIME: case Dane.T_DATETIME:
				long ms = ((Number) v).longValue();
				return ms <= -2209075200000L ? "" : new SimpleDateFormat(typ == Dane.T_DATE ? "yyyy-MM-dd" : typ == Dane.T_TIME ? "HH:mm"
						: "yyyy-MM-dd HH:mm").format(new Date(ms));
			case Dane.T_DOUBLE: case Dane.T_CURRENCY:
				return String.format(Locale.ROOT, "%.2f", ((Number) v).doubleValue());
			case Dane.T_BLOB:
				return "";
			default:
				return String.valueOf(v);
		}
	}

	// ---------------------------------------------------------------- listy

	/**
	 * Odpowiedź runListAction / runChooseAction: mapowania, filtry domyślne, widok (kolumny poza
	 * usuniety, blobami, szczegółami i poleceniami; warunki na każdej poza id, także ukrytych kluczy
	 * obcych, na których filtrują listy powiązane), podsumowania.
	 */
	static JSONObject widok(Wywolanie w, Tabela t) throws Exception {
		List<Object[]> wiersze = new ArrayList<Object[]>();
		JSONArray k = t.def.getJSONArray("columns");
		for (int i = 0; i < k.length(); i++) {
			JSONObject c = k.getJSONObject(i);
			int typ = c.optInt("type");
			String key = c.getString("key");
			if ("usuniety".equals(key) || typ == Dane.T_BLOB || c.optInt("subType") == 15 || c.has("ustaw"))
				continue;
			boolean ukryte = !c.optBoolean("visible", true);
			boolean proste = typ != Dane.T_MEMO && typ != Dane.T_WIDEMEMO && typ != Dane.T_INTARRAY && typ != Dane.T_STRINGARRAY;
			wiersze.add(new Object[] {key, c.optString("caption"), typ, !ukryte, !"id".equals(key), proste && !ukryte,
					c.optBoolean("group", !c.optString("dictionary").isEmpty() && typ == Dane.T_INTEGER || typ == Dane.T_BOOLEAN),
					c.optString("dictionary"), c.optInt("tableId", -1), false, c.optString("hint")});
		}
		return new JSONObject().put("mapping", t.def.getJSONArray("mappings")).put("defFilter", t.def.getJSONArray("defFilter"))
				.put("viewId", t.id).put("view", Dane.dataSet(new String[] {"key", "caption", "fieldType", "select", "where", "order",
						"group", "dictionary", "tableId", "extra", "hint"}, new int[] {1, 1, 2, 3, 3, 3, 3, 1, 2, 3, 1}, wiersze))
				.put("summary", t.def.has("summary") ? t.def.getJSONArray("summary") : new JSONArray())
				.put("summaryId", t.def.optInt("summaryId", -1)).put("groupSummaryId", t.def.optInt("groupSummaryId", -1))
				.put("group", t.def.optString("group"));
	}

	/**
	 * getListItems / getChooseItems: rekordy nieusunięte spełniające filtr, posortowane (najpierw
	 * po polu grupowania), strona fromRec/recCount. Kolumny: wszystkie poza blobami i szczegółami;
	 * pola słownikowe jako tekst (tak je pokazuje lista). count = liczba wszystkich pasujących.
	 */
	static JSONObject lista(Wywolanie w, Tabela t) throws Exception {
		int operator = w.sesja().idUzytkownika();
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONArray filtr = w.p.optJSONArray("filter");
		for (JSONObject o : t.rekordy) {
			boolean ok = !o.optBoolean("usuniety");
			for (int i = 0; ok && filtr != null && i < filtr.length(); i++)
				ok = pasuje(w.d, t, o, filtr.getJSONObject(i), operator);
			if (ok)
				r.add(o);
		}
		JSONArray k = t.def.getJSONArray("columns");
		List<JSONObject> kol = new ArrayList<JSONObject>();
		for (int i = 0; i < k.length(); i++)
			if (k.getJSONObject(i).optInt("type") != Dane.T_BLOB && k.getJSONObject(i).optInt("subType") != 15 && !k.getJSONObject(i).has("ustaw"))
				kol.add(k.getJSONObject(i));
		String grupa = w.p.optString("group");
		JSONArray porz = w.p.optJSONArray("order"), kier = w.p.optJSONArray("direction");
		List<String> klucze = new ArrayList<String>();
		List<Boolean> malejaco = new ArrayList<Boolean>();
		if (!grupa.isEmpty() && t.kolumna(grupa) != null) {
			klucze.add(grupa);
			malejaco.add(false);
		}
		for (int i = 0; porz != null && i < porz.length(); i++)
			if (t.kolumna(porz.optString(i)) != null) {
				klucze.add(porz.optString(i));
				malejaco.add(kier != null && kier.optInt(i) == 1);
			}
		klucze.add("id");
		malejaco.add(false);
		Dane d = w.d;
		r.sort(new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				for (int i = 0; i < klucze.size(); i++) {
					int c = porownaj(d, t.kolumna(klucze.get(i)), a.opt(klucze.get(i)), b.opt(klucze.get(i)));
					if (c != 0)
						return malejaco.get(i) ? -c : c;
				}
				return 0;
			}
		});
		int od = Math.max(0, w.p.optInt("fromRec", 0)), ile = w.p.optInt("recCount", 0);
		List<Object[]> wiersze = new ArrayList<Object[]>();
		for (int i = od; i < r.size() && (ile <= 0 || i < od + ile); i++) {
			Object[] o = new Object[kol.size()];
			for (int j = 0; j < o.length; j++)
				o[j] = wartoscListy(d, kol.get(j), r.get(i).opt(kol.get(j).getString("key")));
			wiersze.add(o);
		}
		String[] pola = new String[kol.size()];
		int[] typy = new int[kol.size()];
		for (int j = 0; j < pola.length; j++) {
			pola[j] = kol.get(j).getString("key");
			typy[j] = slownikowa(kol.get(j)) ? Dane.T_STRING : kol.get(j).optInt("type");
		}
		return Dane.dataSet(pola, typy, wiersze).put("count", r.size());
	}

	static boolean slownikowa(JSONObject c) {
		return !"id".equals(c.optString("key")) && !c.optString("dictionary").isEmpty() && c.optInt("subType") != 7;
	}

	static Object wartoscListy(Dane d, JSONObject c, Object v) throws Exception {
		return slownikowa(c) ? tekst(d, c, v) : Dane.naJson(c.optInt("type"), v);
	}

	/** Porównanie wartości pola (pola słownikowe po tekście, teksty bez wielkości liter). */
	static int porownaj(Dane d, JSONObject c, Object a, Object b) {
		try {
			if (c != null && slownikowa(c)) {
				a = tekst(d, c, a);
				b = tekst(d, c, b);
			}
		} catch (Exception e) {
			return 0;
		}
		boolean pa = a == null || a == JSONObject.NULL, pb = b == null || b == JSONObject.NULL;
		if (pa || pb)
			return pa == pb ? 0 : pa ? -1 : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Boolean && b instanceof Boolean)
			return Boolean.compare((Boolean) a, (Boolean) b);
		return a.toString().compareToIgnoreCase(b.toString());
	}

	/** Warunek filtra {fieldKey, condition 0..11, values} (jak je wysyła ekran kryteriów i wyszukiwanie). */
	static boolean pasuje(Dane d, Tabela t, JSONObject r, JSONObject f, int operator) throws Exception {
		String key = f.optString("fieldKey");
		int war = f.optInt("condition", 1);
		JSONArray vals = f.optJSONArray("values");
		Object w = vals == null || vals.length() == 0 ? JSONObject.NULL : vals.get(0);
		JSONObject c = t.kolumna(key);
		int typ = c == null ? 0 : c.optInt("type");
		Object v = t.id == MetodyPlikow.ZALACZNIKI && c == null && MetodyPlikow.POLA_WLASCICIELI.contains(key.replace("tylko", ""))
				? MetodyPlikow.wlasciciel(d, r, key) : r.opt(key);
		if (war == 10 || war == 11)
			return pusty(v) == (war == 10);
		if (war == 0)
			return true;
		if ("%IDOPERATOR%".equals(w))
			w = operator;
		if (w instanceof JSONArray) {
			JSONArray a = (JSONArray) w;
			boolean jest = false;
			for (int i = 0; i < a.length(); i++)
				jest |= pasuje(d, t, r, new JSONObject().put("fieldKey", key).put("condition", 1).put("values", new JSONArray().put(a.get(i))), operator);
			return war == 6 ? !jest : jest;
		}
		if (v instanceof JSONArray) {
			boolean jest = MetodySesji.zawiera((JSONArray) v, liczba(String.valueOf(w), Integer.MIN_VALUE));
			return war == 6 ? !jest : jest;
		}
		if (typ == Dane.T_BOOLEAN || w instanceof Boolean) {
			boolean b = Boolean.TRUE.equals(zJson(Dane.T_BOOLEAN, w)), x = Boolean.TRUE.equals(zJson(Dane.T_BOOLEAN, v == null ? false : v));
			return (war == 6) != (b == x);
		}
		if (war >= 7 && war <= 9 || typ == Dane.T_STRING || typ == Dane.T_WIDESTRING || typ == Dane.T_MEMO || typ == Dane.T_WIDEMEMO) {
			String s = (v == null || v == JSONObject.NULL ? "" : c != null && slownikowa(c) ? tekst(d, c, v) : v.toString()).toLowerCase();
			String x = (w == JSONObject.NULL ? "" : w.toString()).toLowerCase();
			switch (war) {
				case 7: return s.startsWith(x);
				case 8: return s.contains(x);
				case 9: return s.matches(java.util.regex.Pattern.quote(x).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
				case 6: return !s.equals(x);
				case 1: return s.equals(x);
				default: return porownanie(war, s.compareTo(x));
			}
		}
		if (v == null || v == JSONObject.NULL)
			return war == 6;
		double a = ((Number) zJson(typ == 0 ? Dane.T_DOUBLE : typ, v)).doubleValue();
		double b = w instanceof Number ? ((Number) w).doubleValue() : liczba(String.valueOf(w), Integer.MIN_VALUE);
		if (typ == Dane.T_DATE || typ == Dane.T_DATETIME) {
			a = dzien((long) a);
			b = dzien((long) b);
		}
		return war == 6 ? a != b : porownanie(war, Double.compare(a, b));
	}

	static boolean porownanie(int war, int c) {
		switch (war) {
			case 1: return c == 0;
			case 2: return c < 0;
			case 3: return c > 0;
			case 4: return c <= 0;
			case 5: return c >= 0;
			default: return c != 0;
		}
	}

	// ---------------------------------------------------------------- formularze

	/**
	 * Metadane formularza: wiersz na kolumnę z wartością rekordu (r == null: pusty formularz
	 * getItemView), teksty słowników, oraz detailsData dla kolumn szczegółów (subType 15). Tekst
	 * bez podtypu ma podtyp 2 (zapisywany tak, jak wpisany; 0 aplikacja zamienia na wielkie litery).
	 * nowe = kopia rekordu zapisywana jako nowy: id -1, wiersze szczegółów z ujemnymi id.
	 */
	static JSONObject formularz(Wywolanie w, Tabela t, JSONObject r, boolean nowe) throws Exception {
		if (r == null)
			r = nowy(w, t);
		List<Object[]> wiersze = new ArrayList<Object[]>();
		JSONArray szcz = new JSONArray();
		JSONArray k = t.def.getJSONArray("columns");
		for (int i = 0; i < k.length(); i++) {
			JSONObject c = k.getJSONObject(i);
			String key = c.getString("key");
			int typ = c.optInt("type");
			Object v = c.has("ustaw") ? null : r.opt(key);
			if (c.optInt("subType") == 15) {
				szcz.put(szczegoly(w, c, r.optInt("id", -1), nowe));
				v = null;
			}
			Object wart = nowe && "id".equals(key) ? -1 : Dane.naJson(typ, v);
			if (typ == Dane.T_BOOLEAN && wart == JSONObject.NULL)
				wart = false;
			if ((typ == Dane.T_DOUBLE || typ == Dane.T_CURRENCY) && wart == JSONObject.NULL)
				wart = 0.0;
			JSONArray wal = c.optJSONArray("validateKeys");
			if (wal == null)
				wal = c.optBoolean("unique") ? new JSONArray().put(key) : new JSONArray();
			wiersze.add(new Object[] {key, c.optString("caption"), typ, c.optInt("subType", typ == Dane.T_STRING ? 2 : 0), c.optInt("maxLen"), wart,
					c.optBoolean("require"), c.optString("category"), c.optBoolean("visible", true), c.optString("dictionary"),
					c.optInt("tableId", -1), c.optInt("size"), c.optBoolean("newLine"), c.optString("regEx"), c.optBoolean("readOnly"),
					c.optString("hint"), wal, c.has("requireKeys") ? c.getJSONArray("requireKeys") : new JSONArray(), c.optInt("pick"),
					false, c.optString("extra"), teksty(w.d, c, v), c.optString("format"), c.optInt("viewId", -1)});
		}
		JSONObject f = Dane.dataSet(POLA_FORMULARZA, TYPY_FORMULARZA, wiersze);
		if (szcz.length() > 0)
			f.put("detailsData", szcz);
		return f;
	}

	/** detailsData jednej kolumny szczegółów: wiersze tabeli c.tableId z c.detailKey = id. */
	static JSONObject szczegoly(Wywolanie w, JSONObject c, int id, boolean nowe) throws Exception {
		Tabela t = tabela(w, c.getInt("tableId"));
		String fk = c.optString("detailKey");
		JSONArray k = t.def.getJSONArray("columns");
		String[] pola = new String[k.length()];
		int[] typy = new int[k.length()];
		for (int i = 0; i < pola.length; i++) {
			pola[i] = k.getJSONObject(i).getString("key");
			typy[i] = k.getJSONObject(i).optInt("type");
		}
		List<Object[]> wiersze = new ArrayList<Object[]>();
		for (JSONObject r : t.rekordy)
			if (id > 0 && !r.optBoolean("usuniety") && r.optInt(fk, -1) == id) {
				Object[] o = new Object[pola.length];
				for (int i = 0; i < pola.length; i++)
					o[i] = Dane.naJson(typy[i], r.opt(pola[i]));
				if (nowe)
					o[0] = -(wiersze.size() + 1);
				wiersze.add(o);
			}
		return new JSONObject().put("key", c.getString("key")).put("data", Dane.dataSet(pola, typy, wiersze))
				.put("mapping", t.def.getJSONArray("mappings")).put("summary", t.def.has("summary") ? t.def.getJSONArray("summary") : new JSONArray());
	}

	static Object getFields(Wywolanie w) throws Exception {
		w.sesja();
		List<Object[]> wiersze = new ArrayList<Object[]>();
		JSONArray a = w.p.optJSONArray("fields");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Tabela t = tabela(w, o.optInt("tableId"));
			JSONObject r = t.rekord(o.optInt("recordId"));
			JSONObject c = t.kolumna(o.optString("key"));
			if (r != null && c != null)
				wiersze.add(new Object[] {t.id, r.getInt("id"), c.getString("key"), c.optInt("type"), Dane.naJson(c.optInt("type"), r.opt(c.getString("key")))});
		}
		return Dane.dataSet(new String[] {"tableId", "recordId", "key", "fieldType", "value"}, new int[] {2, 2, 1, 2, 0}, wiersze);
	}

	// ---------------------------------------------------------------- blokady i historia

	/** Nowa blokada rekordu dla sesji; rekord zablokowany przez inną żywą sesję -> błąd 402. */
	static int zablokuj(Wywolanie w, Tabela t, int id) throws Exception {
		Sesje.Sesja s = w.sesja();
		for (Iterator<int[]> it = w.d.blokady.values().iterator(); it.hasNext(); ) {
			int[] b = it.next();
			if (b[0] == t.id && b[1] == id && b[2] != s.id) {
				if (!w.s.sesje.zyje(b[2]))
					it.remove();
				else
					throw new Blad(402, "Rekord jest właśnie edytowany przez innego operatora", "", t.def.optString("caption") + ", id " + id);
			}
		}
		int nr = w.d.nastepnaBlokada++;
		w.d.blokady.put(nr, new int[] {t.id, id, s.id});
		return nr;
	}

	/** Zapis zablokowany przez inną żywą sesję -> błąd 402. */
	static void wolny(Wywolanie w, Tabela t, int id) throws Exception {
		int s = w.sesja().id;
		for (int[] b : w.d.blokady.values())
			if (b[0] == t.id && b[1] == id && b[2] != s && w.s.sesje.zyje(b[2]))
				throw new Blad(402, "Rekord jest właśnie edytowany przez innego operatora", "", t.def.optString("caption") + ", id " + id);
	}

	static JSONArray historia(Dane d, Tabela t, JSONObject r) throws Exception {
		int id = r.getInt("id");
		JSONArray h = t.historia.get(id);
		if (h == null) {
			long kiedy = r.optLong("datadodania", r.optLong("data", 0));
			t.historia.put(id, h = new JSONArray().put(new JSONObject().put("actionType", DODANIE)
					.put("date", kiedy > 0 ? kiedy : Dane.PUSTA_DATA).put("user", "Import danych")));
		}
		return h;
	}

	static void wpisz(Wywolanie w, Tabela t, JSONObject r, int rodzaj) throws Exception {
		historia(w.d, t, r).put(new JSONObject().put("actionType", rodzaj).put("date", System.currentTimeMillis())
				.put("user", MetodySesji.nazwa(w.sesja().uzytkownik)));
	}

	// ---------------------------------------------------------------- walidacja i zapis

	/**
	 * Reguły schematu dla zapisywanych wartości v na tle rekordu r (istniejący albo nowy z
	 * wartościami domyślnymi): require (calosc: każde wymagane pole rekordu, inaczej tylko
	 * podane), maxLen, regEx, min/max, wartość ze słownika. Błąd 401 z nazwą pola.
	 */
	static void sprawdz(Dane d, Tabela t, JSONObject v, JSONObject r, boolean calosc) throws Exception {
		JSONArray k = t.def.getJSONArray("columns");
		for (int i = 0; i < k.length(); i++) {
			JSONObject c = k.getJSONObject(i);
			String key = c.getString("key");
			boolean jest = v.has(key);
			Object x = jest ? v.get(key) : r == null ? null : r.opt(key);
			if (c.optBoolean("require") && (jest || calosc) && pusty(x))
				throw new Blad(401, "Pole \"" + c.optString("caption") + "\" jest wymagane", key, "");
			if (!jest || pusty(x))
				continue;
			String s = x.toString();
			if (c.optInt("maxLen") > 0 && x instanceof String && s.length() > c.optInt("maxLen"))
				throw new Blad(401, "Pole \"" + c.optString("caption") + "\" może mieć najwyżej " + c.optInt("maxLen") + " znaków", key, "");
			if (!c.optString("regEx").isEmpty() && x instanceof String && !s.matches(c.optString("regEx")))
				throw new Blad(401, "Nieprawidłowa wartość pola \"" + c.optString("caption") + "\"", key, s);
			if (x instanceof Number && (c.has("min") && ((Number) x).doubleValue() < c.getDouble("min")
					|| c.has("max") && ((Number) x).doubleValue() > c.getDouble("max")))
				throw new Blad(401, "Wartość pola \"" + c.optString("caption") + "\" poza zakresem " + c.opt("min") + ".." + c.opt("max"), key, s);
			if (!c.optString("dictionary").isEmpty() && x instanceof Integer && (Integer) x > 0 && c.optInt("subType") != 7
					&& tekstSlownika(d, c.getString("dictionary"), (Integer) x) == null)
				throw new Blad(401, "Wartość pola \"" + c.optString("caption") + "\" spoza słownika", key, s);
		}
	}

	/** Pytania walidacji: pole "unique" z wartością innego rekordu -> pytanie tak/nie (0 wartości). */
	static void pytania(Dane d, Tabela t, int id, JSONObject v, List<Object[]> wiersze) throws Exception {
		for (Iterator<String> it = v.keys(); it.hasNext(); ) {
			String key = it.next();
			JSONObject c = t.kolumna(key);
			if (!c.optBoolean("unique") || pusty(v.get(key)))
				continue;
			for (JSONObject r : t.rekordy)
				if (r.optInt("id") != id && !r.optBoolean("usuniety") && String.valueOf(v.get(key)).equalsIgnoreCase(r.optString(key))) {
					JSONObject g = t.kolumna(((JSONObject) t.def.getJSONArray("mappings").getJSONObject(0).getJSONArray("data").get(0)).getJSONArray("fieldKeys").getString(0));
					wiersze.add(new Object[] {t.id, id, key, "Wartość pola \"" + c.optString("caption") + "\" ma już inny rekord. Zapisać mimo to?",
							tekst(d, g, r.opt(g.getString("key"))) + " (id " + r.optInt("id") + ")", new JSONArray(), new JSONArray()});
					break;
				}
		}
	}

	/**
	 * insertItem / updateItem: pierwszy element to rekord główny, kolejne to wiersze szczegółów
	 * (ujemne lub brak id = nowy wiersz, usuniety = usunięcie). Zwraca id rekordu głównego.
	 */
	static int zapisz(Wywolanie w, JSONArray data, boolean dodanie) throws Exception {
		if (data == null || data.length() == 0)
			throw new Blad(400, "Brak danych do zapisu");
		JSONObject e = data.getJSONObject(0);
		Tabela t = tabela(w, e.optInt("tableId"));
		int id = e.optInt("recordId", -1);
		JSONObject v = wartosci(t, e.optJSONObject("values"));
		if (dodanie && t.id == MetodyPlikow.ZALACZNIKI && !pusty(v.opt("baza")))
			v.put("idtabeli", v.get("baza"));
		JSONObject r = dodanie ? null : rekord(t, id);
		sprawdz(w.d, t, v, dodanie ? nowy(w, t) : r, true);
		for (int i = 1; i < data.length(); i++) {
			JSONObject s = data.getJSONObject(i);
			Tabela ts = tabela(w, s.optInt("tableId"));
			JSONObject vs = wartosci(ts, s.optJSONObject("values"));
			int ids = s.optInt("recordId", -1);
			if (!vs.optBoolean("usuniety"))
				sprawdz(w.d, ts, vs, ids > 0 && ts.rekord(ids) != null ? ts.rekord(ids) : nowy(w, ts), true);
		}
		if (dodanie) {
			r = nowy(w, t);
			if (id > 0 && id < t.nastepneId && t.rekord(id) == null)
				r.put("id", id);
			else
				r.remove("id");
			zmien(r, v);
			t.dodaj(r);
			id = r.getInt("id");
			t.historia.put(id, new JSONArray());
			wpisz(w, t, r, DODANIE);
		} else {
			wolny(w, t, id);
			boolean arc = r.optBoolean("arc");
			zmien(r, v);
			wpisz(w, t, r, r.optBoolean("usuniety") ? USUNIECIE : r.optBoolean("arc") != arc ? (arc ? DEARCHIWIZACJA : ARCHIWIZACJA) : MODYFIKACJA);
		}
		JSONArray k = t.def.getJSONArray("columns");
		for (int i = 1; i < data.length(); i++) {
			JSONObject s = data.getJSONObject(i);
			Tabela ts = tabela(w, s.optInt("tableId"));
			String fk = null;
			for (int j = 0; j < k.length(); j++)
				if (k.getJSONObject(j).optInt("subType") == 15 && k.getJSONObject(j).optInt("tableId") == ts.id)
					fk = k.getJSONObject(j).optString("detailKey");
			JSONObject vs = wartosci(ts, s.optJSONObject("values"));
			int ids = s.optInt("recordId", -1);
			JSONObject rs = ids > 0 ? ts.rekord(ids) : null;
			if (rs == null) {
				if (vs.optBoolean("usuniety"))
					continue;
				rs = nowy(w, ts);
				rs.remove("id");
				vs.remove("id");
				zmien(rs, vs);
				if (fk != null)
					rs.put(fk, id);
				ts.dodaj(rs);
				wpisz(w, ts, rs, DODANIE);
			} else {
				vs.remove("id");
				zmien(rs, vs);
				wpisz(w, ts, rs, rs.optBoolean("usuniety") ? USUNIECIE : MODYFIKACJA);
			}
		}
		podsumuj(w, t, r, dodanie);
		JSONArray blok = e.optJSONArray("lockIds");
		for (int i = 0; blok != null && i < blok.length(); i++)
			w.d.blokady.remove(blok.optInt(i));
		return id;
	}

	/**
	 * Pola liczone przy zapisie: "numer" (szablon numeru nowego rekordu: {id}, {rok}; w wierszach
	 * szczegółów {lp} = numer kolejny wiersza) i "suma" ({"detail": kolumna szczegółów, "key":
	 * pole wierszy}: suma wierszy nieusuniętych); podtyp 11 (rozmiar pliku) = rozmiar pliku rekordu.
	 */
	static void podsumuj(Wywolanie w, Tabela t, JSONObject r, boolean nowy) throws Exception {
		JSONArray k = t.def.getJSONArray("columns");
		for (int i = 0; i < k.length(); i++) {
			JSONObject c = k.getJSONObject(i);
			JSONObject s = c.optJSONObject("suma");
			for (int j = 0; c.optInt("subType") == 11 && j < k.length(); j++)
				if (k.getJSONObject(j).optInt("type") == Dane.T_BLOB && r.opt(k.getJSONObject(j).getString("key")) instanceof byte[])
					r.put(c.getString("key"), ((byte[]) r.get(k.getJSONObject(j).getString("key"))).length);
			if (nowy && c.has("numer") && pusty(r.opt(c.getString("key"))))
				r.put(c.getString("key"), c.getString("numer").replace("{id}", r.getString("id"))
						.replace("{rok}", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
			if (c.optInt("subType") == 15) {
				Tabela ts = w.d.tabela(c.getInt("tableId"));
				JSONArray ks = ts.def.getJSONArray("columns");
				int lp = 0;
				for (JSONObject rs : ts.rekordy)
					if (!rs.optBoolean("usuniety") && rs.optInt(c.optString("detailKey"), -1) == r.getInt("id")) {
						lp++;
						for (int j = 0; j < ks.length(); j++)
							if (ks.getJSONObject(j).has("numer") && pusty(rs.opt(ks.getJSONObject(j).getString("key"))))
								rs.put(ks.getJSONObject(j).getString("key"), liczba(ks.getJSONObject(j).getString("numer").replace("{lp}", String.valueOf(lp)), lp));
					}
			}
			if (s != null) {
				JSONObject d = t.kolumna(s.optString("detail"));
				double suma = 0;
				for (JSONObject rs : w.d.tabela(d.getInt("tableId")).rekordy)
					if (!rs.optBoolean("usuniety") && rs.optInt(d.optString("detailKey"), -1) == r.getInt("id"))
						suma += rs.optDouble(s.optString("key"), 0);
				r.put(c.getString("key"), suma);
			}
		}
	}

	static void zmien(JSONObject r, JSONObject v) throws Exception {
		for (Iterator<String> it = v.keys(); it.hasNext(); ) {
			String k = it.next();
			if (!"id".equals(k))
				r.put(k, v.get(k));
		}
	}

	/** updateItems: każdy element osobno (mode 1) albo wszystkie albo żaden (mode 0). */
	static Object updateItems(Wywolanie w) throws Exception {
		w.sesja();
		JSONArray a = w.p.optJSONArray("data");
		List<Object[]> wiersze = new ArrayList<Object[]>();
		boolean wszystko = w.p.optInt("mode", 0) == 0;
		if (wszystko)
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject e = a.getJSONObject(i);
				Tabela t = tabela(w, e.optInt("tableId"));
				wolny(w, t, rekord(t, e.optInt("recordId")).getInt("id"));
				sprawdz(w.d, t, wartosci(t, e.optJSONObject("values")), t.rekord(e.optInt("recordId")), false);
			}
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject e = a.getJSONObject(i);
			try {
				zapisz(w, new JSONArray().put(e), false);
				wiersze.add(new Object[] {e.optInt("recordId"), e.optInt("tableId"), 0, "", 0});
			} catch (Blad b) {
				wiersze.add(new Object[] {e.optInt("recordId"), e.optInt("tableId"), 1, b.getMessage(), b.kod});
			}
		}
		return Dane.dataSet(new String[] {"recordId", "tableId", "status", "error", "errorCode"}, new int[] {2, 2, 2, 1, 2}, wiersze);
	}
}
