/*
 * Runs the login screen in three modes held in mode: credentials, one-time code and password
 * change, with setMode switching the visible panel. onOkClick validates the current mode and sends
 * RequestLogin, RequestAuthorize or RequestChangePassword. onResponse reads each reply, fills the
 * session, and either moves to another mode or calls finishLogin, which may offer to keep the
 * password under a fingerprint before doFinishLogin closes with RESULT_OK. Remembered passwords,
 * per-account two-factor flags and the module bitmask in licence carry over between attempts, and
 * the key counters survive restarts through the instance state bundle. onResume loads licence and
 * welcome data, and a module sheet lets the user choose licence bits before logging in.
 */
package pl.solnelix.gonetdroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;

import pl.solnelix.gonetdroid.Biometria;
import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.SecurePref;
import pl.solnelix.gonetdroid.Totp;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.requests.RequestAuthorize;
import pl.solnelix.gonetdroid.requests.RequestChangePassword;
import pl.solnelix.gonetdroid.requests.RequestGetGlobalParams;
import pl.solnelix.gonetdroid.requests.RequestGetLicence;
import pl.solnelix.gonetdroid.requests.RequestGetLicenceUsage;
import pl.solnelix.gonetdroid.requests.RequestLogin;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseAuthorize;
import pl.solnelix.gonetdroid.responses.ResponseGetGlobalParams;
import pl.solnelix.gonetdroid.responses.ResponseGetLicence;
import pl.solnelix.gonetdroid.responses.ResponseGetLicenceUsage;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.views.PoleFormatki;

public class ActivityLogin extends BaseActivity {

    /**
     * These mode values are written to the bundle under the MODE key and compared in
     * autoSubmitOnFullCode, so renumbering them changes how a restored bundle is read.
     */
    private static final int MODE_LOGIN = 0;
    private static final int MODE_CODE = 1;
    private static final int MODE_CHANGE_PASSWORD = 2;

    /** Pytanie o logowanie odciskiem palca zostało już zadane - więcej nie pytamy. */
    private static final String PREF_BIO_ASKED = "pref_bio_asked";
    /** Prefix flagi: konto ma włączoną weryfikację dwuetapową (osobno dla bazy i loginu). */
    private static final String PREF_2FA_KNOWN = "pref_2fa_known_";

    /**
     * Changed only through setMode, apart from the start value in onCreate; validate, onOkClick,
     * onResponse and onCancelClick all branch on it.
     */
    private int mode;
    /**
     * Holds the id returned by executeRequest for RequestGetLicence. Zero means nothing was
     * requested yet, so onResume sends the request once; after a restore it only redraws from the
     * session.
     */
    private int getLicenceRequestId;
    /**
     * Last change-password level taken from a server reply; 0 means no change screen has been
     * shown yet. onResponse finishes the login when it is 1, and onCancelClick treats 1 as an
     * optional change that may be skipped.
     */
    private int changePassword;

    private boolean codeIsTotp;       // wymagany kod to kod 2FA z aplikacji uwierzytelniającej
    private boolean sentTotp;         // w bieżącym logowaniu wysłano lokalny kod TOTP
    private boolean twoFactorSetup;   // admin wymaga 2FA, user go jeszcze nie włączył
    /**
     * The last code sent automatically. It stops the same six digits, typed again or raised again
     * by another text change, from sending a second request. It is never cleared here.
     */
    private String autoSubmitted = ""; // ostatni automatycznie wysłany pełny kod
    private boolean passwordFromBio;  // hasło odczytane spod odcisku palca
    private boolean bioDeclined;      // zapis hasła pod odciskiem nie udał się w tej sesji

    private View vLogin;
    private View vKey;
    private View vCode;
    private View vChangePassword;
    private View vBox2FA, vModulesAction;
    private EditText edt2FA;
    private CheckBox chbStorePassword;
    private TextView txvLicenceName;
    private TextView txvLicenceNumber;
    private TextView txvSupportDate;
    private TextView txvWelcome;
    private TextView txvInfo, txvCodeInfo, txvLoginTitle, btnLoginOk;
    private EditText edtLogin, edtPassword, edtKey, edtCode, edtOldPassword, edtNewPassword;

    /**
     * Maps each EditText styled by stylePole to its PoleFormatki wrapper. Fields missing from the
     * map fall back to EditText.setError in showFieldError and to the base isEmpty.
     */
    private final HashMap<EditText, PoleFormatki> pola = new HashMap<EditText, PoleFormatki>();

    /**
     * Module bitmask sent with RequestLogin. -1 means no choice has been made, so the module list
     * preselects the server defaults. After a save it holds the bits built with Utils.setBit from
     * the ticked modules.
     */
    private int licence;

    /**
     * Copies of the last values given to setChangePasswordInfo, kept so onSaveInstanceState can
     * restore the info text. -1 falls into that method's default case, which empties it.
     */
    private int savedChangePassword = -1;
    private long savedPasswordExpire = 0;

    @Override
    protected boolean hasWindowsMenu() {
        return false;
    }

    /**
     * Saved values are restored before initializeComponents because that method reads mode to
     * decide whether to start logging in at once. setMode then shows the matching panel, and
     * setChangePasswordInfo redraws the info text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setSubtitle("wersja " + getApp().getVersionName());
        setContentView(R.layout.activity_login);
        getActionBar().hide();

        mode = MODE_LOGIN;
        getLicenceRequestId = 0;
        changePassword = 0;
        licence = -1;

        // These key strings must match the ones in onSaveInstanceState exactly, including their
        // spelling, or the default on each line is used instead.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("pl.solnelix.gonetdroid.MODE", mode);
            getLicenceRequestId = savedInstanceState.getInt("pl.solnelix.gonetdroid.ID", getLicenceRequestId);
            changePassword = savedInstanceState.getInt("pl.solnelix.gonetdroid.TMP", changePassword);
            licence = savedInstanceState.getInt("pl.solnelix.gonetdroid.LICENCE", licence);
            savedChangePassword = savedInstanceState.getInt("pl.solnelix.gonetdroid.SAVEDCHANGEPASSWORD", savedChangePassword);
            savedPasswordExpire = savedInstanceState.getLong("pl.solnelix.gonetdroid.SAVEDPADDWORDEXPIRE", savedPasswordExpire);
        }

        initializeComponents();
        setMode(mode);
        setChangePasswordInfo(savedChangePassword, savedPasswordExpire);
    }

    /**
     * Runs every time the screen comes back. The licence request goes out only while no id is
     * stored. Global params are requested until the session holds a non-null welcome. onResponse
     * stores an empty string when the param is missing, so one successful reply ends the repeats.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getLicenceRequestId == 0) {
            getLicenceRequestId = executeRequest(new RequestGetLicence(Utils.getDeviceId(this)));
        } else {
            if (!Utils.isEmpty(getSession().getLicenceName())) {
                updateLicenceInfo();
            }
        }
        if (getSession().getWelcome() == null) {
            executeRequest(new RequestGetGlobalParams(Utils.getDeviceId(this), Const.Pref.Server.getDBID(getPref()), new String[] {"C_KNF_MOBILE_WELCOME", "C_KNF_MOBILE_START_URL"}));
        } else {
            updateWelcomeInfo();
        }
    }

    /**
     * Writes the six values that onCreate reads back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pl.solnelix.gonetdroid.MODE", mode);
        outState.putInt("pl.solnelix.gonetdroid.ID", getLicenceRequestId);
        outState.putInt("pl.solnelix.gonetdroid.TMP", changePassword);
        outState.putInt("pl.solnelix.gonetdroid.LICENCE", licence);
        outState.putInt("pl.solnelix.gonetdroid.SAVEDCHANGEPASSWORD", savedChangePassword);
        outState.putLong("pl.solnelix.gonetdroid.SAVEDPADDWORDEXPIRE", savedPasswordExpire);
    }

    /**
     * Binds views, loads the remembered login and password, wires listeners and field styling, and
     * at the end may start a login or a fingerprint prompt without any tap.
     */
    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        vLogin = getControl(R.id.llLogin);
        vKey = getControl(R.id.llKey);
        vCode = getControl(R.id.llCode);
        vChangePassword = getControl(R.id.llChangePassword);

        txvLicenceName = (TextView) getControl(R.id.txvLicenceName);
        txvLicenceNumber = (TextView) getControl(R.id.txvLicenceNumber);
        txvSupportDate = (TextView) getControl(R.id.txvSupportDate);

        edtLogin = (EditText) getControl(R.id.edtLogin);
        edtLogin.setText(getApp().getPref().getString("pref_other_default_login", ""));
        edtPassword = (EditText) getControl(R.id.edtPassword);
        chbStorePassword = (CheckBox) getControl(R.id.chbStorePassword);
        // Logowanie odciskiem wyłączone -> usuń to, co było pod nim zapisane
        if (!Biometria.isEnabled(this)) {
            Biometria.clear(this);
        }
        // When the preference is missing, the default of true allows storing. The checkbox is
        // ticked when a password is in the encrypted store or, for this login, under the
        // fingerprint.
        if (getPref().getBoolean("pref_other_allow_store_password", true)) {
            chbStorePassword.setVisibility(View.VISIBLE);
            String stored = SecurePref.getString(getApp().getPref(), "pref_other_default_password");
            edtPassword.setText(stored);
            // Hasło bywa w bezpiecznym schowku albo wyłącznie pod odciskiem -
            // w obu przypadkach zapamiętywanie ma być odhaczone.
            if (!Utils.isEmpty(stored) || Biometria.hasPassword(this, edtLogin.getText().toString()))
                chbStorePassword.setChecked(true);
        }
        // Demo mode replaces the stored credentials with the demo pair and hides the checkbox, so
        // nothing the user chose is shown.
        if (Const.DEMO) {
            edtLogin.setText(Const.Pref.Server.getDemoLogin());
            edtPassword.setText(Const.Pref.Server.getDemoPassword());
            chbStorePassword.setVisibility(View.GONE);
        }

        // The key row is made visible only when no key is saved. Otherwise the field silently
        // holds the saved key, which validate still requires.
        edtKey = (EditText) getControl(R.id.edtKey);
        edtKey.setText(Const.Pref.Server.getKey(getPref()));
        if (Utils.isEmpty(Const.Pref.Server.getKey(getPref()))) {
            vKey.setVisibility(View.VISIBLE);
        }

        edtCode = (EditText) getControl(R.id.edtCode);
        vBox2FA = getControl(R.id.box2FA);
        edt2FA = (EditText) getControl(R.id.edt2FA);
        txvCodeInfo = (TextView) getControl(R.id.txvCodeInfo);
        // Must run after the login text is set above, because the two-factor box depends on the
        // login that is loaded at this point.
        update2FAField();

        // Po wpisaniu pełnego 6-cyfrowego kodu logowanie rusza samo.
        autoSubmitOnFullCode(edtCode, MODE_CODE);
        autoSubmitOnFullCode(edt2FA, MODE_LOGIN);
        edtOldPassword = (EditText) getControl(R.id.edtOldPassword);
        edtNewPassword = (EditText) getControl(R.id.edtNewPassword);
        txvInfo = (TextView) getControl(R.id.txvInfo);
        txvLoginTitle = (TextView) getControl(R.id.txvLoginTitle);
        btnLoginOk = (TextView) getControl(R.id.txvLoginOk);
        getControl(R.id.btnLoginOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // przycisk zatwierdzający bieżący ekran
                onExtrasClick(8, 0);
            }
        });
        getControl(R.id.imgPasswordEye).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = edtPassword.getSelectionEnd();
                boolean hidden = edtPassword.getTransformationMethod() instanceof PasswordTransformationMethod;
                edtPassword.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
                // ikona jaśniejsza, gdy hasło jest widoczne
                v.setAlpha(hidden ? 1f : 0.6f);
                if (pos >= 0)
                    edtPassword.setSelection(Math.min(pos, edtPassword.length()));
            }
        });
        getControl(R.id.imgPasswordEye).setAlpha(0.6f);

        // Akcje strony logowania: Moduły / Ustawienia / Kody.
        // Moduły widoczne tylko w trybie logowania.
        LinearLayout actions = (LinearLayout) getControl(R.id.llLoginActions);
        // Clears any children of the actions row so that only the three actions added here remain.
        actions.removeAllViews();
        // Kept in a field so setMode can hide it outside login mode. INVISIBLE keeps its space, so
        // the other actions do not move.
        vModulesAction = addCircleAction(actions, 986, "Moduły", new Runnable() {
            @Override
            public void run() {
                onExtrasClick(26, 0);
            }
        });
        addCircleAction(actions, 941, "Ustawienia", new Runnable() {
            @Override
            public void run() {
                onExtrasClick(R.id.action_settings, 0);
            }
        });
        addCircleAction(actions, 387, "Kody", new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(ActivityLogin.this, ActivityAuthenticator.class));
            }
        });

        updateVersionInfo();

        stylePole(R.id.boxLogin, R.id.txvLogin, R.id.imgLogin, edtLogin);
        stylePole(R.id.boxPassword, R.id.txvPassword, R.id.imgPassword, edtPassword);
        stylePole(R.id.llKey, R.id.txvKey, R.id.imgKey, edtKey);
        stylePole(R.id.boxCode, R.id.txvCode, R.id.imgCode, edtCode);
        stylePole(R.id.boxOldPassword, R.id.txvOldPassword, R.id.imgOldPassword, edtOldPassword);
        stylePole(R.id.boxNewPassword, R.id.txvNewPassword, R.id.imgNewPassword, edtNewPassword);
        stylePole(R.id.box2FA, R.id.txv2FA, R.id.img2FA, edt2FA);

        // Auto-start happens only in login mode with a login filled in. With a password: it goes
        // under the fingerprint if bioWanted, otherwise it logs in at once. Without one: a stored
        // fingerprint password triggers the prompt. Otherwise the password field gets focus.
        if (mode == MODE_LOGIN && !edtLogin.getText().toString().equals("")) {
            // Wpisany login + zapamiętane hasło -> od razu logowanie
            if (!edtPassword.getText().toString().equals("")) {
                // The field is emptied so the stored password is not left visible. The move is
                // posted to the decor view so it runs after onCreate returns, when dialogs and the
                // fingerprint prompt can be shown.
                if (bioWanted()) {
                    // Zapamiętane hasło przenosimy pod odcisk palca
                    String stored = edtPassword.getText().toString();
                    edtPassword.setText("");
                    getWindow().getDecorView().post(new Runnable() {
                        @Override public void run() {
                            movePasswordToBio(stored);
                        }
                    });
                } else {
                    onOkClick();
                }
            } else if (!Const.DEMO
                    && Biometria.isEnabled(this)
                    && Biometria.hasPassword(this, edtLogin.getText().toString())) {
                // Hasła brak, ale jest zapisane pod odciskiem -> od razu poproś o palec
                getWindow().getDecorView().post(new Runnable() {
                    @Override public void run() {
                        loginWithBiometrics();
                    }
                });
            } else {
                edtPassword.requestFocus();
            }
        }

        txvWelcome = (TextView) getControl(R.id.txvWelcome);
    }

    /**
     * Wraps a field only when its box is a LinearLayout and the EditText exists. The focus
     * listener replaces any earlier one on the field. Every text change clears the shown error, so
     * a message disappears as soon as the user edits.
     */
    private void stylePole(int boxId, int captionId, int iconId, EditText edt) {
        View box = findViewById(boxId);
        if (box instanceof LinearLayout && edt != null) {
            PoleFormatki pole = new PoleFormatki((LinearLayout) box, (TextView) findViewById(captionId), (ImageView) findViewById(iconId), null, true, false, true);
            pole.setFocused(edt.isFocused());
            edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    pole.setFocused(hasFocus);
                }
            });
            // Komunikat błędu znika po poprawieniu wpisu
            edt.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    pole.clearError();
                }
            });
            pola.put(edt, pole);
        }
    }

    /** Pole, którego dotyczy komunikat serwera - zgadywane po treści. */
    private EditText getLoginErrorField(Response response) {
        String message = response.getErrorMessage();
        if (!Utils.isEmpty(message)) {
            String m = message.toLowerCase(Utils.getLocale());
            if (m.contains("hasł") || m.contains("hasl"))
                return edtPassword;
            if (response.getErrorCode() == 201 || m.contains("operatora") || m.contains("login"))
                return edtLogin;
        }
        return null;
    }

    /**
     * Focus is moved before the message is shown so the field with the error is the one being
     * edited.
     */
    private void showFieldError(EditText edt, String message) {
        edt.requestFocus();
        PoleFormatki pole = pola.get(edt);
        if (pole != null)
            pole.showError(message);
        else
            edt.setError(message);
    }

    /**
     * Handles fields known to pola itself only when there is a message and the text is empty. In
     * every other case the base implementation decides.
     */
    @Override
    protected boolean isEmpty(EditText editText, String message) {
        if (pola.get(editText) != null && message != null && message.length() != 0 && editText.getText().length() <= 0) {
            showFieldError(editText, message);
            return true;
        }
        return super.isEmpty(editText, message);
    }

    public int getMode() {
        return mode;
    }

    /**
     * The menu item is looked up before the switch because menu may still be null on the first
     * call from onCreate. invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu,
     * which adds item 26 only in login mode.
     */
    private void setMode(int mode) {
        MenuItem item = null;
        if (menu != null)
            item = menu.findItem(26);

        switch (mode) {
            case MODE_LOGIN:
                vLogin.setVisibility(View.VISIBLE);
                vCode.setVisibility(View.GONE);
                vChangePassword.setVisibility(View.GONE);
                setScreenTitle("Logowanie do systemu", "Zaloguj");
                getActionBar().setTitle(getResources().getString(R.string.activity_login_title));
                break;
            case MODE_CODE:
                vLogin.setVisibility(View.GONE);
                vCode.setVisibility(View.VISIBLE);
                vChangePassword.setVisibility(View.GONE);
                // codeIsTotp must be set before this mode is entered, as onResponse does. sentTotp
                // picks the text: when the phone already sent its own code and the server still
                // asks for one, the message says that code did not match. The field is switched to
                // digits and emptied for a fresh entry.
                if (codeIsTotp) {
                    setScreenTitle("Weryfikacja dwuetapowa", "Zaloguj");
                    txvCodeInfo.setVisibility(View.VISIBLE);
                    if (sentTotp)
                        txvCodeInfo.setText("Kod z tego telefonu nie pasuje - klucz mógł zostać zmieniony na komputerze. Wpisz kod z aplikacji uwierzytelniającej albo zeskanuj klucz ponownie w Kodach logowania.");
                    else
                        txvCodeInfo.setText("Wpisz 6-cyfrowy kod z aplikacji uwierzytelniającej (Google / Microsoft Authenticator albo Kody logowania w GoNetDroid).");
                    edtCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                    edtCode.setText("");
                    edtCode.requestFocus();
                } else {
                    setScreenTitle("Autoryzacja", "Dalej");
                    txvCodeInfo.setVisibility(View.GONE);
                }
                getActionBar().setTitle(getResources().getString(R.string.activity_code_title));
                break;
            case MODE_CHANGE_PASSWORD:
                vLogin.setVisibility(View.GONE);
                vCode.setVisibility(View.GONE);
                vChangePassword.setVisibility(View.VISIBLE);
                setScreenTitle("Zmiana hasła", "Zmień hasło");
                getActionBar().setTitle(getResources().getString(R.string.activity_changepassword_title));
                break;
        }
        this.mode = mode;
        if (item != null)
            item.setVisible(this.mode == MODE_LOGIN);
        if (vModulesAction != null)
            vModulesAction.setVisibility(this.mode == MODE_LOGIN ? View.VISIBLE : View.INVISIBLE);
        invalidateOptionsMenu();
    }

    /**
     * Id 26 is the same id that setMode looks up and that onExtrasClick handles, so the three must
     * stay in step.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_login, menu);
        addActions(true, true, false, false, false, menu);
        // Wybór modułów tylko w trybie logowania
        MenuItem item;
        if (mode == MODE_LOGIN) {
            item = menu.add(Menu.NONE, 26, 100, "Moduły");
            item.setIcon(IcoHelper.getIcoResId(986));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * Id 26 in login mode checks login and password and then asks for licence usage. The result
     * arrives in onResponse and opens the module list. In other modes id 26 does nothing and
     * returns true. The return value is false only when validation failed.
     */
    @Override
    public boolean onExtrasClick(int menuId, int id) {
        boolean octOK = true;
        switch (menuId) {
            case 26:
                if (getMode() == MODE_LOGIN) {
                    if (isEmpty(edtLogin, "Wpisz login użytkownika!")) octOK = false;
                    else if (isEmpty(edtPassword, "Wpisz hasło użytkownika!")) octOK = false;
                    else
                        executeRequest(new RequestGetLicenceUsage(Utils.getDeviceId(this), edtLogin.getText().toString(), edtPassword.getText().toString()));
                }
                break;
            default:
                octOK = super.onExtrasClick(menuId, id);
        }
        return octOK;

    }

    /**
     * The order of checks decides which field gets the first error. For password change, equal
     * passwords are rejected before the length check, so "abcd" typed twice reports that the
     * passwords must differ. A different "abcd" reports the five-character minimum.
     */
    private boolean validate() {
        switch (mode) {
            case MODE_LOGIN:
                if (isEmpty(edtLogin, "Wpisz login użytkownika!")) return false;
                if (isEmpty(edtPassword, "Wpisz hasło użytkownika!")) return false;
                if (isEmpty(edtKey, "Wpisz kod szyfrujący!")) return false;
                break;
            case MODE_CODE:
                if (isEmpty(edtCode, "Podaj kod jednorazowy!")) return false;
                break;
            case MODE_CHANGE_PASSWORD:
                if (isEmpty(edtOldPassword, "Podaj stare hasło!")) return false;
                if (isEmpty(edtNewPassword, "Podaj nowe hasło!")) return false;
                if (edtOldPassword.getText().toString().equals(edtNewPassword.getText().toString())) {
                    showFieldError(edtNewPassword, "Hasła muszą się różnić!");
                    return false;
                }
                if (edtNewPassword.getText().toString().length() < 5) {
                    showFieldError(edtNewPassword, "Minimalna długość hasła wynosi 5 znaków!");
                    return false;
                }
                break;
        }
        return true;
    }

    @Override
    public void onOkClick() {
        if (validate()) {
            switch (mode) {
                case MODE_LOGIN:
                    getSession().setId(-1);
                    String defaultLogin = getApp().getPref().getString("pref_other_default_login", "");
                    // Asked only while no default login is saved and not in demo. Both answers
                    // continue to requestLogin, and the positive answer saves the login first.
                    if (Utils.isEmpty(defaultLogin) && !Const.DEMO) {
                        executeDialog(4, getDialogQuestionArgs("Czy chesz aby login \"" + edtLogin.getText().toString() + "\" był domyślnym loginem na tym urządzeniu ?", "Domyślny login będzie automatycznie podpowiadany w oknie logowania. Można go usunąć / zmienić w konfiguracji aplikacji.", new ParcelableOnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                super.onClick(dialog, which);
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    getApp().editPref();
                                    getApp().getPrefEditor().putString("pref_other_default_login", edtLogin.getText().toString());
                                    getApp().commitPref();
                                }
                                requestLogin();
                            }
                        }));
                    } else {
                        requestLogin();
                    }
                    break;
                case MODE_CODE:
                    executeRequest(new RequestAuthorize(edtCode.getText().toString()));
                    break;
                case MODE_CHANGE_PASSWORD:
                    executeRequest(new RequestChangePassword(edtOldPassword.getText().toString(), edtNewPassword.getText().toString()));
                    break;
            }
        }
    }

    /** Kod 2FA do logowania bierzemy:
     *  1. z lokalnej aplikacji uwierzytelniającej (Kody logowania),
     *  2. z pola kodu, jeśli jest widoczne i wypełnione,
     *  3. nic => zwykłe logowanie, serwer decyduje. */
    private void requestLogin() {
        String code = Totp.codeForCurrent(this, edtLogin.getText().toString());
        sentTotp = code != null;
        if (code == null && vBox2FA.getVisibility() == View.VISIBLE) {
            String typed = edt2FA.getText().toString().replace(" ", "");
            code = typed.length() > 0 ? typed : null;
        }
        executeRequest(new RequestLogin(edtLogin.getText().toString(), edtPassword.getText().toString(), Utils.getDeviceId(this), Const.Pref.Server.getDBID(getPref()),
                getApp().getScreenSize(), getApp().getVersionName(), edtKey.getText().toString(), licence, getApp().readPrefInt("pref_other_default_profile_id", -1))
                .setTotp(code)
                .setCancellable(true));
    }

    /** Pełny 6-cyfrowy kod ("123 456", "123-456" też) w polu -> zatwierdzenie bez klikania. */
    private void autoSubmitOnFullCode(final EditText edt, final int forMode) {
        edt.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                final String code = fullCode(s.toString());
                if (code == null || code.equals(autoSubmitted))
                    return;
                // Sprawdzenie i wysłanie po obsłużeniu bieżącej zmiany tekstu
                edt.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || mode != forMode || !edt.isShown())
                            return;
                        if (!code.equals(fullCode(edt.getText().toString())))
                            return; // tekst zmienił się w międzyczasie
                        if (code.equals(autoSubmitted))
                            return; // ten kod już wysłano
                        // In code mode only authenticator codes are sent without a tap. In login
                        // mode a login and a password must both be present. autoSubmitted is set
                        // before onOkClick, so a failed attempt is not repeated automatically for
                        // the same digits.
                        if (forMode == MODE_CODE && !codeIsTotp)
                            return; // kod nie pochodzi z aplikacji uwierzytelniającej
                        if (forMode == MODE_LOGIN
                                && (edtLogin.getText().length() == 0 || edtPassword.getText().length() == 0))
                            return; // brak loginu lub hasła
                        autoSubmitted = code;
                        onOkClick();
                    }
                });
            }
        });
    }

    /** Dokładnie 6 cyfr (ew. z odstępami/myślnikami); inaczej null. */
    private static String fullCode(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9')
                sb.append(c);
            else if (c != ' ' && c != '-')
                return null;
        }
        return sb.length() == 6 ? sb.toString() : null;
    }

    /** Klucz flagi 2FA - osobny dla bazy i loginu. */
    private String known2FAKey(String login) {
        return PREF_2FA_KNOWN + Const.Pref.Server.getDBID(getPref()) + "_"
                + Utils.ifNull(login, "").toLowerCase(Utils.getLocale());
    }

    /** Pole kodu widoczne, gdy konto ma znane 2FA, a telefon nie liczy dla niego kodu. */
    private void update2FAField() {
        String login = edtLogin.getText().toString();
        boolean show = getPref().getBoolean(known2FAKey(login), false)
                && Totp.codeForCurrent(this, login) == null;
        vBox2FA.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Zapamiętuje, czy konto ma włączoną weryfikację dwuetapową. */
    private void remember2FA(String login, boolean twoFactor) {
        getPref().edit().putBoolean(known2FAKey(login), twoFactor).commit();
    }

    /** Zapisuje hasło zaszyfrowane; pusty tekst czyści wpis. */
    private void storePassword(String password) {
        getApp().editPref();
        try {
            getApp().getPrefEditor().putString("pref_other_default_password", Utils.isEmpty(password) ? "" : SecurePref.encrypt(password));
        } finally {
            getApp().commitPref();
        }
    }

    /**
     * All three must hold: not demo, storing allowed (true when the preference is missing), and
     * the checkbox ticked. bioWanted differs because it ignores the checkbox.
     */
    private boolean wantsStorePassword() {
        return !Const.DEMO
                && getPref().getBoolean("pref_other_allow_store_password", true)
                && chbStorePassword.isChecked();
    }

    /** Logowanie odciskiem palca - odczytane hasło trafia do pola i logowanie idzie jak zwykle. */
    private void loginWithBiometrics() {
        Biometria.readPassword(this, edtLogin.getText().toString(), new Biometria.Callback() {
            @Override
            public void onPassword(String password) {
                passwordFromBio = true;
                chbStorePassword.setChecked(true);
                edtPassword.setText(password);
                onOkClick();
            }

            @Override
            public void onFallback(String message) {
                if (!Utils.isEmpty(message))
                    getApp().toastLong(message);
                edtPassword.requestFocus();
            }
        });
    }

    /** Po zalogowaniu proponuje zapisanie hasła pod odciskiem palca. */
    private void finishLogin() {
        final String login = edtLogin.getText().toString();
        final String password = getSession().getPassword();
        if (wantsStorePassword()
                && !passwordFromBio
                && !bioDeclined
                && Biometria.isAvailable(this) && Biometria.isEnabled(this)) {
            if (getPref().getBoolean(PREF_BIO_ASKED, false)) {
                savePasswordBio(login, password);
            } else {
                // The flag is written before the dialog appears, so the question is never asked
                // twice even if the screen closes while the dialog is open. The dialog cannot be
                // cancelled, so one of its two buttons ends the login.
                getPref().edit().putBoolean(PREF_BIO_ASKED, true).commit();
                new AlertDialog.Builder(this)
                        .setTitle("Logowanie odciskiem palca")
                        .setIcon(R.drawable.ico387)
                        .setMessage("Logować się do GoNet CRM odciskiem palca? Hasło zostanie zapisane w telefonie tak, że odczyta je tylko Twój palec. Zmienisz to w Ustawieniach (Bezpieczeństwo).")
                        .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                savePasswordBio(login, password);
                            }
                        })
                        .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                getPref().edit().putBoolean("pref_bio_enabled", false).commit();
                                doFinishLogin();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            doFinishLogin();
        }
    }

    /**
     * doFinishLogin is called only inside the callback, so the screen does not close before the
     * save reports back.
     */
    private void savePasswordBio(final String login, String password) {
        Biometria.savePassword(this, login, password, new Biometria.SaveCallback() {
            @Override
            public void onSaved(boolean ok) {
                // Zwykły zapis hasła jest czyszczony także, gdy zapis pod odciskiem się nie udał
                storePassword("");
                if (!ok)
                    getApp().toastLong("Hasło nie zostało zapamiętane - przy następnym logowaniu wpiszesz je ręcznie. Bez odcisku palca: Ustawienia - Bezpieczeństwo.");
                doFinishLogin();
            }
        });
    }

    /**
     * Used when a password is already stored. Storing it was chosen earlier, so the checkbox is
     * not consulted.
     */
    private boolean bioWanted() {
        return !Const.DEMO
                && getPref().getBoolean("pref_other_allow_store_password", true)
                && Biometria.isAvailable(this) && Biometria.isEnabled(this);
    }

    /** Przenosi zapamiętane hasło pod odcisk palca; za pierwszym razem pyta o zgodę. */
    private void movePasswordToBio(final String stored) {
        if (!getPref().getBoolean(PREF_BIO_ASKED, false)) {
            getPref().edit().putBoolean(PREF_BIO_ASKED, true).commit();
            new AlertDialog.Builder(this)
                    .setTitle("Logowanie odciskiem palca")
                    .setIcon(R.drawable.ico387)
                    .setMessage("Hasło do GoNet CRM jest zapamiętane w telefonie i każdy, kto weźmie odblokowany telefon, zaloguje się na Twoje konto. Zabezpieczyć je odciskiem palca? Od teraz odczyta je tylko Twój palec. Zmienisz to w Ustawieniach (Bezpieczeństwo).")
                    .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            movePasswordToBio(stored);
                        }
                    })
                    .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            getPref().edit().putBoolean("pref_bio_enabled", false).commit();
                            edtPassword.setText(stored);
                            onOkClick();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            Biometria.savePassword(this, edtLogin.getText().toString(), stored, new Biometria.SaveCallback() {
                @Override
                public void onSaved(boolean ok) {
                    // A successful save removes the plain copy and logs in with the password
                    // marked as coming from the fingerprint. A failed save sets bioDeclined, so
                    // finishLogin will not offer it again, and leaves the field empty for the user
                    // to type.
                    if (ok) {
                        storePassword("");
                        passwordFromBio = true;
                        chbStorePassword.setChecked(true);
                        edtPassword.setText(stored);
                        onOkClick();
                    } else {
                        // Zapis pod odciskiem nie udał się - w tej sesji już go nie proponujemy
                        bioDeclined = true;
                        getApp().toastLong("Bez odcisku palca wpisz hasło. Logowanie zapamiętanym hasłem bez odcisku: Ustawienia - Bezpieczeństwo - wyłącz \u201eLogowanie odciskiem palca\u201d.");
                        edtPassword.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * When the server asked for two-factor setup, the flag is cleared before the instructions are
     * shown. The button calls this method again, which then takes the else branch and closes with
     * RESULT_OK.
     */
    private void doFinishLogin() {
        if (twoFactorSetup) {
            twoFactorSetup = false;
            new AlertDialog.Builder(this)
                    .setTitle("Włącz weryfikację dwuetapową")
                    .setIcon(R.drawable.ico387)
                    .setMessage("Administrator wymaga logowania dwuetapowego: hasło i 6-cyfrowy kod z telefonu. Tym razem wpuszczamy Cię samym hasłem - włącz to jak najszybciej, to zajmie minutę.\n\n1. Zaloguj się do GoNet CRM na komputerze.\n2. W menu pod swoim nazwiskiem wybierz \u201eWeryfikacja dwuetapowa...\u201d i \u201eWłącz\u201d.\n3. Tu w telefonie: menu - \u201eKody logowania\u201d (albo \u201eKody\u201d na ekranie logowania) - \u201eDodaj konto - zeskanuj kod\u201d i zeskanuj kod QR z ekranu komputera.\n4. Wpisz na komputerze 6-cyfrowy kod, który pokaże telefon.\n\nPotem GoNetDroid podaje kod przy logowaniu sam - nic nie przepisujesz.")
                    .setPositiveButton("Rozumiem", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            doFinishLogin();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Only responses not already marked processed are handled, one branch per request type.
     * Success paths that end with return skip setProcessed.
     */
    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        if (!response.isProcessed()) {
            if (response.getRequest() instanceof RequestLogin) {
                if (response.isOK()) {
                    // With storing on, a password read from the fingerprint is not kept in the
                    // plain store. With storing off, both the plain copy and the fingerprint copy
                    // are removed.
                    if (wantsStorePassword()) {
                        // Hasło spod odcisku nie trafia do zwykłego zapisu
                        storePassword(passwordFromBio ? "" : edtPassword.getText().toString());
                    } else {
                        storePassword("");
                        Biometria.clear(this); // wyłączone zapamiętywanie = usuwamy też hasło spod odcisku
                    }
                    // The key is saved only after the server accepted the login, so a wrong key
                    // typed in is never kept.
                    Const.Pref.Server.setKey(getPref(), edtKey.getText().toString());
                    ResponseAuthorize r = (ResponseAuthorize) response;
                    getSession().setId(r.getSessionId());
                    getSession().setLogin(edtLogin.getText().toString());
                    getSession().setPassword(edtPassword.getText().toString());
                    getSession().setPasswordExpire(r.getPasswordExpire());
                    getSession().setLicence(r.getLicence());
                    getSession().setServerVersion(r.getServerVersion());
                    getSession().setService(r.isServiceAccount(), r.isServiceSwitch());
                    remember2FA(edtLogin.getText().toString(), r.isTwoFactor());
                    codeIsTotp = r.isTwoFactor();
                    twoFactorSetup = r.isTwoFactorSetup();
                    Log.logInfo(this, "Logowanie udane: " + getSession().getLogin() + " (sessionId=" + getSession().getId() + ", changePassword=" + r.getChangePassword() + ", licence=" + r.getLicence() + ", codeRequired=" + r.getCodeRequired() + ")");
                    // Code required goes first to code mode, and RequestAuthorize handles the
                    // password level later. Otherwise the stored level decides. With stored 0 and
                    // a reply of 2, it stores 2 and shows the change screen. With stored 2 and a
                    // reply of 1, it stores 1 and shows the change screen again. With stored 1,
                    // any positive reply finishes the login.
                    if (r.getChangePassword() == 0 && !r.getCodeRequired()) {
                        finishLogin();
                        return;
                    } else {
                        if (r.getCodeRequired()) {
                            setMode(MODE_CODE);
                            return;
                        } else {
                            if (r.getChangePassword() > 0) {
                                if (changePassword == 0) {
                                    changePassword = r.getChangePassword();
                                    setMode(MODE_CHANGE_PASSWORD);
                                    setChangePasswordInfo(r.getChangePassword(), r.getPasswordExpire());
                                    return;
                                } else if (changePassword == 1) {
                                    finishLogin();
                                    return;
                                } else {
                                    changePassword = r.getChangePassword();
                                    setMode(MODE_CHANGE_PASSWORD);
                                    setChangePasswordInfo(r.getChangePassword(), r.getPasswordExpire());
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    // Code 112 shows the key row here and focuses the key field at the end. That
                    // last focus overrides the focus move made by showFieldError.
                    if (response.getErrorCode() == 112) {
                        vKey.setVisibility(View.VISIBLE);
                    }
                    EditText field = getLoginErrorField(response);
                    // Hasło spod odcisku przestało pasować -> usuwamy je, użytkownik wpisze nowe
                    if (passwordFromBio
                            && field == edtPassword) {
                        Biometria.clear(this);
                        passwordFromBio = false;
                        edtPassword.setText("");
                        getApp().toastLong("Hasło zostało zmienione - wpisz nowe. Logowanie odciskiem włączy się ponownie.");
                    }
                    if (field != null) {
                        showFieldError(field, response.getErrorMessage());
                    } else {
                        processResponseError(response);
                    }
                    if (response.getErrorCode() == 112) {
                        edtKey.requestFocus();
                    }
                }
                response.setProcessed(true);
            }
            // An accepted code stores the session and then uses the same password-level ladder as
            // the credential login. A rejected code goes to the generic error handler and stays in
            // code mode.
            if (response.getRequest() instanceof RequestAuthorize) {
                if (!response.isError()) {
                    ResponseAuthorize r = (ResponseAuthorize) response;
                    getSession().setId(r.getSessionId());
                    getSession().setService(r.isServiceAccount(), r.isServiceSwitch());
                    if (r.getChangePassword() == 0) {
                        finishLogin();
                    } else if (changePassword == 0) {
                        changePassword = r.getChangePassword();
                        setMode(MODE_CHANGE_PASSWORD);
                        setChangePasswordInfo(r.getChangePassword(), r.getPasswordExpire());
                    } else if (changePassword == 1) {
                        finishLogin();
                    } else {
                        changePassword = r.getChangePassword();
                        setMode(MODE_CHANGE_PASSWORD);
                        setChangePasswordInfo(r.getChangePassword(), r.getPasswordExpire());
                    }
                    return;
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }
            // With no session from the login reply (id still at most 0), the user is sent back to
            // login mode to enter the new password. Otherwise the session and, when wanted, the
            // plain store get the new password before finishLogin.
            if (response.getRequest() instanceof RequestChangePassword) {
                if (!response.isError()) {
                    if (getSession().getId() <= 0) {
                        edtPassword.setText("");
                        setMode(MODE_LOGIN);
                    } else {
                        getSession().setPassword(edtNewPassword.getText().toString());
                        passwordFromBio = false; // nowe hasło nie pochodzi spod odcisku
                        if (wantsStorePassword())
                            storePassword(edtNewPassword.getText().toString());
                        finishLogin();
                    }
                    return;
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }
            // The licence details go into the session, where onResume can redraw them later
            // without a new request.
            if (response.getRequest() instanceof RequestGetLicence) {
                if (response.isOK()) {
                    ResponseGetLicence r = (ResponseGetLicence) response;
                    getSession().setLicenceInfo(r.getValue());
                    updateLicenceInfo();
                }
                response.setProcessed(true);
            }
            // A missing param becomes an empty string, which still makes the session welcome
            // non-null, so onResume stops requesting it.
            if (response.getRequest() instanceof RequestGetGlobalParams) {
                if (response.isOK()) {
                    ResponseGetGlobalParams r = (ResponseGetGlobalParams) response;
                    Value v = r.getParamValue("C_KNF_MOBILE_WELCOME");
                    String welcome = v == null ? "" : v.asString();
                    v = r.getParamValue("C_KNF_MOBILE_START_URL");
                    getSession().setStartURL(v == null ? "" : v.asString());
                    getSession().setWelcome(welcome);
                    updateWelcomeInfo();
                }
                response.setProcessed(true);
            }
            // Two passes over the data set. The first counts rows with cntLicence above zero, and
            // the second fills parallel arrays of that size. For example, rows with 0, 3 and 2
            // licences give cnt 2, and the first row is left out. Preselection uses the server
            // defaults while licence is -1, and the bits of licence otherwise.
            if (response.getRequest() instanceof RequestGetLicenceUsage) {
                if (getMode() == MODE_LOGIN) {
                    if (response.isOK()) {
                        ResponseGetLicenceUsage rp = (ResponseGetLicenceUsage) response;
                        DataSet ds = rp.getDataSet();
                        int cnt = 0;
                        ds.first();
                        while (!ds.eof()) {
                            if (ds.getValue("cntLicence").asInteger() > 0)
                                cnt++;
                            ds.next();
                        }
                        if (cnt == 0) {
                            getApp().toastLong("Brak dostępnych modułów dodatkowych!");
                        } else {
                            final String[] values = new String[cnt];
                            final boolean[] itemsChecked = new boolean[cnt];
                            final int[] bits = new int[cnt];
                            final int[] total = new int[cnt];
                            final int[] avail = new int[cnt];
                            ds.first();
                            cnt = 0;
                            while (!ds.eof()) {
                                if (ds.getValue("cntLicence").asInteger() > 0) {
                                    values[cnt] = ds.getValue("name").asString();
                                    bits[cnt] = ds.getValue("bit").asInteger();
                                    total[cnt] = ds.getValue("cntLicence").asInteger();
                                    avail[cnt] = ds.getValue("cntAvaible").asInteger();
                                    if (licence == -1) {
                                        itemsChecked[cnt] = ds.getValue("default").asBoolean();
                                    } else {
                                        itemsChecked[cnt] = Utils.getBit(licence, ds.getValue("bit").asInteger());
                                    }
                                    cnt++;
                                }
                                ds.next();
                            }
                            // When the tile sheet throws, the same arrays feed a multi-select
                            // dialog. Its positive button rebuilds licence from every checked bit,
                            // starting from 0.
                            try {
                                showModulesSheet(values, bits, itemsChecked, total, avail);
                            } catch (Exception e) {
                                Log.logError(this, "Arkusz modułów: " + e.getMessage());
                                executeDialog(13, getDialogInputMultiselectArgs("Wybierz moduły", values, itemsChecked, new ParcelableOnClickListener() {

                                    @Override
                                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                                        super.onSetValue(dialog, value, which);
                                        itemsChecked[which] = (Boolean) value;
                                    }

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        super.onClick(dialog, which);
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            int tmpValue = 0;
                                            for (int i = 0; i < itemsChecked.length; i++) {
                                                tmpValue = Utils.setBit(tmpValue, bits[i], itemsChecked[i]);
                                            }
                                            licence = tmpValue;
                                        }
                                    }
                                }));
                            }
                        }
                    } else {
                        processResponseError(response);
                    }
                }
            }
        }
    }

    /**
     * findModule returns the first row whose fragment occurs in the lowercased name, so order
     * matters. For example, a name containing both "plan" and "projekt" gets the Projekty row
     * because it comes first. The leading space in " ai" keeps words that merely contain "ai" from
     * matching. The icon column must be a number or "-", because showModulesSheet parses it with
     * Integer.parseInt.
     */
    private static final String[][] MODULY = new String[][] {
            // fragment nazwy modułu (lowercase) -> {fragment, ikonka, nazwa do kafelka}; ikonka "-" = moduł ukryty
            {"podstaw", "803", "Podstawowy"},
            {"ksef",    "4",   "KSeF"},
            {"excel",   "742", "Excel"},
            {"pulpit",  "833", "Pulpity"},
            {"projekt", "805", "Projekty"},
            {"prowizj", "798", "Plany i prowizje"},
            {"plan",    "798", "Plany i prowizje"},
            {"płatno",  "5",   "Płatności"},
            {"faktur",  "5",   "Płatności"},
            {"zamów",   "437", "Zamówienia"},
            {"ofert",   "437", "Zamówienia"},
            {"serwis",  "998", "Serwis"},
            {"zasob",   "955", "Zasoby"},
            {"rezerw",  "955", "Zasoby"},
            {"materiał","-", "Materiały"},
            {"asystent","908", "Asystent AI"},
            {" ai",     "908", "Asystent AI"},
    };

    /** Nazwa modułu z serwera -> nazwa kafelka. */
    private static String getModuleName(String name) {
        String[] m = findModule(name);
        if (m != null)
            return m[2];
        String s = (name == null) ? "" : name.replace("(m)", "").trim();
        if (s.toLowerCase(Utils.getLocale()).startsWith("moduł "))
            s = s.substring("moduł ".length()).trim();
        if (s.length() > 0)
            s = s.substring(0, 1).toUpperCase(Utils.getLocale()) + s.substring(1);
        return s;
    }

    /** Pasujący wiersz {fragment, ikonka, nazwa} dla nazwy modułu, albo null. */
    private static String[] findModule(String name) {
        String n = (name == null) ? "" : name.toLowerCase(Utils.getLocale());
        for (String[] m : MODULY)
            if (n.contains(m[0]))
                return m;
        return null;
    }

    /** Moduły jako kafelki na arkuszu; Zapisz ustawia bity licencji z zaznaczonych kafelków. */
    private void showModulesSheet(String[] names, int[] bits, boolean[] checked, int[] total, int[] avail) {
        final float d = getResources().getDisplayMetrics().density;
        final Dialog sheet = new Dialog(this);
        final LinearLayout root = createSheet(sheet, R.drawable.gi_ico986, "Wybierz moduły");
        
        final LinearLayout list = createSheetTiles(root);
        for (int i = 0; i < names.length; i++) {
            String[] module = findModule(names[i]);
            // "-" = moduł ukryty
            if (module != null && "-".equals(module[1])) {
                checked[i] = false; // ukryty moduł nie jest wybierany
                continue;
            }
            final int idx = i;
            // The row's icon number is used when a row matched, otherwise 986. The boolean
            // argument is true when no licences of that module are free.
            final View tile = addSheetTile(list, module != null ? Integer.parseInt(module[1]) : 986, getModuleName(names[i]),
                    "wolne: " + avail[i] + " z " + total[i], avail[i] <= 0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checked[idx] = !checked[idx];
                            setSheetTileSelected(v, checked[idx]);
                        }
                    });
            setSheetTileSelected(tile, checked[i]);
        }

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sizes are in dp scaled by density. For example, at density 2.0 the margin is 28 px and
        // each button is 96 px high, and the buttons share the width through weight 1.
        blp.topMargin = Math.round(d * 14);
        TextView cancel = new TextView(this);
        cancel.setText("Anuluj");
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancel.setTextColor(getColor(R.color.gp_accent));
        cancel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, Math.round(d * 48), 1f));
        TextView save = new TextView(this);
        save.setText("Zapisz");
        save.setGravity(Gravity.CENTER);
        save.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        save.setTextColor(getColor(R.color.gp_on_accent));
        save.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        save.setBackgroundResource(R.drawable.przycisk_glowny);
        buttons.addView(save, new LinearLayout.LayoutParams(0, Math.round(d * 48), 1f));
        root.addView(buttons, blp);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sheet.dismiss(); }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Starts from 0 and applies each listed module's bit in turn, so only modules in
                // this list can put bits into licence.
                int tmpValue = 0;
                for (int k = 0; k < checked.length; k++)
                    tmpValue = Utils.setBit(tmpValue, bits[k], checked[k]);
                licence = tmpValue;
                sheet.dismiss();
            }
        });

        sheet.show();
    }

    /**
     * The support date is read from the session as milliseconds and turns red once it is earlier
     * than now. The separator is shown only when there is a licence number.
     */
    private void updateLicenceInfo() {
        txvLicenceName.setText(getSession().getLicenceName());
        Log.logInfo(this, "Licencja dla: \"" + getSession().getLicenceName() + "\"");
        txvLicenceNumber.setText(getSession().getLicenceNumber());
        Date supportDate = new Date(getSession().getLicenceSupportDate());
        txvSupportDate.setText("asysta do: " + Utils.formatDateTime(supportDate, "yyyy.MM.dd"));
        getControl(R.id.txvLicenceSep).setVisibility(Utils.isEmpty(getSession().getLicenceNumber()) ? View.GONE : View.VISIBLE);
        if (supportDate.before(new Date()))
            txvSupportDate.setTextColor(Color.RED);
    }

    private void setScreenTitle(String title, String okCaption) {
        if (txvLoginTitle != null)
            txvLoginTitle.setText(title);
        if (btnLoginOk != null)
            btnLoginOk.setText(okCaption);
    }

    /**
     * Called once from initializeComponents. The server part appears only when the session already
     * holds a server version from an earlier login.
     */
    private void updateVersionInfo() {
        String server = getSession().getServerVersion();
        ((TextView) getControl(R.id.txvLoginVersion)).setText("GoNet CRM " + getApp().getVersionName()
                + (Utils.isEmpty(server) ? "" : " (serwer " + server + ")"));
    }

    private void updateWelcomeInfo() {
        if (!Utils.isEmpty(getSession().getWelcome())) {
            txvWelcome.setVisibility(View.VISIBLE);
            txvWelcome.setText(getSession().getWelcome());
        } else {
            txvWelcome.setVisibility(View.GONE);
        }
    }

    /**
     * Stores its arguments for the bundle and picks the text by level. 0 shows the expiry date, 1
     * adds a warning background and 2 an error background. Any other value, such as the -1 used
     * before any reply, empties the text and makes the background transparent.
     */
    private void setChangePasswordInfo(int changePassword, long passwordExpire) {
        savedChangePassword = changePassword;
        savedPasswordExpire = passwordExpire;
        switch (changePassword) {
            case 0:
                txvInfo.setText("Twoje hasło wygasa z dniem " + Utils.formatDateTime(passwordExpire, "dd.MM.yyyy") + ".");
                break;
            case 1:
                txvInfo.setText("Twoje hasło wygasa z dniem " + Utils.formatDateTime(passwordExpire, "dd.MM.yyyy") + ". Aby uniknąć problemów z dostępem do systemu, należy okresowo zmieniać swoje hasło.");
                txvInfo.setBackgroundColor(getColor(R.color.warning));
                break;
            case 2:
                txvInfo.setText("Twoje hasło wygasło z dniem " + Utils.formatDateTime(passwordExpire, "dd.MM.yyyy") + ". Zalogowanie się do systemu będzie możliwe po zmianie hasła.");
                txvInfo.setBackgroundColor(getColor(R.color.error));
                break;
            default:
                txvInfo.setText("");
                txvInfo.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    /**
     * Login mode cancels the whole screen, and code mode returns to login. In change mode, level 1
     * finishes with RESULT_OK because the login already succeeded and the change was optional. Any
     * other level returns to login.
     */
    @Override
    public void onCancelClick() {
        if (mode == MODE_LOGIN) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (mode == MODE_CODE) {
            setMode(MODE_LOGIN);
        } else if (mode == MODE_CHANGE_PASSWORD) {
            if (changePassword == 1) {
                setResult(RESULT_OK);
                finish();
            } else {
                setMode(MODE_LOGIN);
            }
        }
    }
}
