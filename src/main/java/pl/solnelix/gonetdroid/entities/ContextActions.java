/*
 * Collects ContextAction entries and answers which of them apply on a screen in a given mode. The
 * mode argument selects a flag: 0 checks isAdd, 1 checks isEdit and 2 checks isView. Any other
 * value matches nothing, so the has-methods give false and getItems gives an empty list. Each
 * action's own byte mode places it in a group such as ContextAction.ADD or ContextAction.MORE.
 */
package pl.solnelix.gonetdroid.entities;

import java.util.ArrayList;
import java.util.List;

public class ContextActions {
	private List<ContextAction> items = new ArrayList<ContextAction>();
	
	public void add(int id, String caption, String description, int ico, byte mode, boolean add, boolean edit, boolean view) {
		items.add(new ContextAction(id, caption, description, ico, mode, add, edit, view));
	}
	
	/**
	 * True if any action outside the ADD group has the flag for this mode. MORE actions count here
	 * too, since only ADD is excluded.
	 */
	public boolean hasExtraActions(int mode) {
		for(ContextAction contextAction : items) {
			if (contextAction.getMode() != ContextAction.ADD) {
				switch (mode) {
				case 0:
					if (contextAction.isAdd()) return true;
					break;
				case 1:
					if (contextAction.isEdit()) return true;
					break;
				case 2:
					if (contextAction.isView()) return true;
					break;
				}				
			}
		}
		
		return false;
	}
	
	/**
	 * Same test, restricted to actions in the ADD group.
	 */
	public boolean hasAddActions(int mode) {
		for(ContextAction contextAction : items) {
			if (contextAction.getMode() == ContextAction.ADD) {
				switch (mode) {
				case 0:
					if (contextAction.isAdd()) return true;
					break;
				case 1:
					if (contextAction.isEdit()) return true;
					break;
				case 2:
					if (contextAction.isView()) return true;
					break;
				}				
			}
		}
		
		return false;
	}
	
	/**
	 * Same test, restricted to actions in the MORE group.
	 */
	public boolean hasMoreActions(int mode) {
		for(ContextAction contextAction : items) {
			if (contextAction.getMode() == ContextAction.MORE) {
				switch (mode) {
				case 0:
					if (contextAction.isAdd()) return true;
					break;
				case 1:
					if (contextAction.isEdit()) return true;
					break;
				case 2:
					if (contextAction.isView()) return true;
					break;
				}				
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a new list in insertion order of actions that are in the given group and enabled for
	 * activityItemMode.
	 */
	public List<ContextAction> getItems(byte mode, int activityItemMode) {
		List<ContextAction> list = new ArrayList<ContextAction>();
		
		for(ContextAction contextAction : items) {
			if (contextAction.getMode() == mode) {
				switch (activityItemMode) {
				case 0:
					if (contextAction.isAdd()) list.add(contextAction);
					break;
				case 1:
					if (contextAction.isEdit()) list.add(contextAction);
					break;
				case 2:
					if (contextAction.isView()) list.add(contextAction);
					break;
				}
			}
		}
		
		return list;
	}
	
	
}
