/*
 * Single-method callback that is handed a file path as a String.
 */
package pl.solnelix.gonetdroid.interfaces;

public interface OnAfterFileSave {
	public void onAfterFileSave(String mySrvFilePath);
}
