/*
 * Routes an incoming intent that carries either a list of table ids or a data URI, while a small
 * card fades in if the hand-off takes longer than 400 ms. Without a session the target is passed
 * to ActivitySplash and also stored on the app object; with one, run opens list screens one at a
 * time (onTaskComplete calls it again for the next id) or parses the URL with GoNetURL. The intent
 * is emptied after use, so a later onResume takes the handled branch and waits until the app is
 * idle before finishing. The flags naWierzchu, otworzylOkno and czekaNaWynik decide when finishing
 * is allowed: on a one-second poll, when focus returns, or in onStop.
 */
package pl.solnelix.gonetdroid.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class ActivityLauncher extends BaseActivity {
  private ArrayList<Integer> tableIds = null;
  private String gonetURL = null;
  private boolean handled = false;
  private String lastURL = null;
  private boolean naWierzchu = false;
  private boolean otworzylOkno = false;
  private boolean czekaNaWynik = false;

  private View llKarta;
  private ImageView imgIkona;
  private TextView txvTytul;
  private TextView txvOpis;

  private static final long POKAZ_KARTE_MS = 400L;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launcher);
    initializeComponents();

    // Restores the pending ids, the unparsed URL and the handled flag so a recreated launcher does
    // not dispatch twice; lastURL and the other flags start fresh.
    if (savedInstanceState != null) {
      this.tableIds = savedInstanceState.getIntegerArrayList("pl.solnelix.gonetdroid.TABLEIDS");
      this.gonetURL = savedInstanceState.getString("pl.solnelix.gonetdroid.GONETURL");
      this.handled = savedInstanceState.getBoolean("pl.solnelix.gonetdroid.HANDLED", false);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putIntegerArrayList("pl.solnelix.gonetdroid.TABLEIDS", this.tableIds);
    outState.putString("pl.solnelix.gonetdroid.GONETURL", this.gonetURL);
    outState.putBoolean("pl.solnelix.gonetdroid.HANDLED", this.handled);
  }

  @Override
  protected void initializeComponents() {
    super.initializeComponents();
    this.llKarta = findViewById(R.id.llKarta);
    this.imgIkona = (ImageView) findViewById(R.id.imgIkona);
    this.txvTytul = (TextView) findViewById(R.id.txvTytul);
    this.txvOpis = (TextView) findViewById(R.id.txvOpis);
    opiszKarte();
    findViewById(R.id.btnAnuluj).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        finish();
      }
    });
  }

  // Dobiera tytuł i ikonę karty po tym, co widać w intencji (bez czekania na sesję).
  private void opiszKarte() {
    Intent i = getIntent();
    int tabela = -1;
    Uri link = i.getData();
    if (link != null && link.getHost() != null) {
      try { tabela = Integer.parseInt(link.getHost()); } catch (NumberFormatException ignored) {}
    }
    int[] listy = i.getIntArrayExtra("pl.solnelix.gonetdroid.TABLEIDS");
    if (tabela < 0 && listy != null && listy.length > 0) {
      tabela = listy[0];
    }

    int tytul;
    if (listy != null && listy.length > 0 && link == null) {
      tytul = R.string.przejscie_lista;
    } else {
      tytul = R.string.przejscie_otwieram;
    }
    int ikona = R.drawable.ic_okno;
    if (tabela == Const.TableId.T_ZADANIA) {
      ikona = R.drawable.ic_w_task;
      if (link != null) tytul = R.string.przejscie_zadanie;
    } else if (tabela == Const.TableId.T_POCZTAHEAD) {
      ikona = R.drawable.ic_w_mail;
      if (link != null) tytul = R.string.przejscie_email;
    } else if (tabela == Const.TableId.T_WIADOMOSCHEAD_OK) {
      ikona = R.drawable.ic_w_chat;
      if (link != null) tytul = R.string.przejscie_wiadomosc;
    }
    this.imgIkona.setImageResource(ikona);
    this.txvTytul.setText(tytul);
    this.txvOpis.setText(R.string.przejscie_laczenie);
  }

  @Override
  protected void onResume() {
    // The card is hidden and shown only after POKAZ_KARTE_MS, so a hand-off that finishes quickly
    // never flashes it.
    super.onResume();
    this.naWierzchu = true;
    ukryjKarte();
    // kartę pokazujemy z opóźnieniem
    this.llKarta.postDelayed(this.pokazKarte, POKAZ_KARTE_MS);
    start();
  }

  private void start() {
    Intent i = getIntent();
    int[] tableIds = i.getIntArrayExtra("pl.solnelix.gonetdroid.TABLEIDS");
    Uri gonetURL = i.getData();

    // An id of zero or less is treated as no session.
    if (getSession().getId() <= 0) {
      // Brak sesji – cel przejścia przekazujemy ekranowi startowemu.
      Intent intent = new Intent(this, ActivitySplash.class);
      intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
      if (tableIds != null && tableIds.length > 0)
        intent.putExtra("pl.solnelix.gonetdroid.TABLEIDS", i.getIntArrayExtra("pl.solnelix.gonetdroid.TABLEIDS"));
      if (gonetURL != null)
        intent.putExtra("pl.solnelix.gonetdroid.GONETURL", gonetURL.toString());
      if (tableIds != null && tableIds.length > 0)
        getApp().setStartTableIds(tableIds);
      if (gonetURL != null && gonetURL.toString().length() > 0)
        getApp().setStartGoNetURL(gonetURL.toString());
      // Starts the splash as a launcher entry in a new task, and this launcher finishes at once.
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finish();
    } else {
      if (tableIds != null && tableIds.length > 0) {
        this.tableIds = new ArrayList<Integer>(tableIds.length);
        for (int j = 0; j < tableIds.length; j++)
          this.tableIds.add(tableIds[j]);
        this.handled = true;

        run();
        // Replaces the extra with null so the next onResume does not reopen the same lists.
        i.putIntegerArrayListExtra("pl.solnelix.gonetdroid.TABLEIDS", null);

      } else if (gonetURL != null && gonetURL.toString().length() > 0) {
        this.gonetURL = gonetURL.toString();
        run();
        // Clearing the data keeps a later onResume from parsing the URL again.
        i.setData(null);
      } else if (this.handled) {
        // Przejście już wykonane – zamykamy, gdy nic nie jest w toku.
        zamknijGdyWolny();
      } else {
        otworzEkranGlowny();
      }
    }
  }

  private void otworzEkranGlowny() {
    Intent intent = new Intent(this, ActivitySplash.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    startActivity(intent);
    finish();
  }

  // Zamyka launcher, gdy nic nie jest w toku; w przeciwnym razie sprawdza ponownie za sekundę.
  private void zamknijGdyWolny() {
    this.llKarta.removeCallbacks(this.sprawdzZamkniecie);
    if (this.naWierzchu && !isFinishing()) {
      if (isBusy()) this.llKarta.postDelayed(this.sprawdzZamkniecie, 1000);
      else finish();
    }
  }

  private final Runnable sprawdzZamkniecie = new Runnable() {
    public void run() { zamknijGdyWolny(); }
  };

  private final Runnable pokazKarte = new Runnable() {
    public void run() {
      // Exits if the activity was paused after the post.
      if (!naWierzchu || isFinishing()) return;
      // Gdy widać okno dialogowe, ponawiamy próbę później.
      if (ActivityLauncher.this.dialog != null && ActivityLauncher.this.dialog.isShowing()) {
        llKarta.postDelayed(ActivityLauncher.this.pokazKarte, POKAZ_KARTE_MS);
        return;
      }
      llKarta.setVisibility(View.VISIBLE);
      // Starts a third of the card height lower, or 60 px if it has not been laid out yet (height
      // 300 starts at 100), then slides up while fading in over 180 ms.
      llKarta.setTranslationY(llKarta.getHeight() > 0 ? llKarta.getHeight() / 3f : 60f);
      llKarta.animate().alpha(1f).translationY(0f).setDuration(180L).start();
    }
  };

  private void ukryjKarte() {
    // Cancelling the callback and animation stops a queued show from running after onPause; alpha
    // 0 makes the next show fade in again.
    this.llKarta.removeCallbacks(this.pokazKarte);
    this.llKarta.animate().cancel();
    this.llKarta.setAlpha(0f);
    this.llKarta.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus after the URL was handled, for example once a dialog closes, triggers
    // another close check.
    if (hasFocus && this.naWierzchu && this.handled) zamknijGdyWolny();
  }

  @Override
  protected void onPause() {
    // Clearing naWierzchu makes pokazKarte and zamknijGdyWolny do nothing until the next onResume.
    this.naWierzchu = false;
    this.llKarta.removeCallbacks(this.sprawdzZamkniecie);
    ukryjKarte();
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Otwarte okno zasłoniło launcher – kończymy, o ile nie czekamy na wynik ani na kolejne listy.
    if (!this.otworzylOkno || this.czekaNaWynik || isFinishing()) return;
    // Lists still waiting in tableIds keep the launcher alive, because the next one is opened from
    // onTaskComplete.
    if (this.tableIds == null || this.tableIds.isEmpty()) finish();
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
    // Activity.startActivity goes through this method with requestCode -1, so plain launches set
    // otworzylOkno, and requests for a result set czekaNaWynik until onActivityResult.
    if (requestCode >= 0) this.czekaNaWynik = true;
    else this.otworzylOkno = true;
    super.startActivityForResult(intent, requestCode, options);
  }

  // Zajęty, gdy okno nie ma fokusu, widać dialog lub (przed otwarciem okna) trwają żądania.
  private boolean isBusy() {
    // Once a window has been opened, running controller requests no longer count as busy.
    return !hasWindowFocus()
        || (dialog != null && dialog.isShowing())
        || (!this.otworzylOkno && controller != null && controller.hasActiveRequests());
  }

  private void run() {
    if (this.tableIds != null && this.tableIds.size() > 0) {
      // Opens the first queued table and drops it from the queue, so each call advances by one id;
      // the second argument is 2 only for the last id.
      startListActivity(Action.getEmpty(this.tableIds.get(0), 3),
          (this.tableIds.size() == 1 ? 2 : 0), true, -1);
      this.tableIds.remove(0);
    }

    if (this.gonetURL != null && this.gonetURL.length() > 0) {
      this.handled = true;
      // lastURL is kept so a result with request code 7 can parse it again; gonetURL is emptied so
      // repeated run calls do not parse it twice.
      this.lastURL = this.gonetURL;
      if (GoNetURL.IsValid(this.gonetURL))
        GoNetURL.Parse(this, this.gonetURL);

      this.gonetURL = "";
      // po sekundzie sprawdzamy, czy launcher można już zamknąć
      this.llKarta.removeCallbacks(this.sprawdzZamkniecie);
      this.llKarta.postDelayed(this.sprawdzZamkniecie, 1000);
    }
  }

  @Override
  protected void onTaskComplete(Response response) {
    super.onTaskComplete(response);
    run();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cleared before super so onStop can finish the launcher after this result.
    this.czekaNaWynik = false;
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == Const.RequestCodes.LOGIN && resultCode == RESULT_OK) {
      if (getSession().getId() > 0) {
        // The URL is cleared before parsing, so it is re-parsed at most once.
        if (this.lastURL != null && this.lastURL.length() > 0) {
          String url = this.lastURL;
          this.lastURL = null;
          if (GoNetURL.IsValid(url)) GoNetURL.Parse(this, url);
        }
      }
    }
  }
}
