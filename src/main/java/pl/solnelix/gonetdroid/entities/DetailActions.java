/*
 * An ordered list of DetailAction with filters by key, and by key plus modes, that return new
 * DetailActions sharing the same action objects. Lookups by id or by index are provided. Filtered
 * results keep insertion order, so getCaptions positions line up with getActionByIndex.
 */
package pl.solnelix.gonetdroid.entities;

import java.util.ArrayList;
import java.util.List;

import pl.solnelix.gonetdroid.Utils;

public class DetailActions {
	private List<DetailAction> items = new ArrayList<DetailAction>();
	
	public void add(int id, String caption, int ico, int mode, String key) {
		items.add(new DetailAction(id, caption, ico, mode, key));
	}
	
	public DetailActions getActions(String key) {
		DetailActions detailActions = new DetailActions();
		
		for(DetailAction da : items) {
			// Calls equals on key, so key must not be null; an action with a null key never
			// matches.
			if (key.equals(da.getKey())) {
				detailActions.items.add(da);
			}
		}
		
		return detailActions;
	}
	
	public DetailActions getActions(String key, int... mode) {	
		DetailActions result = new DetailActions();
		
		for(DetailAction da : items) {
			if (key.equals(da.getKey()) && (Utils.in(da.getMode(), mode))) {
				result.items.add(da);
			}
		}
		
		return result;
	}
	
	public String[] getCaptions() {
		String[] captions = new String[items.size()];
		
		int i=0;
		for(DetailAction da : items) {
			captions[i++] = da.getCaption();
		}
		
		return captions;
	}
	
	/**
	 * Returns the first action with this id, or null if none.
	 */
	public DetailAction getAction(int id) {
		for(DetailAction action : items) {
			if (id == action.getId())
				return action;
		}
		
		return null;
	}
	
	/**
	 * Returns null for any index outside 0 to size-1, and for every index when the list is empty.
	 */
	public DetailAction getActionByIndex(int index) {
		if ((index < 0) || (index > (items.size() - 1)))
			return null;
		else
			return items.get(index);
	}

	public List<DetailAction> getItems() {
		return items;
	}
	
	
}
