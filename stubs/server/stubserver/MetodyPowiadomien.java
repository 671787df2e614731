// Server replacement (stubs/server): checkMessageCount, the session-less notification and widget check, and the delivery of new internal messages of the stand-in server.
package stubserver;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Dane.Tabela;
import stubserver.StubServer.Blad;
import stubserver.StubServer.Metoda;
import stubserver.StubServer.Wywolanie;

/**
 * insertItem wiadomości (tabela 45): doręczenie każdemu adresatowi z pola adresaci i każdemu
 * członkowi (groups operatora) grup z pola grupy, raz każdemu (idadresata; pierwszemu zapisany
 * rekord, pozostałym jego kopie), bo po idadresata czytają je lista wiadomości i powiadomienia.
 * checkMessageCount: bez sesji; operator z login + hasło (Base64; wantToken -> token w elemencie
 * typu 16) albo z podpisem sign = sha256hex(token + "|" + ts) wydanego urządzeniu tokenu (ts nie
 * starszy niż 10 min). Najpierw działania (read, readMb/readUidl, deleteMb/deleteUidl, postpone),
 * potem liczniki: 1 wiadomości, 2 maile, 3 zadania, 17 uprawnienia, 18 usunięcie, 19 najbliższa
 * przełożona wiadomość; listy: 11 wiadomości, 12 maile, 13 zadania, 14 kalendarz, 15 skrzynki.
 */
public class MetodyPowiadomien {

	static final long WAZNOSC_PODPISU = 600000L;
	private static final SimpleDateFormat DATA = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public static void dodaj(Map<String, Metoda> m) {
		m.put("checkMessageCount", MetodyPowiadomien::checkMessageCount);
		Metoda wstaw = m.get("insertItem");
		m.put("insertItem", w -> {
			Object id = wstaw.wykonaj(w);
			JSONObject r = MetodyPoczty.pierwszy(w).optInt("tableId") == 45 ? w.d.tabela(45).rekord((Integer) id) : null;
			JSONArray a = new JSONArray(r == null ? "[]" : MetodySesji.lista(r, "adresaci").toString()), g = r == null ? new JSONArray() : MetodySesji.lista(r, "grupy");
			JSONArray u = w.d.root.getJSONArray("users");
			for (int i = 0; i < g.length(); i++)
				for (int j = 0; j < u.length(); j++)
					if (MetodySesji.zawiera(MetodySesji.lista(u.getJSONObject(j), "groups"), g.getInt(i)) && !MetodySesji.zawiera(a, u.getJSONObject(j).getInt("id")))
						a.put(u.getJSONObject(j).getInt("id"));
			for (int i = 0; i < a.length(); i++)
				(i == 0 ? r : w.d.tabela(45).dodaj(MetodyRekordow.kopia(r).put("id", -1))).put("idadresata", a.getInt(i));
			return id;
		});
	}

	/** Tokeny urządzeń (w pamięci): token -> {login, deviceId}. */
	static JSONObject tokeny(Dane d) throws Exception {
		if (!d.root.has("_tokeny"))
			d.root.put("_tokeny", new JSONObject());
		return d.root.getJSONObject("_tokeny");
	}

	static String sha256(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")))
			b.append(String.format("%02x", x & 0xff));
		return b.toString();
	}

	static JSONObject element(int typ, int liczba) throws Exception {
		return new JSONObject().put("type", typ).put("count", liczba).put("id", 0);
	}

	static boolean nowa(JSONObject r, long teraz) {
		return !r.optBoolean("usuniety") && MetodyRekordow.pusty(r.opt("dataodczytu")) && r.optLong("dataaktywacji", 0) <= teraz;
	}

	static Object checkMessageCount(Wywolanie w) throws Exception {
		JSONObject u = w.d.uzytkownikPoLoginie(w.p.optString("login"));
		JSONArray wynik = new JSONArray();
		if (u == null)
			throw new Blad(201, "Nieznany login operatora: " + w.p.optString("login"));
		if (w.p.has("sign")) {
			long ts;
			try {
				ts = Long.parseLong(w.p.optString("ts"));
			} catch (NumberFormatException e) {
				ts = 0;
			}
			boolean ok = false;
			JSONObject t = tokeny(w.d);
			for (java.util.Iterator<String> it = t.keys(); it.hasNext(); ) {
				String token = it.next();
				ok |= t.getJSONObject(token).optString("login").equalsIgnoreCase(u.optString("login"))
						&& t.getJSONObject(token).optString("deviceId").equals(w.p.optString("deviceId"))
						&& sha256(token + "|" + w.p.optString("ts")).equals(w.p.optString("sign"));
			}
			if (!ok || Math.abs(System.currentTimeMillis() - ts) > WAZNOSC_PODPISU)
				throw new Blad(202, "Nieprawidłowy lub nieaktualny podpis zapytania");
		} else {
			if (!u.optString("password").equals(Dane.zBase64(w.p.optString("password"))))
				throw new Blad(201, "Nieprawidłowe hasło");
			if (!u.optString("totp").isEmpty() && !MetodySesji.kodPoprawny(u.optString("totp"), w.p.optString("totp")))
				throw new Blad(211, "Wymagany kod weryfikacyjny");
			if (w.p.optInt("wantToken") == 1) {
				byte[] b = new byte[24];
				new SecureRandom().nextBytes(b);
				String token = sha256(new String(b, "ISO-8859-1"));
				tokeny(w.d).put(token, new JSONObject().put("login", u.optString("login")).put("deviceId", w.p.optString("deviceId")));
				wynik.put(element(16, 0).put("subject", token));
			}
		}
		int uid = u.getInt("id");
		long teraz = System.currentTimeMillis();
		Tabela wiad = w.d.tabela(45), poczta = w.d.tabela(MetodyPoczty.POCZTA), zad = w.d.tabela(46);
		JSONArray mb = MetodySesji.lista(u, "mailboxes");
		// działania
		JSONObject r = wiad.rekord(w.p.optInt("read", -1));
		if (r != null && r.optInt("idadresata") == uid)
			r.put("dataodczytu", teraz);
		r = wiad.rekord(w.p.optInt("postpone", -1));
		if (r != null && r.optInt("idadresata") == uid)
			r.put("dataaktywacji", teraz + w.p.optInt("postponeMin", 60) * 60000L);
		JSONObject mail = mail(poczta, mb, w.p.optInt("readMb", -1), w.p.optString("readUidl"));
		if (mail != null)
			MetodyPoczty.przeczytaj(mail, "seen".equals(w.p.optString("readMode")));
		if (w.p.has("deleteMb")) {
			mail = mail(poczta, mb, w.p.optInt("deleteMb", -1), w.p.optString("deleteUidl"));
			if (mail != null)
				mail.put("usuniety", true);
			wynik.put(element(18, mail != null ? 1 : 0));
		}
		// liczniki i listy
		int ile = w.p.optInt("items", 0), kind = w.p.optInt("kind", 0), n = 0;
		long nastepna = 0;
		JSONArray lista = new JSONArray();
		for (JSONObject o : wiad.rekordy)
			if (o.optInt("idadresata") == uid && nowa(o, teraz)) {
				if (n++ < ile)
					lista.put(element(11, 1).put("id", o.getInt("id")).put("subject", o.optString("temat"))
							.put("from", MetodySesji.nazwa(w.d.uzytkownik(o.optInt("idnadawcy")))).put("date", DATA.format(new Date(o.optLong("dataaktywacji"))))
							.put("prio", o.optInt("priorytet")).put("preview", o.optString("tresc")).put("flags", 1));
			} else if (o.optInt("idadresata") == uid && !o.optBoolean("usuniety") && MetodyRekordow.pusty(o.opt("dataodczytu")))
				nastepna = nastepna == 0 ? o.optLong("dataaktywacji") : Math.min(nastepna, o.optLong("dataaktywacji"));
		if (kind != 2)
			wynik.put(element(1, n));
		String pomin = "," + w.p.optString("skipMb") + ",";
		n = 0;
		for (JSONObject o : poczta.rekordy)
			if (!o.optBoolean("usuniety") && MetodySesji.zawiera(mb, o.optInt("mailboxid")) && o.optInt("folder") == 0 && !o.optBoolean("readed")
					&& !o.optBoolean("seen") && !pomin.contains("," + o.optInt("mailboxid") + ",")) {
				if (n++ < ile)
					lista.put(element(12, 1).put("id", o.getInt("id")).put("subject", o.optString("subject")).put("from", o.optString("fromname"))
							.put("date", DATA.format(new Date(o.optLong("date")))).put("mb", o.optInt("mailboxid")).put("uidl", o.optString("uidl"))
							.put("nr", o.getInt("id")).put("prio", o.optInt("priorytet", 1)).put("preview", o.optString("body")).put("flags", 1));
			}
		if (kind != 1)
			wynik.put(element(2, n));
		if (w.p.optInt("tasks", 0) > 0 || w.p.optInt("calendarDays", 0) > 0) {
			n = 0;
			long koniec = MetodyRekordow.dzien(teraz) + w.p.optInt("calendarDays", 0) * 86400000L;
			for (JSONObject o : zad.rekordy)
				if (!o.optBoolean("usuniety") && !o.optBoolean("arc") && o.optInt("idzleceniobiorcy") == uid && o.optInt("status") != 2) {
					JSONObject kh = w.d.tabela(25).rekord(o.optInt("idkontrahenta", -1));
					JSONObject z = element(13, 1).put("id", o.getInt("id")).put("subject", o.optString("info"))
							.put("date", o.has("terminzakonczenia") ? DATA.format(new Date(o.optLong("terminzakonczenia"))) : "")
							.put("start", o.has("terminrozpoczecia") ? DATA.format(new Date(o.optLong("terminrozpoczecia"))) : "")
							.put("kh", kh == null ? "" : kh.optString("skrotnazwy")).put("prio", o.optInt("priorytet")).put("status", o.optInt("status"))
							.put("progress", o.optInt("ukonczono")).put("flags", 1);
					if (n++ < w.p.optInt("tasks", 0))
						lista.put(z);
					if (o.has("terminrozpoczecia") && o.optLong("terminrozpoczecia") >= MetodyRekordow.dzien(teraz) && o.optLong("terminrozpoczecia") < koniec)
						lista.put(MetodyRekordow.kopia(z).put("type", 14));
				}
			wynik.put(element(3, n));
		}
		if (w.p.optInt("mailboxes", 0) == 1)
			for (int i = 0; i < mb.length(); i++) {
				JSONObject s = MetodyPoczty.skrzynka(w.d, mb.getInt(i));
				int nowe = 0;
				for (JSONObject o : poczta.rekordy)
					nowe += !o.optBoolean("usuniety") && o.optInt("mailboxid") == mb.getInt(i) && o.optInt("folder") == 0 && !o.optBoolean("readed") ? 1 : 0;
				if (s != null)
					lista.put(element(15, nowe).put("id", s.getInt("id")).put("mb", s.getInt("id")).put("subject", s.optString("nazwa")).put("info", s.optString("email")));
			}
		wynik.put(element(17, "*".equals(u.optString("rights")) ? 15 : 3));
		if (nastepna > teraz)
			wynik.put(element(19, 0).put("subject", String.valueOf(nastepna)));
		for (int i = 0; i < lista.length(); i++)
			wynik.put(lista.get(i));
		return wynik;
	}

	static JSONObject mail(Tabela poczta, JSONArray mb, int skrzynka, String uidl) {
		for (JSONObject o : poczta.rekordy)
			if (!o.optBoolean("usuniety") && MetodySesji.zawiera(mb, skrzynka) && o.optInt("mailboxid") == skrzynka && o.optString("uidl").equals(uidl))
				return o;
		return null;
	}
}
