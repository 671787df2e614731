/*
 * Contract exposing a single int identifier through getIdKontrahenta.
 */
package pl.solnelix.gonetdroid.interfaces;

public interface KorespondencjaKontrahenta {
	int getIdKontrahenta();
}
