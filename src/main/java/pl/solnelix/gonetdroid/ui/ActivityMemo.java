/*
 * Shows the text from the MEMO extra in an editable field and adds two always-visible action items
 * that copy the current text to the clipboard or pass it to dodajWiadomosc as a new message titled
 * "Internal log".
 */
package pl.solnelix.gonetdroid.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class ActivityMemo extends BaseActivity {
  private static final int MENU_KOPIUJ_TRESC = 302;

  private static final int MENU_DODAJ_WIADOMOSC = 303;

  private EditText memo;

  @SuppressLint("InlinedApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_memo);
    initializeComponents();
  }

  @Override
  protected void initializeComponents() {
    super.initializeComponents();

    memo = (EditText) getControl(R.id.edtMemo);
    if (memo != null) {
      Intent i = getIntent();
      if (i != null) {
        memo.setText(i.getStringExtra("pl.solnelix.gonetdroid.MEMO"));
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.empty, menu);

    // The items are added to the empty inflated menu; their clicks arrive in onExtrasClick under
    // these ids.
    menu.add(Menu.NONE, MENU_KOPIUJ_TRESC, 1, "Kopiuj do schowka")
        .setIcon(IcoHelper.getIcoResId(220))
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(Menu.NONE, MENU_DODAJ_WIADOMOSC, 1, "Dodaj wiadomość")
        .setIcon(IcoHelper.getIcoResId(546))
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    return true;
  }

  @Override
  public boolean onExtrasClick(int menuId, int id) {
    boolean r = true;
    switch (menuId) {
      case MENU_KOPIUJ_TRESC:
        // Copies the text as currently edited, not the original extra.
        Utils.copyToClipboard(memo.getText().toString(), "Internal log");
        getApp().toastShort("Skopiowano do schowka");
        break;
      case MENU_DODAJ_WIADOMOSC:
        dodajWiadomosc("Internal log", memo.getText().toString(),
            new Integer[] { 37 }, -1, -1, 2);
        break;
      default:
        // Any other id goes to the base class, and its result is returned.
        r = super.onExtrasClick(menuId, id);
    }
    return r;
  }
}
