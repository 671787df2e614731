package pl.solnelix.gonetdroid.entities;

/**
 * One color of the server's color dictionary.
 */
public class ColorItem {
	private int id;
	private int color;
	private String name;

	public ColorItem(int id, int color, String name) {
		this.id = id;
		this.color = color;
		this.name = name;
	}

	public int getColor() {
		return color;
	}
}
