/*
 * Single-method callback with no arguments and no result.
 */
package pl.solnelix.gonetdroid.interfaces;

public interface OnDialogFinishOld {
	public void onDialogFinish();
}
