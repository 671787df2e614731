/*
 * A field that normally does not accept typing: a tap asks the parent to pick a value, and a long
 * press opens options. The same view can also become an in-place editor. startInlineEdit saves the
 * field's input type, filters and text, switches to the requested input mode and shows the
 * keyboard. finishInlineEdit restores that saved state and passes the typed text to the commit
 * callback. It runs on IME NEXT or DONE, on Back, on focus loss, or when another field starts an
 * edit. A static reference allows at most one inline edit at a time. A scan that interrupts an
 * edit causes the edit to reopen with its text and selection once the result arrives.
 */
package pl.solnelix.gonetdroid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.scanner.ScannerTextField;

@SuppressLint("ViewConstructor")
public class DBEditTextDialog extends DBEditText implements View.OnClickListener, View.OnLongClickListener, ScannerTextField.ScanHost
{
    public DBEditTextDialog(DBParent parent, String key) {
        super(parent, key);
    }

    // --- inline edit ------------------------------------------------------------------------

    public static boolean isInlineEditActive() {
        // A view that has been detached from its window counts as inactive, even if it still
        // points to an unfinished edit.
        return activeInline != null && activeInline.getWindowToken() != null && activeInline.inline;
    }

    // zamyka aktywna edycje inline; gdy widok jest juz odpiety od okna, tylko o nim zapomina
    public static void finishActiveInlineEdit() {
        if (activeInline != null) {
            if (activeInline.getWindowToken() != null) activeInline.finishInlineEdit();
            else activeInline = null;
        }
    }

    /**
     * Shared across all instances. It is cleared by finishInlineEdit, or by finishActiveInlineEdit
     * once the view is detached.
     */
    private static DBEditTextDialog activeInline;
    private boolean inline;
    private OnInlineCommit inlineCommit;
    private boolean pickerFocus;   // fokus wziety na czas wyboru wartosci
    /**
     * The last* fields keep the most recent edit's arguments, text and selection so onScanResult
     * can reopen it. The inlineSaved* fields hold the field's state from before the edit.
     */
    private int lastInputType, lastMaxLen, inlineSavedInputType;
    private CharSequence inlineSavedText;
    private InputFilter[] inlineSavedFilters;
    private String lastText;
    private int lastSelStart, lastSelEnd;
    private OnInlineCommit lastCommit;
    private boolean scanPending;   // zaskanowano z edycji inline: po wyniku edycja ma wrocic sama

    // callback zatwierdzenia edycji in-place
    public interface OnInlineCommit { void onCommit(String text); }

    // edycja in-place dziala na tym samym widoku; stan sprzed edycji przywraca finishInlineEdit
    public void startInlineEdit(int inputType, int maxLen, String text, OnInlineCommit commit) {
        finishActiveInlineEdit();  // poprzednia edycja inline konczy sie przed rozpoczeciem nowej
        inline = true;
        activeInline = this;
        inlineCommit = commit;
        lastInputType = inputType;
        lastMaxLen = maxLen;
        // Saved before setInputType below changes them, so finishInlineEdit can restore them.
        inlineSavedInputType = getInputType();
        inlineSavedFilters = getFilters();
        inlineSavedText = getText().toString();
        setInputType(inputType);
        // pola liczbowe: cyfry i minus, przy liczbach dziesietnych takze separatory
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            boolean decimal = (inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
            // DigitsKeyListener limits which characters can be typed, but it also replaces the
            // input type. setRawInputType then restores the requested flags so the keyboard still
            // matches inputType.
            setKeyListener(DigitsKeyListener.getInstance(decimal ? "0123456789-,." : "0123456789-"));
            setRawInputType(inputType);
        } else {
            // tekst zawija sie w dowolnie wielu wierszach
            setHorizontallyScrolling(false);
            setMaxLines(Integer.MAX_VALUE);
        }
        // A maxLen of 0 or less keeps the field's current filters.
        if (maxLen > 0) setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen) });
        setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // akcja NEXT lub DONE zatwierdza edycje
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The listener stays attached after the edit ends, so the inline check lets later
                // actions pass through unhandled.
                if (inline && (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)) {
                    finishInlineEdit();
                    return true;
                }
                return false;
            }
        });
        // Set after the length filter is installed, so a longer text is cut; for example, 12
        // characters with maxLen 10 keep the first 10.
        setText(text);
        pickerFocus = false;
        // takePickerFocus mogl wylaczyc klawiature ekranowa przy fokusie
        setShowSoftInputOnFocus(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setCursorVisible(true);
        requestFocus();
        // Places the cursor at the end of the text.
        setSelection(getText().length());
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public boolean isInlineEditing() { return inline; }

    /**
     * Clearing inline first makes the method idempotent and stops the focus loss from
     * setFocusable(false) from running it again through onFocusChanged. The typed text and
     * selection are stored for a possible reopen after a scan. The view returns to its non-editing
     * state and its pre-edit text, and only then does the callback receive the typed value.
     */
    private void finishInlineEdit() {
        if (!inline) return;
        inline = false;
        if (activeInline == this) activeInline = null;
        String value = getText().toString();
        lastText = value;
        lastSelStart = getSelectionStart();
        lastSelEnd = getSelectionEnd();
        lastCommit = inlineCommit;
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(getWindowToken(), 0);
        // pole wraca do trybu bez edycji; widok, ktory przejal fokus, nie rysuje podswietlenia
        setFocusable(false);
        setFocusableInTouchMode(false);
        setCursorVisible(false);
        View root = getRootView().findFocus();
        // setDefaultFocusHighlightEnabled exists only from Android O, so older versions skip it.
        if (root != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            root.setDefaultFocusHighlightEnabled(false);
        setInputType(inlineSavedInputType);
        setFilters(inlineSavedFilters);
        setText(inlineSavedText);  // tekst sprzed edycji
        OnInlineCommit c = inlineCommit;
        // The callback is cleared before it is invoked, so no later finish can call it a second
        // time.
        inlineCommit = null;
        if (c != null) c.onCommit(value);
    }

    @Override
    public void onScanStart() {
        // skan przerywa edycje inline; po wyniku ma ona wrocic
        scanPending = inline;
    }

    @Override
    public void onScanResult() {
        // Reopens only if an edit was open at scan start, is no longer open, and a commit callback
        // was recorded. The saved selection is clamped to the text: with "abc", a selection of
        // 5..7 becomes 3..3.
        boolean reopen = scanPending && !inline && lastCommit != null;
        scanPending = false;
        if (reopen) {
            // zapamietane zaznaczenie przyciete do dlugosci tekstu
            String text = lastText == null ? "" : lastText;
            int start = Math.max(0, Math.min(lastSelStart, text.length()));
            int end = Math.max(start, Math.min(lastSelEnd, text.length()));
            startInlineEdit(lastInputType, lastMaxLen, text, lastCommit);
            // startInlineEdit moves the cursor to the end, so the saved selection is applied
            // afterwards.
            setSelection(start, end);
        }
    }

    // utrata fokusu zatwierdza edycje inline
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus && inline) finishInlineEdit();
        // fokus wziety na czas wyboru wartosci znika razem z jego utrata
        if (!gainFocus && pickerFocus && !inline) {
            pickerFocus = false;
            setFocusable(false);
            setFocusableInTouchMode(false);
        }
    }

    // przed wyborem wartosci konczy edycje inline, chowa klawiature i bierze fokus bez klawiatury
    private void takePickerFocus() {
        finishActiveInlineEdit();
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null && getWindowToken() != null) im.hideSoftInputFromWindow(getWindowToken(), 0);
        if (!isFocused()) {
            // Keeps the keyboard hidden on focus; startInlineEdit switches it back on.
            setShowSoftInputOnFocus(false);
            // Marks the focus as taken for picking, so onFocusChanged can make the field
            // unfocusable again once that focus is lost.
            pickerFocus = true;
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
        }
    }

    // Back zatwierdza edycje inline
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (inline && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) finishInlineEdit();
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void setup() {
        super.setup();
        setOnClickListener(this);
        setOnLongClickListener(this);
        setClickable(true);
        setFocusable(false);
        setCursorVisible(false);
        ScannerTextField.attach(this, 0, false, null);
    }

    @Override
    public void onClick(View v) {
        // During an inline edit, taps go to the editor. An enabled field clears its error, takes
        // focus without the keyboard and asks parent for a value. A disabled field opens the
        // read-only options, unless its input type has any password-variation bits.
        if (inline) return;
        if (enabled) {
            setError(null);
            takePickerFocus();
            parent.doChooseValue(this);
        }
        else if ((getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) <= 0)
            parent.doOptions(this, true, -1);
    }

    @Override
    public boolean onLongClick(View v) {
        if (inline) return false;
        // A long press on a password-type field is consumed without any action.
        if ((getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0) return true;
        if (enabled) parent.doOptions(this, false, -1); else parent.doOptions(this, true, -1);
        return true;
    }

    @Override
    public void setEnabled(boolean b) {
        // Only records the flag and, when disabling, sets the text colour. The view keeps
        // receiving clicks either way, and onClick routes them by the enabled flag.
        enabled = b;
        if (!b) setTextColor(getContext().getColor(R.color.gp_text));
    }
}
