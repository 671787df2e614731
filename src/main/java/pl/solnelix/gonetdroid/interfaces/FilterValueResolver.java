/*
 * Contract that maps a field name to a value of any type.
 */
package pl.solnelix.gonetdroid.interfaces;

public interface FilterValueResolver {
	Object resolve(String fieldName);
}
