package pl.solnelix.gonetdroid.entities;

/**
 * One action of a record form. mode says where it is listed (EXTRA, ADD or MORE); add, edit and
 * view say in which form mode (0, 1, 2) it is offered.
 */
public class ContextAction {
	public static final byte EXTRA = 0;
	public static final byte ADD = 1;
	public static final byte MORE = 2;

	private int id;
	private String caption;
	private String description;
	private int ico;
	private byte mode;
	private boolean add;
	private boolean edit;
	private boolean view;

	public ContextAction(int id, String caption, String description, int ico, byte mode, boolean add, boolean edit, boolean view) {
		this.id = id;
		this.caption = caption;
		this.description = description;
		this.ico = ico;
		this.mode = mode;
		this.add = add;
		this.edit = edit;
		this.view = view;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public String getDescription() {
		return description;
	}

	public int getIco() {
		return ico;
	}

	public byte getMode() {
		return mode;
	}

	public boolean isAdd() {
		return add;
	}

	public boolean isEdit() {
		return edit;
	}

	public boolean isView() {
		return view;
	}
}
