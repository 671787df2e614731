/*
 * Starts a code scan through a headless ResultFragment attached to the activity, which launches
 * the intent built by ScannerConfig.toIntent and handles the result itself. A result with this
 * fragment's request code is routed in a fixed order. A mail extra opens a mail window. An
 * open-URL extra opens a link, unless a callback exists and the URL is a GoNet code. Anything else
 * goes to the callback on the main looper or, without a callback, is joined into the clipboard
 * unless it holds an authentication code. The fragment then removes itself whenever a fragment
 * manager is still available.
 */
package pl.solnelix.gonetdroid.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import pl.solnelix.gonetdroid.AuthQR;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.ui.base.MailtoGoNet;

/**
 * Uruchamia skaner przez doklejony do Activity, niewyświetlany Fragment, który startuje
 * skaner przez startActivityForResult i sam obsługuje wynik: mailto, link, przekazanie
 * do callbacku albo skopiowanie kodów do schowka.
 */
public final class ScannerLauncher
{
	public static final int ICO =  0x362;
	public static final int MENU_SCAN = 77011;
	public static final int MENU_LIST_SCAN = 77012;
	public static final String EXTRA_TEXTS = "pl.solnelix.gonetdroid.scanner.texts";
	public static final String EXTRA_FORMATS = "pl.solnelix.gonetdroid.scanner.formatsOut";
	public static final String EXTRA_OPEN_URL = "pl.solnelix.gonetdroid.scanner.openUrl";
	public static final String EXTRA_MAIL = "pl.solnelix.gonetdroid.scanner.mail";
	private static final int REQUEST = 1482;
	private static final String TAG = "gonet.scanner.";
	private static final String ARG_WITH_RECEIVER = "withReceiver";

	private ScannerLauncher() {  }

	public interface Callback
	{
		void onScanned(ArrayList<String> texts, ArrayList<String> formats);
	}

	/** Skan bez callbacku - wynik trafia do schowka. */
	public static void start(Activity activity, ScannerConfig config) { start(activity, config, null); }

	/**
	 * With config.confirm set, only a dialog is shown. Its positive button re-enters this method,
	 * so the actual launch always happens in the else branch.
	 */
	public static void start(final Activity activity, final ScannerConfig config, Callback callback)
	{
		if (config.confirm)
			new AlertDialog.Builder(activity).setTitle("Skaner kodów")
				.setMessage(config.title != null && config.title.length() > 0 ?
					"Uruchomić skaner: " + config.title + "?" : "Uruchomić skaner kodów?")
				.setPositiveButton("Uruchom", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The dialog can be answered after the activity began finishing; in that
						// case nothing is launched.
						if (activity.isFinishing()) return;
						// The config object is mutated, not copied, so the caller's config keeps
						// confirm false after this. Without clearing it the recursive call would
						// show the dialog again.
						config.confirm = false;
						start(activity, config, callback);
					}
				})
				.setNegativeButton("Anuluj", null).show();
		else
		{
			// unikalny tag po nanosekundach - każdy skan dostaje własny fragment
			FragmentManager fm = activity.getFragmentManager();
			ResultFragment f = new ResultFragment();
			f.callback = callback; // null = wynik do schowka
			// znacznik, czy skan miał odbiorcę - decyduje o treści komunikatu po utracie callbacku
			Bundle args = new Bundle();
			args.putBoolean(ARG_WITH_RECEIVER, callback != null);
			f.setArguments(args);
			// The intent must be set before the add is executed, because onCreate reads request
			// when the transaction runs.
			f.request = config.toIntent(activity);
			fm.beginTransaction().add(f, TAG + System.nanoTime()).commitAllowingStateLoss();
			// Running the pending transaction here makes onCreate, and with it
			// startActivityForResult, happen inside this call rather than later.
			fm.executePendingTransactions();
		}
	}

	public static class ResultFragment extends Fragment
	{
		/**
		 * Both are plain fields, not arguments, so a recreated fragment has them null. The result
		 * then takes the clipboard path, and ARG_WITH_RECEIVER picks the message telling the user
		 * the window was refreshed.
		 */
		Callback callback;
		Intent request;

		@Override public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// skaner startuje tylko przy pierwszym utworzeniu fragmentu, nie po odtworzeniu stanu
			if (savedInstanceState != null || request == null) return;
			startActivityForResult(request, REQUEST);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Results of any other request started by this fragment are ignored and leave the
			// fragment in place.
			if (requestCode != REQUEST) return;
			String mail = data == null ? null : data.getStringExtra(EXTRA_MAIL);
			// Mail has the highest priority and is honoured only on RESULT_OK. A cancelled result
			// skips it even if the extra is present.
			if (resultCode == Activity.RESULT_OK && mail != null)
			{
				ScannerLauncher.openMail(getActivity(), mail);
				if (getFragmentManager() != null)
					getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				return;
			}
			String openUrl = data == null ? null : data.getStringExtra(EXTRA_OPEN_URL);
			// kod GoNet przy obecnym callbacku trafia do callbacku zamiast do otwarcia linku
			boolean gonet = callback != null && AuthQR.isGoNetCode(openUrl);
			// Example: with a callback and a GoNet openUrl, gonet is true, so this branch is
			// skipped and the URL becomes the single text below. Without a callback the same URL
			// is opened as a link.
			if (resultCode == Activity.RESULT_OK && openUrl != null && !gonet)
			{
				ScannerLauncher.openLink(getActivity(), openUrl);
				if (getFragmentManager() != null)
					getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				return;
			}
			ArrayList<String> texts = data == null ? null : data.getStringArrayListExtra(EXTRA_TEXTS);
			if (resultCode == Activity.RESULT_OK && gonet)
			{
				texts = new ArrayList<String>();
				texts.add(openUrl);
			}
			ArrayList<String> formats = data == null ? null : data.getStringArrayListExtra(EXTRA_FORMATS);
			// Cancelled results, or a missing or empty text list, show nothing and go straight to
			// cleanup.
			if (resultCode == Activity.RESULT_OK && texts != null && !texts.isEmpty())
			{
				if (callback != null)
				{
					final Callback cb = callback;
					final ArrayList<String> t = texts;
					final ArrayList<String> f = formats;
					// Posting defers the callback until onActivityResult has returned. The
					// captured locals keep the values after callback is cleared below.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() { cb.onScanned(t, f); };
					});
				}
				else if (!isSecret(texts)) // kodów uwierzytelniających nie kopiujemy do schowka
				{
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < texts.size(); i++)
						if (texts.get(i) != null)
						{
							if (sb.length() > 0) sb.append('\n');
							sb.append(texts.get(i));
						}
					// Null entries are skipped, so ["A", null, "B"] is copied as "A\nB".
					Utils.copyToClipboard(sb.toString(), "Kod");
					boolean withReceiver = getArguments() != null && getArguments().getBoolean(ARG_WITH_RECEIVER, false);
					Toast.makeText(getActivity(), withReceiver ?
							"Okno zostało odświeżone - zeskanowane kody są w schowku" :
							"Zeskanowane kody są w schowku", Toast.LENGTH_LONG).show();
				}
				else
				{
					boolean withReceiver = getArguments() != null && getArguments().getBoolean(ARG_WITH_RECEIVER, false);
					Toast.makeText(getActivity(), withReceiver ?
						"Okno zostało odświeżone - zeskanuj kod jeszcze raz" :
						"Kody uwierzytelniające nie są kopiowane do schowka",
						Toast.LENGTH_LONG).show();
				}
			}
			// The callback reference is dropped even when it was not used, so the removed fragment
			// holds no receiver.
			callback = null;
			if (getFragmentManager() != null)
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	/**
	 * Otwiera zeskanowany link: otpauth -> AuthQR, link GoNet -> GoNetURL.Parse,
	 * pozostałe przez ACTION_VIEW w obrębie aplikacji.
	 */
	static void openLink(final Activity activity, final String url)
	{
		if (activity == null) return;
		// TOTP URIs are checked before GoNet URLs. Both need a BaseActivity, and any other
		// activity falls through to ACTION_VIEW.
		if (activity instanceof BaseActivity && AuthQR.isTotpUri(url))
		{
			new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
				if (!activity.isFinishing()) AuthQR.handleScanned((BaseActivity)activity, url, null, null); }});
		}
		else if (activity instanceof BaseActivity && GoNetURL.IsValid(url))
		{
			new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
				if (!activity.isFinishing()) GoNetURL.Parse((BaseActivity)activity, url); }});
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The package restriction keeps the view intent inside this application. If no
			// activity of the app matches, the exception below shows a toast instead.
			i.setPackage(activity.getPackageName());
			try { activity.startActivity(i); }
			catch (ActivityNotFoundException e) { Toast.makeText(activity, "Nie można otworzyć linku", Toast.LENGTH_LONG).show(); }
		}
	}

	/** mailto ze skanera -> okno wysyłki MailtoGoNet albo zewnętrzny program pocztowy. */
	static void openMail(final Activity activity, final String contentUrl)
	{
		if (activity == null) return;
		// The content is parsed once, before branching, so both the in-app window and the external
		// intent get the same data.
		final ScanContent c = ScanContent.parse(contentUrl, 64);
		// poza BaseActivity zamiast okna wysyłki: intencja zewnętrzna
		if (activity instanceof BaseActivity)
			new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
				if (!activity.isFinishing()) MailtoGoNet.open((BaseActivity)activity, c); }});
		else
			try { activity.startActivity(MailtoGoNet.intencjaZewnetrzna(c)); }
			catch (ActivityNotFoundException e) { Toast.makeText(activity, "Brak programu pocztowego w telefonie", Toast.LENGTH_LONG).show(); }
	}

	/** Czy wśród skanów jest kod uwierzytelniający (otpauth albo link autoryzacji). */
	static boolean isSecret(ArrayList<String> texts)
	{
		for (String t : texts)
		{
			String s = t == null ? "" : t.trim().toLowerCase(Locale.US);
			if (s.startsWith("otpauth://") || AuthQR.isAuthLink(s)) return true;
		}
		return false;
	}
}
