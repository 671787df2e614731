/*
 * A directly editable field that writes every text change back to the parent once the first value
 * has been loaded. The item's subtype sets the keyboard type. getValue applies case conversion and
 * the item's maximum length before building the Value. For items marked for auto-scan, a tap
 * starts the scanner through doChooseValue, and a long press switches to manual typing.
 */
package pl.solnelix.gonetdroid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.scanner.ScannerFields;
import pl.solnelix.gonetdroid.scanner.ScannerTextField;

@SuppressLint("ViewConstructor")
public class DBEditTextDirect extends DBEditText  implements View.OnLongClickListener
{

	public DBEditTextDirect(DBParent parent, String key) {
		super(parent, key);
	}

	@Override
	protected void setup() {
        super.setup();
		addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { DBEditTextDirect.this.afterTextChanged(s.toString()); }
		});
		// Default is multi-line text. Subtypes 0 and 2 add autocorrect and sentence caps, subtype
		// 3 adds character caps, and subtype 9 uses the phone keyboard.
		int ip = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		switch (parent.getItem(key).getSubType()) {
		case Const.SubTypes.NONE:
		case Const.SubTypes.STR_ANYCASE:			ip = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; break;
		case Const.SubTypes.STR_UPPERCASE:		 	ip = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS; break;
		case Const.SubTypes.STR_NUMBER:			ip = InputType.TYPE_CLASS_PHONE; break;
		}
		setInputType(ip);
		setOnLongClickListener(this);
		// Replaces any inherited filters; getValue applies the item's own getMaxLen cut when the
		// value is read.
		setFilters(new InputFilter[]{ new InputFilter.LengthFilter(999999999) });
        ScannerTextField.attach(this, 0, true, null);
	}

	/**
	 * setValue's own setText also triggers afterTextChanged. The first call comes before this flag
	 * is set, so nothing is reported; after that, a changed text set by setValue is reported to
	 * parent.
	 */
	private boolean initDone = false;

	private void afterTextChanged(String val) {
        // zmiany zapisywane sa dopiero po pierwszym setValue, nie przy ladowaniu rekordu
		if (initDone) parent.doSetValue(this, getValue());
	}

	public void setValue(Value v, String text) {
        // setText is skipped when the current converted value already equals text. This avoids
        // resetting the cursor and sending a redundant doSetValue while the user types.
        if (!getValue().getText(1).equals(text)) {
            if (!enabled) {
                setAutoLinkMask(0);
                setText(linkify(text));
            } else {
                setText(text);
            }
        }
        initDone = true;
	}

	/**
	 * Subtype 3 upper-cases the text and subtype 4 lower-cases it, both using Utils.getLocale().
	 * When getMaxLen is positive, Utils.left cuts the result to that length.
	 */
	private Value getValue() {
		String s = getText().toString();
		switch (parent.getItem(key).getSubType()) {
		case Const.SubTypes.STR_UPPERCASE:				s = s.toUpperCase(Utils.getLocale()); break;
		case Const.SubTypes.STR_LOWERCASE:				s = s.toLowerCase(Utils.getLocale()); break;
		}
		if (parent.getItem(key).getMaxLen() > 0) s = Utils.left(s, parent.getItem(key).getMaxLen());
		return Value.getValue(s, 1);
	}

	private boolean manualEdit = false; // dlugie klikniecie przelacza pole na reczna edycje

	/**
	 * Evaluated on every call, so once manualEdit is set, tap-scanning stops.
	 */
	private boolean scanOnTap() { return enabled && !manualEdit && ScannerFields.isAutoScan(parent.getItem(key)); }

	@Override
	public void setEnabled(boolean b) {
		enabled = b;
		setFocusable(b);
		setFocusableInTouchMode(b && !scanOnTap()); // przy skanowaniu na tap dotyk nie daje fokusu
		setClickable(b);
		// tap uruchamia skaner, dlugie klikniecie reczna edycje
		if (scanOnTap()) setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (scanOnTap()) parent.doChooseValue(DBEditTextDirect.this);
			}
		});
        if (!b) {
			setAutoLinkMask(Linkify.WEB_URLS);
			setLinksClickable(true);
			setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			setAutoLinkMask(0);
			setMovementMethod(getDefaultMovementMethod());
		}
	}

	public boolean onLongClick(View v) {
		// In auto-scan mode, a long press switches to manual typing: focus by touch, cursor at the
		// end, keyboard shown. manualEdit is never cleared in this class. Otherwise, an enabled
		// field returns false so the default long-press handling runs, and a disabled field opens
		// the read-only options.
		if (scanOnTap()) {
			manualEdit = true;
			setFocusableInTouchMode(true);
			requestFocus();
			setSelection(getText().length());
			InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im != null) im.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
			return true;
		}
		if (enabled) return false;
		parent.doOptions(this, true, -1);
		return true;
	}
}
