/*
 * Callback given an index and a MetadataItem that returns a boolean to its caller.
 */
package pl.solnelix.gonetdroid.interfaces;

import pl.solnelix.gonetdroid.entities.MetadataItem;

public interface OnGetItemAsObject {
	boolean onGetItemAsObject(int index, MetadataItem item);
}
