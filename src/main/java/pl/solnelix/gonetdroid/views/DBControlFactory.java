/*
 * Turns a metadata item's value type and subtype into a concrete DBControl view, then gives that
 * view LinearLayout params built from the same type rules. getDBControl looks the item up by name
 * on the owner and constructs the control. getLayoutParams repeats the lookup to pick height and
 * weight, and takes the width from owner.getControlWidth for the built control. The two switches
 * must stay in step, so routing a type to a new control class also needs a matching layout case.
 */
package pl.solnelix.gonetdroid.views;

import android.widget.LinearLayout;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;

public class DBControlFactory {
	public static DBControl getDBControl(DBParent owner, String name) {
		DBControl result = null;
		MetadataItem item = owner.getItem(name);

		// UNKNOWN items carry no value and become dividers.
		switch (item.getType()) {
		case Const.ValueTypes.UNKNOWN: // divider
			result = new DBDividerView(owner, name);
			break;
		case Const.ValueTypes.STRING:
			if (item.isSubType(Const.SubTypes.DETAIL)) {
				result = new DBListView(owner, name);
			} else if (item.isSubType(Const.SubTypes.BLOB_FOTO, Const.SubTypes.BLOB_SIGNATURE)) {
				result = new DBImageView(owner, name);
			} else {
				result = new DBEditTextDialog(owner, name);
			}
			break;
		case Const.ValueTypes.BLOB: // blob
			if (item.isSubType(Const.SubTypes.BLOB_FOTO, Const.SubTypes.BLOB_SIGNATURE)) {
				result = new DBImageView(owner, name);
			} else {
				result = new DBEditTextDialog(owner, name);
			}
			break;
		case Const.ValueTypes.MEMO:
		case Const.ValueTypes.WIDEMEMO:
			// Only the exact MEMO_HTML subtype gets a web view; every other memo subtype is edited
			// inline.
			if (item.getSubType() == Const.SubTypes.MEMO_HTML) {
				result = new DBWebView(owner, name);
			} else {
				result = new DBEditTextDirect(owner, name);
			}
			break;
		// Any unlisted type falls back to editing through a dialog.
		default:
			result = new DBEditTextDialog(owner, name);
		}

		// setup view params
		result.getView().setLayoutParams(getLayoutParams(owner, result, name));
		
		return result;
	}

	private static LinearLayout.LayoutParams getLayoutParams(DBParent owner, DBControl control, String name) {
		float weight = 0;
		// These defaults, weight 0 and wrap content, stay in force for plain strings, non-image
		// blobs and every unlisted type.
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;

		switch (owner.getItem(name).getType()) {
		case Const.ValueTypes.UNKNOWN:
			weight = 0;
			// These params replace the ones DBDividerView sets for itself, so the divider ends up
			// 2 pixels tall with no margins.
			height = 2;
			break;
		case Const.ValueTypes.STRING:
			if (owner.getItem(name).isSubType(Const.SubTypes.DETAIL)) {
				// A height of 0 with weight 1 makes the control share the leftover vertical space
				// with the other weighted controls.
				weight = 1;
				height = 0;
			} else if (owner.getItem(name).isSubType(Const.SubTypes.BLOB_FOTO, Const.SubTypes.BLOB_SIGNATURE)) {
				weight = 0;
				height = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			break;
		case Const.ValueTypes.BLOB: // BLOB:
			if (owner.getItem(name).isSubType(Const.SubTypes.BLOB_FOTO, Const.SubTypes.BLOB_SIGNATURE)) {
				weight = 0;
				height = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			break;
		case Const.ValueTypes.MEMO:
		case Const.ValueTypes.WIDEMEMO:
			weight = 1;
			height = 0;
			break;
		}

		LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(owner.getControlWidth(control), height, weight);

		return result;
	}
}
