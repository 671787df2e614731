/*
 * Adds scan items to an EditText's selection and insertion menus and writes the scanned codes into
 * the field. attach installs one ActionMode callback for both menus, and a click on an item calls
 * scan. scan finds the hosting Activity, builds a ScannerConfig and starts ScannerLauncher. Its
 * callback either copies the codes to the clipboard when the field has left the window or passes
 * them to apply, which edits the text according to the mode. An EditText implementing ScanHost is
 * notified before the launch and before the result is applied.
 */
package pl.solnelix.gonetdroid.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.Editable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import pl.solnelix.gonetdroid.Utils;

public final class ScannerTextField {

    /**
     * Modes for scan and apply: REPLACE overwrites the text and INSERT puts only the first code at
     * the selection. LINE and LINES both insert every code on its own lines; they differ only in
     * scan, where LINES uses the list config.
     */
    public static final int INSERT = 0;
    public static final int REPLACE = 1;
    public static final int LINES = 2;
    public static final int LINE = 3;

    /**
     * Menu item ids; they only need to differ from the other items in these menus.
     */
    private static final int ID_SCAN = 379393;
    private static final int ID_SCAN_LIST = 379394;

    public interface ScanHost {

        void onScanStart();

        void onScanResult();
    }

    public interface OnScanned {

        void onScanned(EditText edit, String text);
    }

    private ScannerTextField() {
    }

    public static void attach(final EditText edit, final int def_mode, final boolean list_option,
                              final OnScanned after) {
        ActionMode.Callback callback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Items are added only when the field is enabled, focusable and has a key
                // listener; returning true still shows the menu either way.
                if (canEdit(edit)) {
                    menu.add(0, ID_SCAN, 0, "Skanuj kod");
                    if (list_option) {
                        menu.add(0, ID_SCAN_LIST, 0, "Skanuj listę");
                    }
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == ID_SCAN) {
                    mode.finish();
                    // With the list option, a plain INSERT becomes LINE, so the single code lands
                    // on its own line.
                    scan(edit, ((def_mode == INSERT) && list_option) ? LINE : def_mode, after);
                    return true;
                }
                if (item.getItemId() == ID_SCAN_LIST) {
                    mode.finish();
                    scan(edit, LINES, after);
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        edit.setCustomSelectionActionModeCallback(callback);
        edit.setCustomInsertionActionModeCallback(callback);
    }

    private static boolean canEdit(EditText edit) {
        return edit.isEnabled() && edit.isFocusable() && edit.getKeyListener() != null;
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity; with none, scan returns without
     * doing anything.
     */
    static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void scan(final EditText edit, final int mode, final OnScanned after) {
        Activity activity = activityOf(edit.getContext());
        if (activity == null) {
            return;
        }
        ScannerConfig config = (mode == LINES) ? ScannerConfig.list() : ScannerConfig.single();
        CharSequence hint = edit.getHint();
        if (hint != null && hint.length() > 0) {
            // A non-empty field hint becomes the scanner prompt.
            config.prompt = hint.toString();
        }
        if (edit instanceof ScanHost) {
            ((ScanHost) edit).onScanStart();
        }
        ScannerLauncher.start(activity, config, new ScannerLauncher.Callback() {

            @Override
            public void onScanned(ArrayList<String> codes, ArrayList<String> formats) {
                String text = join(codes);
                // Field no longer on screen - keep the result in the clipboard instead
                if (edit.getWindowToken() == null) {
                    Utils.copyToClipboard(text, "Kod");
                    Toast.makeText(edit.getContext(),
                            "Pole jest już zamknięte - kod skopiowano do schowka",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (edit instanceof ScanHost) {
                    ((ScanHost) edit).onScanResult();
                }
                apply(edit, mode, codes);
                if (after != null) {
                    after.onScanned(edit, text);
                }
            }
        });
    }

    /**
     * Newline-joins the non-null codes; for example {"A", null, "B"} gives "A\nB".
     */
    private static String join(ArrayList<String> codes) {
        StringBuilder sb = new StringBuilder();
        for (int pos = 0; pos < codes.size(); pos++) {
            if (codes.get(pos) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(codes.get(pos));
            }
        }
        return sb.toString();
    }

    static void apply(EditText edit, int mode, ArrayList<String> codes) {
        String text = join(codes);
        // When nothing was scanned the field is left untouched.
        if (text.length() == 0) {
            return;
        }
        if (mode == REPLACE) {
            edit.setText(text);
            edit.setSelection(edit.getText().length());
            return;
        }
        if (mode == INSERT) {
            // INSERT keeps only the text before the first newline, so "A\nB" becomes "A".
            int break_pos = text.indexOf('\n');
            if (break_pos >= 0) {
                text = text.substring(0, break_pos);
            }
        }
        Editable content = edit.getText();
        // Orders the selection ends and clamps a negative position (no selection) to 0.
        int start = Math.max(0, Math.min(edit.getSelectionStart(), edit.getSelectionEnd()));
        int end = Math.max(0, Math.max(edit.getSelectionStart(), edit.getSelectionEnd()));
        boolean whole_lines = (mode == LINES) || (mode == LINE);
        // In line modes an unfocused field gets the codes appended at the end rather than at a
        // stale cursor.
        if (!edit.hasFocus() && whole_lines) {
            start = content.length();
            end = start;
        }
        if (whole_lines) {
            // Adds newlines only where needed to keep the codes on their own lines. Example:
            // content "abc" with the cursor at 3 and code "X": 'c' precedes it, so the text
            // becomes "\nX"; end equals the length, so no trailing newline is added; the result is
            // "abc\nX" with the cursor at 5.
            if (start > 0 && content.charAt(start - 1) != '\n') {
                text = "\n" + text;
            }
            if (end < content.length() && content.charAt(end) != '\n') {
                text = text + "\n";
            }
        }
        content.replace(start, end, text);
        int cursor = Math.min(content.length(), start + text.length());
        edit.setSelection(cursor);
    }
}
