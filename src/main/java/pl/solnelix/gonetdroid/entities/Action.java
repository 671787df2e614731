/*
 * Describes one menu action (id, caption, icon, action type, target table and optional category)
 * and carries it between Android components as a Parcelable. Instances come from the full
 * constructor, from the current row of a DataSet, from a Parcel, or from getEmpty, which fills a
 * missing caption from getEmptyCaption and a missing icon from IcoHelper. Fields are set only
 * during construction and are then read through getters. writeToParcel and readFromParcel must
 * keep the same field order, or parcelled actions come back with shifted values.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.IcoHelper;

public class Action implements Parcelable {

   private int id;
   private String caption;
   /**
    * Icon identifier; getEmpty treats any value of zero or below as no icon and asks IcoHelper for
    * one.
    */
   private int ico;
   /**
    * Matched against the Const.ActionTypes constants in getEmptyCaption; category entries built by
    * Actions.byCategory carry -1 here.
    */
   private int actionType;
   /**
    * Actions.byCategory treats any value of zero or below as uncategorized; getEmpty always sets
    * -1.
    */
   private int categoryId;
   /**
    * Together with actionType, selects the default caption in getEmptyCaption and the default icon
    * in IcoHelper.
    */
   private int tableId;
   /**
    * Becomes the caption of the grouped entry in Actions.byCategory and is the sort key for
    * Actions.sort(3).
    */
   private String categoryCaption;
   private int categoryIco;

   /**
    * Stores every argument as given, without checks; the parameter order is also the order used in
    * writeToParcel.
    */
   public Action(int id, String caption, int ico, int actionType, int categoryId, int tableId, String categoryCaption, int categoryIco) {
      this.id = id;
      this.caption = caption;
      this.ico = ico;
      this.actionType = actionType;
      this.categoryId = categoryId;
      this.tableId = tableId;
      this.categoryCaption = categoryCaption;
      this.categoryIco = categoryIco;
   }

   /**
    * Builds an uncategorized action, filling in defaults only where the caller left gaps: for
    * example getEmpty(t, a, "Open", 0, 5) keeps "Open" and id 5 but takes the icon from
    * IcoHelper.getIco(t, a).
    */
   public static Action getEmpty(int tableId, int actionType, String caption, int ico, int id) {
      // The caller's caption wins; it is replaced by the table- and type-specific default only
      // when Utils.isEmpty reports it empty.
      if (Utils.isEmpty(caption)) {
         caption = getEmptyCaption(tableId, actionType);
      }
      // Zero and negative icons both count as missing, so the short overload's 0 always triggers
      // the IcoHelper lookup.
      if (ico <= 0) {
         ico = IcoHelper.getIco(tableId, actionType);
      }
      // Category id -1 keeps the action as its own entry in Actions.byCategory(-1); the empty
      // category caption gives Actions.sort(3) a non-null string to compare.
      return new Action(id, caption, ico, actionType, -1, tableId, "", -1);
   }

   /**
    * Shortcut with empty caption, icon 0 and id -1, so both caption and icon always come from the
    * defaults.
    */
   public static Action getEmpty(int tableId, int actionType) {
      return getEmpty(tableId, actionType, "", 0, -1);
   }

   /**
    * Picks a Polish caption in two steps: the outer switch chooses the action type, the inner
    * switch chooses the table, and each level has its own default, so every input yields a
    * caption.
    */
   public static String getEmptyCaption(int tableId, int actionType) {
      String caption = "";

      // Case labels must be distinct compile-time constants, so two Const values that became equal
      // within one switch would stop compilation.
      switch (actionType) {
         // LIST captions name the whole register of a table.
         case Const.ActionTypes.LIST:
            switch (tableId) {
               case Const.TableId.T_DOKUMENTY: caption = "Dokumenty"; break;
               case Const.TableId.T_FAKDETAIL: caption = "Pozycje faktur"; break;
               case Const.TableId.T_FAKHEAD: caption = "Faktury"; break;
               case Const.TableId.T_FAKWPLATY: caption = "Wpłaty"; break;
               case Const.TableId.T_GRUPYADRESATOW: caption = "Osoby kontaktowe projektu"; break;
               case Const.TableId.T_GRUPYINWESTYCJI: caption = "Kontrahenci projektu"; break;
               case Const.TableId.T_INWESTYCJA: caption = "Projekty"; break;
               case Const.TableId.T_INWESTYCJAETAP: caption = "Etapy projektowe"; break;
               case Const.TableId.T_KONTAKTY: caption = "Kontakty"; break;
               case Const.TableId.T_KONTRAHENT: caption = "Kontrahenci"; break;
               // Paired labels fall through, so both tables share one caption; the same pairs
               // repeat under every action type.
               case Const.TableId.T_KORESPONDENCJA:
               case Const.TableId.T_KORESPONDENCJADZIENNIK_OK: caption = "Korespondencja"; break;
               case Const.TableId.T_NOTATKI: caption = "Notatki"; break;
               case Const.TableId.T_OPERATOR: caption = "Operatorzy"; break;
               case Const.TableId.T_POCZTAHEAD: caption = "Poczta e-mail"; break;
               case Const.TableId.T_TOWARY: caption = "Towary"; break;
               case Const.TableId.T_WIADOMOSCBODY:
               case Const.TableId.T_WIADOMOSCHEAD_OK: caption = "Wiadomości"; break;
               case Const.TableId.T_ZADANIA: caption = "Zadania"; break;
               case Const.TableId.T_ZALACZNIKI: caption = "Załączniki"; break;
               case Const.TableId.T_ZAMDETAIL: caption = "Pozycje zamówień"; break;
               case Const.TableId.T_ZAMHEAD: caption = "Zamówienia/oferty"; break;
               case Const.TableId.T_ZASOBY: caption = "Zasoby"; break;
               case Const.TableId.T_ZASOBYREZERWACJE: caption = "Rezerwacje zasobów"; break;
               case Const.TableId.T_URZADZENIA: caption = "Urządzenia"; break;
               case Const.TableId.T_INSTALACJE: caption = "Instalacje"; break;
               case Const.TableId.T_URZADZENIADANE: caption = "Urządzenia"; break;
               case Const.TableId.T_PRZEGLADY: caption = "Przeglądy"; break;
               case Const.TableId.T_KONTRAHENCIINSTALACJE: caption = "Kontrahenci instalacji"; break;
               case Const.TableId.T_MIEJSCAINSTALACJI: caption = "Miejsca instalacji"; break;
               case Const.TableId.T_OPERATORZYPOWIAZANI: caption = "Operatorzy powiązani"; break;
               case Const.TableId.T_WYDRUKI: caption = "Wydruki"; break;
               case Const.TableId.T_ZWZADANIA: caption = "Zadania wsadowe"; break;
               case Const.TableId.T_ZASOBYREZERWACJEDETAIL: caption = "Pozycje rezerwacji zasobów"; break;
               case Const.TableId.T_MAGHEAD: caption = "Dokumenty magazynowe"; break;
               case Const.TableId.T_MAGDETAIL: caption = "Pozycje dokumentów magazynowych"; break;
               case Const.TableId.T_WALUTY: caption = "Waluty"; break;
               case Const.TableId.T_KURSY: caption = "Kursy"; break;
               case Const.TableId.T_KURSYWALUT: caption = "Kursu walut"; break;
               case Const.TableId.T_KOLORY: caption = "Kolory"; break;
               case Const.TableId.T_ZAMDETAILDOST: caption = "Realizacja pozycji zam."; break;
               case Const.TableId.T_ADRESYEMAIL: caption = "Adresy e-mail"; break;
               case Const.TableId.T_INWESTYCJATOWARY: caption = "Produkty projektu"; break;
               case Const.TableId.T_TOWARYPOWIAZANE: caption = "Towary powiązane"; break;
               case Const.TableId.T_KONTRAHENTTOWARY: caption = "Towary powiązane"; break;
               case Const.TableId.T_PLANY: caption = "Plany i prowizje"; break;
               case Const.TableId.T_PLANY_WAGI: caption = "Warunki / mnożniki dodatkowe"; break;
               case Const.TableId.T_PLANY_POZYCJE: caption = "Pozycje realizacji planu"; break;
               case Const.TableId.T_PLANY_KONTRAHENCI: caption = "Kontrahenci planu"; break;
               case Const.TableId.T_PLANY_TOWARY: caption = "Towary planu"; break;
               case Const.TableId.T_ZADANIAPRACE: caption = "Prace"; break;
               case Const.TableId.T_ZADANIATOWARY: caption = "Towary powiązane"; break;
               // Any table without a LIST case lands here, including T_POCZTAKONF, which has cases
               // only under ADD, EDIT and VIEW.
               default: caption = "Rejestr";
            }
            break;
         // COPY has no captions of its own and reuses the ADD texts, falling back to "Dodaj".
         case Const.ActionTypes.ADD:
         case Const.ActionTypes.COPY:
            switch (tableId) {
               case Const.TableId.T_DOKUMENTY: caption = "Dodaj dokument"; break;
               case Const.TableId.T_FAKDETAIL: caption = "Dodaj pozycję dok. handlowego"; break;
               case Const.TableId.T_FAKHEAD: caption = "Dodaj dokument handlowy"; break;
               case Const.TableId.T_FAKWPLATY: caption = "Dodaj wpłatę"; break;
               case Const.TableId.T_GRUPYADRESATOW: caption = "Dodaj osobę do projektu"; break;
               case Const.TableId.T_GRUPYINWESTYCJI: caption = "Dodaj kontrahenta projektu"; break;
               case Const.TableId.T_INWESTYCJA: caption = "Dodaj projekt"; break;
               case Const.TableId.T_INWESTYCJAETAP: caption = "Dodaj etap"; break;
               case Const.TableId.T_KONTAKTY: caption = "Dodaj kontakt"; break;
               case Const.TableId.T_KONTRAHENT: caption = "Dodaj kontrahenta"; break;
               case Const.TableId.T_KORESPONDENCJA:
               case Const.TableId.T_KORESPONDENCJADZIENNIK_OK: caption = "Dodaj korespondencję"; break;
               case Const.TableId.T_NOTATKI: caption = "Dodaj notatkę"; break;
               case Const.TableId.T_OPERATOR: caption = "Dodaj operatora"; break;
               case Const.TableId.T_POCZTAHEAD: caption = "Podgląd wiadomości"; break;
               case Const.TableId.T_TOWARY: caption = "Dodaj towar"; break;
               case Const.TableId.T_WIADOMOSCBODY:
               case Const.TableId.T_WIADOMOSCHEAD_OK: caption = "Dodaj wiadomość"; break;
               case Const.TableId.T_ZADANIA: caption = "Dodaj zadanie"; break;
               case Const.TableId.T_ZALACZNIKI: caption = "Dodaj załącznik"; break;
               case Const.TableId.T_ZAMDETAIL: caption = "Dodaj poz. zamówienia"; break;
               case Const.TableId.T_ZAMHEAD: caption = "Dodaj zam./ofertę"; break;
               case Const.TableId.T_ZASOBY: caption = "Dodaj zasób"; break;
               case Const.TableId.T_ZASOBYREZERWACJE: caption = "Dodaj rezerwację"; break;
               case Const.TableId.T_URZADZENIA: caption = "Dodaj urządzenie"; break;
               case Const.TableId.T_INSTALACJE: caption = "Dodaj instalację"; break;
               case Const.TableId.T_URZADZENIADANE: caption = "Dodaj dane urządzenia"; break;
               case Const.TableId.T_PRZEGLADY: caption = "Dodaj przegląd"; break;
               case Const.TableId.T_KONTRAHENCIINSTALACJE: caption = "Dodaj kontrahenta instalacji"; break;
               case Const.TableId.T_MIEJSCAINSTALACJI: caption = "Dodaj miejsce instalacji"; break;
               case Const.TableId.T_OPERATORZYPOWIAZANI: caption = "Dodaj operatora powiązanego"; break;
               case Const.TableId.T_POCZTAKONF: caption = "Dodaj konfigurację poczty"; break;
               case Const.TableId.T_WYDRUKI: caption = "Dodaj wydruk"; break;
               case Const.TableId.T_ZWZADANIA: caption = "Dodaj zadanie wsadowe"; break;
               case Const.TableId.T_ZASOBYREZERWACJEDETAIL: caption = "Dodaj pozycję rezerwacji"; break;
               case Const.TableId.T_MAGHEAD: caption = "Dodaj dokument magazynowy"; break;
               case Const.TableId.T_MAGDETAIL: caption = "Dodaj pozycję dok. magazynowego"; break;
               case Const.TableId.T_WALUTY: caption = "Dodaj walutę"; break;
               case Const.TableId.T_KURSY: caption = "Dodaj kurs"; break;
               case Const.TableId.T_KURSYWALUT: caption = "Dodaj kurs waluty"; break;
               case Const.TableId.T_KOLORY: caption = "Dodaj kolor"; break;
               case Const.TableId.T_ZAMDETAILDOST: caption = "Dodaj realizację pozycji zam."; break;
               case Const.TableId.T_ADRESYEMAIL: caption = "Dodaj adres e-mail"; break;
               case Const.TableId.T_INWESTYCJATOWARY: caption = "Dodaj produkt projektu"; break;
               case Const.TableId.T_TOWARYPOWIAZANE: caption = "Dodaj towar powiązany"; break;
               case Const.TableId.T_KONTRAHENTTOWARY: caption = "Dodaj towar powiązany"; break;
               case Const.TableId.T_PLANY: caption = "Dodaj plan"; break;
               case Const.TableId.T_PLANY_WAGI: caption = "Dodaj warunek / mnożnik dodatkowy"; break;
               case Const.TableId.T_PLANY_POZYCJE: caption = "Dodaj pozycję realizacji planu"; break;
               case Const.TableId.T_PLANY_KONTRAHENCI: caption = "Dodaj kontrahenta planu"; break;
               case Const.TableId.T_PLANY_TOWARY: caption = "Dodaj towar do planu"; break;
               case Const.TableId.T_ZADANIAPRACE: caption = "Dodaj prace do zadania"; break;
               case Const.TableId.T_ZADANIATOWARY: caption = "Dodaj towar do zadania"; break;
               // Generic ADD/COPY caption for tables with no case above.
               default: caption = "Dodaj";
            }
            break;
         // EDIT captions, with "Edycja" as the fallback for unlisted tables.
         case Const.ActionTypes.EDIT:
            switch (tableId) {
               case Const.TableId.T_DOKUMENTY: caption = "Edycja dokumentu"; break;
               case Const.TableId.T_FAKDETAIL: caption = "Edytuj pozycję dok. handlowego"; break;
               case Const.TableId.T_FAKHEAD: caption = "Edytuj dokument handlowy"; break;
               case Const.TableId.T_FAKWPLATY: caption = "Edytuj wpłatę"; break;
               case Const.TableId.T_GRUPYADRESATOW: caption = "Edytuj osobę projektu"; break;
               case Const.TableId.T_GRUPYINWESTYCJI: caption = "Edytuj kontrahenta projektu"; break;
               case Const.TableId.T_INWESTYCJA: caption = "Edytuj projekt"; break;
               case Const.TableId.T_INWESTYCJAETAP: caption = "Edytuj etap"; break;
               case Const.TableId.T_KONTAKTY: caption = "Edycja kontaktu"; break;
               case Const.TableId.T_KONTRAHENT: caption = "Edycja kontrahenta"; break;
               case Const.TableId.T_KORESPONDENCJA:
               case Const.TableId.T_KORESPONDENCJADZIENNIK_OK: caption = "Edycja korespondencji"; break;
               case Const.TableId.T_NOTATKI: caption = "Edycja notatki"; break;
               case Const.TableId.T_OPERATOR: caption = "Edytuj operatora"; break;
               case Const.TableId.T_POCZTAHEAD: caption = "Podgląd wiadomości"; break;
               case Const.TableId.T_TOWARY: caption = "Edytuj towar"; break;
               case Const.TableId.T_WIADOMOSCBODY:
               case Const.TableId.T_WIADOMOSCHEAD_OK: caption = "Edycja wiadomości"; break;
               case Const.TableId.T_ZADANIA: caption = "Edycja zadania"; break;
               case Const.TableId.T_ZALACZNIKI: caption = "Edycja załącznika"; break;
               case Const.TableId.T_ZAMDETAIL: caption = "Edytuj poz. zamówienia"; break;
               case Const.TableId.T_ZAMHEAD: caption = "Edytuj zam./ofertę"; break;
               case Const.TableId.T_ZASOBY: caption = "Edytuj zasób"; break;
               case Const.TableId.T_ZASOBYREZERWACJE: caption = "Edytuj rezerwację"; break;
               case Const.TableId.T_URZADZENIA: caption = "Edytuj urządzenie"; break;
               case Const.TableId.T_INSTALACJE: caption = "Edytuj instalację"; break;
               case Const.TableId.T_URZADZENIADANE: caption = "Edytuj dane urządzenia"; break;
               case Const.TableId.T_PRZEGLADY: caption = "Edytuj przegląd"; break;
               case Const.TableId.T_KONTRAHENCIINSTALACJE: caption = "Edytuj kontrahenta instalacji"; break;
               case Const.TableId.T_MIEJSCAINSTALACJI: caption = "Edytuj miejsce instalacji"; break;
               case Const.TableId.T_OPERATORZYPOWIAZANI: caption = "Edytuj operatora powiązanego"; break;
               case Const.TableId.T_POCZTAKONF: caption = "Edytuj konfigurację skrzynki"; break;
               case Const.TableId.T_WYDRUKI: caption = "Edycja wydruku"; break;
               case Const.TableId.T_ZWZADANIA: caption = "Edytuj zadanie wsadowe"; break;
               case Const.TableId.T_ZASOBYREZERWACJEDETAIL: caption = "Edytuj pozycje rezerwacji"; break;
               case Const.TableId.T_MAGHEAD: caption = "Edytuj dokument magazynowy"; break;
               case Const.TableId.T_MAGDETAIL: caption = "Edytuj pozycję dok. magazynowego"; break;
               case Const.TableId.T_WALUTY: caption = "Edytuj walutę"; break;
               case Const.TableId.T_KURSY: caption = "Edytuj kurs"; break;
               case Const.TableId.T_KURSYWALUT: caption = "Edytuj kurs waluty"; break;
               case Const.TableId.T_KOLORY: caption = "Edycja koloru"; break;
               case Const.TableId.T_ZAMDETAILDOST: caption = "Edytuj realizację pozycji zam."; break;
               case Const.TableId.T_ADRESYEMAIL: caption = "Edytuj adres e-mail"; break;
               case Const.TableId.T_INWESTYCJATOWARY: caption = "Edytuj produkt projektu"; break;
               case Const.TableId.T_TOWARYPOWIAZANE: caption = "Edytuj towar powiązany"; break;
               case Const.TableId.T_KONTRAHENTTOWARY: caption = "Edytuj towar powiązany"; break;
               case Const.TableId.T_PLANY: caption = "Edytuj plan"; break;
               case Const.TableId.T_PLANY_WAGI: caption = "Edytuj warunek / mnożnik dodatkowy"; break;
               case Const.TableId.T_PLANY_POZYCJE: caption = "Edytuj pozycję realizacji planu"; break;
               case Const.TableId.T_PLANY_KONTRAHENCI: caption = "Edytuj kontrahenta planu"; break;
               case Const.TableId.T_PLANY_TOWARY: caption = "Edytuj towar planu"; break;
               case Const.TableId.T_ZADANIAPRACE: caption = "Edytuj prace"; break;
               case Const.TableId.T_ZADANIATOWARY: caption = "Edytuj towar powiązany"; break;
               // Generic EDIT caption for tables with no case above.
               default: caption = "Edycja";
            }
            break;
         // VIEW captions, with "Podgląd" as the fallback for unlisted tables.
         case Const.ActionTypes.VIEW:
            switch (tableId) {
               case Const.TableId.T_DOKUMENTY: caption = "Podgląd dokumentu"; break;
               case Const.TableId.T_FAKDETAIL: caption = "Podgląd pozycji dok. handlowego"; break;
               case Const.TableId.T_FAKHEAD: caption = "Podgląd dokumentu handlowego"; break;
               case Const.TableId.T_FAKWPLATY: caption = "Podgląd wpłaty"; break;
               case Const.TableId.T_GRUPYADRESATOW: caption = "Podgląd osoby projektu"; break;
               case Const.TableId.T_GRUPYINWESTYCJI: caption = "Podgląd kontrahenta projektu"; break;
               case Const.TableId.T_INWESTYCJA: caption = "Podgląd projektu"; break;
               case Const.TableId.T_INWESTYCJAETAP: caption = "Podgląd etapu"; break;
               case Const.TableId.T_KONTAKTY: caption = "Podgląd kontaktu"; break;
               case Const.TableId.T_KONTRAHENT: caption = "Podgląd kontrahenta"; break;
               case Const.TableId.T_KORESPONDENCJA:
               case Const.TableId.T_KORESPONDENCJADZIENNIK_OK: caption = "Podgląd korespondencji"; break;
               case Const.TableId.T_NOTATKI: caption = "Podgląd notatki"; break;
               case Const.TableId.T_OPERATOR: caption = "Podgląd operatora"; break;
               case Const.TableId.T_POCZTAHEAD: caption = "Podgląd wiadomości"; break;
               case Const.TableId.T_TOWARY: caption = "Podgląd towaru"; break;
               case Const.TableId.T_WIADOMOSCBODY:
               case Const.TableId.T_WIADOMOSCHEAD_OK: caption = "Podgląd wiadomości"; break;
               case Const.TableId.T_ZADANIA: caption = "Podgląd zadania"; break;
               case Const.TableId.T_ZALACZNIKI: caption = "Podgląd załącznika"; break;
               case Const.TableId.T_ZAMDETAIL: caption = "Podgląd poz. zamówienia"; break;
               case Const.TableId.T_ZAMHEAD: caption = "Podgląd zam./oferty"; break;
               case Const.TableId.T_ZASOBY: caption = "Podgląd zasobu"; break;
               case Const.TableId.T_ZASOBYREZERWACJE: caption = "Podgląd rezerwacji"; break;
               case Const.TableId.T_URZADZENIA: caption = "Podgląd urządzenia"; break;
               case Const.TableId.T_INSTALACJE: caption = "Podgląd instalacji"; break;
               case Const.TableId.T_URZADZENIADANE: caption = "Podgląd danych urządzenia"; break;
               case Const.TableId.T_PRZEGLADY: caption = "Podgląd przeglądu"; break;
               case Const.TableId.T_KONTRAHENCIINSTALACJE: caption = "Podgląd kontrahenta instalacji"; break;
               case Const.TableId.T_MIEJSCAINSTALACJI: caption = "Podgląd miejsca instalacji"; break;
               case Const.TableId.T_OPERATORZYPOWIAZANI: caption = "Podgląd operatora powiązanego"; break;
               case Const.TableId.T_POCZTAKONF: caption = "Podgląd konfiguracji skrzynki"; break;
               case Const.TableId.T_WYDRUKI: caption = "Podgląd wydruku"; break;
               case Const.TableId.T_ZWZADANIA: caption = "Podgląd zadania wsadowego"; break;
               case Const.TableId.T_ZASOBYREZERWACJEDETAIL: caption = "Podgląd pozycji rezerwacji"; break;
               case Const.TableId.T_MAGHEAD: caption = "Podgląd dokumentu magazynowego"; break;
               case Const.TableId.T_MAGDETAIL: caption = "Podgląd pozycji dok. magazynowego"; break;
               case Const.TableId.T_WALUTY: caption = "Podgląd waluty"; break;
               case Const.TableId.T_KURSY: caption = "Podgląd kursu"; break;
               case Const.TableId.T_KURSYWALUT: caption = "Podgląd kursu waluty"; break;
               case Const.TableId.T_KOLORY: caption = "Podgląd koloru"; break;
               case Const.TableId.T_ZAMDETAILDOST: caption = "Podgląd realizacji pozycji zam."; break;
               case Const.TableId.T_ADRESYEMAIL: caption = "Podgląd adresu e-mail"; break;
               case Const.TableId.T_INWESTYCJATOWARY: caption = "Podgląd produktu projektu"; break;
               case Const.TableId.T_TOWARYPOWIAZANE: caption = "Podgląd towaru powiązanego"; break;
               case Const.TableId.T_KONTRAHENTTOWARY: caption = "Podgląd towaru powiązanego"; break;
               case Const.TableId.T_PLANY: caption = "Podgląd planu"; break;
               case Const.TableId.T_PLANY_WAGI: caption = "Podgląd warunku / mnożnika dodatkowego"; break;
               case Const.TableId.T_PLANY_POZYCJE: caption = "Podgląd pozycji planu"; break;
               case Const.TableId.T_PLANY_KONTRAHENCI: caption = "Podgląd kontrahenta planu"; break;
               case Const.TableId.T_PLANY_TOWARY: caption = "Podgląd towaru planu"; break;
               case Const.TableId.T_ZADANIAPRACE: caption = "Podgląd prac"; break;
               case Const.TableId.T_ZADANIATOWARY: caption = "Podgląd towaru powiązanego"; break;
               // Generic VIEW caption for tables with no case above.
               default: caption = "Podgląd";
            }
            break;
         // Reached for any action type not listed above, such as the -1 given to grouped category
         // entries.
         default:
            caption = "Nieokreślona akcja";
      }
      // Every branch assigns a non-empty literal, so the result is never null or empty.
      return caption;
   }

   /**
    * Reads the DataSet's current row by column name; the caller must position the DataSet first,
    * as Actions does while stepping through rows.
    */
   public Action(DataSet data) {
      this(data.getValue("id").asInteger(), data.getValue("caption").asString(), data.getValue("ico").asInteger(), data.getValue("actionType").asInteger(), data.getValue("categoryId").asInteger(), data.getValue("tableId").asInteger(), data.getValue("categoryCaption").asString(), data.getValue("categoryIco").asInteger());
   }

   public int getId() {
      return id;
   }

   public String getCaption() {
      return caption;
   }

   public int getIco() {
      return ico;
   }

   public int getActionType() {
      return actionType;
   }

   public int getCategoryId() {
      return categoryId;
   }

   public int getTableId() {
      return tableId;
   }

   public String getCategoryCaption() {
      return categoryCaption;
   }

   public int getCategoryIco() {
      return categoryIco;
   }

   /**
    * Prints all eight fields in declaration order.
    */
   @Override
   public String toString() {
      return "Action [id=" + id + ", caption=" + caption + ", ico=" + ico + ", actionType=" + actionType + ", categoryId="
       + categoryId + ", tableId=" + tableId + ", categoryCaption=" + categoryCaption + ", categoryIco=" + categoryIco + "]";
   }

   /**
    * Fields hold Java defaults until readFromParcel fills them in the order they were written.
    */
   public Action(Parcel in) {
      readFromParcel(in);
   }

   /**
    * Zero marks that the parcel holds no special objects such as file descriptors.
    */
   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * Writes the fields in constructor order; flags are not used. A field added here must also be
    * read at the same position in readFromParcel.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.id);
      dest.writeString(this.caption);
      dest.writeInt(this.ico);
      dest.writeInt(this.actionType);
      dest.writeInt(this.categoryId);
      dest.writeInt(this.tableId);
      dest.writeString(this.categoryCaption);
      dest.writeInt(this.categoryIco);
   }

   /**
    * Must read exactly the types and order written by writeToParcel; reading one field out of
    * place shifts every later value.
    */
   private void readFromParcel(Parcel in) {
      this.id = in.readInt();
      this.caption = in.readString();
      this.ico = in.readInt();
      this.actionType = in.readInt();
      this.categoryId = in.readInt();
      this.tableId = in.readInt();
      this.categoryCaption = in.readString();
      this.categoryIco = in.readInt();
   }

   /**
    * Android finds this public static field named CREATOR by reflection when rebuilding Action
    * from a Parcel, including inside Actions.readFromParcel.
    */
   public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
      public Action createFromParcel(Parcel in) {
         return new Action(in);
      }

      // Returns an array of nulls for Android to fill.
      public Action[] newArray(int size) {
         return new Action[size];
      }
   };
}
