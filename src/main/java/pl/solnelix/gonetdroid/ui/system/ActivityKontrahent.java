/*
 * Drives the contractor record form: field keys, icons, context actions, field state that depends
 * on mode and rights, and menu handlers that open list, chooser or add screens filtered to this
 * record. A NIP lookup in the GUS register runs either when the NIP's digits change to ten in mode
 * 0 or 1, or from the GUS action. pobierzZGus stores the request in gusRequest, onResponse hands
 * the matching reply to zastosujDaneGus, and that merges it into the form, asking first when
 * filled fields differ. doPick waits while the request is pending, and most outcomes call doPick
 * again so automatic picking resumes.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.PhoneNumbers;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestGetGusData;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.responses.ResponseGetGusData;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityKontrahent
		extends ActivityItem
{
	/**
	 * Field keys; each string must match a metadata item key exactly, since lookups such as
	 * getItem, getValueString and fieldExists go by this text.
	 */
	public static final String		ADRES							= "adres";
	public static final String		ADRESDOM						= "adresdom";
	public static final String		ADRESDOMKOR						= "adresdomkor";
	public static final String		ADRESKOR						= "adreskor";
	public static final String		ADRESMIESZKANIE					= "adresmieszkanie";
	public static final String		ADRESMIESZKANIEKOR				= "adresmieszkaniekor";
	private static final String		AKTUALIZUJADRES					= "aktualizujadres";
	private static final String		AKTUALIZUJADRESKOR				= "aktualizujadreskor";
	private static final String		ARC								= "arc";
	private static final String		DODAJKONTAKT					= "dodajkontakt";
	private static final String		EMAIL							= "email";
	/**
	 * Response error code that onResponse treats as a rejected lookup: the message is toasted and
	 * picking continues even when the lookup came from the menu.
	 */
	private static final int		ERROR_WALIDACJI					= 603;
	public static final String		FAX								= "fax";
	public static final String		GRUPACENOWA						= "grupacenowa";
	public static final String		GRUPY							= "grupy";
	private static final String		IDADRESATA						= "idadresata";
	public static final String		IDCENTRALI						= "idcentrali";
	public static final String		IDDOMYSLNEGOMIEJSCAINSTALACJI	= "iddomyslnegomiejscainstalacji";
	public static final String		IDDOMYSLNEJINSTALACJI			= "iddomyslnejinstalacji";
	public static final String		IDFORMYPLATNOSCI				= "idformyplatnosci";
	public static final String		IDGRUPAMANAGEROW				= "idgrupamanagerow";
	public static final String		IDKRAJ							= "idkraj";
	public static final String		IDKRAJKOR						= "idkrajkor";
	public static final String		IDMANAGERA						= "idmanagera";
	public static final String		IDMIASTO						= "idmiasto";
	public static final String		IDMIASTOKOR						= "idmiastokor";
	public static final String		IDPOWIAZANEGO					= "idpowiazanego";
	public static final String		IDTOWARUFAKTURA					= "idtowarufaktura";
	public static final String		IDTOWARUSERWIS					= "idtowaruserwis";
	public static final String		IDTOWARUZAMOWIENIE				= "idtowaruzamowienie";
	public static final String		IDWOJEWODZTWO					= "idwojewodztwo";
	public static final String		IDWOJEWODZTWOKOR				= "idwojewodztwokor";
	public static final String		ILOSCINSTALACJI					= "iloscinstalacji";
	public static final String		ILOSCMIEJSCINSTALACJI			= "iloscmiejscinstalacji";
	public static final String		INFORMACJA						= "informacja";
	public static final String		INFORMACJAOPCJE					= "informacjaopcje";
	public static final String		KIERUNEK						= "kierunek";
	public static final String		KODPOCZTOWY						= "kodpocztowy";
	public static final String		KODPOCZTOWYKOR					= "kodpocztowykor";
	private static final String		KOMUNIKATORID					= "komunikatorid";
	public static final String		LIMITOPCJE						= "limitopcje";
	public static final String		LIMITPLATNOSCI					= "limitplatnosci";
	public static final String		LIMITWARTOSC					= "limitwartosc";
	public static final String		LIMITZWLOKA						= "limitzwloka";
	/**
	 * Context action id for the GUS lookup, shared by the context menu entry, the bar action in
	 * getBarActions and the case in onExtrasClick, so it must not collide with any other action id
	 * used in this class.
	 */
	private static final int		MENU_GUS						= 302;
	public static final String		MIASTO							= "miasto";
	public static final String		MIASTOKOR						= "miastokor";
	public static final String		NIP								= "nip";
	/**
	 * Number of digits a NIP must have before a GUS request is sent, counted after nipCyfry strips
	 * everything but digits.
	 */
	private static final int		NIP_DLUGOSC						= 10;
	public static final String		PANSTWO							= "panstwo";
	public static final String		PANSTWOKOR						= "panstwokor";
	public static final String		PELNANAZWA						= "pelnanazwa";
	/**
	 * Preference key deciding whether a new record opens with the NIP field picked first;
	 * onGetMetadataItems reads it with a default of true, so an unset preference turns the
	 * behaviour on.
	 */
	public static final String		PREF_NIP_NAJPIERW				= "pref_other_kontrahent_nip_first";
	public static final String		RABATPROC						= "rabatproc";
	public static final String		SKROTNAZWY						= "skrotnazwy";
	private static final String		SKYPE							= "skype";
	public static final String		SPZ_PRZETERMINOWANE_BRUTTO		= "spz_przeterminowane_brutto";
	public static final String		SPZ_PRZETERMINOWANE_DNI			= "spz_przeterminowane_dni";
	private static final String		STATUS							= "status";
	public static final String		TELEFON1						= "telefon1";
	public static final String		TELEFON2						= "telefon2";
	public static final String		TELEFONKOMORKOWY				= "telefonkomorkowy";
	public static final String		TERMINPLATNOSCI					= "terminplatnosci";
	public static final String		WOJEWODZTWO						= "wojewodztwo";
	public static final String		WOJEWODZTWOKOR					= "wojewodztwokor";
	private static final String		WWW								= "www";

	/**
	 * Last GUS request sent. onResponse applies a reply only when its request is this same object
	 * and then clears it, so a reply to an older request arriving after a newer one is dropped.
	 * doPick also stays idle while this is non-null and not cancelled.
	 */
	private RequestGetGusData		gusRequest;
	/**
	 * True when the current GUS request came from the user's menu tap; onResponse uses it to
	 * choose between the standard error handling and a toast followed by doPick.
	 */
	private boolean					gusZMenu;
	/**
	 * Set in onGetMetadataItems for a new record when NIP should be picked first; doPick consumes
	 * it once, on its first run.
	 */
	private boolean					nipNajpierw;
	/**
	 * Carries the result of onBeforeSetValue to onAfterSetValue for the same NIP assignment, so a
	 * lookup starts only when the digits really changed; onAfterSetValue resets it.
	 */
	private boolean					nipZmieniony;

	/**
	 * Keys returned to the base class as required. The methods below read many of them, e.g. ARC
	 * for the archive actions, KIERUNEK and the phone fields for calling, SKROTNAZWY for the
	 * subtitle.
	 */
	@Override
	protected String[] getRequiredFields()
	{
		return new String[]
		{
			TELEFON1,
			TELEFON2,
			KIERUNEK,
			TELEFONKOMORKOWY,
			FAX,
			ADRES,
			ADRESKOR,
			WWW,
			SKYPE,
			EMAIL,
			ADRES,
			ADRESDOM,
			ADRESMIESZKANIE,
			KODPOCZTOWY,
			IDMIASTO,
			ARC,
			IDMIASTOKOR,
			IDWOJEWODZTWOKOR,
			IDKRAJKOR,
			IDWOJEWODZTWO,
			IDKRAJ,
			ADRESDOMKOR,
			ADRESMIESZKANIEKOR,
			KODPOCZTOWYKOR,
			IDGRUPAMANAGEROW,
			GRUPACENOWA,
			IDMANAGERA,
			STATUS,
			SKROTNAZWY,
			PELNANAZWA,
			IDFORMYPLATNOSCI,
		};
	}

	/**
	 * Returns the icon for a field. The assignments run in order and each replaces i2 only on a
	 * match, so the last matching rule wins and a key matching none keeps the ico passed in. The
	 * final rule uses i.is with two keys, so it also covers GRUPY.
	 */
	@Override
	protected int onGetIco( final MetadataItem i, final int ico )
	{
		int i2 = ico;

		i2 = i.getKey().equals( TELEFON1 ) || i.getKey().equals( TELEFON2 ) || i.getKey().equals( KIERUNEK ) ? 485 : i2;
		i2 = i.getKey().equals( IDMANAGERA ) ? 666 : i2;
		i2 = i.getKey().equals( TELEFONKOMORKOWY ) ? 550 : i2;
		i2 = i.getKey().equals( FAX ) ? 585 : i2;
		i2 = i.getKey().equals( ADRES ) ? 413 : i2;
		i2 = i.getKey().equals( ADRESKOR ) ? 364 : i2;
		i2 = i.getKey().equals( WWW ) ? 437 : i2;
		i2 = i.getKey().equals( SKYPE ) ? 967 : i2;
		i2 = i.getKey().equals( KOMUNIKATORID ) ? 752 : i2;
		i2 = i.getKey().equals( EMAIL ) ? 358 : i2;
		i2 = i.is( IDGRUPAMANAGEROW, GRUPY ) ? 674 : i2;

		return i2;
	}

	/**
	 * Adds this form's context actions after the base ones. Each call gives an id later handled in
	 * onExtrasClick or the base class, a caption, a description, an icon and a group such as
	 * EXTRA, ADD or MORE. Where a right constant and a trailing number are given, the numbers 12
	 * to 16 match the licence numbers that wybierzBazeZalacznikow passes to hasLicence for the
	 * same areas.
	 */
	@Override
	protected void onGetContextDetailActions()
	{
		super.onGetContextDetailActions();

		addContextAction( 105, "Zadzwoń ...", "", 968, ContextAction.EXTRA, true, true, true);
		addContextAction( 106, "Wyślij sms ...", "", 574, ContextAction.EXTRA, true, true, true);
		addContextAction( 110, "Na mapie ...", "", 969, ContextAction.EXTRA, true, true, true);
		addContextAction( 111, "Dojazd ...", "", 970, ContextAction.EXTRA, true, true, true);
		addContextAction( 107, "Wyślij e-mail ...", "", 977, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE );
		addContextAction( 108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE );
		addContextAction( 109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZADANIA_DODAWANIE );
		addContextAction( 126, "Dodaj rezerwację ...", "", 956, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZASOBY_DODAWANIE_REZERWACJI, 13 );

		addContextAction( 118, "Dodaj osobę ...", "", 415, ContextAction.ADD, true, true, true );

		addContextAction( 131, "Dodaj zamówienie ...", "", 425, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZAMOWIENIA_DODAWANIE, 14 );
		addContextAction( 132, "Zamówienia / oferty ...", "Wyświetl zamówienia / oferty dla tego kontrahenta ...", 424, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZAMOWIENIA_REJESTR, 14 );
		addContextAction( 133, "Pozycje zamówień ...", "Wyświetl pozycje zamówień / ofert dla tego kontrahenta ...", 996, ContextAction.MORE, false, true, true, Const.Rights.UPR_ZAMOWIENIA_SZCZEGOLY_REJESTR, 14 );
		addContextAction( 130, "Pozycje faktur ...", "Wyświetl pozycje faktur dla tego kontrahenta ...", 995, ContextAction.MORE, false, true, true, null, 15 );

		addContextAction( 151, "Oddziały ...", "Wyświetl oddziały tego kontrahenta ...", 674, ContextAction.EXTRA, false, true, true, null );

		addContextAction( 187, "Powiązani ...", "Wyświetl kontrahentów powiązanych z tym kontrahentem ...", 874, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_KONTRAHENCI_POWIAZANI_PRZEGLADANIE );
		
		addContextAction( 134, "Dodaj projekt ...", "", 806, ContextAction.ADD, false, true, true, Const.Rights.UPR_PROJEKTY_DODAWANIE_PROJEKTOW, 12 );
		addContextAction( 147, "Dodaj do projektu ...", "", 916, ContextAction.ADD, false, true, true, null, 12 );
		addContextAction( 135, "Projekty ...", "Wyświetl projekty powiązane z tym kontrahentem ...", 805, ContextAction.EXTRA, false, true, true, null, 12 );
		
		addContextAction( 155, "Dodaj instalację ...", "", 444, ContextAction.ADD, false, true, true, Const.Rights.UPR_SERWIS_INSTALACJE_NOWA, 16 );
		addContextAction( 154, "Instalacje ...", "Wyświetl instalacje powiązane z tym kontrahentem ...", 998, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_SERWIS_INSTALACJE_REJESTR, 16 );
		addContextAction( 153, "Dodaj urządzenie ...", "", 447, ContextAction.ADD, false, true, true, Const.Rights.UPR_SERWIS_URZADZENIA_NOWA, 16 );
		addContextAction( 152, "Urządzenia ...", "Wyświetl urządzenia powiązane z tym kontrahentem ...", 653, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_SERWIS_URZADZENIA_REJESTR, 16 );
		addContextAction( 156, "Przeglądy ...", "Wyświetl przeglądy powiązane z tym kontrahentem ...", 993, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_SERWIS_PRZEGLADY_REJESTR, 16 );
		addContextAction( 159, "Dodaj miejsce instalacji ...", "", 443, ContextAction.ADD, false, true, true, null, 16 );
		addContextAction( 158, "Miejsca instalacji ...", "Wyświetl miejsca instalacji powiązane z tym kontrahentem ...", 764, ContextAction.EXTRA, false, true, true, null, 16 );

		addContextAction( 102, "Usuń", "Usuń kontrahenta", 109, ContextAction.MORE, false, false, true, Const.Rights.UPR_KONTRAHENCI_USUWANIE );

		// Exactly one of the two archive actions is added, chosen by the current ARC value: an
		// archived record offers 104, any other record offers 103.
		if( !getValueBoolean( ARC ) )
			addContextAction( 103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true );

		if( getValueBoolean( ARC ) )
			addContextAction( 104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true );

		addContextAction( 119, "Osoby kontaktowe ...", "Wyświetl osoby kontaktowe tego kontrahenta ...", 414, ContextAction.EXTRA, false, true, true );
		addContextAction( 112, "Korespondencja ...", "Wyświetl korespondencję z tym kontrahentem ...", 361, ContextAction.EXTRA, false, true, true );
		addContextAction( 113, "Zadania ...", "Wyświetl zadania związane z tym kontrahentem ...", 155, ContextAction.EXTRA, false, true, true );
		addContextAction( 114, "Załączniki ...", "Wyświetl załączniki związane z tym kontrahentem ...", 543, ContextAction.EXTRA, false, true, true );
		addContextAction( 125, "Rezerwacje ...", "Wyświetl rezerwacje zasobów związane z tym kontrahentem ...", 955, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZASOBY_DOSTEP_DO_REJESTROW, 13 );
		addContextAction( 127, "Faktury ...", "Wyświetl dokumenty sprzedaży dla tego kontrahenta ...", 5, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR, 15 );
		addContextAction( 128, "Przeterminowane faktury ...", "Wyświetl przeterminowane dokumenty sprzedaży dla tego kontrahenta ...", 634, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR, 15 );
		addContextAction( 129, "Wpłaty ...", "Wyświetl zarejestrowane wpłaty dla tego kontrahenta ...", 637, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_REJESTRU_WPLAT, 15 );
		
		addContextAction( 117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tym kontrahentem ...", 965, ContextAction.ADD, true, true, false );
		addContextAction( 264, "Dodaj zdjęcia ...", "Dodaj zdjęcia z galerii jako załączniki tego kontrahenta", 901, ContextAction.ADD, true, true, false );

		addContextAction( 115, "Wiadomości ...", "Wyświetl wiadomości wewnętrzne związane z tym kontrahentem ...", 949, ContextAction.EXTRA, false, true, true );
		addContextAction( 116, "Dodaj wiadomość ...", "Dodaj wiadomość wewnętrzną związaną z tym kontrahentem ...", 950, ContextAction.ADD, false, true, true );
		
		addContextAction( 177, "Dodaj towar ...", "", 797, ContextAction.ADD, false, true, true, Const.Rights.UPR_KONTRAHENCI_TOWARY_DODWANIE );
		addContextAction( 176, "Towary kontrahenta ...", "Wyświetl towary powiązane z tym kontrahentem ...", 796, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_KONTRAHENCI_TOWARY_PRZEGLADANIE );

		// The same id is returned by getBarActions when the NIP field exists outside mode 2.
		addContextAction( MENU_GUS, "Pobierz z GUS", "Uzupełnij dane kontrahenta z rejestru GUS według NIP ...", 437, ContextAction.EXTRA, true, true, false );
	}

	/**
	 * Outside mode 2, a form with a NIP field shows only the GUS action on the bar instead of the
	 * base actions; otherwise the base set is kept.
	 */
	@Override
	protected int[] getBarActions()
	{
		return getMode() != Const.ActivityItemModes.VIEW && fieldExists( NIP )
				? new int[]{ MENU_GUS }
				: super.getBarActions();
	}

	/**
	 * Adjusts field state after metadata load. In mode 1, the price group, manager, status and
	 * rights-group fields become read-only when the user lacks the matching right. Outside mode 1,
	 * the two address-update fields are hidden. Mode 0 may preset DODAJKONTAKT and may move the
	 * NIP field to the front of the pick order.
	 */
	@Override
	protected void onGetMetadataItems()
	{
		if( getMode() == Const.ActivityItemModes.EDIT )
		{
			if( !hasRight( Const.Rights.UPR_KONTRAHENCI_ZMIANA_GRUPY_CENOWEJ ) )
				getItem( GRUPACENOWA ).setReadOnly( true );

			if( !hasRight( Const.Rights.UPR_KONTRAHENCI_ZMIANA_PROWADZACEGO ) )
				getItem( IDMANAGERA ).setReadOnly( true );

			if( !hasRight( Const.Rights.UPR_KONTRAHENCI_ZMIANA_STATUSU ) )
				getItem( STATUS ).setReadOnly( true );

			if( !hasRight( Const.Rights.UPR_KONTRAHENCI_ZMIANA_UPRAWNIENI ) )
				getItem( IDGRUPAMANAGEROW ).setReadOnly( true );
		}

		// ukrycie pol aktualizacji adresow
		if( getMode() != Const.ActivityItemModes.EDIT )
		{
			getItem( AKTUALIZUJADRES ).setVisible( false );
			getItem( AKTUALIZUJADRESKOR ).setVisible( false );
		}

		if( getMode() == Const.ActivityItemModes.ADD )
		{
			// A new record opened from source table 24 starts with DODAJKONTAKT set to false.
			if( itemController.getSourceTableId() == Const.TableId.T_KONTAKTY )
				itemController.getMetadataItems().setValue( DODAJKONTAKT, Value.getValue( false, 3 ) );

			// The NIP-first setup needs all of these: NIP on the form, the preference on (default
			// true), and a NIP that is visible, editable and still empty. Only then does the field
			// get pick value 1 and doPick get told to open it first.
			if( fieldExists( NIP ) && getPref().getBoolean( PREF_NIP_NAJPIERW, true ) )
			{
				final MetadataItem nip = getItem( NIP );
				if( nip.getVisible() && !nip.getReadOnly() && nip.isEmpty() )
				{
					nip.setPick( (byte)1 );
					nipNajpierw = true;
				}
			}
		}
	}

	/**
	 * Runs the next automatic pick. It returns at once while a GUS request is pending and not
	 * cancelled; the response handlers call doPick again when they finish. On the first call after
	 * the NIP-first setup it opens the NIP chooser instead of following the base order. Otherwise,
	 * or once the flag is consumed, the base doPick runs.
	 */
	@Override
	protected void doPick()
	{
		if( gusRequest != null && !gusRequest.cancelled )
			return;
		
		if( nipNajpierw )
		{
			// Cleared before any check, so the NIP-first step is tried only once, even when the
			// NIP turns out to be filled or already picked.
			nipNajpierw = false;

			final MetadataItem nip = getItem( NIP );
			if( nip != null && nip.isEmpty() && !nip.getPicked() )
			{
				// The picked flag set here makes the check above fail for NIP from now on.
				nip.setPicked( true );
				showControl( NIP );

				// Posting to the decor view defers the chooser until queued UI-thread work, such
				// as layout after showControl, has run, so getControl can find the revealed
				// control. If it is still missing, the base doPick runs instead.
				getWindow().getDecorView().post( new Runnable()
				{
					@Override
					public void run()
					{
						DBControl c = getControl( NIP );
						if( c != null )
						{
							// autoPicking is raised only while doChooseValue runs and is reset in
							// finally, so an exception in the chooser cannot leave it set.
							autoPicking = true;
							try
							{
								doChooseValue( c );
							}
							finally
							{
								autoPicking = false;
							}
						}
						else
						{
							ActivityKontrahent.super.doPick();
						}
					}
				} );

				return;
			}
		}

		super.doPick();
	}

	/**
	 * Records whether the NIP's digits differ between the current and the new value. Reformatting
	 * alone, e.g. "1234567890" to "123-456-78-90", does not count as a change and triggers no
	 * lookup.
	 */
	@Override
	protected boolean onBeforeSetValue( final MetadataItem i, Value newValue )
	{
		if( i.is( NIP ) )
			nipZmieniony = !nipCyfry( i.getValue().asString() ).equals( nipCyfry( newValue.asString() ) );

		return super.onBeforeSetValue( i, newValue );
	}

	@Override
	protected void onAfterSetValue( MetadataItem i )
	{
		// The base handling runs first; the lookup starts afterwards, once the new value is in
		// place for getValueString to read.
		super.onAfterSetValue( i );

		if( i.is( NIP ) && nipZmieniony )
		{
			nipZmieniony = false;

			// Automatic lookups run only in modes 0 and 1 and only for exactly ten digits. With
			// fewer digits while the user is typing, nothing is sent and nothing is shown, since
			// pobierzZGus(false) is silent.
			if( Utils.in( getMode(), new int[]{ Const.ActivityItemModes.ADD, Const.ActivityItemModes.EDIT } ) && nipCyfry( getValueString( NIP ) ).length() == NIP_DLUGOSC )
				pobierzZGus( false );
		}
	}

	/**
	 * Keeps only the ASCII digits of a NIP, in order, e.g. "PL 123-456-78-90" gives "1234567890".
	 * null gives an empty string, so callers can compare and measure length without null checks.
	 */
	private static String nipCyfry( final String nip )
	{
		if( nip != null )
		{
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i < nip.length(); i++ )
			{
				char c = nip.charAt( i );
				if( c >= '0' && c <= '9' )
					sb.append( c );
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Sends a GUS request for the form's NIP. If the NIP is not ten digits, a menu call warns and
	 * shows the NIP control, while an automatic call does nothing. Otherwise the request carries
	 * the record id in mode 1 and -1 in other modes. It uses task id 47 so onResponse can
	 * recognise it, and it is stored with its origin flag before being executed.
	 */
	private void pobierzZGus( final boolean menuUzytkownika )
	{
		final String nip = nipCyfry( getValueString( NIP ) );
		if( nip.length() != NIP_DLUGOSC )
		{
			if( menuUzytkownika )
			{
				getApp().toastShort( "Najpierw wpisz poprawny NIP (10 cyfr)!" );
				showControl( NIP );
			}
		}
		else
		{
			final RequestGetGusData rq = new RequestGetGusData( nip, getMode() == Const.ActivityItemModes.EDIT ? getRecordId() : -1 );
			rq.setTaskId( 47 );
			rq.setCancellable( true );
			// Stored before execution so the reply can be matched by identity and doPick holds
			// back until it arrives; a newer request replaces an older one, whose reply is then
			// ignored.
			gusRequest = rq;
			gusZMenu = menuUzytkownika;
			executeRequest( rq );
		}
	}

	/**
	 * A field counts as a dictionary field when it has a non-empty dictionary; such fields hold an
	 * id and are compared and set by id rather than by text.
	 */
	private boolean isSlownikowe( MetadataItem i )
	{
		return !Utils.isEmpty( i.getDictionary() );
	}

	/**
	 * Parses a trimmed integer id and returns -1 for text that is not a number, e.g. " 42 " gives
	 * 42 and "abc" gives -1. zastosujDaneGus then skips any id of zero or less.
	 */
	private static int parseId( final String v )
	{
		int id = -1;
		try
		{
			id = Integer.parseInt( v.trim() );
		}
		catch( NumberFormatException e )
		{
		}
		return id;
	}

	/**
	 * Cuts a value to the field's maximum length and trims the cut result; a maxLen of zero or
	 * less means no limit. E.g. "AB CDE" with maxLen 3 gives "AB " and then "AB". A value within
	 * the limit is returned untouched, spaces included.
	 */
	private static String przytnij( final String v, final int maxLen )
	{
		// przyciecie wartosci do maksymalnej dlugosci pola
		return maxLen > 0 && v.length() > maxLen ? v.substring( 0, maxLen ).trim() : v;
	}

	/**
	 * Compares the GUS reply with the form and decides what to write. A pair is skipped when its
	 * key or value is empty, when the field is absent, hidden or read-only, or when it is the
	 * short name and already filled. A dictionary field is skipped for an id of zero or less, or
	 * for an id equal to the current one. A text field is skipped when the value, cut to the field
	 * length, equals the trimmed current text ignoring case. Everything else goes into wszystkie;
	 * empty fields also go into puste.
	 */
	private void zastosujDaneGus( final ResponseGetGusData rp )
	{
		final String nazwa = rp.getValue( PELNANAZWA );

		final ArrayList<Integer> wszystkie = new ArrayList<Integer>();
		final ArrayList<Integer> puste = new ArrayList<Integer>();
		final StringBuilder rozne = new StringBuilder();
		int ileRoznych = 0;

		for( int i = 0; i < rp.count(); i++ )
		{
			final String key = rp.getKey( i );
			final String value = rp.getValue( i );
			if( Utils.isEmpty( key ) || Utils.isEmpty( value ) || !fieldExists( key ) )
				continue;

			final MetadataItem item = getItem( key );
			if( !item.getVisible() || item.getReadOnly() || ( item.is( SKROTNAZWY ) && !item.isEmpty() ) )
				continue;

			boolean pusty = item.isEmpty();
			if( isSlownikowe( item ) )
			{
				final int id = parseId( value );
				if( id <= 0 || ( !pusty && getValueInteger( key ) == id ) )
					continue;
			}
			else
			{
				final String obecna = getValueString( key );
				// For text fields, emptiness is recomputed from the trimmed string, so a value of
				// only spaces counts as empty and is filled without asking.
				pusty = Utils.isEmpty( obecna == null ? null : obecna.trim() );
				if( !pusty && przytnij( value, item.getMaxLen() ).equalsIgnoreCase( obecna.trim() ) )
					continue;
			}

			wszystkie.add( i );
			// Only filled fields that differ are counted and named. E.g. four differing fields
			// give ileRoznych 4, the captions of the first three, and " ..." appended below.
			if( pusty )
				puste.add( i );
			else if( ++ileRoznych <= 3 )
				rozne.append( rozne.length() > 0 ? ", " : "" ).append( item.getCaption() );
		}

		// Three outcomes: with nothing to write, a toast says the form matches and picking
		// resumes; when only empty fields need filling, they are written at once without asking;
		// any differing filled field opens a yes/no question.
		if( wszystkie.isEmpty() )
		{
			getApp().toastShort( "Dane na formatce zgodne z GUS: " + nazwa );
			doPick();
		}
		else if( ileRoznych == 0 )
		{
			ustawDaneGus( rp, wszystkie, nazwa );
		}
		else
		{
			if( ileRoznych > 3 )
				rozne.append( " ..." );

			executeDialog( 4,
					getDialogQuestionArgs(
							"Zastąpić dane kontrahenta danymi z GUS?",
							"Inne wartości w GUS (" + ileRoznych + "): " + rozne.toString() + ".\nTak - zastąp, Nie - uzupełnij tylko puste pola.",
							new ParcelableOnClickListener()
							{
								@Override
								public void onClick( DialogInterface dialog, int which )
								{
									// The positive button writes every collected field. Any other
									// button writes only the empty ones, which may be none, in
									// which case ustawDaneGus reports the data as left unchanged.
									ustawDaneGus( rp, which == DialogInterface.BUTTON_POSITIVE ? wszystkie : puste, nazwa );
								}
							} ) );
		}
	}

	/**
	 * Writes the chosen reply entries by index. Dictionary fields get the parsed id together with
	 * the reply's display text; text fields get the value cut to the field length. The subtitle is
	 * refreshed because SKROTNAZWY may have been set, a toast reports the outcome, and doPick
	 * resumes automatic picking.
	 */
	private void ustawDaneGus( final ResponseGetGusData rp, final ArrayList<Integer> indeksy, final String nazwa )
	{
		for( int i : indeksy )
		{
			final String key = rp.getKey( i );
			final MetadataItem item = getItem( key );
			if( isSlownikowe( item ) )
				setValueIntegerAndRefresh( key, parseId( rp.getValue( i ) ), rp.getDisplay( i ) );
			else
				setValueString( key, przytnij( rp.getValue( i ), item.getMaxLen() ) );
		}

		// Only a non-empty subtitle is pushed to the action bar, so an empty short name leaves the
		// current subtitle as it is.
		if( !Utils.isEmpty( getSubtitle() ) )
			getActionBar().setSubtitle( getSubtitle() );

		if( indeksy.isEmpty() )
			getApp().toastShort( "Pozostawiono dane kontrahenta bez zmian" );
		else
			getApp().toastLong( "Pobrano dane z GUS: " + nazwa );

		doPick();
	}

	/**
	 * Handles context action clicks. The base class gets the first chance and wins when it returns
	 * true. Each case here returns true to mark the click handled, and an id not listed returns
	 * false. List screens opened with startListActivity pass menu as the start id, which
	 * onGetListFilterValues later uses to tell apart actions that share one list.
	 */
	@Override
	public boolean onExtrasClick( final int menu, final int itemTag )
	{
		if( super.onExtrasClick( menu, itemTag ) )
			return true;

		switch( menu )
		{
			case 105:
			{
				if( !zadzwon( getValueString( KIERUNEK ), getValueString( TELEFON1 ), getValueString( TELEFON2 ), getValueString( TELEFONKOMORKOWY ) ) )
					getApp().toastShort( "Brak lub nieprawidłowe numery telefonów!" );

				return true;
			}

			case 106:
			{
				if( !wyslijSms( new PhoneNumbers( getValueString( KIERUNEK ), getValueString( TELEFONKOMORKOWY ),
						"", true ), "" ) )
					getApp().toastShort( "Brak lub nieprawidłowy numer telefu komórkowego!" );

				return true;
			}

			case 110:
			case 111:
			{
				wybierzAdres( menu );
				return true;
			}

			case MENU_GUS:
			{
				// The GUS action needs a NIP field on the form. When one is present, the lookup
				// runs as a menu call, so a bad NIP is reported and most errors go through
				// processResponseError.
				if( !fieldExists( NIP ) )
					getApp().toastShort( "Brak pola NIP na formatce!" );
				else
					pobierzZGus( true );

				return true;
			}

			case 177:
			{
				dodajTowarKontrahenta( getRecordId(), -1, 0 );
				return true;
			}

			// towary kontrahenta

			case 176:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_KONTRAHENTTOWARY, 3 ), 0, true, menu );
				return true;
			}

			// dodaj miejsce instalacji

			case 159:
			{
				dodajMiejsceInstalacji( getRecordId(), getValueString( PELNANAZWA ), 0 );
				return true;
			}

			// miejsca instalacji

			case 158:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_MIEJSCAINSTALACJI, 3 ), 0, true, menu );
				return true;
			}

			// dodaj przeglad

			case 157:
			{
				dodajPrzeglad( -1, -1, 0, 0 );
				return true;
			}

			// przeglady

			case 156:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_PRZEGLADY, 3 ), 0, true, menu );
				return true;
			}

			// instalacje

			case 154:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_INSTALACJE, 3 ), 0, true, menu );
				return true;
			}

			// dodaj instalacje

			case 155:
			{
				dodajInstalacje( getRecordId(), -1, 0 );
				return true;
			}

			// urzadzenia

			case 152:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_URZADZENIA, 3 ), 0, true, menu );
				return true;
			}

			// dodaj urzadzenie

			case 153:
			{
				dodajUrzadzenie( getRecordId(), -1, -1, 0 );
				return true;
			}

			// dodaj do projektu

			case 147:
			{
				dodajKontrahentaProjektu( -1, getRecordId(), 0 );
				return true;
			}

			// dodaj projekt

			case 134:
			{
				dodajProjekt( getRecordId(), -1, 0 );
				return true;
			}

			// projekty

			case 135:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_INWESTYCJA, 3 ), 0, true, menu );
				return true;
			}

			// rezerwacje

			case 125:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_ZASOBYREZERWACJE, 3 ), 0, true, menu );
				return true;
			}

			// dodaj rezerwacje

			case 126:
			{
				dodajRezerwacje( getRecordId(), -1, -1, -1, 1 );
				return true;
			}

			// faktury

			case 127:
			// Both invoice actions open the same list; onGetListFilterValues passes startId == 128
			// into the rozliczenie filter, which is what sets the two apart.
			case 128:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_FAKHEAD, 3 ), 0, true, menu );
				return true;
			}

			// platnosci

			case 129:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_FAKWPLATY, 3 ), 0, true, menu );
				return true;
			}

			// pozycje faktur

			case 130:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_FAKDETAIL, 3 ), 0, true, menu );
				return true;
			}

			// dodaj zamowienie

			case 131:
			{
				// Adding an order first opens a chooser for IDADRESATA with start id 131; onChoose
				// or onCancelChoose then creates the order with or without the chosen value.
				startChooseActivity( Const.TableId.T_KONTAKTY, -1, IDADRESATA, Const.TableId.T_ZAMHEAD, -1, false, menu );
				return true;
			}

			case 132:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_ZAMHEAD, 3 ), 0, true, menu );
				return true;
			}

			case 133:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_ZAMDETAIL, 3 ), 0, true, menu );
				return true;
			}

			case 109:
			{
				dodajZadanie( "", "", getRecordId(), -1, -1, -1, 1 );
				return true;
			}

			// zadania kontrahenta

			case 113:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_ZADANIA, 3 ), 0, true, menu );
				return true;
			}

			// wysylka maila

			case 107:
			{
				// E-mail and correspondence open the same chooser. The start id, 107 or 108, later
				// selects the branch in onChoose and onCancelChoose, and decides whether
				// onGetListFilterValues adds the e-mail filter.
				startChooseActivity( Const.TableId.T_KONTAKTY, -1, IDADRESATA, Const.TableId.T_KORESPONDENCJADZIENNIK_OK, -1, false, menu );
				return true;
			}

			// dodaj korespondencje

			case 108:
			{
				startChooseActivity( Const.TableId.T_KONTAKTY, -1, IDADRESATA, Const.TableId.T_KORESPONDENCJADZIENNIK_OK, -1, false, menu );
				return true;
			}

			// lista korespondencji

			case 112:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_KORESPONDENCJADZIENNIK_OK, 3 ), 0, true, menu );
				return true;
			}

			// dodaj wiadomosc wewnetrzna

			case 116:
			{
				// The message is addressed to the IDMANAGERA value and linked to this record by
				// table id and record id.
				dodajWiadomosc( "", "", new Integer[]{ getValueInteger( IDMANAGERA ) }, getTableId(), getRecordId(), 0 );
				return true;
			}

			// lista wiadomosci wewnetznych

			case 115:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_WIADOMOSCHEAD_OK, 3 ), 0, true, menu );
				return true;
			}

			// pokaz zalaczniki powiazane

			case 114:
			{
				// jesli uzytkownik ma uprawnienie do wglądu w
				// wszystkie załączniki ... to pokazuje
				// okno wyboru rodzaju załączników ... jesli nie to mu prezentujemy tylko zalaczniki dla tego kontrahenta

				if( hasRight( Const.Rights.UPR_ADMINISTRACJA_WSZYSTKIE_ZALACZNIKI_RZ ) )
				{
					wybierzBazeZalacznikow();
				}
				else
				{
					// Value 25 makes onGetListFilterValues add the idkontrahentatylko filter to
					// the attachment list.
					activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_KONTRAHENT );
					zalaczniki();
				}
				return true;
			}

			// dodaj zalacznik

			case 117:
			{
				final Runnable action = new Runnable()
				{
					@Override
					public void run()
					{
						dodajZalacznik( getTableId(), getRecordId(), 0 );
					}
				};

				// The action is handed to getNewRecordId instead of being run here. getRecordId is
				// read inside the Runnable, so it sees the id at the time the action runs rather
				// than at click time.
				getNewRecordId( action );

				return true;
			}

			// dodaj osobe kontaktowa

			case 118:
			{
				final Runnable action = new Runnable()
				{
					@Override
					public void run()
					{
						dodajKontakt( "", getValueString( EMAIL ), getRecordId(), 1 );
					}
				};

				// Same deferral as for attachments; the new contact is prefilled with the form's
				// EMAIL value.
				getNewRecordId( action );

				return true;
			}

			// osoby kontaktowe

			case 119:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_KONTAKTY, 3 ), 0, true, menu );
				return true;
			}

			// pokaz oddzialy kontrahenta

			case 151:
			{
				// Branches and related contractors open the same list; onGetListFilterValues
				// filters by IDCENTRALI for start id 151 and by IDPOWIAZANEGO for start id 187.
				startListActivity( Action.getEmpty( Const.TableId.T_KONTRAHENT, 3 ), 0, true, menu );
				return true;
			}

			// pokaz powiazanych kontrahentow

			case 187:
			{
				startListActivity( Action.getEmpty( Const.TableId.T_KONTRAHENT, 3 ), 0, true, menu );
				return true;
			}
		}

		return false;
	}

	/**
	 * Lets a user with the all-attachments right choose which attachments to list. Options that
	 * depend on a licence are added only when it is present, so their positions shift from user to
	 * user. The listener therefore maps choices by label, except position 0, which stores 0 and
	 * adds no narrowing filter. The chosen value goes into ZALACZNIKI_TABLEID before zalaczniki()
	 * opens the list that reads it.
	 */
	private void wybierzBazeZalacznikow()
	{
		ArrayList<String> v = new ArrayList<String>();
		v.add( "wszystkie" );
		v.add( "do kontrahenta" );
		v.add( "do osób kontaktowych" );
		v.add( "do zadań" );
		v.add( "do korespondencji" );
		if( getSession().hasLicence( 13 ) )
			v.add( "do rezerwacji" );
		if( getSession().hasLicence( 14 ) )
			v.add( "do zamówień" );
		if( getSession().hasLicence( 12 ) )
			v.add( "do projektów" );
		if( getSession().hasLicence( 16 ) )
		{
			v.add( "do instalacji" );
			v.add( "do urządzeń" );
		}

		final String[] values = v.toArray( new String[v.size()] );
		executeDialog( 12,
				getDialogInputChooseArgs( "Wybierz bazę załączników", values, 0, new ParcelableOnClickListener()
				{
					@Override
					public void onSetValue( DialogInterface dialog, Object value, int which )
					{
						if( which == 0 )
						{
							activityVars().putInt( "ZALACZNIKI_TABLEID", 0 );
						}
						else
						{
							String name = (String)value;
							// Labels must equal the strings added above exactly; a label with no
							// match leaves the previous ZALACZNIKI_TABLEID in place.
							if( name.equals( "do kontrahenta" ) )
								activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_KONTRAHENT );
							if( name.equals( "do osób kontaktowych" ) )
								activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_KONTAKTY );
							if( name.equals( "do zadań" ) )
								activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_ZADANIA );
							if( name.equals( "do korespondencji" ) )
								activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_KORESPONDENCJA );
							if( name.equals( "do rezerwacji" ) )
								activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_ZASOBYREZERWACJE );
							if( name.equals( "do zamówień" ) )
								activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_ZAMHEAD );
							if( name.equals( "do projektów" ) )
								activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_INWESTYCJA );
							if( name.equals( "do instalacji" ) )
								activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_INSTALACJE );
							if( name.equals( "do urządzeń" ) )
								activityVars().putInt( "ZALACZNIKI_TABLEID", Const.TableId.T_URZADZENIA );
						}
						
						zalaczniki();
					}
				} ) );
	}

	/**
	 * Opens the attachment list with start id -1, so its extra filter is chosen only by
	 * ZALACZNIKI_TABLEID, not by a menu id.
	 */
	private void zalaczniki()
	{
		startListActivity( Action.getEmpty( Const.TableId.T_ZALACZNIKI, 3 ), 0, true, -1, Const.TableId.T_KONTRAHENT );
	}

	/**
	 * Supplies the starting filters for lists opened from this form. Nearly every branch clears
	 * the ARC filter and adds an idkontrahenta filter set to the record id and labelled with the
	 * full name; the branches differ in what else they clear or add. Mode -2 with IDADRESATA is
	 * the chooser opened for e-mail, correspondence and orders. Table and mode pairs not listed go
	 * to the base class.
	 */
	@Override
	protected FilterValues onGetListFilterValues( int tableId, int mode, String findFieldId, FilterValues filterValues,
			Intent data, int startId )
	{
		if( mode == Const.ActivityListModes.CHOOSE && findFieldId.equals( IDADRESATA ) )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );

			// Only the e-mail chooser, start id 107, adds the emailspecial filter with "@"; the
			// correspondence and order choosers get no such filter.
			if( startId == 107 )
				filterValues.getItems().add( new FilterValue( "emailspecial", 0, Value.getValue( "@", 1 ), "@", true, false ) );
		}
		else if( tableId == Const.TableId.T_KONTRAHENT && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );

			if( startId == 151 )
				filterValues.getItems().add( new FilterValue( IDCENTRALI, 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );

			if( startId == 187 )
				filterValues.getItems().add( new FilterValue( IDPOWIAZANEGO, 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_KONTAKTY && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_KORESPONDENCJADZIENNIK_OK && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_ZADANIA && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_ZAMHEAD && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_ZASOBYREZERWACJE && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_INWESTYCJA && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_INSTALACJE && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_URZADZENIA && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC, "widocznoscspecial" );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_PRZEGLADY && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC, "rodzajserwisu" );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_MIEJSCAINSTALACJI && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_FAKHEAD && mode == Const.ActivityListModes.LIST )
		{
			// The table 4 and table 3 lists reset filters with an empty key instead of ARC and add
			// fixed filters for idtypu 2 and anulowany false. For table 4 the rozliczenie filter
			// is always added, with startId == 128 as its fifth argument, so the overdue-invoice
			// action differs from the plain list only there.
			filterValues.clear( "" );
			filterValues.getItems().add( new FilterValue( "idtypu", 1, Value.getValue( 2, 2 ), "Sprzedaż", true, false ) );
			filterValues.getItems().add( new FilterValue( "anulowany", 1, Value.getValue( false, 3 ), "nie", true, false ) );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
			filterValues.getItems().add( new FilterValue( "rozliczenie", 1, Value.getValue( 2, 2 ), "Przeterminowane", startId == 128, false ) );
		}
		else if( tableId == Const.TableId.T_FAKDETAIL && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( "" );
			filterValues.getItems().add( new FilterValue( "idtypu", 1, Value.getValue( 2, 2 ), "Sprzedaż", true, false ) );
			filterValues.getItems().add( new FilterValue( "anulowany", 1, Value.getValue( false, 3 ), "nie", true, false ) );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_FAKWPLATY && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( "" );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_ZAMDETAIL && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else if( tableId == Const.TableId.T_WIADOMOSCHEAD_OK && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( ARC );
			filterValues.getItems().add( new FilterValue( "idobiektu", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
			// Messages are matched by object id and table id rather than by idkontrahenta, with
			// the table filter labelled "Kontrahent".
			filterValues.getItems().add( new FilterValue( "idtabeli", 1, Value.getValue( getTableId(), 2 ), "Kontrahent", true, true ) );
		}
		else if( tableId == Const.TableId.T_ZALACZNIKI && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear();
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );

			// Reads the choice stored before the list was opened. A value of 0, or any value not
			// listed, adds no extra filter, so only the idkontrahenta filter applies.
			switch( activityVars().getInt( "ZALACZNIKI_TABLEID" ) )
			{
				case Const.TableId.T_KONTAKTY:
					filterValues.getItems().add( new FilterValue( "idkontaktutylko", 1, Value.getValue( true, 3 ), "tak", true, false ) );
					break;
					
				case Const.TableId.T_ZASOBYREZERWACJE:
					filterValues.getItems().add( new FilterValue( "idrezerwacjitylko", 1, Value.getValue( true, 3 ), "tak", true, false ) );
					break;

				case Const.TableId.T_ZAMHEAD:
					filterValues.getItems().add( new FilterValue( "idzamowieniatylko", 1, Value.getValue( true, 3 ), "tak", true, false ) );
					break;

				case Const.TableId.T_ZADANIA:
					filterValues.getItems().add( new FilterValue( "idzadaniatylko", 1, Value.getValue( true, 3 ), "tak", true, false ) );
					break;

				case Const.TableId.T_KORESPONDENCJA:
					filterValues.getItems().add( new FilterValue( "idkorespondencjitylko", 1, Value.getValue( true, 3 ), "tak", true, false ) );
					break;

				case Const.TableId.T_INWESTYCJA:
					filterValues.getItems().add( new FilterValue( "idinwestycjitylko", 1, Value.getValue( true, 3 ), "tak", true, false ) );
					break;
					
				case Const.TableId.T_KONTRAHENT:
					filterValues.getItems().add( new FilterValue( "idkontrahentatylko", 1, Value.getValue( true, 3 ), "tak", true, true ) );
					break;

				case Const.TableId.T_INSTALACJE:
					filterValues.getItems().add( new FilterValue( "idinstalacjitylko", 1, Value.getValue( true, 3 ), "tak", true, false ) );
					break;
					
				case Const.TableId.T_URZADZENIA:
					filterValues.getItems().add( new FilterValue( "idurzadzeniatylko", 1, Value.getValue( true, 3 ), "tak", true, false ) );
					break;
			}
		}
		else if( tableId == Const.TableId.T_KONTRAHENTTOWARY && mode == Const.ActivityListModes.LIST )
		{
			filterValues.clear( "" );
			filterValues.getItems().add( new FilterValue( "idkontrahenta", 1, Value.getValue( getRecordId(), 2 ), getValueString( PELNANAZWA ), true, true ) );
		}
		else
		{
			filterValues = super.onGetListFilterValues( tableId, mode, findFieldId, filterValues, data, startId );
		}

		return filterValues;
	}

	/**
	 * Returns JSON default values for an item added from one of the opened lists, chosen by table
	 * id. Most tables get the record id as idkontrahenta, e.g. {"idkontrahenta":123}. Attachments
	 * get record id, table id, type 0 and base, but only outside mode 2. Messages get object id
	 * and table id. Other tables, and attachments in mode 2, fall through to the base class.
	 */
	@Override
	protected String onGetListAddItemValues( int tableId ) throws JSONException
	{
		return tableId == Const.TableId.T_ZAMHEAD
				? new JSONObject().put( "idkontrahenta", getRecordId() ).toString()
				: tableId == Const.TableId.T_KORESPONDENCJADZIENNIK_OK
						? new JSONObject().put( "idkontrahenta", getRecordId() ).toString()
						: tableId == Const.TableId.T_ZADANIA
								? new JSONObject().put( "idkontrahenta", getRecordId() ).toString()
								: tableId == Const.TableId.T_ZASOBYREZERWACJE
										? new JSONObject().put( "idkontrahenta", getRecordId() ).toString()
										: tableId == Const.TableId.T_KONTAKTY
												? new JSONObject().put( "idkontrahenta", getRecordId() ).toString()
												: tableId == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW
														? new JSONObject().put( "idrekordu", getRecordId() ).put( "idtabeli", getTableId() ).put( "typzalacznika", 0 ).put( "baza", getTableId() ).toString()
														: tableId == Const.TableId.T_WIADOMOSCHEAD_OK
																? new JSONObject().put( "idobiektu", getRecordId() ).put( "idtabeli", getTableId() ).toString()
																: tableId == Const.TableId.T_KONTRAHENTTOWARY
																		? new JSONObject().put( "idkontrahenta", getRecordId() ).toString()
																		: super.onGetListAddItemValues( tableId );
	}

	/**
	 * Picks the address to use for menu 110 or 111. The main and correspondence addresses are each
	 * formatted only when Utils.isAdresEmpty says they are not empty. With neither, a toast is
	 * shown; with one, that one is used; with two equal ones, the main one; with two different
	 * ones, a chooser whose position 0 or 1 selects the address.
	 */
	private void wybierzAdres( final int menu )
	{
		String adres0 = null;
		if( !Utils.isAdresEmpty( getValueString( ADRES ),
				getValueString( ADRESDOM ),
				getValueString( ADRESMIESZKANIE ),
				getValueString( KODPOCZTOWY ),
				getDisplayValue( IDMIASTO ) ) )

			adres0 = Utils.formatAdres( getValueString( ADRES ),
					getValueString( ADRESDOM ),
					getValueString( ADRESMIESZKANIE ),
					getValueString( KODPOCZTOWY ),
					getDisplayValue( IDMIASTO ) );

		String adres1 = null;
		if( !Utils.isAdresEmpty( getValueString( ADRESKOR ),
				getValueString( ADRESDOMKOR ),
				getValueString( ADRESMIESZKANIEKOR ),
				getValueString( KODPOCZTOWYKOR ),
				getDisplayValue( IDMIASTOKOR ) ) )

			adres1 = Utils.formatAdres( getValueString( ADRESKOR ),
					getValueString( ADRESDOMKOR ),
					getValueString( ADRESMIESZKANIEKOR ),
					getValueString( KODPOCZTOWYKOR ),
					getDisplayValue( IDMIASTOKOR ) );

		if( Utils.isEmpty( adres0 ) && Utils.isEmpty( adres1 ) )
			getApp().toastShort( "Brak lub niekompletny adres!" );

		if( !Utils.isEmpty( adres0 ) && Utils.isEmpty( adres1 ) )
			wybierzAdres( menu, 0 );

		if( Utils.isEmpty( adres0 ) && !Utils.isEmpty( adres1 ) )
			wybierzAdres( menu, 1 );

		if( !Utils.isEmpty( adres0 ) && !Utils.isEmpty( adres1 ) )
		{
			if( adres0.equals( adres1 ) )
				wybierzAdres( menu, 0 );
			else
			{
				// The main address is listed first, so the returned position matches the adresNum
				// values used by the two-argument overload.
				executeDialog( 12,
						getDialogInputChooseArgs(
								"Wybierz adres",
								new String[]{ adres0, adres1 },
								-1,
								new ParcelableOnClickListener()
								{
									@Override
									public void onSetValue( DialogInterface dialog, Object value, int which )
									{
										super.onSetValue( dialog, value, which );

										wybierzAdres( menu, which );
									}
								}
								) );
			}
		}
	}

	/**
	 * Reads the five parts of address 0 (main) or 1 (correspondence), then opens the map for menu
	 * 110 or directions for menu 111. Any other adresNum shows a toast and returns; any other menu
	 * value does nothing.
	 */
	private void wybierzAdres( final int menu, final int adresNum )
	{
		String adres;
		String adresDom;
		String adresMieszkanie;
		String kodPocztowy;
		String miasto;

		switch( adresNum )
		{
			// adres podstawowy

			case 0:
			{
				adres = getValueString( ADRES );
				adresDom = getValueString( ADRESDOM );
				adresMieszkanie = getValueString( ADRESMIESZKANIE );
				kodPocztowy = getValueString( KODPOCZTOWY );
				miasto = getDisplayValue( IDMIASTO );
				break;
			}

			// adres korespondencyjny

			case 1:
			{
				adres = getValueString( ADRESKOR );
				adresDom = getValueString( ADRESDOMKOR );
				adresMieszkanie = getValueString( ADRESMIESZKANIEKOR );
				kodPocztowy = getValueString( KODPOCZTOWYKOR );
				miasto = getDisplayValue( IDMIASTOKOR );
				break;
			}

			default:
			{
				getApp().toastShort( "Brak lub nieprawidłowy adres" );
				return;
			}
		}

		switch( menu )
		{
			case 110:
			{
				naMapie( adres, adresDom, adresMieszkanie, kodPocztowy, miasto );
				break;
			}

			case 111:
			{
				pokazDojazd( adres, adresDom, adresMieszkanie, kodPocztowy, miasto );
				break;
			}
		}
	}

	/**
	 * After the base handling, a choice made for IDADRESATA continues the action that opened the
	 * chooser, identified by start id. 107 first fetches idadresuemail for the chosen position
	 * with task 9, which onResponse finishes. 108 adds correspondence and 131 adds an order, both
	 * with the chosen position.
	 */
	@Override
	protected void onChoose( final String key, int position, ArrayList<Integer> values, int startActivityMode,
			int startId )
	{
		super.onChoose( key, position, values, startActivityMode, startId );

		if( key.equals( IDADRESATA ) )
		{
			switch( startId )
			{
				case 107:
				{
					final RequestGetFields rq = new RequestGetFields( Const.TableId.T_KONTAKTY, position );
					rq.add( "idadresuemail" );
					rq.setTaskId( Const.Tasks.POBIERZ_EMAIL_GLOWNY );
					rq.setCancellable( true );
					executeRequest( rq );
					break;
				}

				case 108:
				{
					dodajKorespondencje( -1, 0, "", "", getRecordId(), position, -1, -1, -1, 0, -1, -1, -1,
							1 );
					break;
				}

				case 131:
				{
					dodajZamowienie( getRecordId(), position, -1, 1 );
					break;
				}
			}
		}
	}

	/**
	 * Cancelling the chooser still carries out the action, just without a chosen value: -1 or null
	 * is passed where onChoose would pass it.
	 */
	@Override
	protected void onCancelChoose( String key, int startActivityMode, int startId )
	{
		if( key.equals( IDADRESATA ) )
		{
			switch( startId )
			{
				case 107:
				{
					wyslijEmail( "", "", null, null, -1, 0, -1, -1, -1, -1, null, 1 );
					break;
				}

				case 108:
				{
					dodajKorespondencje( -1, 0, "", "", getRecordId(), -1, -1, -1, -1, 0, -1, -1, -1, 1 );
					break;
				}

				case 131:
				{
					dodajZamowienie( getRecordId(), -1, -1, 1 );
					break;
				}
			}
		}
	}

	/**
	 * The base class sees each response first; only unprocessed ones are handled here, and each
	 * recognised task marks its response processed.
	 */
	@Override
	public void onResponse( Response response )
	{
		super.onResponse( response );

		if( !response.isProcessed() )
		{
			if( response.getRequest().getTaskId() == Const.Tasks.POBIERZ_EMAIL_GLOWNY )
			{
				if( response.isOK() )
				{
					final ResponseGetFields rp = (ResponseGetFields)response;

					// -1 is used when the reply has no idadresuemail row; the e-mail dialog opens
					// anyway.
					final int idadresuemail = rp.getDataSet().getValueInteger( "key", "idadresuemail", "value", -1 );

					wyslijEmail( "", "", new int[]{ idadresuemail }, null, -1, 0, -1, -1, -1, -1,
							null, 1 );
				}
				else
					processResponseError( response );

				response.setProcessed( true );
			}

			if( response.getRequest().getTaskId() == 47 )
			{
				// Marked processed before the identity check, so a superseded GUS reply is also
				// marked handled.
				response.setProcessed( true );

				if( response.getRequest() == gusRequest )
				{
					gusRequest = null;

					// On failure, picking resumes with a toast for validation errors and for
					// automatic lookups. Only a menu lookup that fails in another way goes to
					// processResponseError, and it does not call doPick.
					if( response.isOK() )
					{
						zastosujDaneGus( (ResponseGetGusData)response );
					}
					else if( response.getErrorCode() == ERROR_WALIDACJI )
					{
						getApp().toastLong( "Nie pobrano danych z GUS: " + response.getErrorMessage() );
						doPick();
					}
					else if( !gusZMenu )
					{
						getApp().toastLong( "Nie pobrano danych z GUS: " + response.getErrorMessage() );
						doPick();
					}
					else
					{
						processResponseError( response );
					}
				}
			}
		}
	}

	/**
	 * The short name serves as the subtitle; ustawDaneGus pushes it to the action bar after a GUS
	 * fill.
	 */
	@Override
	protected String getSubtitle()
	{
		return getValueString( SKROTNAZWY );
	}

	@Override
	protected String getRecentDetails()
	{
		return getDisplayText( MIASTO );
	}
}
