/*
 * Acts as a preference entry whose confirmation dialog clears cached responses. The preference key
 * picks which cache store is cleared, and the work runs only when the dialog closes with the
 * positive button.
 */
package pl.solnelix.gonetdroid.dialogpref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.responses.ResponseDBCache;

public class DialogPreferenceClearCache extends DialogPreference {
	public DialogPreferenceClearCache(Context context, AttributeSet atr) {
		super(context, atr);
	}

	public DialogPreferenceClearCache(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Keys are checked one by one rather than chained, so only the matching branch runs. A
			// key matching none clears nothing but still reaches the toast below.
			if (getKey().equals("pref_cache_clear_lookup")) ResponseCache.clearLookup();
			if (getKey().equals("pref_cache_clear_lookupitems")) ResponseCache.clearLookupItems();
			if (getKey().equals("pref_cache_clear_response")) ResponseCache.clearResponse();
			if (getKey().equals("pref_cache_clear_ui")) ResponseDBCache.clear();
			if (getKey().equals("pref_cache_clear_all")) {
				ResponseCache.clear();
				ResponseDBCache.clear();
			}

			Utils.getApp().toastShort("Wyczyszczono");
		}
	}
}
