/*
 * Contract for objects that expose a string key through getKey.
 */
package pl.solnelix.gonetdroid.interfaces;

public interface DBCacheableRequest {
	String getKey();
}
