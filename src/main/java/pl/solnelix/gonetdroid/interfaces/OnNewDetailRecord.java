/*
 * Single no-argument callback, so implementers must carry any state they need.
 */
package pl.solnelix.gonetdroid.interfaces;

public interface OnNewDetailRecord {
	public void onNewDetailRecord();
}
