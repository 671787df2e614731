/*
 * An ordered list of ListAction objects with checks and filtered copies for single-item and
 * multi-item non-system actions. The filtered copies hold the same ListAction objects as this
 * list, not duplicates.
 */
package pl.solnelix.gonetdroid.entities;

import java.util.ArrayList;

public class ListActions {

	private ArrayList<ListAction> items;
	
	public ListActions() {
		super();
		this.items = new ArrayList<ListAction>();		
	}

	public void add(int id, String caption, int ico, int showAsAction, int order, boolean multi, boolean enabled, boolean single, boolean system) {
		items.add(new ListAction(id, caption, ico, showAsAction, order, multi, enabled, single, system));
	}

	public void add(ListAction listAction) {
		items.add(listAction);
	}
	
	public int size() {
		return items.size();
	}

	public ArrayList<ListAction> getItems() {
		return items;
	}

	/**
	 * Returns null rather than an empty array when there are no actions; captions keep list order.
	 */
	public String[] getCaptions() {
		String[] result = null;
		if (items == null || items.size() == 0)
			return result;
		result = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			result[i] = items.get(i).getCaption();
		}
		return result;
	}

	/**
	 * ArrayList.remove(Object) uses ListAction.equals, so this matches by id and removes only the
	 * first action with that id.
	 */
	public void delete(int actionId) {
		items.remove(new ListAction(actionId));
	}

	public boolean hasMultiActions() {
		for (ListAction listAction : items)
			if (listAction.isMulti())
				return true;
		return false;
	}

	public ListActions getSingleActions() {
		ListActions result = new ListActions();
		for (ListAction listAction : items)
			if (listAction.isSingle())
				result.add(listAction);
		return result;
	}

	/**
	 * Multi actions that are not system actions; hasMultiUserActions applies the same test.
	 */
	public ListActions getMultiUserActions() {
		ListActions result = new ListActions();
		for (ListAction listAction : items)
			if (listAction.isMulti() && !listAction.isSystem())
				result.add(listAction);
		return result;
	}

	public boolean hasMultiUserActions() {
		for (ListAction listAction : items)
			if (listAction.isMulti() && !listAction.isSystem())
				return true;
		return false;
	}
	
	
}
