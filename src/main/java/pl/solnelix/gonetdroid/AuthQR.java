/*
 * Handles scanned QR codes in two ways: it confirms a login shown on a computer, or it enrolls a
 * TOTP account. scanAndHandle starts the scanner and passes the first text to handleScanned.
 * handleScanned sends otpauth URIs to addAccount, which stores them through Totp. It sends auth
 * links through parse to handle. handle chooses how to confirm: by a stored TOTP code, by a live
 * session checked with a quiet ping, or without a session using a biometric-stored or saved
 * password, with openInApp as the last resort. Each branch reports to Done through finished,
 * through an info dialog's dismissal, or in send's response.
 */
package pl.solnelix.gonetdroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestAuthQR;
import pl.solnelix.gonetdroid.requests.RequestPing;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseBoolean;
import pl.solnelix.gonetdroid.responses.ResponseString;
import pl.solnelix.gonetdroid.scanner.ScannerConfig;
import pl.solnelix.gonetdroid.scanner.ScannerLauncher;
import pl.solnelix.gonetdroid.ui.ActivityLauncher;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public final class AuthQR
{
	public static final String SCAN_PATTERN = "(?i)^(gonet://auth[?/]|otpauth://totp/).*";

	private AuthQR()
	{
	}

	public static boolean isTotpUri(String uri)
	{
		// Checks only the scheme, after trimming and lowercasing, so any otpauth type passes here.
		// Totp.parseUri later decides whether the entry is supported.
		return (uri != null) && uri.trim().toLowerCase(Locale.US).startsWith("otpauth://");
	}

	public static boolean isGoNetCode(String uri)
	{
		return isAuthLink(uri) || isTotpUri(uri);
	}

	/**
	 * Outcome of a scan flow. ok is true only after an account update, a toast-only save or a
	 * confirmed login. message is non-null only for the server text on a confirmed login.
	 */
	public interface Done
	{
		void onDone(boolean ok, String message);
	}

	public static void scanAndHandle(final BaseActivity activity, final String login, final Runnable onCode, final Done done)
	{
		ScannerConfig cfg = ScannerConfig.single();
		cfg.title = "Kod z GoNet CRM";
		cfg.prompt = "Zeskanuj kod QR z okna logowania albo z okna weryfikacji dwuetapowej";
		cfg.pattern = SCAN_PATTERN;

		ScannerLauncher.start(activity, cfg, new ScannerLauncher.Callback()
		{
			@Override
			public void onScanned(ArrayList<String> texts, ArrayList<String> formats)
			{
				// onCode runs before any parsing, so the caller hears that a code arrived even if
				// it turns out unusable. Only the first scanned text is used, and an empty or null
				// list ends with done(false) and no dialog.
				if (onCode != null) onCode.run();
				handleScanned(activity, (texts != null) && !texts.isEmpty() ? texts.get(0) : null, login, done);
			}
		});
	}

	public static void handleScanned(final BaseActivity activity, final String uri, final String login, final Done done)
	{
		if (uri == null)
		{
			finished(done, false, null);
		}
		else if (isTotpUri(uri))
		{
			addAccount(activity, uri, done);
		}
		else
		{
			Link link = parse(uri);
			if (link != null)
			{
				handle(activity, link, login, done);
			}
			else
			{
				// A text with the auth prefix that still fails to parse lacks a positive record id
				// or a key, so it gets the incomplete-code message. Anything else gets the generic
				// hint.
				info(activity, "To nie jest kod GoNet CRM",
					isAuthLink(uri)
						? "Kod logowania jest niekompletny (brak numeru albo klucza). Odśwież okno logowania na komputerze i zeskanuj nowy kod."
						: "Zeskanuj kod QR z okna logowania GoNet CRM albo z okna Weryfikacja dwuetapowa.",
					done);
			}
		}
	}

	public static void addAccount(final BaseActivity activity, final String uri, final Done done)
	{
		final Totp.Entry entry = Totp.parseUri(uri);
		if (entry != null)
		{
			Totp.Entry exists = null;
			// Checks every stored entry, and if several match the same account, the last one wins.
			for (Totp.Entry x : Totp.load(activity)) if (x.sameAccount(entry)) exists = x;

			if (exists == null)
			{
				saveAccount(activity, entry, done);
			}
			else if (exists.secret.equals(entry.secret))
			{
				// Same account and same secret: putting it again only refreshes the stored entry's
				// other data, and the flow counts as success.
				if (Totp.put(activity, entry))
				{
					Utils.getApp().toastShort("To konto już jest w Kodach logowania - zaktualizowano opis.");
					finished(done, true, null);
				}
				else
				{
					saveError(activity, done);
				}
			}
			else
			{
				// Same account but a different secret: the user must agree before the old key is
				// overwritten. Cancel and back both report false.
				new AlertDialog.Builder(activity)
					.setTitle("Zastąpić konto " + entry.getTitle() + "?")
					.setIcon(R.drawable.ico387)
					.setMessage("To konto jest już w Kodach logowania, ale z innym kluczem. "
						+ "Nowy kod z komputera zastąpi poprzedni - stary przestanie działać.")
					.setPositiveButton("Zastąp", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							saveAccount(activity, entry, done);
						}
					})
					.setNegativeButton("Anuluj", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finished(done, false, null);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							finished(done, false, null);
						}
					})
					.show();
			}
		}
		else
		{
			// parseUri returned null, meaning an otpauth URI whose settings Totp does not accept.
			info(activity, "Nieobsługiwany kod weryfikacji dwuetapowej",
				"Ten kod ma ustawienia, których GoNetDroid nie obsługuje (inny algorytm, liczba cyfr albo okres). "
					+ "Zapisz go w innej aplikacji uwierzytelniającej.", done);
		}
	}

	private static void saveAccount(final BaseActivity activity, Totp.Entry entry, final Done done)
	{
		// A failed put goes to saveError and never reaches the code display.
		if (!Totp.put(activity, entry))
		{
			saveError(activity, done);
			return;
		}
		String code = Totp.currentCode(activity, entry);
		// For entries where isGoNet is true and a code is computable, the code is shown split
		// after three digits so it can be typed on the computer, e.g. '123456' becomes '123 456'.
		// Like every info dialog, closing it reports ok=false.
		if (entry.isGoNet() && (code != null))
		{
			info(activity, "Dodano konto " + entry.getTitle(),
				"Zarejestrowano to urządzenie do weryfikacji dwuetapowej. Od teraz będziesz nim potwierdzać "
					+ "logowanie do GoNet CRM - sam kod albo skan kodu QR z komputera.\n\n"
					+ "Włączasz weryfikację dwuetapową? Wpisz na komputerze kod:\n\n"
					+ code.substring(0, 3) + " " + code.substring(3)
					+ "\n\nDodajesz kolejne urządzenie? Nic więcej nie trzeba - zamknij okno na komputerze.\n\n"
					+ "Kod zmienia się co 30 sekund - aktualny jest zawsze w Kodach logowania.", done);
		}
		else
		{
			Utils.getApp().toastLong("Dodano konto " + entry.getTitle() + " do Kodów logowania.");
			finished(done, true, null);
		}
	}

	private static void saveError(final BaseActivity activity, final Done done)
	{
		info(activity, "Nie zapisano klucza",
			"Telefon nie zapisał klucza w bezpiecznym magazynie kluczy Androida, więc konto nie zostało dodane. "
				+ "Uruchom telefon ponownie i zeskanuj kod jeszcze raz; jeśli to się powtarza, zapisz klucz "
				+ "w innej aplikacji uwierzytelniającej.", done);
	}

	private static String errorText(Response response)
	{
		// Falls back to a text carrying the numeric error code when the server sent no message.
		String message = response.getErrorMessage();
		if (Utils.isEmpty(message))
			message = "Serwer GoNet odrzucił zgłoszenie bez opisu (kod " + response.getErrorCode() + ").";

		return message;
	}

	/**
	 * Dialog informacyjny; po jego zamknięciu done dostaje wynik negatywny.
	 */
	private static void info(final BaseActivity activity, String title, String message, final Done done)
	{
		// The dismiss listener fires whichever way the dialog closes (OK, back, outside touch), so
		// done gets its result from this one place.
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setIcon(R.drawable.ico387)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					finished(done, false, null);
				}
			})
			.show();
	}

	public static void handle(final BaseActivity activity, final Link link, final String login, final Done done)
	{
		String user = userFor(activity, login);

		// Second step: if the phone holds a TOTP code for this user, it confirms straight away
		// without checking the session. Without a code, only a service-account session may
		// continue.
		if (link.secondStep)
		{
			if (Totp.codeForCurrent(activity, user) != null)
			{
				confirmAndSend(activity, link, login, null, done);
				return;
			}
			if (!activity.getSession().isServiceAccount()) // telefon nie ma kodu dla tego konta - nie potwierdzi
			{
				noCodeDialog(activity, user, done);
				return;
			}
		}

		// A non-positive id means the phone has no session.
		int sid = activity.getSession().getId();

		if (sid <= 0)
		{
			// brak sesji w telefonie
			handleWithoutSession(activity, link, login, done);
		}
		else
		{
			// telefon ma sesję: sprawdź, czy wciąż żyje
			activity.executeRequest(new RequestPing().asQuiet().setOnResponseCallback(new OnResponseCallback()
			{
				@Override
				public void onResponse(Response response)
				{
					// When OK, the ping response is expected to be a ResponseBoolean. A false
					// value, error code 104, or a response that is neither OK nor an error all
					// fall to the last branch.
					boolean alive = response.isOK() && ((ResponseBoolean) response).getValue();
					if (alive)
					{
						confirmAndSend(activity, link, login, null, done);
					}
					else if (response.isError() && (response.getErrorCode() != 104))
					{
						// błąd inny niż kod 104 - pokaż powód
						info(activity, "Brak połączenia z serwerem GoNet",
							errorText(response) + "\n\nSprawdź internet w telefonie i spróbuj jeszcze raz.", done);
					}
					else
					{
						// sesja nieważna - unieważnij id i przejdź ścieżką bez sesji
						activity.getSession().setId(-1);
						// Setting the id to -1 makes later checks, such as send's second-step
						// guard, treat the phone as having no session.
						handleWithoutSession(activity, link, login, done);
					}
				}
			}));
		}
	}

	/**
	 * Potwierdzenie bez sesji: hasłem z magazynu biometrii, hasłem zapisanym w telefonie albo przez zalogowanie w aplikacji.
	 */
	private static void handleWithoutSession(final BaseActivity activity, final Link link, String login, final Done done)
	{
		// Order of attempts: biometric store first, then the saved default password, then redirect
		// into the app. In both password paths the confirm question is shown before the secret is
		// read or sent.
		final String user = userFor(activity, login);

		if (Biometria.isEnabled(activity) && Biometria.hasPassword(activity, user)) // hasło czeka w magazynie, zdejmie je czytnik
		{
			confirm(activity, link, new Runnable()
			{
				@Override
				public void run()
				{
					// A password leads to send. Otherwise, when renderAuthException returns true,
					// no extra toast is shown. Both failure branches report false.
					activity.getBiometrics().secret(new ServerAccess.SecretCallback()
					{
						@Override
						public void gotSecret(String failure, final String password)
						{
							if (password != null)
							{
								send(activity, link, user, password, done);
							}
							else if (GeneralExceptionHandler.renderAuthException(failure))
							{
								finished(done, false, null);
							}
							else
							{
								Utils.getApp().toastLong(Utils.isEmpty(failure) ? "Nie odczytano hasła z magazynu." : failure);
								finished(done, false, null);
							}
						}
					});
				}
			}, done);
			return;
		}

		final String stored = storedPassword(activity, user);

		if (!Utils.isEmpty(stored)) // hasło zapisane w telefonie (pref_other_default_password)
		{
			confirm(activity, link, new Runnable()
			{
				@Override
				public void run()
				{
					send(activity, link, user, stored, done);
				}
			}, done);
			return;
		}

		openInApp(activity, link, done);
	}

	private static String storedPassword(BaseActivity activity, String user)
	{
		String defLogin = activity.getPref().getString("pref_other_default_login", "");
		// The saved password is returned only when user equals the default login, ignoring case.
		// For example user 'ABC' with default 'abc' matches, while an empty or different user gets
		// ''.
		return !Utils.isEmpty(user) && user.equalsIgnoreCase(defLogin)
			? Utils.ifNull(SecurePref.getString(activity.getPref(), "pref_other_default_password"), "") : "";
	}

	/**
	 * Brak czym potwierdzić - kieruje do logowania w aplikacji.
	 */
	static void openInApp(BaseActivity activity, Link link, Done done)
	{
		// Already in ActivityLauncher, or no URL to pass on: only a hint is shown. Otherwise the
		// original link is handed to ActivityLauncher as a VIEW intent. done always gets false
		// here, because nothing was confirmed.
		if ((activity instanceof ActivityLauncher) || Utils.isEmpty(link.url))
		{
			Utils.getApp().toastLong("Zaloguj się w GoNetDroid i zeskanuj kod jeszcze raz.");
		}
		else
		{
			Utils.getApp().toastLong("Zaloguj się - potem potwierdzisz logowanie na komputerze.");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.url), activity, ActivityLauncher.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}

		finished(done, false, null);
	}

	private static String userFor(BaseActivity activity, String login)
	{
		// Priority is the explicit login, then the session login, then the default-login
		// preference. The result may be ''.
		String user = !Utils.isEmpty(login) ? login : activity.getSession().getLogin();
		if (Utils.isEmpty(user)) user = activity.getPref().getString("pref_other_default_login", "");

		return user;
	}

	private static void finished(Done done, boolean ok, String message)
	{
		// A null done is allowed on every path.
		if (done != null) done.onDone(ok, message);
	}

	/**
	 * Parsed login link. parse returns null unless recordId is above 0 and secret is non-empty.
	 * url is filled only by parse.
	 */
	public static class Link
	{
		public boolean secondStep;
		public int recordId = -1;
		public String secret = "";
		public String computer = "";
		public String url = "";
	}

	/**
	 * Link logowania: gonet://auth?r=<id>&s=<klucz>&f=2&pc=<opis komputera>
	 * albo w postaci ścieżki gonet://auth/R<id>/S<klucz>...
	 */
	public static boolean isAuthLink(String uri)
	{
		boolean result = false;

		if (uri != null)
		{
			String low = uri.trim().toLowerCase(Locale.US);
			result = low.startsWith("gonet://auth?") || low.startsWith("gonet://auth/");
		}
		return result;
	}

	/**
	 * Parsuje link logowania i zapamiętuje jego pełny adres w url.
	 */
	public static Link parse(String uri)
	{
		Link link = parseLink(uri);
		// url keeps the whole trimmed text in either form, for openInApp to pass on.
		if (link != null) link.url = uri.trim();

		return link;
	}

	private static Link parseLink(String uri)
	{
		Link link = null;

		if (isAuthLink(uri))
		{
			String trimmed = uri.trim();

			if (trimmed.toLowerCase(Locale.US).startsWith("gonet://auth/"))
			{
				// postać ścieżki:
				// gonet://auth/R<id>/S<klucz>
				// gonet://auth/R<id>/S<klucz>/F2|F1/C<opis komputera>
				link = parsePath(trimmed.substring("gonet://auth/".length()));
			}
			else
			{
				link = new Link();
				// A '?' is present, because isAuthLink matched the 'auth?' prefix after trimming.
				// The query starts after the first one.
				String query = uri.substring(uri.indexOf('?') + 1);

				for (String param : query.split("&"))
				{
					int i = param.indexOf('=');
					// Parameters without '=' or with an empty key are skipped, and a repeated key
					// overwrites the earlier value. For example 'r=12&s=ab&f=2' gives recordId 12,
					// secret 'ab' and secondStep true.
					if (i <= 0) continue;

					String key = param.substring(0, i).trim();
					String value = param.substring(i + 1).trim();

					if (key.equalsIgnoreCase("r"))
					{
						link.recordId = Utils.strToIntDef(value, -1);
					}
					else if (key.equalsIgnoreCase("s"))
					{
						link.secret = value;
					}
					else if (key.equalsIgnoreCase("f"))
					{
						// Only an exact '2' sets secondStep, so 'f=1' or any other value leaves it
						// false.
						link.secondStep = "2".equals(value);
					}
					else if (key.equalsIgnoreCase("pc"))
					{
						try
						{
							// Only pc is URL-decoded. r, s and f are taken as written.
							link.computer = URLDecoder.decode(value, "UTF-8").trim();
						}
						catch (Exception ex)
						{
							// A malformed escape leaves the computer description empty instead of
							// failing the whole link.
							link.computer = "";
						}
					}
				}

				if ((link.recordId <= 0) || (link.secret.length() == 0)) link = null;
			}
		}

		return link;
	}

	private static Link parsePath(String path)
	{
		Link link = new Link();

		for (String segment : path.split("/"))
		{
			String seg = segment.trim();
			// Segments shorter than two characters are skipped. The first character is a
			// case-insensitive marker and the rest is the value. For example 'R12/S ab/F2/Cdesk'
			// gives 12, 'ab', true and 'desk'. Unknown markers are ignored, and C is not
			// URL-decoded.
			if (seg.length() < 2) continue;

			char marker = Character.toUpperCase(seg.charAt(0));
			String value = seg.substring(1).trim();

			if (marker == 'R')
			{
				link.recordId = Utils.strToIntDef(value, -1);
			}
			else if (marker == 'S')
			{
				link.secret = value;
			}
			else if (marker == 'C')
			{
				link.computer = value;
			}
			else if (marker == 'F')
			{
				link.secondStep = "2".equals(value);
			}
		}

		if ((link.recordId <= 0) || (link.secret.length() == 0)) link = null;

		return link;
	}

	/**
	 * A null password makes send choose between the code-only and the session request.
	 */
	public static void confirmAndSend(final BaseActivity activity, final Link link, final String login, final String password,
		final Done done)
	{
		confirm(activity, link, new Runnable()
		{
			@Override
			public void run()
			{
				send(activity, link, login, password, done);
			}
		}, done);
	}

	/**
	 * Pyta o potwierdzenie logowania; po zgodzie uruchamia onYes.
	 */
	private static void confirm(final BaseActivity activity, final Link link, final Runnable onYes, final Done done)
	{
		// The wording depends on secondStep and on whether a computer description arrived with the
		// link.
		String text = link.secondStep
			? ((link.computer.length() > 0) ? "Potwierdzić logowanie do GoNet CRM na komputerze " + link.computer + "?" : "Potwierdzić logowanie do GoNet CRM na komputerze?")
			: ((link.computer.length() > 0) ? "Czy chcesz zalogować się do GoNet CRM na komputerze " + link.computer + "?" : "Czy chcesz zalogować się do GoNet CRM na tym komputerze?");

		new AlertDialog.Builder(activity)
			.setTitle("Logowanie do GoNet CRM")
			.setIcon(R.drawable.ico387)
			.setMessage(text)
			.setPositiveButton("Zaloguj", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// From here onYes owns the report to done. This dialog itself reports only
					// refusal or cancel.
					onYes.run();
				}
			})
			.setNegativeButton("Anuluj", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finished(done, false, null);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finished(done, false, null);
				}
			})
			.show();
	}

	/**
	 * Informacja, że telefon nie ma kodu weryfikacji dwuetapowej dla tego konta.
	 */
	private static void noCodeDialog(final BaseActivity activity, String user, final Done done)
	{
		String text = "Ten telefon nie ma zapisanego kodu weryfikacji dwuetapowej dla konta "
			+ (Utils.isEmpty(user) ? "" : user + " ") + "w tej bazie, więc nie potwierdzi logowania.\n\n"
			+ "Wpisz na komputerze 6-cyfrowy kod z aplikacji, w której jest zapisane to konto "
			+ "(np. Google Authenticator). Kodu nie ma nigdzie - poproś administratora o reset weryfikacji dwuetapowej.";

		info(activity, "Brak kodu weryfikacji dwuetapowej", text, done);
	}

	public static void send(final BaseActivity activity, final Link link, final String login, final String password, final Done done)
	{
		String user = userFor(activity, login);

		// The code may be null when no TOTP entry exists for the user. It is still passed along in
		// the password and session requests.
		String code = Totp.codeForCurrent(activity, user);

		RequestAuthQR request;

		// Request kind is chosen in order. A given password sends a full credential request with
		// device id, database id, server key and app version. A second step with a code sends the
		// code alone. Anything else relies on the session.
		if (password != null) // potwierdzenie hasłem (bez sesji)
		{
			request = RequestAuthQR.withPassword(link.recordId, link.secret, code, user, password,
				Utils.getDeviceId(activity), Const.Pref.Server.getDBID(activity.getPref()),
				Const.Pref.Server.getKey(activity.getPref()), activity.getApp().getVersionName());
		}
		else if (link.secondStep && (code != null)) // drugi krok: sam kod TOTP
		{
			request = RequestAuthQR.withCode(link.recordId, link.secret, code);
		}
		else
		{
			// drugi krok bez kodu i bez sesji - nie da się potwierdzić
			if (link.secondStep && (activity.getSession().getId() <= 0))
			{
				noCodeDialog(activity, user, done);
				return;
			}
			request = new RequestAuthQR(link.recordId, link.secret);
			request.setCode(code);
		}

		activity.executeRequest(request.setOnResponseCallback(new OnResponseCallback()
		{
			@Override
			public void onResponse(Response response)
			{
				// Success shows the server text, or a default, then reports true with that text.
				// Failure reports false through the info dialog.
				if (response.isOK())
				{
					String message = ((ResponseString) response).getValue();
					Utils.getApp().toastLong(Utils.isEmpty(message) ? "Zatwierdzono logowanie." : message);
					if (done != null) done.onDone(true, message);
				}
				else
				{
					info(activity, "Nie potwierdzono logowania", errorText(response), done);
				}
			}
		}));
	}
}
