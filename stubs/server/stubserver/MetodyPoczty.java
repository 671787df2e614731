// Server replacement (stubs/server): the mail store (table 34), mail import into the CRM and e-mail sending of the stand-in server.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Dane.Tabela;
import stubserver.StubServer.Blad;
import stubserver.StubServer.Metoda;
import stubserver.StubServer.Wywolanie;

/**
 * getMailItems, getMailItem, getMailAttachment, readMailItem(s), markMailItems, deleteMailItem(s),
 * copyMailAttachments, importMailItem, getFooter; insertItem tabeli 34 = import wiadomości do
 * korespondencji (tabela 27); zapis korespondencji e-mail z wyslijmaila = wysłanie: kopia w
 * folderze Wysłane skrzynki nadawcy i w folderze Odebrane skrzynek adresatów z tego serwera.
 * Wiadomość = rekord tabeli 34: skrzynka (tabela 69), folder (0 Odebrane, 1 Wysłane), nagłówki,
 * treść, html, zalaczniki [{nazwa, dane Base64}], readed, seen (widziana), idkorespondencji.
 */
public class MetodyPoczty {

	static final int POCZTA = 34, SKRZYNKI = 69, ADRESY = 94, KORESPONDENCJA = 27;
	static final String[] POLA_LISTY = {"id", "mailboxid", "uidl", "mailbox", "number", "subject", "statusico", "fromname", "frommail",
			"date", "attachmentico", "priorityico", "background", "color", "msgid", "readed", "size", "folder"};
	static final int[] TYPY_LISTY = {2, 2, 1, 1, 2, 1, 2, 1, 1, 8, 2, 2, 2, 2, 1, 3, 2, 1};

	public static void dodaj(Map<String, Metoda> m) {
		m.put("getMailItems", MetodyPoczty::getMailItems);
		m.put("getMailItem", w -> MetodyRekordow.formularz(w, MetodyPlikow.pusta(POCZTA, "Wiadomość",
				w.d.root.optJSONArray("formularzPoczty")), formularz(w, mail(w, w.p)), false));
		m.put("getMailAttachment", w -> {
			JSONArray z = lista(mail(w, w.p), "zalaczniki");
			int nr = w.p.optInt("attachmentNumber", -1);
			if (nr < 0 || nr >= z.length())
				throw new Blad(502, "Wiadomość nie ma załącznika nr " + (nr + 1));
			return MetodyPlikow.plik(z.getJSONObject(nr).optString("nazwa"), Base64.getMimeDecoder().decode(z.getJSONObject(nr).optString("dane")));
		});
		m.put("readMailItem", w -> przeczytaj(mail(w, w.p), false) ? 1 : 0);
		m.put("readMailItems", w -> {
			for (JSONObject r : maile(w))
				przeczytaj(r, false);
			return true;
		});
		m.put("markMailItems", w -> {
			for (JSONObject r : maile(w))
				przeczytaj(r, true);
			return true;
		});
		m.put("deleteMailItem", w -> {
			mail(w, w.p).put("usuniety", true);
			return true;
		});
		m.put("deleteMailItems", w -> {
			for (JSONObject r : maile(w))
				r.put("usuniety", true);
			return true;
		});
		m.put("copyMailAttachments", MetodyPoczty::copyMailAttachments);
		m.put("importMailItem", w -> {
			JSONObject r = mail(w, w.p);
			int id = importuj(w, r, w.p.optJSONObject("values") == null ? new JSONObject() : w.p.getJSONObject("values"));
			return MetodyPlikow.plik(nazwaPliku(r), eml(w, r)).put("correspondenceId", id);
		});
		m.put("getFooter", w -> {
			String s = stopka(w, w.p.optString("email"));
			return new JSONObject().put("text", Dane.naJson(Dane.T_MEMO, s)).put("html", "<p>" + MetodyPlikow.html(s) + "</p>");
		});
		Metoda wstaw = m.get("insertItem"), popraw = m.get("updateItem"), dodajAkcja = m.get("runAddAction");
		m.put("insertItem", w -> pierwszy(w).optInt("tableId") == POCZTA ? importuj(w, mail(w, wartosci(w)), wartosci(w)) : zapiszIWyslij(w, wstaw, true));
		m.put("updateItem", w -> zapiszIWyslij(w, popraw, false));
		m.put("runAddAction", w -> {
			if (w.p.optInt("tableId") == KORESPONDENCJA)
				domyslneNadania(w);
			return dodajAkcja.wykonaj(w);
		});
	}

	// ---------------------------------------------------------------- skrzynki i wiadomości

	static JSONArray lista(JSONObject o, String klucz) {
		return MetodySesji.lista(o, klucz);
	}

	/** Wiadomość {mailboxId, uidl} ze skrzynki operatora; inna skrzynka -> 301, brak -> 501. */
	static JSONObject mail(Wywolanie w, JSONObject p) throws Exception {
		int mb = p.optInt("mailboxId", p.optInt("mailboxid", -1));
		if (!MetodySesji.zawiera(lista(w.sesja().uzytkownik, "mailboxes"), mb))
			throw new Blad(301, "Brak dostępu do skrzynki pocztowej " + mb);
		for (JSONObject r : w.d.tabela(POCZTA).rekordy)
			if (!r.optBoolean("usuniety") && r.optInt("mailboxid") == mb && r.optString("uidl").equals(p.optString("uidl")))
				return r;
		throw new Blad(501, "Wiadomości nie ma już na serwerze pocztowym", "", p.optString("subject"));
	}

	/** Wiadomości z params.items. */
	static List<JSONObject> maile(Wywolanie w) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONArray a = w.p.optJSONArray("items");
		for (int i = 0; a != null && i < a.length(); i++)
			r.add(mail(w, a.getJSONObject(i)));
		return r;
	}

	/** Oznacza przeczytaną (widziana = tylko widzianą); czy coś się zmieniło. */
	static boolean przeczytaj(JSONObject r, boolean widziana) throws Exception {
		boolean zmiana = !r.optBoolean(widziana ? "seen" : "readed");
		r.put("seen", true);
		if (!widziana)
			r.put("readed", true);
		return zmiana;
	}

	static JSONObject skrzynka(Dane d, int id) {
		return d.tabela(SKRZYNKI).rekord(id);
	}

	/** Id adresu (tabela 94) o tym e-mailu: jedyny pasujący, -1 żaden, -2 wiele. */
	static int adres(Dane d, String email) {
		int id = -1, n = 0;
		for (JSONObject a : d.tabela(ADRESY).rekordy)
			if (!a.optBoolean("usuniety") && a.optString("email").equalsIgnoreCase(email.trim())) {
				id = a.optInt("id");
				n++;
			}
		return n > 1 ? -2 : id;
	}

	static int rozmiar(JSONObject r) {
		int n = r.optString("body").length() + r.optString("html").length();
		JSONArray z = lista(r, "zalaczniki");
		for (int i = 0; i < z.length(); i++)
			n += z.optJSONObject(i).optString("dane").length() * 3 / 4;
		return n;
	}

	/** getMailItems: wiadomości skrzynek operatora spełniające filtr listy, posortowane, strona. */
	static Object getMailItems(Wywolanie w) throws Exception {
		JSONArray mb = lista(w.sesja().uzytkownik, "mailboxes");
		Tabela t = MetodyRekordow.tabela(w, POCZTA);
		JSONArray filtr = w.p.optJSONArray("filter");
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject o : t.rekordy) {
			boolean ok = !o.optBoolean("usuniety") && MetodySesji.zawiera(mb, o.optInt("mailboxid"));
			for (int i = 0; ok && filtr != null && i < filtr.length(); i++)
				ok = MetodyRekordow.pasuje(w.d, t, o, filtr.getJSONObject(i), w.sesja().idUzytkownika());
			if (ok)
				r.add(o);
		}
		String grupa = w.p.optString("group"), porzadek = w.p.optString("order");
		String[] klucze = {grupa, t.kolumna(porzadek) == null ? "date" : porzadek, "id"};
		Dane d = w.d;
		r.sort((a, b) -> {
			for (String k : klucze) {
				int c = t.kolumna(k) == null ? 0 : MetodyRekordow.porownaj(d, t.kolumna(k), a.opt(k), b.opt(k));
				if (c != 0)
					return "date".equals(k) || "id".equals(k) ? -c : c;
			}
			return 0;
		});
		int od = Math.max(0, w.p.optInt("fromRec", 0)), ile = w.p.optInt("recCount", 0);
		List<Object[]> wiersze = new ArrayList<Object[]>();
		for (int i = od; i < r.size() && (ile <= 0 || i < od + ile); i++) {
			JSONObject o = r.get(i);
			boolean znany = adres(d, o.optString("frommail")) > 0, widziana = o.optBoolean("seen") && !o.optBoolean("readed");
			int ikona = o.optInt("idkorespondencji", -1) > 0 ? 71 : o.optBoolean("readed") ? 72 : znany ? 261 : 221;
			wiersze.add(new Object[] {o.getInt("id"), o.optInt("mailboxid"), o.optString("uidl"), skrzynka(d, o.optInt("mailboxid")).optString("email"),
					o.getInt("id"), o.optString("subject"), widziana ? (znany ? 979 : 978) : ikona, o.optString("fromname"), o.optString("frommail"),
					Dane.naJson(Dane.T_DATETIME, o.opt("date")), lista(o, "zalaczniki").length() > 0 ? 543 : 0, o.optInt("priorytet", 1) == 2 ? 201 : 0,
					widziana ? 14211288 : -1, widziana ? 8421504 : -1, o.optString("msgid"), o.optBoolean("readed"), rozmiar(o),
					MetodyRekordow.tekst(d, t.kolumna("folder"), o.optInt("folder"))});
		}
		return Dane.dataSet(POLA_LISTY, TYPY_LISTY, wiersze).put("count", r.size());
	}

	/** Wartości formularza wiadomości (formularzPoczty) z rekordu. */
	static JSONObject formularz(Wywolanie w, JSONObject r) throws Exception {
		int a = adres(w.d, r.optString("frommail"));
		JSONObject adr = a > 0 ? w.d.tabela(ADRESY).rekord(a) : null;
		JSONArray nazwy = new JSONArray(), z = lista(r, "zalaczniki");
		for (int i = 0; i < z.length(); i++)
			nazwy.put(z.getJSONObject(i).optString("nazwa"));
		return new JSONObject().put("subject", r.optString("subject")).put("fromname", r.optString("fromname"))
				.put("frommail", r.optString("frommail")).put("idadresuemail", a > 0 ? a : JSONObject.NULL)
				.put("maildo", lista(r, "do")).put("maildw", lista(r, "dw")).put("date", r.opt("date")).put("attachments", nazwy)
				.put("idkontrahentapowiazanego", adr == null ? JSONObject.NULL : adr.opt("idkontrahenta"))
				.put("read", false).put("delete", false).put("arc", false).put("body", r.optString("body")).put("bodyhtml", r.optString("html"))
				.put("mailboxid", r.optInt("mailboxid")).put("uidl", r.optString("uidl"))
				.put("mailbox", skrzynka(w.d, r.optInt("mailboxid")).optString("email")).put("number", r.getInt("id"))
				.put("status", a > 0 ? 1 : 0).put("priority", r.optInt("priorytet", 1)).put("msgid", r.optString("msgid"))
				.put("size", rozmiar(r)).put("readed", r.optBoolean("readed")).put("import", false)
				.put("idkorespondencjadziennik", r.optInt("idkorespondencji", -1) > 0 ? r.getInt("idkorespondencji") : JSONObject.NULL)
				.put("maildoid", adresy(w.d, lista(r, "do"))).put("maildwid", adresy(w.d, lista(r, "dw")));
	}

	static JSONArray adresy(Dane d, JSONArray emaile) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = 0; i < emaile.length(); i++)
			a.put(adres(d, emaile.getString(i)));
		return a;
	}

	/** copyMailAttachments: załączniki (wszystkie = brak numerów albo wskazane) do rekordu docelowego (-1 = nowy); id rekordu. */
	static Object copyMailAttachments(Wywolanie w) throws Exception {
		JSONObject r = mail(w, w.p);
		Tabela t = MetodyRekordow.tabela(w, w.p.optInt("destTableId"));
		int id = w.p.optInt("destRecordId", -1);
		if (id <= 0) {
			JSONObject k = MetodyRekordow.nowy(w, t);
			k.remove("id");
			if (t.kolumna("temat") != null)
				k.put("temat", r.optString("subject"));
			t.dodaj(k);
			id = k.getInt("id");
			t.historia.put(id, new JSONArray());
			MetodyRekordow.wpisz(w, t, k, MetodyRekordow.DODANIE);
		} else
			MetodyRekordow.rekord(t, id);
		JSONArray z = lista(r, "zalaczniki"), nr = w.p.optJSONArray("attachmentNumbers");
		for (int i = 0; i < z.length(); i++)
			if (nr == null || nr.length() == 0 || MetodySesji.zawiera(nr, i))
				MetodyPlikow.dolacz(w, new JSONObject().put("nazwa", z.getJSONObject(i).optString("nazwa")).put("typzalacznika", 0)
						.put("zalacznik", Base64.getMimeDecoder().decode(z.getJSONObject(i).optString("dane"))), t.id, id);
		return id;
	}

	// ---------------------------------------------------------------- import

	static JSONObject pierwszy(Wywolanie w) throws Exception {
		JSONArray d = w.p.optJSONArray("data");
		if (d == null || d.length() == 0)
			throw new Blad(400, "Brak danych do zapisu");
		return d.getJSONObject(0);
	}

	static JSONObject wartosci(Wywolanie w) throws Exception {
		JSONObject v = pierwszy(w).optJSONObject("values");
		return v == null ? new JSONObject() : v;
	}

	/**
	 * Import wiadomości: rekord korespondencji przychodzącej e-mail (id zarezerwowane w
	 * idkorespondencjadziennik, gdy jest) z samą wiadomością (.eml), jej załączniki pod nowym id
	 * korespondencji (tabela 26) w idkorespondencji, jak je czyta aplikacja; wiadomość
	 * przeczytana / usunięta z serwera według read / delete. Nadawca musi być adresem z bazy;
	 * kontakt (idadresata) z adresu, kontrahent z tego kontaktu (tabela 24), gdy adres go ma.
	 */
	static int importuj(Wywolanie w, JSONObject r, JSONObject v) throws Exception {
		Tabela kor = MetodyRekordow.tabela(w, KORESPONDENCJA);
		JSONObject byla = kor.rekord(r.optInt("idkorespondencji", -1));
		if (byla != null && !byla.optBoolean("usuniety"))
			throw new Blad(503, "Wiadomość została już zaimportowana", "", byla.optString("nr"));
		int a = v.optInt("idadresuemail", adres(w.d, r.optString("frommail")));
		JSONObject adr = a > 0 ? w.d.tabela(ADRESY).rekord(a) : null;
		if (adr == null)
			throw new Blad(401, "Aby zaimportować wiadomość trzeba jednoznacznie określić nadawcę!", "idadresuemail", r.optString("frommail"));
		JSONObject k = MetodyRekordow.nowy(w, kor);
		int id = v.optInt("idkorespondencjadziennik", -1);
		if (id > 0 && id < kor.nastepneId && kor.rekord(id) == null)
			k.put("id", id);
		else
			k.remove("id");
		JSONObject os = w.d.tabela(24).rekord(adr.optInt("idadresata", -1));
		int kh = v.optInt("idkontrahentapowiazanego", -1) > 0 ? v.getInt("idkontrahentapowiazanego") : (os == null ? adr : os).optInt("idkontrahenta", -1);
		JSONArray z = lista(r, "zalaczniki");
		int pliki = -1;
		for (int i = 0; i < z.length(); i++)
			pliki = MetodyPlikow.doKorespondencji(w, pliki, z.getJSONObject(i).optString("nazwa"), Base64.getMimeDecoder().decode(z.getJSONObject(i).optString("dane")));
		k.put("idkorespondencji", pliki > 0 ? pliki : JSONObject.NULL).put("temat", r.optString("subject")).put("dataakcji", r.opt("date")).put("idtypakcji", 2).put("idtypu", 1)
				.put("uwagi", r.optString("body")).put("idadresuemail", a).put("arc", v.optBoolean("arc"))
				.put("idkontrahenta", kh > 0 ? kh : JSONObject.NULL).put("idadresata", adr.opt("idadresata"))
				.put("maildo", adresy(w.d, lista(r, "do"))).put("datawyslania", r.opt("date"));
		kor.dodaj(k);
		id = k.getInt("id");
		kor.historia.put(id, new JSONArray());
		MetodyRekordow.wpisz(w, kor, k, MetodyRekordow.DODANIE);
		MetodyPlikow.dolacz(w, new JSONObject().put("nazwa", nazwaPliku(r)).put("typzalacznika", 3)
				.put("zalacznik", eml(w, r).getBytes(StandardCharsets.UTF_8)), KORESPONDENCJA, id);
		r.put("idkorespondencji", id);
		if (v.optBoolean("read"))
			przeczytaj(r, false);
		if (v.optBoolean("delete"))
			r.put("usuniety", true);
		return id;
	}

	static String nazwaPliku(JSONObject r) {
		return (r.optString("subject").isEmpty() ? "wiadomosc" : r.optString("subject")).replaceAll("(?U)[^\\w.-]+", "_") + ".eml";
	}

	/** Wiadomość w postaci pliku .eml (nagłówki i treść; załączniki tylko z nazwy). */
	static String eml(Wywolanie w, JSONObject r) throws Exception {
		StringBuilder b = new StringBuilder("From: \"").append(r.optString("fromname")).append("\" <").append(r.optString("frommail")).append(">\r\n");
		b.append("To: ").append(razem(lista(r, "do"))).append("\r\n");
		if (lista(r, "dw").length() > 0)
			b.append("Cc: ").append(razem(lista(r, "dw"))).append("\r\n");
		b.append("Subject: ").append(r.optString("subject")).append("\r\nDate: ")
				.append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US).format(new Date(r.optLong("date"))))
				.append("\r\nMessage-ID: ").append(r.optString("msgid")).append("\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n")
				.append(r.optString("body")).append("\r\n");
		JSONArray z = lista(r, "zalaczniki");
		for (int i = 0; i < z.length(); i++)
			b.append("[Załącznik: ").append(z.getJSONObject(i).optString("nazwa")).append("]\r\n");
		return b.toString();
	}

	static String razem(JSONArray a) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.length(); i++)
			b.append(i > 0 ? ", " : "").append(a.optString(i));
		return b.toString();
	}

	// ---------------------------------------------------------------- wysyłanie

	/** Stopka skrzynki (właściciela skrzynki o tym adresie), operatora o tym adresie albo bieżącego. */
	static String stopka(Wywolanie w, String email) throws Exception {
		JSONObject u = w.sesja().uzytkownik;
		JSONArray users = w.d.root.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject o = users.getJSONObject(i);
			JSONArray mb = lista(o, "mailboxes");
			boolean ma = o.optString("email").equalsIgnoreCase(email);
			for (int j = 0; j < mb.length(); j++)
				ma |= skrzynka(w.d, mb.getInt(j)) != null && skrzynka(w.d, mb.getInt(j)).optString("email").equalsIgnoreCase(email);
			if (ma)
				u = o;
		}
		return u.optString("emailFooter");
	}

	/**
	 * Nowa korespondencja: wartości akcji (wartosciAkcji, np. 64 = wyślij e-mail), nadawcą pierwsza
	 * skrzynka operatora, adres, kontrahent i kontakt jedynego adresata.
	 */
	static void domyslneNadania(Wywolanie w) throws Exception {
		JSONObject v = w.p.optJSONObject("values");
		if (v == null)
			w.p.put("values", v = new JSONObject());
		JSONObject a0 = w.d.root.optJSONObject("wartosciAkcji") == null ? null : w.d.root.getJSONObject("wartosciAkcji").optJSONObject(w.p.optString("actionId"));
		for (java.util.Iterator<String> it = a0 == null ? null : a0.keys(); it != null && it.hasNext(); ) {
			String k = it.next();
			if (!v.has(k))
				v.put(k, a0.get(k));
		}
		JSONArray mb = lista(w.sesja().uzytkownik, "mailboxes"), doA = v.optJSONArray("maildo");
		if (!v.has("adresgonetid") && mb.length() > 0)
			v.put("adresgonetid", mb.getInt(0));
		JSONObject a = doA != null && doA.length() == 1 ? w.d.tabela(ADRESY).rekord(doA.optInt(0)) : null;
		if (a != null && !v.has("idadresuemail"))
			v.put("idadresuemail", a.getInt("id"));
		for (String k : new String[] {"idkontrahenta", "idadresata"})
			if (a != null && !v.has(k) && a.optInt(k, -1) > 0)
				v.put(k, a.getInt(k));
	}

	/** Adresy e-mail pól adresowych korespondencji (tablice id adresów z tabeli 94). */
	static List<String> emaile(Wywolanie w, JSONObject k, String... pola) {
		List<String> e = new ArrayList<String>();
		for (String p : pola) {
			Object o = k.opt(p);
			JSONArray a = o instanceof JSONArray ? (JSONArray) o : o instanceof Number ? new JSONArray().put(o) : new JSONArray();
			for (int i = 0; i < a.length(); i++) {
				JSONObject adr = w.d.tabela(ADRESY).rekord(a.optInt(i));
				if (adr != null && !e.contains(adr.optString("email")))
					e.add(adr.optString("email"));
			}
		}
		return e;
	}

	/**
	 * insertItem / updateItem: zapis ogólny; korespondencja e-mail wychodząca z wyslijmaila i bez
	 * daty wysłania jest po zapisie wysyłana (nadawca i adresaci sprawdzani przed zapisem).
	 */
	static Object zapiszIWyslij(Wywolanie w, Metoda zapis, boolean dodanie) throws Exception {
		JSONObject e = pierwszy(w);
		if (e.optInt("tableId") != KORESPONDENCJA)
			return zapis.wykonaj(w);
		Tabela kor = MetodyRekordow.tabela(w, KORESPONDENCJA);
		JSONObject k = dodanie ? MetodyRekordow.nowy(w, kor) : MetodyRekordow.kopia(MetodyRekordow.rekord(kor, e.optInt("recordId")));
		MetodyRekordow.zmien(k, MetodyRekordow.wartosci(kor, e.optJSONObject("values")));
		boolean wyslij = k.optBoolean("wyslijmaila") && k.optInt("idtypakcji") == 2 && k.optInt("idtypu") == 0 && MetodyRekordow.pusty(k.opt("datawyslania"));
		if (wyslij) {
			nadawca(w, k);
			if (emaile(w, k, "maildo", "maildw", "mailudw", "mailnd", "idadresuemail").isEmpty())
				throw new Blad(401, "Wybierz adresata wiadomości (musisz podać choć jednego adresata).", "maildo", "");
		}
		int id = (Integer) zapis.wykonaj(w);
		if (wyslij)
			wyslij(w, kor.rekord(id));
		return id;
	}

	static JSONObject nadawca(Wywolanie w, JSONObject k) throws Exception {
		JSONObject s = skrzynka(w.d, k.optInt("adresgonetid", -1));
		if (s == null || !MetodySesji.zawiera(lista(w.sesja().uzytkownik, "mailboxes"), s.getInt("id")))
			throw new Blad(401, "Wybierz skrzynkę nadawcy spośród swoich skrzynek pocztowych", "adresgonetid", "");
		return s;
	}

	/** Wysłanie: wiadomość w Wysłanych nadawcy, w Odebranych skrzynek adresatów; data wysłania w korespondencji. */
	static void wyslij(Wywolanie w, JSONObject k) throws Exception {
		JSONObject s = nadawca(w, k);
		long teraz = System.currentTimeMillis();
		JSONArray z = new JSONArray();
		List<JSONObject> pliki = MetodyPlikow.zalaczniki(w, KORESPONDENCJA, k.getInt("id"));
		if (k.optInt("idkorespondencji", -1) > 0)
			pliki.addAll(MetodyPlikow.zalaczniki(w, 26, k.getInt("idkorespondencji")));
		for (JSONObject p : pliki)
			z.put(new JSONObject().put("nazwa", p.optString("nazwa")).put("dane", Base64.getEncoder().encodeToString(MetodyPlikow.dane(p))));
		List<String> doA = emaile(w, k, "maildo", "mailnd"), dwA = emaile(w, k, "maildw");
		if (doA.isEmpty() && dwA.isEmpty())
			doA = emaile(w, k, "idadresuemail");
		List<String> wszyscy = new ArrayList<String>(doA);
		wszyscy.addAll(dwA);
		wszyscy.addAll(emaile(w, k, "mailudw"));
		String msgid = "<kor-" + k.getInt("id") + "-" + teraz + "@" + s.optString("email").replaceAll(".*@", "") + ">";
		JSONObject m = new JSONObject().put("subject", k.optString("temat")).put("fromname", MetodySesji.nazwa(w.sesja().uzytkownik))
				.put("frommail", s.optString("email")).put("date", teraz).put("body", k.optString("uwagi")).put("do", new JSONArray(doA))
				.put("dw", new JSONArray(dwA)).put("priorytet", k.optInt("priorytet", 1)).put("msgid", msgid).put("zalaczniki", z).put("usuniety", false);
		Tabela p = w.d.tabela(POCZTA);
		p.dodaj(MetodyRekordow.kopia(m).put("mailboxid", s.getInt("id")).put("folder", 1).put("uidl", "wys-" + k.getInt("id") + "-" + teraz)
				.put("readed", true).put("seen", true));
		for (JSONObject o : w.d.tabela(SKRZYNKI).rekordy)
			for (String a : wszyscy)
				if (a.equalsIgnoreCase(o.optString("email")))
					p.dodaj(MetodyRekordow.kopia(m).put("mailboxid", o.getInt("id")).put("folder", 0)
							.put("uidl", "odb-" + k.getInt("id") + "-" + teraz).put("readed", false).put("seen", false));
		k.put("wyslijmaila", false).put("datawyslania", teraz).put("adresgonet", s.optString("email"));
	}
}
