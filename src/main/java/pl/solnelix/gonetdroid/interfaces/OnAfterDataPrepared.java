/*
 * Callback that receives data as a plain Object, so implementers must cast it.
 */
package pl.solnelix.gonetdroid.interfaces;

public interface OnAfterDataPrepared {
	void onAfterDataPrepared(Object data);
}
