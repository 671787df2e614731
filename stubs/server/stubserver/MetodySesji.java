// Server replacement (stubs/server): connection, session, licence and metadata methods of the stand-in server.
package stubserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Blad;
import stubserver.StubServer.Metoda;
import stubserver.StubServer.Wywolanie;

/**
 * testConnection, cacheFlushed, getGlobalParams, getLicence, getLicenceUsage, login, authorize,
 * changePassword, logout, ping, getUserInfo, getProfiles, getProfile, getSwitchUsers, switchUser,
 * getParams, getActions, getColors, getMessageCount.
 * Licencja: serwer nie ma żadnej - getLicence podaje puste dane, getLicenceUsage żadnego modułu,
 * login nie nadaje żadnego bitu.
 */
public class MetodySesji {

	static final String[] POLA_AKCJI = {"id", "ico", "actionType", "caption", "categoryId", "categoryIco", "categoryCaption", "tableId"};
	static final int[] TYPY_AKCJI = {2, 2, 2, 1, 2, 2, 1, 2};

	public static void dodaj(Map<String, Metoda> m) {
		m.put("testConnection", MetodySesji::testConnection);
		m.put("cacheFlushed", w -> {
			w.s.urzadzenia.put(w.p.optString("deviceId"), w.d.serwer().optInt("cacheVersion"));
			return true;
		});
		m.put("getGlobalParams", w -> parametry(w, "globalParams", false));
		m.put("getParams", w -> {
			w.sesja();
			return parametry(w, "params", true);
		});
		m.put("getLicence", w -> new JSONObject().put("licenceName", "").put("licenceNumber", "").put("supportDate", 0));
		m.put("getLicenceUsage", w -> {
			uzytkownik(w, w.p.optString("login"), w.p.optString("password"));
			return Dane.dataSet(new String[] {"name", "bit", "cntLicence", "cntUsed", "cntAvaible", "default"},
					new int[] {1, 2, 2, 2, 2, 3}, new ArrayList<Object[]>());
		});
		m.put("login", MetodySesji::login);
		m.put("authorize", w -> {
			Sesje.Sesja s = w.s.sesje.sesja(w.p.optInt("sessionId", -1), false);
			if (!kodPoprawny(s.uzytkownik.optString("totp"), w.p.optString("authCode").replaceAll("[ -]", "")))
				throw new Blad(203, "Nieprawidłowy kod weryfikacyjny");
			s.zalogowana = true;
			return zalogowanie(w, s);
		});
		m.put("changePassword", w -> {
			JSONObject u = w.sesja().uzytkownik;
			if (!u.optString("password").equals(Dane.zBase64(w.p.optString("oldPassword"))))
				throw new Blad(201, "Nieprawidłowe stare hasło", "oldPassword", "");
			String nowe = Dane.zBase64(w.p.optString("newPassword"));
			if (nowe == null || nowe.length() < 5)
				throw new Blad(204, "Minimalna długość hasła wynosi 5 znaków", "newPassword", "");
			u.put("password", nowe).put("changePassword", 0);
			return true;
		});
		m.put("logout", w -> w.s.sesje.usun(w.p.optInt("sessionId", -1)));
		m.put("ping", w -> w.s.sesje.zyje(w.p.optInt("sessionId", -1)) && w.sesja() != null);
		m.put("getUserInfo", w -> {
			JSONObject u = w.sesja().uzytkownik;
			return new JSONObject().put("id", u.optInt("id")).put("firstName", u.optString("firstName"))
					.put("surName", u.optString("surName")).put("rights", u.optString("rights"))
					.put("email", u.optString("email")).put("activeMailBoxList", lista(u, "mailboxes"))
					.put("emailOptions", u.optInt("emailOptions")).put("emailFooter", Dane.naJson(Dane.T_MEMO, u.optString("emailFooter")));
		});
		m.put("getProfiles", w -> {
			JSONArray wynik = new JSONArray();
			JSONArray p = lista(w.sesja().uzytkownik, "profiles");
			for (int i = 0; i < p.length(); i++) {
				JSONObject profil = w.d.element("profiles", "id", p.getInt(i));
				if (profil != null)
					wynik.put(new JSONArray().put(profil.getInt("id")).put(profil.optString("name")));
			}
			return wynik;
		});
		m.put("getProfile", w -> {
			int id = w.p.optInt("profileId", -1);
			JSONObject profil = w.d.element("profiles", "id", id);
			if (profil == null || !zawiera(lista(w.sesja().uzytkownik, "profiles"), id))
				throw new Blad(301, "Brak dostępu do profilu " + id);
			List<Object[]> wiersze = new ArrayList<Object[]>();
			JSONArray a = profil.optJSONArray("actions");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject akcja = w.d.element("actions", "id", a.getInt(i));
				if (akcja != null)
					wiersze.add(wierszAkcji(w.d, akcja));
			}
			return Dane.dataSet(POLA_AKCJI, TYPY_AKCJI, wiersze);
		});
		m.put("getActions", MetodySesji::getActions);
		m.put("getSwitchUsers", w -> {
			JSONObject u = serwisowy(w);
			List<Object[]> wiersze = new ArrayList<Object[]>();
			JSONArray a = lista(u, "switchUsers");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = w.d.uzytkownik(a.getInt(i));
				if (o != null)
					wiersze.add(new Object[] {o.getInt("id"), nazwa(o)});
			}
			return Dane.dataSet(new String[] {"id", "name"}, new int[] {2, 1}, wiersze);
		});
		m.put("switchUser", w -> {
			JSONObject u = serwisowy(w);
			int id = w.p.optInt("userId", -1);
			JSONObject o = w.d.uzytkownik(id);
			if (o == null || !zawiera(lista(u, "switchUsers"), id))
				throw new Blad(301, "Brak operatora do przełączenia: " + id);
			Sesje.Sesja s = w.s.sesje.nowa(o, true);
			s.przelaczona = true;
			return zalogowanie(w, s);
		});
		m.put("getColors", w -> {
			w.sesja();
			JSONArray ids = w.p.optJSONArray("colorsId");
			JSONArray k = w.d.root.optJSONArray("colors");
			List<Object[]> wiersze = new ArrayList<Object[]>();
			for (int i = 0; k != null && i < k.length(); i++) {
				JSONObject c = k.getJSONObject(i);
				if (ids == null || ids.length() == 0 || zawiera(ids, c.getInt("id")))
					wiersze.add(new Object[] {c.getInt("id"), 0xFF000000 | Integer.parseInt(c.getString("color").substring(1), 16), c.optString("name")});
			}
			return Dane.dataSet(new String[] {"id", "color", "name"}, new int[] {2, 2, 1}, wiersze);
		});
		m.put("getMessageCount", w -> {
			JSONObject u = w.sesja().uzytkownik;
			int rodzaj = w.p.optInt("kind", 0);
			JSONArray wynik = new JSONArray();
			if (rodzaj != 2)
				wynik.put(new JSONObject().put("type", 1).put("count", nieprzeczytane(w.d.tabela(45), "idadresata", new JSONArray().put(u.optInt("id")), "dataodczytu")));
			if (rodzaj != 1)
				wynik.put(new JSONObject().put("type", 2).put("count", nieprzeczytane(w.d.tabela(34), "mailboxid", lista(u, "mailboxes"), "readed")));
			return wynik;
		});
	}

	private static Object testConnection(Wywolanie w) throws Exception {
		JSONObject s = w.d.serwer();
		String wersja = w.p.optString("version");
		String apk = s.optString("apkVersion");
		int cache = s.optInt("cacheVersion");
		Integer potwierdzona = w.s.urzadzenia.get(w.p.optString("deviceId"));
		return new JSONObject()
				.put("correct", porownaj(wersja, s.optString("minVersion")) >= 0)
				.put("flushCache", potwierdzona == null || potwierdzona < cache ? cache : 0)
				.put("version", !apk.isEmpty() && porownaj(apk, wersja) > 0 ? apk : "")
				.put("serverVersion", s.optString("serverVersion"))
				.put("serverTime", System.currentTimeMillis());
	}

	private static Object login(Wywolanie w) throws Exception {
		String klucz = w.d.serwer().optString("key");
		if (!klucz.isEmpty() && !klucz.equals(w.p.optString("key")))
			throw new Blad(112, "Nieprawidłowy kod szyfrujący", "key", "");
		JSONObject u = uzytkownik(w, w.p.optString("login"), w.p.optString("password"));
		String totp = u.optString("totp");
		boolean zalogowana = totp.isEmpty() || kodPoprawny(totp, w.p.optString("totp"));
		return zalogowanie(w, w.s.sesje.nowa(u, zalogowana));
	}

	/** Odpowiedź login / authorize / switchUser. Licencja: żaden bit. */
	private static JSONObject zalogowanie(Wywolanie w, Sesje.Sesja s) throws Exception {
		JSONObject u = s.uzytkownik;
		return new JSONObject().put("sessionId", s.id).put("codeRequired", !s.zalogowana)
				.put("passwordExpire", u.optLong("passwordExpire", 0)).put("changePassword", u.optInt("changePassword", 0))
				.put("licence", 0).put("serverVersion", w.d.serwer().optString("serverVersion"))
				.put("twoFactor", !u.optString("totp").isEmpty())
				.put("serviceAccount", u.optBoolean("service") && !s.przelaczona).put("serviceSwitch", s.przelaczona);
	}

	/** Użytkownik o loginie i haśle (Base64), inaczej błąd 201. */
	private static JSONObject uzytkownik(Wywolanie w, String login, String haslo) throws Blad {
		JSONObject u = w.d.uzytkownikPoLoginie(login);
		if (u == null)
			throw new Blad(201, "Nieznany login operatora: " + login, "login", "");
		if (!u.optString("password").equals(Dane.zBase64(haslo)))
			throw new Blad(201, "Nieprawidłowe hasło", "password", "");
		return u;
	}

	private static JSONObject serwisowy(Wywolanie w) throws Blad {
		Sesje.Sesja s = w.sesja();
		if (!s.uzytkownik.optBoolean("service") || s.przelaczona)
			throw new Blad(301, "Tylko konto serwisowe może przełączać operatorów");
		return s.uzytkownik;
	}

	private static Object getActions(Wywolanie w) throws Exception {
		w.sesja();
		int tabela = w.p.optInt("tableId"), system = w.p.optInt("system", -1), z = w.p.optInt("withActionId", 0);
		JSONArray typy = w.p.optJSONArray("types"), a = w.d.root.optJSONArray("actions");
		List<Object[]> wiersze = new ArrayList<Object[]>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject akcja = a.getJSONObject(i);
			if (akcja.getInt("id") == z || (akcja.optInt("tableId") == tabela
					&& (typy == null || zawiera(typy, akcja.optInt("actionType")))
					&& (system < 0 || akcja.optInt("system") == system)))
				wiersze.add(wierszAkcji(w.d, akcja));
		}
		return Dane.dataSet(POLA_AKCJI, TYPY_AKCJI, wiersze);
	}

	static Object[] wierszAkcji(Dane d, JSONObject a) {
		JSONObject k = d.element("categories", "id", a.optInt("categoryId"));
		return new Object[] {a.optInt("id"), a.optInt("ico"), a.optInt("actionType"), a.optString("caption"),
				k == null ? 0 : k.optInt("id"), k == null ? 0 : k.optInt("ico"), k == null ? "" : k.optString("caption"), a.optInt("tableId")};
	}

	/** DataSet name, type, value z sekcji parametrów; typowane = wartość w postaci typu wiersza. */
	private static Object parametry(Wywolanie w, String sekcja, boolean typowane) throws Exception {
		JSONArray nazwy = w.p.optJSONArray("paramsName");
		List<Object[]> wiersze = new ArrayList<Object[]>();
		for (int i = 0; nazwy != null && i < nazwy.length(); i++) {
			JSONObject p = w.d.element(sekcja, "name", nazwy.getString(i));
			if (p != null) {
				int typ = p.optInt("type");
				wiersze.add(new Object[] {p.getString("name"), typ, typowane ? Dane.naJson(typ, p.opt("value")) : String.valueOf(p.opt("value"))});
			}
		}
		return Dane.dataSet(new String[] {"name", "type", "value"}, new int[] {1, 2, typowane ? 0 : 1}, wiersze);
	}

	/** Liczba rekordów nieusuniętych, z polem pole w wartościach, a bez odczytu (null/false). */
	private static int nieprzeczytane(Dane.Tabela t, String pole, JSONArray wartosci, String odczyt) {
		int n = 0;
		for (JSONObject r : t == null ? new ArrayList<JSONObject>() : t.rekordy) {
			Object o = r.opt(odczyt);
			if (!r.optBoolean("usuniety") && zawiera(wartosci, r.optInt(pole, -1))
					&& (o == null || o == JSONObject.NULL || Boolean.FALSE.equals(o)))
				n++;
		}
		return n;
	}

	static JSONArray lista(JSONObject o, String klucz) {
		JSONArray a = o.optJSONArray(klucz);
		return a == null ? new JSONArray() : a;
	}

	static boolean zawiera(JSONArray a, int v) {
		for (int i = 0; i < a.length(); i++)
			if (a.optInt(i, Integer.MIN_VALUE) == v)
				return true;
		return false;
	}

	static String nazwa(JSONObject u) {
		return (u.optString("firstName") + " " + u.optString("surName")).trim();
	}

	/** Porównanie wersji "1.2.10" po liczbach; puste = najniższa. */
	static int porownaj(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != v)
				return u < v ? -1 : 1;
		}
		return 0;
	}

	/** Kod TOTP (RFC 6238: HMAC-SHA1, 30 s, 6 cyfr) z sekretu Base32 na chwilę czas (ms). */
	public static String kodTotp(String sekret, long czas) throws Exception {
		ByteBuffer klucz = ByteBuffer.allocate(sekret.length() * 5 / 8);
		long bufor = 0;
		int bity = 0;
		for (char c : sekret.toUpperCase().replace("=", "").toCharArray()) {
			bufor = (bufor << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
			if ((bity += 5) >= 8)
				klucz.put((byte) (bufor >> (bity -= 8)));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(klucz.array(), 0, klucz.position(), "HmacSHA1"));
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(czas / 30000).array());
		int o = h[h.length - 1] & 15;
		return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
	}

	/** Kod z bieżącego lub sąsiedniego okna 30 s. */
	static boolean kodPoprawny(String sekret, String kod) throws Exception {
		if (sekret.isEmpty() || kod == null || kod.isEmpty())
			return false;
		for (int i = -1; i <= 1; i++)
			if (kodTotp(sekret, System.currentTimeMillis() + i * 30000L).equals(kod))
				return true;
		return false;
	}
}
