package pl.solnelix.gonetdroid.ui.base;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Locale;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.scanner.ScanContent;
import pl.solnelix.gonetdroid.scanner.ScannerResolver;

/**
 * Obsluga kodu "mailto:". Adres z kodu jest szukany w GoNet (dokladne
 * dopasowanie, bez wielkosci liter); po znalezieniu otwiera sie okno wysylki
 * GoNet z tematem i trescia z kodu. Bez adresu w kodzie wiadomosc trafia do
 * innego programu pocztowego, a przy braku adresu w GoNet uzytkownik wybiera
 * dodanie osoby z tym adresem albo inny program.
 */
public final class MailtoGoNet
{
	/** Kod czekajacy na dodanie osoby z jego adresem. */
	private static ScanContent czeka;
	/** Chwila (elapsedRealtime), od ktorej kod czeka. */
	private static long czekaOd;
	/** Jak dlugo kod czeka na dodanie osoby. */
	private static final long CZAS_OCZEKIWANIA = 30 * 60 * 1000L;

	/** Dawny klucz ustawienia z KSeF, przenoszony do ustawienia korespondencji. */
	private static final String PREF_STARY_KSEF = "pref_other_ksef_email_external";

	private MailtoGoNet()
	{
	}

	/** Czy uzytkownik wybral wysylke przez inny program pocztowy. */
	public static boolean zewnetrzny(Context context)
	{
		przeniesUstawienie(context);
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"pref_korespondencja_email_external", false);
	}

	/**
	 * Przenosi dawne ustawienie z KSeF, o ile nowe jeszcze nie istnieje,
	 * i kasuje dawny klucz.
	 */
	public static void przeniesUstawienie(Context context)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		if (p.contains(PREF_STARY_KSEF))
		{
			SharedPreferences.Editor e = p.edit();
			if (!p.contains("pref_korespondencja_email_external"))
				e.putBoolean("pref_korespondencja_email_external",
						p.getBoolean(PREF_STARY_KSEF, false));
			// commit writes synchronously, so the read in zewnetrzny that follows sees the moved
			// value. Removing the old key makes the move run only once. An existing new value is
			// never overwritten.
			e.remove(PREF_STARY_KSEF).commit();
		}
	}

	/** Intencja SENDTO z adresem z kodu oraz tematem i trescia, jesli sa. */
	public static Intent intencjaZewnetrzna(ScanContent c)
	{
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(c.uri));
		if (c.subject != null)
			i.putExtra(Intent.EXTRA_SUBJECT, c.subject);
		if (c.body != null)
			i.putExtra(Intent.EXTRA_TEXT, c.body);
		return i;
	}

	/**
	 * Otwiera wiadomosc z kodu: bez adresu w innym programie, z adresem
	 * w GoNet (wymaga uprawnienia do dodawania korespondencji).
	 */
	public static void open(BaseActivity a, ScanContent c)
	{
		// A new scan drops any code still waiting for a new person, even when this one goes to
		// another program.
		czeka = null;
		if (c.email == null || c.email.trim().length() == 0)
		{
			zewnetrznie(a, c);
			return;
		}

		if (!a.hasRightMsg(Const.Rights.UPR_KORESPONDENCJA_DODAWANIE))
			return;

		final String email = c.email.trim();
		ScannerResolver.Query q = new ScannerResolver.Query();
		q.keys = new String[] { "email", "email" };
		q.conditions = new int[] { 1, 8 };
		// Locale.US keeps lower-casing independent of the device language, for example a Turkish
		// dotted or dotless "I".
		q.value = email.toLowerCase(Locale.US);
		q.exactOnly = true;
		q.captionFields = new String[] { "kontakt", "kontrahent" };
		q.title = email;
		q.done = new ScannerResolver.OnFound()
		{
			@Override
			public void onFound(int id)
			{
				wyslij(a, c, id);
			}
		};
		q.notFound = new ScannerResolver.OnNotFound()
		{
			@Override
			public void onNotFound()
			{
				brakAdresu(a, c, email);
			}
		};
		ScannerResolver.find(a, Const.TableId.T_ADRESYEMAIL, q);
	}

	/** Otwiera okno wysylki GoNet do podanego adresu, pozostalych adresatow tylko wymienia. */
	private static void wyslij(BaseActivity a, ScanContent c, int idAdresu)
	{
		if (c.others != null)
			a.getApp().toastLong("Okno GoNet ma tylko pierwszego adresata z kodu. " + "Pozostali: " + c.others);
		// Only one address id is passed. Further recipients appear only in the toast.
		a.wyslijEmail(c.subject, c.body, new int[] { idAdresu }, null, -1, 0, -1, -1, -1, -1, null, 0);
	}

	/** Adresu nie ma w GoNet: dodanie osoby z tym adresem albo inny program. */
	private static void brakAdresu(final BaseActivity a, final ScanContent c, final String email)
	{
		String[] akcje = { "Dodaj osobę z tym adresem", "Napisz w innym programie" };
		new AlertDialog.Builder(a).setTitle("Adresu " + email + " nie ma w GoNet")
				.setItems(akcje, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int which)
					{
						if (which == 0)
						{
							// Set before opening the form so that poDodaniuOsoby can pick up the
							// code once the person is saved.
							czeka = c;
							czekaOd = SystemClock.elapsedRealtime();
							a.dodajKontakt("", email, -1, 1);
						}
						else
						{
							zewnetrznie(a, c);
						}
					}
				}).setNegativeButton("Anuluj", null).show();
	}

	private static void zewnetrznie(BaseActivity a, ScanContent c)
	{
		try
		{
			// Thrown when no installed app handles SENDTO for this URI.
			a.startActivity(intencjaZewnetrzna(c));
		}
		catch (ActivityNotFoundException e)
		{
			a.getApp().toastLong("Brak programu pocztowego w telefonie");
		}
	}

	/**
	 * Po dodaniu osoby wysyla czekajacy kod, jesli nowa osoba ma jego adres;
	 * inaczej uruchamia "inaczej". Zwraca false, gdy zaden kod nie czeka
	 * albo czas oczekiwania minal.
	 */
	static boolean poDodaniuOsoby(final BaseActivity a, final int idKontaktu, final Runnable inaczej)
	{
		// The waiting code is taken and cleared up front, so it is used at most once, also when it
		// has expired or the request fails.
		final ScanContent c = czeka;
		czeka = null;
		// elapsedRealtime is not affected by changes to the wall clock. The limit is 1 800 000 ms.
		if (c == null || SystemClock.elapsedRealtime() - czekaOd > CZAS_OCZEKIWANIA)
			return false;

		RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTAKTY, idKontaktu);
		request.setCancellable(true);
		request.add("idadresuemail");
		request.add("email");
		request.setOnResponseCallback(new OnResponseCallback()
		{
			@Override
			public void onResponse(Response response)
			{
				// On an error response neither the send nor "inaczej" runs.
				if (!response.isOK())
				{
					a.processResponseError(response);
					return;
				}

				ResponseGetFields rp = (ResponseGetFields) response;
				rp.setCurrent(Const.TableId.T_KONTAKTY, idKontaktu);
				int idAdresu = rp.getValueInteger("idadresuemail", -1);
				String email = rp.getValueString("email");
				// Uses the same trimmed, case-insensitive comparison as the search in open, so the
				// code is sent only if the new person holds exactly the scanned address.
				if (idAdresu > 0 && email != null && email.trim().equalsIgnoreCase(c.email.trim()))
					wyslij(a, c, idAdresu);
				else
					inaczej.run();
			}
		});
		a.executeRequest(request);
		// True means the request has been started. The outcome arrives later through the callback.
		return true;
	}
}
