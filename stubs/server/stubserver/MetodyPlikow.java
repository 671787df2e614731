// Server replacement (stubs/server): files, attachments, printouts and user actions of the stand-in server.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Dane.Tabela;
import stubserver.StubServer.Blad;
import stubserver.StubServer.Metoda;
import stubserver.StubServer.Wywolanie;

/**
 * getFile, getAttachmentsList, copyAttachments, deleteAttachments (załączniki = rekordy tabeli 48
 * z idtabeli/idrekordu właściciela), getPrintOuts, getPrintOutParams, getPrintOut, sendPrintOut
 * (wydruki = rekordy tabeli 70 z szablonem), runUserAction, validateUserItem, saveUserItem
 * (akcje użytkownika = sekcja userActions pliku danych).
 *
 * Szablon (wydruki, pliki, komunikaty): {pole} tekst pola rekordu, {p:pole} parametr, {dzis},
 * {operator}, {liczba:tabela:pole} i {suma:tabela:kolumna:pole} po rekordach tabeli z pole = id
 * rekordu, [[kolumnaSzczegolow]]...[[/]] powtórzone dla każdego wiersza szczegółów.
 */
public class MetodyPlikow {

	static final int ZALACZNIKI = 48, WYDRUKI = 70, KORESPONDENCJA = 26;
	/** Pola, po których aplikacja filtruje listy załączników (idX i idXtylko), i tabele ich właścicieli. */
	static final List<String> POLA_WLASCICIELI = Arrays.asList("idinwestycji", "idetapu", "idkontaktu", "idkontrahenta", "idkorespondencji",
			"idtowaru", "idzadania", "idzamowienia", "idzasobu", "idrezerwacji", "idurzadzenia", "idinstalacji");
	static final int[] WLASCICIELE = {21, 22, 24, 25, 26, 42, 46, 52, 57, 58, 60, 61};

	public static void dodaj(Map<String, Metoda> m) {
		m.put("getFile", MetodyPlikow::getFile);
		m.put("getAttachmentsList", w -> {
			w.sesja();
			JSONArray typy = w.p.optJSONArray("attachmentType");
			int cid = w.p.optInt("cidMode", -1);
			List<Object[]> wiersze = new ArrayList<Object[]>();
			for (JSONObject z : zalaczniki(w, w.p.optInt("tableId"), w.p.optInt("recordId")))
				if ((typy == null || typy.length() == 0 || MetodySesji.zawiera(typy, z.optInt("typzalacznika")))
						&& (cid < 0 || z.optString("cid").isEmpty() == (cid == 0)))
					wiersze.add(new Object[] {z.getInt("id"), z.optString("nazwa"), dane(z).length, wiersze.size() + 1});
			return Dane.dataSet(new String[] {"id", "nazwa", "rozmiar", "lp"}, new int[] {2, 1, 2, 2}, wiersze);
		});
		m.put("copyAttachments", w -> {
			JSONArray ids = w.p.optJSONArray("attachmentIds");
			int n = 0;
			for (JSONObject z : zalaczniki(w, w.p.optInt("srcTableId"), w.p.optInt("srcRecordId")))
				if (ids == null || MetodySesji.zawiera(ids, z.getInt("id"))) {
					JSONObject k = MetodyRekordow.kopia(z);
					k.remove("id");
					dolacz(w, k, w.p.optInt("destTableId"), w.p.optInt("destRecordId"));
					n++;
				}
			return n;
		});
		m.put("deleteAttachments", w -> {
			int n = 0;
			for (JSONObject z : zalaczniki(w, w.p.optInt("tableId"), w.p.optInt("recordId"))) {
				z.put("usuniety", true);
				MetodyRekordow.wpisz(w, w.d.tabela(ZALACZNIKI), z, MetodyRekordow.USUNIECIE);
				n++;
			}
			return n;
		});
		m.put("getPrintOuts", w -> {
			Tabela t = MetodyRekordow.tabela(w, WYDRUKI);
			int narzedzie = w.p.optInt("tool", -1);
			JSONArray rodzaje = w.p.optJSONArray("kind");
			List<Object[]> wiersze = new ArrayList<Object[]>();
			for (JSONObject r : t.rekordy)
				if (!r.optBoolean("usuniety") && r.optInt("idtabeli") == w.p.optInt("tableId")
						&& (narzedzie < 0 || r.optBoolean("narzedzie") == (narzedzie == 1))
						&& (rodzaje == null || rodzaje.length() == 0 || MetodySesji.zawiera(rodzaje, r.optInt("rodzaj"))))
					wiersze.add(new Object[] {r.getInt("id"), r.optString("nazwa"), r.optString("opis")});
			return Dane.dataSet(new String[] {"id", "name", "description"}, new int[] {2, 1, 1}, wiersze);
		});
		m.put("getPrintOutParams", w -> MetodyRekordow.formularz(w, parametry(w, wydruk(w)), null, false));
		m.put("getPrintOut", w -> {
			JSONObject wd = wydruk(w);
			return plik(nazwaPliku(wd), drukuj(w, wd));
		});
		m.put("sendPrintOut", MetodyPlikow::sendPrintOut);
		m.put("runUserAction", MetodyPlikow::runUserAction);
		m.put("validateUserItem", w -> {
			JSONObject a = akcja(w, w.p.optInt("actionId"));
			Tabela f = formularzAkcji(w, a);
			JSONArray d = w.p.optJSONArray("data");
			for (int i = 0; d != null && i < d.length(); i++)
				MetodyRekordow.sprawdz(w.d, f, MetodyRekordow.wartosci(f, d.getJSONObject(i).optJSONObject("values")), null, false);
			return Dane.dataSet(MetodyRekordow.POLA_WALIDACJI, MetodyRekordow.TYPY_WALIDACJI, new ArrayList<Object[]>());
		});
		m.put("saveUserItem", MetodyPlikow::saveUserItem);
	}

	static JSONObject plik(String nazwa, String tresc) throws Exception {
		return plik(nazwa, tresc.getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject plik(String nazwa, byte[] dane) throws Exception {
		return new JSONObject().put("fileName", nazwa).put("fileData", Base64.getEncoder().encodeToString(dane));
	}

	// ---------------------------------------------------------------- pliki i załączniki

	static byte[] dane(JSONObject z) {
		Object o = z.opt("zalacznik");
		if (o instanceof byte[])
			return (byte[]) o;
		if (o instanceof String)
			try {
				return Base64.getMimeDecoder().decode((String) o);
			} catch (RuntimeException e) {
				return ((String) o).getBytes(StandardCharsets.UTF_8);
			}
		return new byte[0];
	}

	static List<JSONObject> zalaczniki(Wywolanie w, int tabela, int rekord) throws Exception {
		List<JSONObject> z = new ArrayList<JSONObject>();
		for (JSONObject r : MetodyRekordow.tabela(w, ZALACZNIKI).rekordy)
			if (!r.optBoolean("usuniety") && r.optInt("idtabeli", r.optInt("baza", -1)) == tabela && r.optInt("idrekordu") == rekord)
				z.add(r);
		return z;
	}

	/**
	 * Wartość pola filtra listy załączników z ich właściciela (idtabeli / idrekordu): idX = id
	 * właściciela z tabeli X albo pole idX rekordu właściciela (np. kontrahent zadania), idXtylko =
	 * czy właściciel jest z tabeli X.
	 */
	static Object wlasciciel(Dane d, JSONObject z, String pole) {
		int tabela = WLASCICIELE[POLA_WLASCICIELI.indexOf(pole.replace("tylko", ""))], idtabeli = z.optInt("idtabeli", z.optInt("baza", -1));
		if (pole.endsWith("tylko"))
			return idtabeli == tabela;
		JSONObject o = d.tabela(idtabeli) == null ? null : d.tabela(idtabeli).rekord(z.optInt("idrekordu"));
		return idtabeli == tabela ? z.opt("idrekordu") : o == null ? null : o.opt(pole);
	}

	/** Plik w załączniku korespondencji id (tabela 26; id <= 0 = nowe id, jak z getNewRecordId); jej id. */
	static int doKorespondencji(Wywolanie w, int id, String nazwa, byte[] dane) throws Exception {
		Tabela t = MetodyRekordow.tabela(w, KORESPONDENCJA);
		id = id > 0 ? id : t.nastepneId++;
		dolacz(w, new JSONObject().put("nazwa", nazwa).put("typzalacznika", 0).put("zalacznik", dane), t.id, id);
		return id;
	}

	/** Nowy załącznik (rekord tabeli 48) rekordu tabela/rekord. */
	static JSONObject dolacz(Wywolanie w, JSONObject z, int tabela, int rekord) throws Exception {
		Tabela t = w.d.tabela(ZALACZNIKI);
		z.put("idtabeli", tabela).put("idrekordu", rekord).put("rozmiar", dane(z).length)
				.put("datawpisu", System.currentTimeMillis()).put("idoperatora", w.sesja().idUzytkownika()).put("usuniety", false);
		t.dodaj(z);
		t.historia.put(z.getInt("id"), new JSONArray());
		MetodyRekordow.wpisz(w, t, z, MetodyRekordow.DODANIE);
		return z;
	}

	/**
	 * getFile: blob rekordu (kolumna typu 9; nazwa z kolumny podtypu 21 albo nazwa/nazwapliku).
	 * Tabela bez pliku, albo html = true, daje kartę rekordu w HTML (tekst z kolumny "html" tabeli,
	 * gdy ją ma, np. dokument KSeF). mail = true dodaje adresata, temat i treść wiadomości oraz
	 * correspondenceId nowej korespondencji z plikiem w załączniku.
	 */
	static Object getFile(Wywolanie w) throws Exception {
		Tabela t = MetodyRekordow.tabela(w, w.p.optInt("tableId"));
		JSONObject r = MetodyRekordow.rekord(t, w.p.optInt("recordId"));
		String blob = null, nazwa = null;
		JSONArray k = t.def.getJSONArray("columns");
		for (int i = 0; i < k.length(); i++) {
			JSONObject c = k.getJSONObject(i);
			if (c.optInt("type") == Dane.T_BLOB && blob == null && c.optInt("subType") != 13 && c.optInt("subType") != 14)
				blob = c.getString("key");
			if (c.optInt("subType") == 21 && nazwa == null)
				nazwa = r.optString(c.getString("key"));
		}
		if (nazwa == null || nazwa.isEmpty())
			nazwa = r.optString("nazwapliku", r.optString("nazwa", naglowek(w.d, t, r)));
		JSONObject wynik;
		boolean html = w.p.optBoolean("html");
		if (blob != null && !html && r.opt(blob) != null && r.opt(blob) != JSONObject.NULL)
			wynik = plik(nazwa, r.opt(blob) instanceof byte[] ? (byte[]) r.opt(blob) : Base64.getMimeDecoder().decode(r.getString(blob)));
		else if (t.kolumna("xml") != null && !html)
			wynik = plik(nazwa.replaceAll("(?U)[^\\w.-]+", "_") + ".xml", r.optString("xml"));
		else
			wynik = plik(nazwa.replaceAll("(?U)[^\\w.-]+", "_") + ".html", karta(w, t, r));
		if (w.p.optBoolean("mail")) {
			Tabela kh = w.d.tabela(25);
			JSONObject o = kh == null ? null : kh.rekord(r.optInt("idkontrahenta", -1));
			wynik.put("mailTo", o == null ? "" : o.optString("email")).put("kontrahentId", o == null ? -1 : o.getInt("id"))
					.put("mailSubject", t.def.optString("caption") + ": " + naglowek(w.d, t, r))
					.put("mailBody", "W załączeniu " + wynik.getString("fileName") + ".").put("correspondenceId",
							doKorespondencji(w, -1, wynik.getString("fileName"), Base64.getDecoder().decode(wynik.getString("fileData"))));
			wynik.put("mailToId", -1);
			for (JSONObject a : w.d.tabela(94) == null ? new ArrayList<JSONObject>() : w.d.tabela(94).rekordy)
				if (!a.optBoolean("usuniety") && !wynik.getString("mailTo").isEmpty() && a.optString("email").equalsIgnoreCase(wynik.getString("mailTo")))
					wynik.put("mailToId", a.getInt("id"));
		}
		return wynik;
	}

	/** Tekst pierwszego pola pierwszego mapowania (tytuł rekordu). */
	static String naglowek(Dane d, Tabela t, JSONObject r) throws Exception {
		String key = t.def.getJSONArray("mappings").getJSONObject(0).getJSONArray("data").getJSONObject(0).getJSONArray("fieldKeys").getString(0);
		return MetodyRekordow.tekst(d, t.kolumna(key), r.opt(key));
	}

	/** Karta rekordu w HTML: widoczne pola z podpisami (albo gotowy HTML z kolumny "html"). */
	static String karta(Wywolanie w, Tabela t, JSONObject r) throws Exception {
		if (t.kolumna("html") != null && !r.optString("html").isEmpty())
			return r.getString("html");
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(html(naglowek(w.d, t, r)))
				.append("</title></head><body><h1>").append(html(t.def.optString("caption") + ": " + naglowek(w.d, t, r))).append("</h1><table>");
		JSONArray k = t.def.getJSONArray("columns");
		for (int i = 0; i < k.length(); i++) {
			JSONObject c = k.getJSONObject(i);
			if (c.optBoolean("visible", true) && c.optInt("subType") != 15 && c.optInt("type") != Dane.T_BLOB)
				b.append("<tr><th>").append(html(c.optString("caption"))).append("</th><td>")
						.append(html(MetodyRekordow.tekst(w.d, c, r.opt(c.getString("key"))))).append("</td></tr>");
		}
		return b.append("</table></body></html>").toString();
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
	}

	// ---------------------------------------------------------------- szablony

	private static final Pattern BLOK = Pattern.compile("\\[\\[(\\w+)\\]\\](.*?)\\[\\[/\\]\\]", Pattern.DOTALL);
	private static final Pattern POLE = Pattern.compile("\\{([\\w:]+)\\}");

	/** Szablon wypełniony wartościami rekordu r tabeli t i parametrami p (definicja f); esc = HTML. */
	static String wypelnij(Wywolanie w, String s, Tabela t, JSONObject r, JSONObject p, Tabela f, boolean esc) throws Exception {
		StringBuffer b = new StringBuffer();
		Matcher m = BLOK.matcher(s);
		while (m.find()) {
			JSONObject c = t.kolumna(m.group(1));
			StringBuilder wiersze = new StringBuilder();
			if (c != null && c.optInt("subType") == 15) {
				Tabela ts = w.d.tabela(c.getInt("tableId"));
				for (JSONObject rs : ts.rekordy)
					if (!rs.optBoolean("usuniety") && rs.optInt(c.optString("detailKey"), -1) == r.optInt("id"))
						wiersze.append(wypelnij(w, m.group(2), ts, rs, p, f, esc));
			}
			m.appendReplacement(b, Matcher.quoteReplacement(wiersze.toString()));
		}
		m.appendTail(b);
		s = b.toString();
		b = new StringBuffer();
		m = POLE.matcher(s);
		while (m.find()) {
			String[] a = m.group(1).split(":");
			String v = m.group(0);
			if (a.length == 1 && "dzis".equals(a[0]))
				v = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			else if (a.length == 1 && "operator".equals(a[0]))
				v = MetodySesji.nazwa(w.sesja().uzytkownik);
			else if (a.length == 1 && t.kolumna(a[0]) != null)
				v = MetodyRekordow.tekst(w.d, t.kolumna(a[0]), r.opt(a[0]));
			else if (a.length == 2 && "p".equals(a[0]) && p != null)
				v = f != null && f.kolumna(a[1]) != null ? MetodyRekordow.tekst(w.d, f.kolumna(a[1]),
						MetodyRekordow.zJson(f.typ(a[1]), p.opt(a[1]))) : p.optString(a[1]);
			else if ((a.length == 3 && "liczba".equals(a[0]) || a.length == 4 && "suma".equals(a[0])) && w.d.tabela(MetodyRekordow.liczba(a[1], -1)) != null) {
				double suma = 0;
				int n = 0;
				for (JSONObject o : w.d.tabela(MetodyRekordow.liczba(a[1], -1)).rekordy)
					if (!o.optBoolean("usuniety") && o.optInt(a[a.length - 1], -1) == r.optInt("id")) {
						n++;
						suma += a.length == 4 ? o.optDouble(a[2], 0) : 0;
					}
				v = a.length == 3 ? String.valueOf(n) : String.format(Locale.ROOT, "%.2f", suma);
			}
			m.appendReplacement(b, Matcher.quoteReplacement(esc ? html(v) : v));
		}
		m.appendTail(b);
		return b.toString();
	}

	// ---------------------------------------------------------------- wydruki

	static JSONObject wydruk(Wywolanie w) throws Exception {
		return MetodyRekordow.rekord(MetodyRekordow.tabela(w, WYDRUKI), w.p.optInt("printOutId"));
	}

	/** Parametry wydruku (tablica kolumn "parametry" rekordu) jako tabela bez rekordów. */
	static Tabela parametry(Wywolanie w, JSONObject wd) throws Exception {
		return pusta(wd.optInt("id"), wd.optString("nazwa"), wd.optJSONArray("parametry"));
	}

	static Tabela pusta(int id, String nazwa, JSONArray kolumny) throws Exception {
		return new Tabela(id, new JSONObject().put("caption", nazwa).put("columns", kolumny == null ? new JSONArray() : kolumny));
	}

	static String nazwaPliku(JSONObject wd) {
		return wd.optString("nazwa").replaceAll("(?U)[^\\w.-]+", "_") + "." + wd.optString("format", "html");
	}

	/** Dokument: szablon wydruku dla każdego z rekordów recordsId (wydruk HTML w jednej stronie). */
	static String drukuj(Wywolanie w, JSONObject wd) throws Exception {
		Tabela t = MetodyRekordow.tabela(w, wd.optInt("idtabeli"));
		JSONArray ids = w.p.optJSONArray("recordsId");
		if (ids == null || ids.length() == 0)
			throw new Blad(303, "Nie wskazano rekordu do wydruku");
		boolean esc = "html".equals(wd.optString("format", "html"));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ids.length(); i++)
			b.append(wypelnij(w, wd.optString("szablon"), t, MetodyRekordow.rekord(t, ids.getInt(i)), w.p.optJSONObject("params"), parametry(w, wd), esc));
		return esc ? "<html><head><meta charset=\"utf-8\"><title>" + html(wd.optString("nazwa")) + "</title></head><body>" + b + "</body></html>" : b.toString();
	}

	/** sendPrintOut: wydruk w załączniku korespondencji correspondenceId (nowej, gdy brak); jej id dla formularza e-maila. */
	static Object sendPrintOut(Wywolanie w) throws Exception {
		JSONObject wd = wydruk(w);
		return doKorespondencji(w, w.p.optInt("correspondenceId", -1), nazwaPliku(wd), drukuj(w, wd).getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- akcje użytkownika

	static JSONObject akcja(Wywolanie w, int id) throws Exception {
		w.sesja();
		JSONObject u = w.d.root.optJSONObject("userActions");
		if (u == null || !u.has(String.valueOf(id)))
			throw new Blad(306, "Nieznana akcja użytkownika: " + id);
		return u.getJSONObject(String.valueOf(id)).put("id", id);
	}

	static Tabela formularzAkcji(Wywolanie w, JSONObject a) throws Exception {
		return pusta(a.getInt("id"), a.optString("caption"), a.optJSONArray("form"));
	}

	/** Rekordy recordsId tabeli akcji (co najmniej jeden, gdy akcja ich wymaga). */
	static List<JSONObject> rekordy(Wywolanie w, Tabela t, JSONObject a) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONArray ids = w.p.optJSONArray("recordsId");
		for (int i = 0; ids != null && i < ids.length(); i++)
			if (ids.optInt(i) > 0)
				r.add(MetodyRekordow.rekord(t, ids.getInt(i)));
		if (r.isEmpty() && a.optBoolean("rekord", true))
			throw new Blad(303, "Zaznacz rekord, dla którego ma być wykonana akcja \"" + a.optString("caption") + "\"");
		return r;
	}

	/**
	 * runUserAction: rodzaj akcji z pliku danych - "ustaw" (zmienia pola zaznaczonych rekordów,
	 * odpowiedź 2), "formularz" (odpowiedź 1, zapis w saveUserItem), "akcje" (odpowiedź 4),
	 * "plik" (odpowiedź 5, plik z szablonu), "dialog" (odpowiedź 6, komunikat z szablonu).
	 */
	static Object runUserAction(Wywolanie w) throws Exception {
		JSONObject a = akcja(w, w.p.optInt("actionId"));
		Tabela t = MetodyRekordow.tabela(w, w.p.optInt("tableId"));
		List<JSONObject> r = rekordy(w, t, a);
		JSONObject p = w.p.optJSONObject("actionParams");
		switch (a.optString("rodzaj")) {
			case "ustaw":
				return toast(w, a, t, r, a.getJSONObject("ustaw"), p, null);
			case "formularz": {
				Tabela f = formularzAkcji(w, a);
				JSONObject wart = MetodyRekordow.nowy(w, f);
				JSONArray k = f.def.getJSONArray("columns");
				for (int i = 0; i < k.length() && r.size() == 1; i++)
					if (k.getJSONObject(i).has("z"))
						wart.put(k.getJSONObject(i).getString("key"), r.get(0).opt(k.getJSONObject(i).getString("z")));
				JSONObject o = MetodyRekordow.formularz(w, f, wart, false);
				return o.put("responseType", 1).put("printOutId", a.getInt("id")).put("noSaveQuestion", a.optBoolean("noSaveQuestion"));
			}
			case "akcje":
				return akcje(w, a, t, r.isEmpty() ? null : r.get(0));
			case "plik": {
				StringBuilder b = new StringBuilder();
				for (JSONObject o : r)
					b.append(wypelnij(w, a.optString("szablon"), t, o, p, null, false));
				String nazwa = wypelnij(w, a.optString("nazwaPliku"), t, r.get(0), p, null, false).replaceAll("(?U)[^\\w.-]+", "_");
				return plik(nazwa, b.toString()).put("responseType", 5).put("fileActions", a.optInt("fileActions"))
						.put("title", nazwa).put("subTitle", a.optString("caption")).put("ico", a.optInt("ico"));
			}
			case "dialog": {
				StringBuilder b = new StringBuilder();
				for (JSONObject o : r)
					b.append(b.length() > 0 ? "\n" : "").append(wypelnij(w, a.optString("szablon"), t, o, p, null, false));
				return new JSONObject().put("responseType", 6).put("typ", a.optInt("typ", 1)).put("message", a.optString("caption"))
						.put("detail", b.toString()).put("ico", a.optInt("ico", -1));
			}
			default:
				throw new Blad(306, "Akcja " + a.getInt("id") + " ma nieznany rodzaj");
		}
	}

	/** Zmiana pól rekordów (wartości "{p:pole}" z parametrów formularza) -> odpowiedź 2 (komunikat). */
	static JSONObject toast(Wywolanie w, JSONObject a, Tabela t, List<JSONObject> r, JSONObject ustaw, JSONObject p, Tabela f) throws Exception {
		JSONObject v = new JSONObject();
		for (Iterator<String> it = ustaw.keys(); it.hasNext(); ) {
			String k = it.next();
			Object o = ustaw.get(k);
			if (o instanceof String && ((String) o).matches("\\{p:\\w+\\}"))
				o = p == null ? null : p.opt(((String) o).substring(3, ((String) o).length() - 1));
			v.put(k, Dane.naJson(t.typ(k), o));
		}
		JSONArray data = new JSONArray();
		for (JSONObject o : r)
			data.put(new JSONObject().put("tableId", t.id).put("recordId", o.getInt("id")).put("values", v));
		for (int i = 0; i < data.length(); i++)
			MetodyRekordow.zapisz(w, new JSONArray().put(data.get(i)), false);
		return new JSONObject().put("responseType", 2).put("printOutId", a.getInt("id"))
				.put("message", a.optString("komunikat", a.optString("caption")).replace("{n}", String.valueOf(r.size())))
				.put("tableIds", new JSONArray().put(t.id));
	}

	/** Odpowiedź 4: akcje z pliku danych, z {id} zamienionym na id rekordu w params. */
	static JSONObject akcje(Wywolanie w, JSONObject a, Tabela t, JSONObject r) throws Exception {
		JSONArray wynik = new JSONArray(), lista = a.optJSONArray("akcje");
		String id = String.valueOf(r == null ? -1 : r.getInt("id"));
		for (int i = 0; lista != null && i < lista.length(); i++) {
			JSONObject o = MetodyRekordow.kopia(lista.getJSONObject(i));
			if (o.has("params"))
				o.put("params", o.get("params").toString().replace("\"{id}\"", id).replace("{id}", id));
			if (!o.has("recordId"))
				o.put("recordId", Integer.parseInt(id));
			wynik.put(o);
		}
		return new JSONObject().put("responseType", 4).put("recordId", Integer.parseInt(id)).put("tableId", t.id).put("actions", wynik);
	}

	/**
	 * saveUserItem: wartości formularza akcji; "ustaw" zmienia pola rekordów (odpowiedź 2), "dodaj"
	 * tworzy rekord w tabeli {tableId, values} i podaje akcję otwarcia go (odpowiedź 4).
	 */
	static Object saveUserItem(Wywolanie w) throws Exception {
		JSONObject a = akcja(w, w.p.optInt("actionId"));
		Tabela f = formularzAkcji(w, a);
		Tabela t = MetodyRekordow.tabela(w, w.p.optInt("tableId"));
		JSONArray d = w.p.optJSONArray("data");
		JSONObject p = d == null || d.length() == 0 ? new JSONObject() : MetodyRekordow.wartosci(f, d.getJSONObject(0).optJSONObject("values"));
		MetodyRekordow.sprawdz(w.d, f, p, MetodyRekordow.nowy(w, f), true);
		List<JSONObject> r = rekordy(w, t, a);
		if (a.has("ustaw"))
			return toast(w, a, t, r, a.getJSONObject("ustaw"), p, f);
		JSONObject dod = a.getJSONObject("dodaj");
		Tabela td = MetodyRekordow.tabela(w, dod.getInt("tableId"));
		JSONObject v = new JSONObject();
		JSONObject wz = dod.getJSONObject("values");
		for (Iterator<String> it = wz.keys(); it.hasNext(); ) {
			String k = it.next();
			Object o = wz.get(k);
			if (o instanceof String && ((String) o).matches("\\{p:\\w+\\}"))
				o = p.opt(((String) o).substring(3, ((String) o).length() - 1));
			else if ("{id}".equals(o))
				o = r.isEmpty() ? -1 : r.get(0).getInt("id");
			else if (o instanceof String && !r.isEmpty())
				o = wypelnij(w, (String) o, t, r.get(0), p, f, false);
			v.put(k, Dane.naJson(td.typ(k), o));
		}
		int id = MetodyRekordow.zapisz(w, new JSONArray().put(new JSONObject().put("tableId", td.id).put("values", v)), true);
		return new JSONObject().put("responseType", 4).put("recordId", id).put("tableId", td.id).put("actions", new JSONArray()
				.put(new JSONObject().put("actionType", 2).put("tableId", td.id).put("recordId", id).put("caption", "Pokaż")
						.put("ico", 12).put("start", true)));
	}
}
