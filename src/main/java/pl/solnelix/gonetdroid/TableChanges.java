package pl.solnelix.gonetdroid;

import java.util.HashMap;

/**
 * Lekki rejestr "dane w tabeli się zmieniły". Każda zmiana tabeli podbija
 * globalny licznik, a tabela zapamiętuje jego wartość.
 *
 * Umyślnie NIE jest wrażliwy na to, *co* się zmieniło.
 */
public class TableChanges {

	private static long seq = 0;
	private static final HashMap<Integer, Long> changes = new HashMap<Integer, Long>();

	/** Oznacza tabelę jako zmienioną (dowolna operacja zapisu). */
	public static synchronized void mark(int table) {
		seq++;
		changes.put(table, seq);
	}

	/** Aktualny numer zmiany. */
	public static synchronized long current() {
		return seq;
	}

	/**
	 * Czy któraś z podanych tabel zmieniła się po zmianie 'since' —
	 * czyli dane czytane przy tym numerze nie są już aktualne.
	 */
	public static synchronized boolean changedSince(int[] tables, long since) {
		if (tables == null) {
			return false;
		}
		for (int i = 0; i < tables.length; i++) {
			Long v = changes.get(tables[i]);
			if (v != null && v.longValue() > since) {
				return true;
			}
		}
		return false;
	}

}
