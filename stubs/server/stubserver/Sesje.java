// Server replacement (stubs/server): sessions of the stand-in business server, kept in memory.
package stubserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sesje: id (int > 0) -> użytkownik. Sesja wygasa po zadanej liczbie minut bez zapytań; sesja
 * czekająca na kod weryfikacyjny (authorize) nie jest jeszcze zalogowana.
 */
public class Sesje {

	public static class Sesja {
		public final int id;
		public final JSONObject uzytkownik;
		public boolean zalogowana;
		/** Sesja operatora otwarta z konta serwisowego (switchUser). */
		public boolean przelaczona;
		long ostatnio = System.currentTimeMillis();

		Sesja(int id, JSONObject uzytkownik) {
			this.id = id;
			this.uzytkownik = uzytkownik;
		}

		public int idUzytkownika() {
			return uzytkownik.optInt("id");
		}
	}

	private final Map<Integer, Sesja> sesje = new HashMap<Integer, Sesja>();
	private final SecureRandom los = new SecureRandom();
	private final long waznosc;

	Sesje(int minuty) {
		waznosc = minuty * 60000L;
	}

	public synchronized Sesja nowa(JSONObject uzytkownik, boolean zalogowana) {
		int id;
		do
			id = 1 + los.nextInt(Integer.MAX_VALUE - 1);
		while (sesje.containsKey(id));
		Sesja s = new Sesja(id, uzytkownik);
		s.zalogowana = zalogowana;
		sesje.put(id, s);
		return s;
	}

	/** Żywa sesja o id (gdy zalogowana = true, tylko zalogowana); inaczej błąd 104. */
	public synchronized Sesja sesja(int id, boolean zalogowana) throws StubServer.Blad {
		Sesja s = sesje.get(id);
		long teraz = System.currentTimeMillis();
		if (s != null && teraz - s.ostatnio > waznosc) {
			sesje.remove(id);
			s = null;
		}
		if (s == null || (zalogowana && !s.zalogowana))
			throw new StubServer.Blad(104, "Sesja wygasła lub nie istnieje");
		s.ostatnio = teraz;
		return s;
	}

	/** Czy sesja o id istnieje i nie wygasła (bez przedłużania jej). */
	public synchronized boolean zyje(int id) {
		Sesja s = sesje.get(id);
		return s != null && System.currentTimeMillis() - s.ostatnio <= waznosc;
	}

	public synchronized boolean usun(int id) {
		return sesje.remove(id) != null;
	}
}
