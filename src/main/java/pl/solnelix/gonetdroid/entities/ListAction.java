/*
 * Describes one list action: id, caption, icon, showAsAction and order, plus flags for enabled,
 * system, and whether it applies to one (single) or several (multi) selected items. Equality is by
 * id alone, which lets ListActions.delete remove an action by building a bare ListAction with only
 * that id.
 */
package pl.solnelix.gonetdroid.entities;

public class ListAction {

	private int id;
	private String caption;
	private int ico;
	private int showAsAction;
	private int order;
	private boolean multi;
	private boolean enabled;
	private boolean single;
	private boolean system;
	
	public ListAction(int id, String caption, int ico, int showAsAction, int order, boolean multi, boolean enabled, boolean single, boolean system) {
		super();
		this.id = id;
		this.caption = caption;
		this.ico = ico;
		this.showAsAction = showAsAction;
		this.order = order;
		this.multi = multi;
		this.enabled = enabled;
		this.single = single;
		this.system = system;
	}
	
	/**
	 * Sets only the id; the other fields keep their defaults, enough to serve as a lookup key for
	 * equals.
	 */
	public ListAction(int id) {
		super();
		this.id = id;
	}
	
	
	/**
	 * Null or a non-ListAction falls back to Object.equals; otherwise two actions are equal when
	 * their ids match, whatever their other fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ListAction))
			return super.equals(o);
		return ((ListAction)o).getId() == this.id;
	}

	public int getShowAsAction() {
		return showAsAction;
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

	public int getOrder() {
		return order;
	}
	
	public boolean isSingle() {
		return single;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMulti() {
		return multi;
	}

	/**
	 * An item action works on selected rows, either one or many.
	 */
	public boolean isItemAction() {
		return isMulti() || isSingle();
	}

	public boolean isSystem() {
		return system;
	}

}
