// Server replacement (stubs/server): HTTPS JSON server standing in for the business server, answering from dane.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serwer zastępczy: HTTPS na 127.0.0.1, POST {"method","params","id"} -> {"result"} albo
 * {"error":{"code","message","field","detail"}}. Metody rejestrują klasy Metody* (dodaj(metody)).
 */
public class StubServer {

	/** Błąd odsyłany klientowi jako {"error":...}. */
	public static class Blad extends Exception {
		public final int kod;
		public final String pole, szczegoly;

		public Blad(int kod, String komunikat) {
			this(kod, komunikat, "", "");
		}

		public Blad(int kod, String komunikat, String pole, String szczegoly) {
			super(komunikat);
			this.kod = kod;
			this.pole = pole;
			this.szczegoly = szczegoly;
		}
	}

	/** Jedno wywołanie metody: parametry, dane serwera i sesja. */
	public static class Wywolanie {
		public final JSONObject p;
		public final StubServer s;
		public final Dane d;

		Wywolanie(JSONObject p, StubServer s) {
			this.p = p;
			this.s = s;
			this.d = s.dane;
		}

		/** Sesja z params.sessionId (zalogowana), inaczej błąd 104. */
		public Sesje.Sesja sesja() throws Blad {
			return s.sesje.sesja(p.optInt("sessionId", -1), true);
		}
	}

	public interface Metoda {
		Object wykonaj(Wywolanie w) throws Exception;
	}

	static final String KLUCZ = "serwer.p12", HASLO_KLUCZA = "stubserver";

	private static StubServer biezacy;

	public final Dane dane;
	public final Sesje sesje;
	public final Map<String, Metoda> metody = new HashMap<String, Metoda>();
	/** deviceId -> wersja metadanych (cacheVersion), której cache urządzenie potwierdziło. */
	public final Map<String, Integer> urzadzenia = new HashMap<String, Integer>();
	private final HttpsServer http;
	/** Zwykły HTTP z plikiem INI importu ustawień (GET /config). */
	private final com.sun.net.httpserver.HttpServer konfiguracja;
	private final ExecutorService watki = Executors.newCachedThreadPool();

	private StubServer(int port) throws Exception {
		try (InputStream in = StubServer.class.getResourceAsStream("dane.json")) {
			dane = new Dane(in);
		}
		sesje = new Sesje(dane.serwer().optInt("sessionMinutes", 30));
		MetodySesji.dodaj(metody);
		MetodyRekordow.dodaj(metody);
		MetodyPlikow.dodaj(metody);
		MetodyPoczty.dodaj(metody);
		MetodyPowiadomien.dodaj(metody);
		MetodyIntegracji.dodaj(metody);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = StubServer.class.getResourceAsStream(KLUCZ)) {
			ks.load(in, HASLO_KLUCZA.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, HASLO_KLUCZA.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, new SecureRandom());

		http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", this::obsluz);
		http.setExecutor(watki);
		http.start();
		konfiguracja = MetodyIntegracji.konfiguracja(dane, port == 0 ? 0 : port + 1);
	}

	/** Uruchamia serwer (0 = wolny port) i zwraca port; gdy już działa, zwraca jego port. */
	public static synchronized int start(int port) throws Exception {
		if (biezacy == null)
			biezacy = new StubServer(port);
		return port();
	}

	/** Zatrzymuje serwer; następny start wczytuje dane od nowa. */
	public static synchronized void stop() {
		if (biezacy != null) {
			biezacy.http.stop(0);
			biezacy.konfiguracja.stop(0);
			biezacy.watki.shutdownNow();
			biezacy = null;
		}
	}

	/** Port działającego serwera, -1 gdy nie działa. */
	public static synchronized int port() {
		return biezacy == null ? -1 : biezacy.http.getAddress().getPort();
	}

	/** Port zwykłego HTTP z /config (port HTTPS + 1 przy stałym porcie), -1 gdy serwer nie działa. */
	public static synchronized int portKonfiguracji() {
		return biezacy == null ? -1 : biezacy.konfiguracja.getAddress().getPort();
	}

	/** Działający serwer (jego dane, sesje), albo null. */
	public static synchronized StubServer biezacy() {
		return biezacy;
	}

	private void obsluz(HttpExchange ex) {
		try {
			String json;
			if ("POST".equals(ex.getRequestMethod())) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; )
					b.write(buf, 0, n);
				json = new String(b.toByteArray(), StandardCharsets.UTF_8);
			} else {
				// GET /?json=<Base64 zapytania>
				String q = ex.getRequestURI().getRawQuery();
				if (q == null || !q.startsWith("json="))
					throw new IllegalArgumentException("Brak zapytania");
				json = new String(Base64.getDecoder().decode(URLDecoder.decode(q.substring(5), "UTF-8")), StandardCharsets.UTF_8);
			}
			odpowiedz(ex, 200, wykonaj(new JSONObject(json)).toString());
		} catch (JSONException | IllegalArgumentException e) {
			odpowiedz(ex, 400, "Nieprawidłowe zapytanie: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			odpowiedz(ex, 500, "Błąd serwera: " + e);
		}
	}

	/** Wykonuje zapytanie {"method","params","id"} i zwraca kopertę odpowiedzi. */
	JSONObject wykonaj(JSONObject z) throws Exception {
		JSONObject wynik = new JSONObject();
		if (z.has("id"))
			wynik.put("id", z.optInt("id"));
		String nazwa = z.optString("method");
		Metoda m = metody.get(nazwa);
		try {
			if (m == null)
				throw new Blad(100, "Nieznana metoda: " + nazwa);
			Object r;
			synchronized (dane) {
				r = m.wykonaj(new Wywolanie(z.optJSONObject("params") == null ? new JSONObject() : z.getJSONObject("params"), this));
			}
			wynik.put("result", r == null ? JSONObject.NULL : r);
		} catch (Blad b) {
			wynik.put("error", new JSONObject().put("code", b.kod).put("message", b.getMessage())
					.put("field", b.pole).put("detail", b.szczegoly));
		}
		return wynik;
	}

	private static void odpowiedz(HttpExchange ex, int kod, String tekst) {
		try {
			byte[] b = tekst.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", kod == 200 ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
			ex.sendResponseHeaders(kod, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		} catch (Exception e) {
			ex.close();
		}
	}

	/** Uruchomienie samodzielne: java -cp ... stubserver.StubServer [port] (domyślnie 17848). */
	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 17848);
		System.out.println("Serwer zastępczy: https://127.0.0.1:" + port + ", import ustawień: 127.0.0.1:" + portKonfiguracji());
	}
}
