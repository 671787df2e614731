// Server replacement (stubs/server): QR logins, the app file, the GUS register, KSeF sync and the settings INI of the stand-in server.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Dane.Tabela;
import stubserver.StubServer.Blad;
import stubserver.StubServer.Metoda;
import stubserver.StubServer.Wywolanie;

/**
 * authQR (oczekujące logowania z komputera: logowaniaQR), getApk (plik server.apkFile z zasobów),
 * getGusData (rejestr firm rejestrGus po NIP), syncKSeF (zadanie w tle: pliki faktur ksefFolder
 * do tabeli 127, stan odpytywany przez klienta) oraz GET /config po zwykłym HTTP (plik INI
 * importu ustawień: DBID i Localization1).
 */
public class MetodyIntegracji {

	static final int KSEF = 127;
	/** Czas pobierania jednego pliku przez zadanie synchronizacji (ms). */
	static final long KROK_KSEF = 300;

	public static void dodaj(Map<String, Metoda> m) {
		m.put("authQR", MetodyIntegracji::authQR);
		m.put("getApk", w -> {
			String plik = w.d.serwer().optString("apkFile");
			try (InputStream in = plik.isEmpty() ? null : StubServer.class.getResourceAsStream(plik)) {
				if (in == null)
					throw new Blad(605, "Na serwerze nie ma pliku instalacyjnego aplikacji");
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; )
					b.write(buf, 0, n);
				return MetodyPlikow.plik(plik.replaceAll(".*/", ""), b.toByteArray());
			}
		});
		m.put("getGusData", MetodyIntegracji::getGusData);
		m.put("syncKSeF", MetodyIntegracji::syncKSeF);
	}

	// ---------------------------------------------------------------- logowanie QR

	/**
	 * Potwierdzenie logowania {r, s}: operator sesji, z login + hasło, albo (bez sesji) operator
	 * logowania z kodem TOTP t. Logowanie wskazuje operatora (login) i komputer; potwierdza się raz.
	 */
	static Object authQR(Wywolanie w) throws Exception {
		JSONObject q = w.d.element("logowaniaQR", "r", w.p.optInt("r", -1));
		if (q == null || !q.optString("s").equals(w.p.optString("s")))
			throw new Blad(607, "Nieprawidłowy lub nieaktualny kod logowania");
		if (q.optBoolean("potwierdzone"))
			throw new Blad(608, "To logowanie zostało już potwierdzone");
		JSONObject u;
		boolean kod = w.p.has("t");
		if (w.p.has("login")) {
			u = w.d.uzytkownikPoLoginie(w.p.optString("login"));
			if (u == null || !u.optString("password").equals(Dane.zBase64(w.p.optString("password"))))
				throw new Blad(201, "Nieprawidłowy login lub hasło", "password", "");
		} else if (w.p.optInt("sessionId", -1) > 0)
			u = w.sesja().uzytkownik;
		else {
			u = w.d.uzytkownikPoLoginie(q.optString("login"));
			kod = true;
		}
		if (u == null || !q.optString("login").isEmpty() && !q.optString("login").equalsIgnoreCase(u.optString("login")))
			throw new Blad(301, "Kod dotyczy logowania innego operatora");
		if (kod && !MetodySesji.kodPoprawny(u.optString("totp"), w.p.optString("t")))
			throw new Blad(203, "Nieprawidłowy kod weryfikacyjny");
		q.put("potwierdzone", true).put("idoperatora", u.getInt("id")).put("kiedy", System.currentTimeMillis());
		return "Potwierdzono logowanie na komputerze " + q.optString("komputer") + " (" + MetodySesji.nazwa(u) + ")";
	}

	// ---------------------------------------------------------------- GUS

	static String cyfry(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	/** NIP: 10 cyfr, cyfra kontrolna = suma ważona (6,5,7,2,3,4,5,6,7) mod 11. */
	static boolean nipPoprawny(String nip) {
		if (nip.length() != 10)
			return false;
		int[] wagi = {6, 5, 7, 2, 3, 4, 5, 6, 7};
		int s = 0;
		for (int i = 0; i < 9; i++)
			s += wagi[i] * (nip.charAt(i) - '0');
		return s % 11 == nip.charAt(9) - '0';
	}

	static Object getGusData(Wywolanie w) throws Exception {
		w.sesja();
		String nip = cyfry(w.p.optString("nip"));
		if (!nipPoprawny(nip))
			throw new Blad(603, "Nieprawidłowy numer NIP: " + w.p.optString("nip"), "nip", "");
		JSONArray rej = MetodySesji.lista(w.d.root, "rejestrGus");
		for (int i = 0; i < rej.length(); i++)
			if (cyfry(rej.getJSONObject(i).optString("nip")).equals(nip)) {
				List<Object[]> wiersze = new ArrayList<Object[]>();
				JSONObject f = rej.getJSONObject(i);
				for (java.util.Iterator<String> it = f.keys(); it.hasNext(); ) {
					String k = it.next();
					if (!"nip".equals(k))
						wiersze.add(new Object[] {k, f.optString(k), f.optString(k)});
				}
				return Dane.dataSet(new String[] {"key", "value", "display"}, new int[] {1, 1, 1}, wiersze);
			}
		throw new Blad(604, "W rejestrze GUS nie ma podmiotu o numerze NIP " + nip);
	}

	// ---------------------------------------------------------------- KSeF

	static JSONObject stan(Dane d) throws Exception {
		if (!d.root.has("_ksef"))
			d.root.put("_ksef", new JSONObject().put("trwa", 0).put("koniec", 0L));
		return d.root.getJSONObject("_ksef");
	}

	/** Stan synchronizacji w postaci odpowiedzi (uruchomiono, trwa, postep, start, minutTemu, wynik, komunikat). */
	static JSONObject odpowiedz(JSONObject s, int uruchomiono, long koniec) throws Exception {
		return new JSONObject().put("uruchomiono", uruchomiono).put("trwa", s.optInt("trwa")).put("postep", s.optInt("postep"))
				.put("start", s.has("start") ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(s.getLong("start"))) : "")
				.put("minutTemu", koniec > 0 ? (int) ((System.currentTimeMillis() - koniec) / 60000) : -1)
				.put("wynik", s.optString("wynik")).put("komunikat", s.optString("komunikat"));
	}

	/** syncKSeF: check = tylko stan; inaczej uruchamia zadanie w tle (gdy nie trwa). */
	static Object syncKSeF(Wywolanie w) throws Exception {
		w.sesja();
		Dane d = w.d;
		JSONObject s = stan(d);
		long poprzednia = s.optLong("koniec");
		if (w.p.optBoolean("check") || s.optInt("trwa") != 0)
			return odpowiedz(s, 0, poprzednia);
		s.put("trwa", 1).put("postep", 0).put("start", System.currentTimeMillis()).remove("wynik");
		Thread t = new Thread(() -> synchronizuj(d, s), "Synchronizacja KSeF");
		t.setDaemon(true);
		t.start();
		return odpowiedz(s, 1, poprzednia);
	}

	static String pole(String xml, String znacznik) {
		Matcher m = Pattern.compile("<" + znacznik + ">(.*?)</" + znacznik + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	/** Zadanie: każdy plik folderu, którego numeru KSeF (nazwa pliku) nie ma w tabeli 127, staje się jej rekordem. */
	static void synchronizuj(Dane d, JSONObject s) {
		int nowe = 0;
		StringBuilder uwagi = new StringBuilder();
		try {
			JSONArray pliki;
			synchronized (d) {
				pliki = MetodySesji.lista(d.root, "ksefFolder");
			}
			for (int i = 0; i < pliki.length(); i++) {
				Thread.sleep(KROK_KSEF);
				synchronized (d) {
					JSONObject p = pliki.getJSONObject(i);
					String nr = p.optString("nazwa").replaceAll("(?i)\\.xml$", ""), xml = p.optString("xml");
					Tabela t = d.tabela(KSEF);
					boolean jest = false;
					for (JSONObject r : t.rekordy)
						jest |= nr.equals(r.optString("nrksef"));
					String numer = pole(xml, "P_2"), nip = pole(xml, "NIP");
					if (!jest && (numer.isEmpty() || nip.isEmpty()))
						uwagi.append(uwagi.length() > 0 ? "; " : "").append(p.optString("nazwa")).append(": brak numeru faktury lub NIP wystawcy");
					else if (!jest) {
						JSONObject r = new JSONObject().put("numerfv", numer).put("nrksef", nr).put("nipksef", nip)
								.put("kontrahent", pole(xml, "Nazwa")).put("brutto", Double.parseDouble("0" + pole(xml, "P_15")))
								.put("ukryty", false).put("odrzucony", false).put("usuniety", false).put("xml", xml)
								.put("html", "<h1>Faktura " + MetodyPlikow.html(numer) + "</h1><p>Sprzedawca: " + MetodyPlikow.html(pole(xml, "Nazwa"))
										+ ", NIP " + nip + "</p><p>Brutto: " + pole(xml, "P_15") + " PLN</p>");
						if (!pole(xml, "P_1").isEmpty())
							r.put("datawystawienia", Dane.data(pole(xml, "P_1")));
						for (JSONObject k : d.tabela(25).rekordy)
							if (!k.optBoolean("usuniety") && cyfry(k.optString("nip")).equals(nip))
								r.put("idkontrahenta", k.getInt("id"));
						t.dodaj(r);
						t.historia.put(r.getInt("id"), new JSONArray().put(new JSONObject().put("actionType", MetodyRekordow.DODANIE)
								.put("date", System.currentTimeMillis()).put("user", "Synchronizacja KSeF")));
						nowe++;
					}
					s.put("postep", (i + 1) * 100 / pliki.length());
				}
			}
			koniec(d, s, uwagi.length() > 0 ? "warn" : "ok", "Pobrano nowych dokumentów: " + nowe + (uwagi.length() > 0 ? ". Pominięto: " + uwagi : ""));
		} catch (Exception e) {
			koniec(d, s, "bad", String.valueOf(e.getMessage()));
		}
	}

	static void koniec(Dane d, JSONObject s, String wynik, String komunikat) {
		synchronized (d) {
			try {
				s.put("wynik", wynik).put("komunikat", komunikat).put("trwa", 0).put("postep", 100).put("koniec", System.currentTimeMillis());
			} catch (org.json.JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// ---------------------------------------------------------------- import ustawień

	/** Zwykły HTTP na 127.0.0.1 (port 0 = wolny): GET /config -> INI z DBID i lokalizacją serwera HTTPS. */
	static HttpServer konfiguracja(Dane d, int port) throws Exception {
		HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		h.createContext("/config", ex -> {
			String ini = "[DBID]\r\nDBID=" + d.serwer().optString("dbId") + "\r\n[Localization1]\r\nName=Serwer zastępczy\r\nHost="
					+ InetAddress.getLoopbackAddress().getHostAddress() + "\r\nPort=" + StubServer.port() + "\r\n";
			byte[] b = ini.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
			ex.sendResponseHeaders("GET".equals(ex.getRequestMethod()) ? 200 : 405, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		h.start();
		return h;
	}
}
