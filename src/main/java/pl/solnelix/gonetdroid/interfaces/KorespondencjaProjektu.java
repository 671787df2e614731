/*
 * Contract exposing a single int identifier through getIdEtapu.
 */
package pl.solnelix.gonetdroid.interfaces;

public interface KorespondencjaProjektu {
	int getIdEtapu();
}
