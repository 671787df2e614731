/*
 * Immutable description of one detail action: id, caption, icon, a mode and the key of the screen
 * or set it belongs to. DetailActions.getActions filters on the key and on these mode constants.
 */
package pl.solnelix.gonetdroid.entities;

public class DetailAction {
	private final int id;
	private final String caption;
	private final int ico;
	private final int mode;
	private final String key;
	
	public final static int MODE_ALWAYS = 0;
	public final static int MODE_SINGLE = 1; 
	public final static int MODE_MULTI = 2;
	public final static int MODE_MULTI_AVIABLE = 3;
	
	public DetailAction(int id, String caption, int ico, int mode, String key) {
		this.id = id;
		this.caption = caption;
		this.ico = ico;
		this.mode = mode;
		this.key = key;
	}
	
	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}
	
	public int getIco() {
		return ico;
	}

	public int getMode() {
		return mode;
	}

	public String getKey() {
		return key;
	}	
}
